/*
 * Declares the Retrofit endpoints of the accounts service. Each endpoint is a POST that sends a
 * User as the request body and the access token in the VAS-ACCESS-TOKEN header. Login and signup
 * return an AuthenticatedResponse directly, so they block the calling thread. The profile, redeem
 * and password-reset calls return void and deliver their result through a Callback, and the
 * profile and redeem calls also send a CCTOKEN header.
 */
package com.welnemex.accounts.web;

import com.google.gson.JsonObject;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.datamodel.UserProfile;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface AccountsWebService {

    @POST("/auth")
    AuthenticatedResponse login(@Header("VAS-ACCESS-TOKEN") String accessToken, @Body User user);

    @POST("/getprofile")
    void fetchUserProfile(@Header("VAS-ACCESS-TOKEN") String accessToken, @Header("CCTOKEN") String ccToken, @Body User user, Callback<UserProfile> callback);

    @POST("/updateprofile")
    void updateUserProfile(@Header("VAS-ACCESS-TOKEN") String accessToken, @Header("CCTOKEN") String ccToken, @Body User user, Callback<UserProfile> callback);

    @POST("/redeem")
    void redeem(@Header("VAS-ACCESS-TOKEN") String accessToken, @Header("CCTOKEN") String ccToken, @Body User user, Callback<JsonObject> callback);

    @POST("/auth/signup2")
    AuthenticatedResponse signup(@Header("VAS-ACCESS-TOKEN") String accessToken, @Body User user);

    @POST("/passwordreset")
    void forgotPassword(@Header("VAS-ACCESS-TOKEN") String accessToken, @Body User user, Callback<JsonObject> callback);

}

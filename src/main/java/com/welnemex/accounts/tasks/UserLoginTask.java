/*
 * Runs an authentication request off the main thread and turns its result into a stored session on
 * the main thread. doInBackground calls the overridable performWebCall and reduces any Retrofit
 * failure to a string code, or returns null on success. onPostExecute then saves the session token
 * and user in AccountsPreferenceManager, or shows a toast for the account-exists code. Every
 * outcome ends in the listener's onAuthentication, which can tell success from failure only by
 * whether the response is null.
 */
package com.welnemex.accounts.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.R;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.web.AccountsWebService;
import com.welnemex.accounts.web.AccountsWebServiceHelper;

import java.io.InputStreamReader;

import retrofit.RetrofitError;

/**
 * Represents an asynchronous login/registration task used to authenticate
 * the user.
 */
public class UserLoginTask extends AsyncTask<Void, Void, String> {
    protected final Context mContext;
    private final User mUser;
    /**
     * Set only when performWebCall returns; after a failed call it stays null, which is how the
     * listener recognises failure.
     */
    private AuthenticatedResponse mResponse;
    private final AccountsWebService mService;
    private final OnAuthResponseListener mListener;
    private String mServiceAccessToken;

    public UserLoginTask(Context context, String serviceAccessToken, String email, String password, String applicationID, OnAuthResponseListener listener) {
        mContext = context;
        mUser = new User(email, password, applicationID);
        mService = AccountsWebServiceHelper.createService();
        mServiceAccessToken = serviceAccessToken;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        // attempt authentication against a network service.
        try {
            mResponse = performWebCall(mService, mServiceAccessToken, mUser);
        } catch (RetrofitError error) {
            if (error.getKind() == RetrofitError.Kind.HTTP) {
                // A 500 carries a JSON body whose error.code becomes the result, e.g. a code of
                // vi-account-exists later triggers the account-in-use toast; a body without an
                // error key falls through to return HTTP.
                if (error.getResponse().getStatus() == 500) {

                    try {
                        JsonObject asJsonObject=  new Gson().fromJson(new JsonReader(new InputStreamReader(error.getResponse().getBody().in())), JsonObject.class);
                        if (asJsonObject.has("error")) {

                           return asJsonObject.getAsJsonObject("error").get("code").getAsString();
                        }
                    } catch (Exception e) {
                        // Any failure reading or parsing the body, including a missing code field,
                        // yields the localized unknown-error text instead.
                        return mContext.getString(R.string.com_welnemex_accounts_uknown_error);
                    }
                } else if (error.getResponse().getStatus() == 401) {
                    return "vi-unauthorized";
                }
            }

            // Other HTTP statuses and non-HTTP failures return the kind's name, e.g. NETWORK when
            // the server cannot be reached.
            return error.getKind().name();
        }
        return null;
    }

    /**
     * Hook that subclasses override to send a different request while keeping this class's error
     * mapping and session handling.
     */
    protected AuthenticatedResponse performWebCall(AccountsWebService mService, String mServiceAccessToken, User mUser) {
        return mService.login(mServiceAccessToken, mUser);
    }

    @Override
    protected void onPostExecute(final String error) {
        if (error == null) {
            AccountsPreferenceManager preferenceManager = AccountsPreferenceManager.getInstance(mContext.getApplicationContext());
            preferenceManager.setSessionToken(mResponse.getAccountSessionToken());
            preferenceManager.setCurrentUser(mUser);
            mListener.onAuthentication(mUser, mResponse);
        } else if (error.equals("vi-account-exists")) {
            Toast.makeText(mContext, R.string.account_in_use, Toast.LENGTH_SHORT).show();
            mListener.onAuthentication(mUser, mResponse);
        } else {
            mListener.onAuthentication(mUser, mResponse);
        }
    }
}

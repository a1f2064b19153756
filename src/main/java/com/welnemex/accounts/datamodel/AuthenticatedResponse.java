/*
 * Holds the session token and profile from an authenticated reply, which Gson reads from "cctoken"
 * and "profile". The class is Parcelable so the reply can be passed between Android components.
 */
package com.welnemex.accounts.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthenticatedResponse implements Parcelable {
    @Expose
    @SerializedName("cctoken")
    private String token;

    @Expose
    @SerializedName("profile")
    private final UserProfile profile;

    private AuthenticatedResponse(Parcel in) {
        // The fields are read in the order writeToParcel writes them: the token first, then the
        // profile.
        token = in.readString();
        profile = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeParcelable(profile, flags);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AuthenticatedResponse> CREATOR
            = new Parcelable.Creator<AuthenticatedResponse>() {
        public AuthenticatedResponse createFromParcel(Parcel in) {
            return new AuthenticatedResponse(in);
        }

        public AuthenticatedResponse[] newArray(int size) {
            return new AuthenticatedResponse[size];
        }
    };
    /**
     * Returns the "cctoken" value as Gson read it.
     */
    public String getAccountSessionToken() {
        return token;
    }
}

/*
 * Holds account credentials and a profile; Gson serializes them under short keys such as "u" and
 * "p", and Parcelable lets the object be passed between components. Both public constructors read
 * the stored country and device id from the AccountsPreferenceManager instance, so
 * getInstance(Context) must already have run or they throw. A Parcel carries six fields: code and
 * extras are not written. After unparceling, extras is an empty map and code is null.
 */
package com.welnemex.accounts.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welnemex.accounts.AccountsPreferenceManager;

import java.util.HashMap;

public class User implements Parcelable {
    @Expose
    @SerializedName("device_id")
    private final String device_uuid;

    @Expose
    @SerializedName("u")
    private final String username;

    @Expose
    @SerializedName("p")
    private final String password;

    @Expose
    @SerializedName("app")
    private final String applicationId;

    @Expose
    @SerializedName("profile")
    private final UserProfile profile;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("iso_3166-2")
    private final String countryCode;

    @Expose
    @SerializedName("extras")
    private HashMap<String, Object> extras;

    /**
     * Creates a new UserProfile from the email. The other public constructor takes the profile
     * from the caller instead.
     */
    public User(String email, String password, String applicationId) {
        Country country = AccountsPreferenceManager.getInstance().getCountry();
        // Uses "US" when no country is stored; otherwise uses the stored country's alpha-2 value.
        this.countryCode = country == null ? "US" : country.getAlpha2();
        this.device_uuid = AccountsPreferenceManager.getInstance().getDeviceId();
        this.username = email;
        this.password = password;
        this.applicationId = applicationId;
        this.profile = new UserProfile(email);
    }

    public User(String email, String password, String applicationId, UserProfile profile) {
        final Country country = AccountsPreferenceManager.getInstance().getCountry();
        this.countryCode = country == null ? "US" : country.getAlpha2();
        this.device_uuid = AccountsPreferenceManager.getInstance().getDeviceId();
        this.username = email;
        this.password = password;
        this.applicationId = applicationId;
        this.profile = profile;
    }

    /**
     * Reads fields in the order writeToParcel writes them: countryCode, device_uuid, username,
     * password, applicationId, then profile. Changing one side without the other shifts every
     * later field.
     */
    private User(Parcel in) {
        extras = new HashMap<>();
        countryCode = in.readString();
        device_uuid = in.readString();
        username = in.readString();
        password = in.readString();
        applicationId = in.readString();
        profile = in.readParcelable(UserProfile.class.getClassLoader());
    }

    /**
     * The comparison is exact and case-sensitive, and a null username gives false.
     */
    public boolean isAnonymous() {
        return "Anonymous".equals(username);
    }

    /**
     * code is the only field besides extras that can change after construction.
     */
    public void setCode(final String code) {
        this.code = code;
    }

    public String getUsername() {
        return username;
    }

    public UserProfile getProfile() {
        return profile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(countryCode);
        parcel.writeString(device_uuid);
        parcel.writeString(username);
        parcel.writeString(password);
        parcel.writeString(applicationId);
        parcel.writeParcelable(profile, flags);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

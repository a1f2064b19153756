/*
 * Holds one account's profile for exchange with the accounts service and between screens. Gson
 * maps only the six @Expose fields to their snake_case JSON names. A Parcel carries the five text
 * fields, written by writeToParcel and read back in the same order by the private constructor that
 * CREATOR calls. The password and its confirmation are set separately, and isPasswordVerified
 * compares them before the password is sent.
 */
package com.welnemex.accounts.datamodel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The account's profile as the accounts service sends and takes it. A password set here travels
 * inside "profile" to change the account's password; its confirmation stays on the device.
 */
public class UserProfile implements Parcelable {
    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("occupation")
    private String occupation;

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    @Expose
    @SerializedName("password")
    private String password;

    private transient String passwordConfirmation;

    /**
     * The email is set only here or from a Parcel and has no setter, so it stays fixed for the
     * object's life.
     */
    public UserProfile(String email) {
        this.email = email;
    }

    private UserProfile(Parcel in) {
        // Reads happen in the order that writeToParcel writes, because a Parcel has no field
        // names; a reordered read puts a value in the wrong field.
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        occupation = in.readString();
        phoneNumber = in.readString();
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public boolean isPasswordVerified() {
        // Worked cases: "abc" with "abc" gives true; "abc" with null or "abd" gives false; a null
        // or empty password gives false even when the confirmation is the same, so an empty
        // password never counts as confirmed.
        return !TextUtils.isEmpty(password) && password.equals(passwordConfirmation);
    }

    @Override
    public int describeContents() {
        // Zero because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the private Parcel constructor. The password is not parcelled.
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(occupation);
        dest.writeString(phoneNumber);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}

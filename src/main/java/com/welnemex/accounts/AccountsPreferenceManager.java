/*
 * Keeps account state in the app's default SharedPreferences: the device id, the current user as
 * Gson JSON, the session token and the selected country. Only one shared instance is created, and
 * it is created lazily: getInstance(Context) must run before the no-argument getInstance, which
 * throws otherwise. A user passed to setCurrentUser is held in memory; when none is held, reads
 * decode the stored JSON again. All writes use apply(), which commits to disk asynchronously.
 */
package com.welnemex.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnemex.accounts.datamodel.Country;
import com.welnemex.accounts.datamodel.User;

public class AccountsPreferenceManager {

    private static AccountsPreferenceManager INSTANCE;

    private final SharedPreferences mSharedPrefs;

    private User mCurrentUser;

    /**
     * Throws RuntimeException until getInstance(Context) has created the instance.
     */
    public static final AccountsPreferenceManager getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("Accounts Preference Manager not instantiated");
        }
        return INSTANCE;
    }

    /**
     * Builds the instance from the application context of the given context, not from the context
     * itself.
     */
    public static final AccountsPreferenceManager getInstance(final Context appContext) {
        if (INSTANCE == null) {
            INSTANCE = new AccountsPreferenceManager(appContext.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * Each construction overwrites "device_uuid" with the current ANDROID_ID, so getDeviceId
     * returns the value read at startup.
     */
    public AccountsPreferenceManager(Context applicationContext) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        mSharedPrefs.edit()
                .putString(
                        "device_uuid",
                        Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                )
                .apply();
    }

    public String getDeviceId() {
        return mSharedPrefs.getString("device_uuid", null);
    }

    /**
     * When no user has been set on this instance, the stored JSON is parsed on every call and the
     * result is not cached, so each call returns a new User. A missing or empty string gives null.
     */
    public User getCurrentUser() {
        if (mCurrentUser != null) {
            return mCurrentUser;
        } else {
            final String userJson = mSharedPrefs.getString("com.welnemex.accounts.prefs.current_user", null);
            if (!TextUtils.isEmpty(userJson)) {
                Gson gson = new GsonBuilder().create();
                return gson.fromJson(userJson, User.class);
            }
        }
        return null;
    }

    /**
     * For a null user a null string is written, and on Android's SharedPreferences that removes
     * the key, so a later getCurrentUser returns null.
     */
    public void setCurrentUser(User user) {
        mCurrentUser = user;
        String userJson = null;

        if (user != null) {
            Gson gson = new GsonBuilder().create();
            userJson = gson.toJson(user);
        }
        mSharedPrefs.edit().putString("com.welnemex.accounts.prefs.current_user", userJson).apply();
    }

    public String getSessionToken() {
        return mSharedPrefs.getString("com.welnemex.accounts.prefs.web_service_session_key", null);
    }

    /**
     * Clear the session token and the current user
     */
    public void clearSessionToken() {
        setCurrentUser(null);
        mSharedPrefs.edit().putString("com.welnemex.accounts.prefs.web_service_session_key", null).apply();
    }

    public void setSessionToken(String newToken) {
        mSharedPrefs.edit().putString("com.welnemex.accounts.prefs.web_service_session_key", newToken).apply();
    }

    /**
     * An empty stored token counts as absent here, although getSessionToken returns it as an empty
     * string.
     */
    public boolean hasSessionToken() {
        String sessionToken = mSharedPrefs.getString("com.welnemex.accounts.prefs.web_service_session_key", null);
        return !TextUtils.isEmpty(sessionToken);
    }

    /**
     * Returns the username field, which both public User constructors set from the email argument.
     */
    public String getCurrentUserEmail() {
        final User currentUser = getCurrentUser();
        if (currentUser != null) {
            return currentUser.getUsername();
        } else {
            return null;
        }
    }

    public Country getCountry() {
        // The contains check makes an absent country return null instead of parsing the "{}"
        // default, which lacks the keys that Country.fromJSON reads.
        return !mSharedPrefs.contains("current_country") ? null : Country.fromJSON(mSharedPrefs.getString("current_country", "{}"));
    }

    /**
     * The stored JSON uses the keys from toGSON, which are the same keys Country.fromJSON reads
     * back.
     */
    public void setCurrentCountry(Country currentCountry) {
        if (currentCountry == null) {
            mSharedPrefs.edit().remove("current_country").apply();
        } else {
            mSharedPrefs.edit().putString("current_country", new Gson().toJson(currentCountry.toGSON())).apply();
        }
    }
}

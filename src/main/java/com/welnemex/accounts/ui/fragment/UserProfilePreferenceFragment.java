/*
 * Builds an account settings screen from a preferences XML resource and connects it to a remote
 * accounts web service. In onCreate it picks one of two layouts. For a signed-in, non-anonymous
 * user it removes the sign-up entry, listens for edits to the profile fields and the redeem code,
 * and fetches the profile from the server. Otherwise it removes the redeem entry and the profile
 * group and turns the current-user entry into a create-account action. The mUserProfile field is
 * shared state: server callbacks replace it, edits and the password dialogs change it, and
 * setPreferenceSummaries displays it. A hosting activity that implements
 * OnUserProfileFragmentListener receives help, log-out, login and preference-change events, and
 * can take over edits.
 */
package com.welnemex.accounts.ui.fragment;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.R;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.datamodel.UserProfile;
import com.welnemex.accounts.tasks.AccountCreationTask;
import com.welnemex.accounts.tasks.OnAuthResponseListener;
import com.welnemex.accounts.web.AccountsWebServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A {@link PreferenceFragment} subclass.
 */
public class UserProfilePreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, OnAuthResponseListener {

    /**
     * Assigned in onCreate, so every method that uses it must run after onCreate.
     */
    private AccountsPreferenceManager mPrefs;
    /**
     * Stays null for a visitor who is not signed in until onAuthentication's dismiss listener
     * assigns it; setPreferenceSummaries checks for null before using it.
     */
    protected UserProfile mUserProfile;

    /**
     * Stores the client id and the application id under literal keys that getClientIdFromArgs and
     * onSignupRequested read back, so those keys must stay identical in all three places.
     */
    public static UserProfilePreferenceFragment newInstance(String clientId, String appID) {
        Bundle args = new Bundle();
        args.putString("com.welnemex.bundle.extras.WEB_SERVICE_TOKEN", clientId);
        args.putString("com.welnemex.bundle.extras.APPLICATION_ID", appID);
        UserProfilePreferenceFragment fragment = new UserProfilePreferenceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource must be inflated before any findPreference call below. The keys
        // current_user, change_password, root, app_version and redeem are dereferenced without a
        // null check; only help is allowed to be missing.
        addPreferencesFromResource(R.xml.com_welnemex_accounts_preferences);
        setHasOptionsMenu(true);
        mPrefs = AccountsPreferenceManager.getInstance(getActivity());
        Preference createAccountPref = findPreference("current_user");
        createAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onSignupRequested();
                return true;
            }
        });
        Preference changePasswordPref = findPreference("change_password");
        changePasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showChangePasswordDialog();
                return true;
            }
        });
        Preference help = findPreference("help");
        if (help != null)
            help.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getListener() != null)
                            getListener().onHelpClicked();
                        return true;
                    }
                });
        try {
            // If the package lookup or the preference lookup throws, the empty catch leaves the
            // version summary unchanged and onCreate continues.
            PackageInfo info = getActivity().getApplication().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            findPreference("app_version").setSummary("v" + info.versionName);
        } catch (Exception e) {
        }
        // All three conditions must hold for the signed-in layout; a missing token, a missing
        // stored user or an anonymous user all take the else branch.
        if (mPrefs.hasSessionToken() && mPrefs.getCurrentUser() != null && !mPrefs.getCurrentUser().isAnonymous()) {
            ((PreferenceScreen) findPreference("root")).removePreference(createAccountPref);
            // These five are the only preferences registered with this fragment as their change
            // listener, so onPreferenceChange receives only their keys.
            findPreference("redeem").setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.prompt_occupation)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.prompt_first_name)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.prompt_last_name)).setOnPreferenceChangeListener(this);
            findPreference(getString(R.string.prompt_phone_number)).setOnPreferenceChangeListener(this);
            final String sessionToken = mPrefs.getSessionToken();
            String clientIdToken = getClientIdFromArgs();
            final User user = AccountsPreferenceManager.getInstance(getActivity()).getCurrentUser();
            // The stored profile stands in until the server's arrives, so an edit made before then
            // has a profile to change.
            mUserProfile = user.getProfile();
            // On success the fetched profile replaces the stored one and the summaries are
            // redrawn. On failure a snackbar is shown only when getView is non-null, because the
            // callback can arrive before the view exists or after it is destroyed.
            AccountsWebServiceHelper
                .createService()
                .fetchUserProfile(clientIdToken, sessionToken, user, new Callback<UserProfile>() {
                    @Override
                    public void success(UserProfile userProfile, Response response) {
                        mUserProfile = userProfile;
                        setPreferenceSummaries();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (getView() != null)
                            Snackbar
                                .make(getView(), R.string.com_welnemex_accounts_poor_connection, Snackbar.LENGTH_SHORT)
                                .show();
                    }
                });
        } else {
            ((PreferenceScreen) findPreference("root")).removePreference(findPreference("redeem"));
            ((PreferenceScreen) findPreference("root")).removePreference(findPreference("user_profile_group"));
            createAccountPref.setTitle(R.string.com_welnemex_accounts_create_account);
            // Setting an empty string clears any summary the XML gave the current-user entry.
            createAccountPref.setSummary("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.com_welnemex_logout, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Log-out is forwarded only when a session token exists and the host implements the
        // listener. The superclass call still runs in every case.
        if (item.getItemId() == R.id.action_log_out) {
            if (mPrefs.hasSessionToken() && getListener() != null)
                getListener().onLogOut();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Relies on the fragment having been built through newInstance, which puts the client id into
     * the arguments bundle.
     */
    private String getClientIdFromArgs() {
        return getArguments().getString("com.welnemex.bundle.extras.WEB_SERVICE_TOKEN");
    }

    /**
     * The host listener gets the first chance: if it returns true, the fragment does nothing more.
     * Otherwise the key picks either a profile field update or a code redemption. The method
     * always returns false, which tells the preference framework not to persist newValue; the
     * displayed value comes from mUserProfile through setPreferenceSummaries instead.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (getListener() == null || !getListener().onPreferenceChange(preference, newValue)) {
            boolean shouldUpdateWeb = false;
            String key = preference.getKey();
            // The preference keys for the profile fields are the values of these string resources,
            // so they must match the keys used in the XML.
            if (key.equals(getString(R.string.prompt_occupation))) {
                shouldUpdateWeb = true;
                mUserProfile.setOccupation(newValue.toString());
            } else if (key.equals(getString(R.string.prompt_first_name))) {
                shouldUpdateWeb = true;
                mUserProfile.setFirstName(newValue.toString());
            } else if (key.equals(getString(R.string.prompt_last_name))) {
                shouldUpdateWeb = true;
                mUserProfile.setLastName(newValue.toString());
            } else if (key.equals(getString(R.string.prompt_phone_number))) {
                shouldUpdateWeb = true;
                mUserProfile.setPhoneNumber(newValue.toString());
            } else if (key.equals("redeem")) {
                // Sends the trimmed code together with the current profile in a separate request.
                // It does not set shouldUpdateWeb, so no profile update follows a redemption.
                String sessionToken = mPrefs.getSessionToken();
                String clientIdToken = getClientIdFromArgs();
                User user = new User(getArguments().getString("com.welnemex.extras.USER_EMAIL"), null, null, mUserProfile);
                user.setCode(newValue.toString().trim());
                AccountsWebServiceHelper
                        .createService()
                        .redeem(clientIdToken, sessionToken, user, new Callback<JsonObject>() {
                            @Override
                            public void success(JsonObject jsonObject, Response response) {
                                // The status is lower-cased before matching, so "SUCCESS" and
                                // "success" both count as success. Any other status displays the
                                // response's reason field, so the server is expected to send
                                // reason whenever the status is not success.
                                String status = jsonObject.get("status").getAsString().toLowerCase();
                                switch (status) {
                                    case "success":
                                        Toast.makeText(getActivity(), R.string.com_welnemex_accounts_code_redemption_success_toast, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(getActivity(), getString(R.string.com_welnemex_accounts_code_redemption_failure_toast, jsonObject.get("reason").getAsString()), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Network or HTTP failures of the redeem call all show this one
                                // fixed message, whatever the cause.
                                Toast.makeText(getActivity(), "Invalid Coupon Code", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
            if (shouldUpdateWeb) {
                final String sessionToken = mPrefs.getSessionToken();
                String clientIdToken = getClientIdFromArgs();
                // The profile sent already contains the edit applied above, so the server receives
                // the new field value.
                User user = new User(getArguments().getString("com.welnemex.extras.USER_EMAIL"), null, null, mUserProfile);
                AccountsWebServiceHelper
                    .createService()
                    .updateUserProfile(clientIdToken, sessionToken, user, new Callback<UserProfile>() {
                        @Override
                        public void success(UserProfile userProfile, Response response) {
                            mUserProfile = userProfile;
                            // The server's copy overwrites the local edit, so whatever the server
                            // returns is what the summaries show.
                            setPreferenceSummaries();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (getView() != null)
                                Snackbar
                                    .make(getView(), R.string.com_welnemex_accounts_poor_connection,
                                        Snackbar.LENGTH_SHORT).show();
                        }
                    });
                // Runs before the request completes, so the edit shows at once. For example, a
                // first name changed to "Ana" displays "Ana" immediately and is replaced only if
                // the server returns something different.
                setPreferenceSummaries();
            }
        }
        return false;
    }

    /**
     * The password entered in the first dialog is already stored on mUserProfile.
     * isPasswordVerified decides whether the confirmation matches, and only then is the update
     * sent; a mismatch drops the unconfirmed entry.
     */
    private void showChangePasswordConfirmationDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.com_welnemex_accounts_password_confirmation_dialog_title)
                .input(getString(R.string.com_welnemex_accounts_enter_password_again_dialog_hint),
                        null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Trimmed just as the first entry was, so surrounding spaces alone never
                        // cause a mismatch.
                        mUserProfile.setPasswordConfirmation(input.toString().trim());
                        if (!mUserProfile.isPasswordVerified()) {
                            mUserProfile.setPassword(null);
                            Toast.makeText(getActivity(), R.string.com_welnemex_accounts_passwords_not_match_errror, Toast.LENGTH_LONG).show();
                        } else {
                            // Unlike the field updates, this user takes its email from the stored
                            // preferences and carries the client id as its third argument.
                            User user = new User(mPrefs.getCurrentUserEmail(), null, getClientIdFromArgs(), mUserProfile);
                            AccountsWebServiceHelper.createService()
                                    .updateUserProfile(getClientIdFromArgs(), mPrefs.getSessionToken(), user, new Callback<UserProfile>() {
                                        @Override
                                        public void success(UserProfile userProfile, Response response) {
                                            // The returned profile is not assigned to
                                            // mUserProfile; only a toast reports the result.
                                            Toast.makeText(getActivity(), R.string.com_welnemex_accounts_password_change_success,
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            Toast.makeText(getActivity(), R.string.com_welnemex_password_change_error,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * First step of the password change. The false argument disallows empty input. The trimmed
     * entry is written to mUserProfile before the confirmation dialog opens, which is why the
     * confirmation step can compare the two.
     */
    private void showChangePasswordDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.com_welnemex_change_password_dialog_title)
                .input(getString(R.string.com_welnemex_accounts_enter_password_dialog_hint), null,
                        false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                mUserProfile.setPassword(input.toString().trim());
                                showChangePasswordConfirmationDialog();
                            }
                        })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show();
    }

    /**
     * Evaluated on every call, so it follows the current activity. It returns null when the
     * fragment is detached or the host does not implement the interface, and every caller checks
     * for null.
     */
    private OnUserProfileFragmentListener getListener() {
        return getActivity() instanceof OnUserProfileFragmentListener ?
                (OnUserProfileFragmentListener) getActivity() : null;
    }

    private void setPreferenceSummaries() {
        // Returns early when detached, because getString and findPreference need an attached
        // fragment, and when no profile has been loaded yet.
        if (getActivity() == null || mUserProfile == null)
            return;
        setSummaryOrDefault(findPreference(getString(R.string.prompt_last_name)), mUserProfile.getLastName());
        setSummaryOrDefault(findPreference(getString(R.string.prompt_first_name)), mUserProfile.getFirstName());
        setSummaryOrDefault(findPreference(getString(R.string.prompt_occupation)), mUserProfile.getOccupation());
        setSummaryOrDefault(findPreference(getString(R.string.prompt_phone_number)), mUserProfile.getPhoneNumber());
        // The email becomes the preference's title rather than its summary and gets no not-present
        // fallback.
        findPreference(getString(R.string.prompt_email)).setTitle(mUserProfile.getEmail());
    }

    /**
     * A null preference is ignored. A null or empty value shows the not-present text; for example,
     * a phone number of "" displays that text instead of a blank line.
     */
    private void setSummaryOrDefault(Preference preference, String summary) {
        if (preference != null)
            if (!TextUtils.isEmpty(summary))
                preference.setSummary(summary);
            else
                preference.setSummary(R.string.com_welnemex_accounts_not_present);
    }

    /**
     * Asks for an email, which the dialog does not allow to be empty. It then runs
     * AccountCreationTask with the client id, that email, a null third argument and the
     * application id, passing this fragment as the OnAuthResponseListener so the result comes back
     * through onAuthentication. Being protected, it can be overridden to change the sign-up flow.
     */
    protected void onSignupRequested() {
        new MaterialDialog.Builder(getActivity())
            .title(R.string.com_welnemex_accounts_account_creation)
            .titleColorRes(R.color.colorPrimary)
            .input(getString(R.string.com_welnemex_accounts_enter_email), null, false, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {
                    new AccountCreationTask(getActivity(), getClientIdFromArgs(),
                            input.toString(), null, getArguments().getString("com.welnemex.bundle.extras.APPLICATION_ID"),
                        UserProfilePreferenceFragment.this)
                            .execute();
                }
            })
            .positiveText(R.string.com_welnemex_accounts_create_account)
            .widgetColorRes(R.color.colorAccent)
                .negativeText(android.R.string.cancel)
            .show();
    }

    @Override
    public void onAuthentication(final User user, final AuthenticatedResponse response) {
        // A non-null response shows a confirmation dialog. Its dismiss listener, which runs
        // however the dialog is closed, adopts the new user's profile and then reports the login
        // to the host. A null response shows an unknown-error snackbar, but only while a view
        // exists.
        if (response != null)
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.com_welnemex_account_creation_dialog_title)
                    .content(R.string.com_welnemex_accounts_creation_dialog_message)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                             mUserProfile = user.getProfile();
                            if (getListener() != null)
                                getListener().onLogin(user, response);
                        }
                    })
                    .positiveText(android.R.string.ok)
                    .positiveColorRes(R.color.colorAccent)
                    .show();
        else if (getView() != null)
            Snackbar.make(getView(), R.string.com_welnemex_accounts_uknown_error, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The contract for a hosting activity: onPreferenceChange returning true takes over an edit
     * before the fragment handles it, login arrives through the LoginFragment.LoginListener
     * methods, and help and log-out clicks are forwarded here.
     */
    public interface OnUserProfileFragmentListener extends Preference.OnPreferenceChangeListener, LoginFragment.LoginListener {
        void onHelpClicked();
        void onLogOut();
    }
}

/*
 * Shows an email and password form and turns it into a stored session for the host activity.
 * onCreate reads theme colors, the application ID and the web service token from the fragment
 * arguments. The view callbacks then start a UserLoginTask from the form, an AccountCreationTask
 * from the register dialog, or a forgot-password request from the options menu. Both tasks report
 * back through onAuthentication, which clears the in-flight login task and either forwards a
 * non-null response to the activity through LoginListener or shows a failure message. Continuing
 * anonymously writes a placeholder session straight to AccountsPreferenceManager.
 */
package com.welnemex.accounts.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.R;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.tasks.AccountCreationTask;
import com.welnemex.accounts.tasks.OnAuthResponseListener;
import com.welnemex.accounts.tasks.UserLoginTask;
import com.welnemex.accounts.ui.UIUtils;
import com.welnemex.accounts.web.AccountsWebServiceHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A login screen that offers login via email/password.
 */
public class LoginFragment extends Fragment implements OnAuthResponseListener {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private TextInputLayout mEmailViewContainer;
    private TextInputLayout mPasswordViewContainer;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    /**
     * Non-null from the moment a login task starts until onAuthentication runs; attemptLogin and
     * attemptForgotPassword return early while it is set, so only one login runs at a time.
     * Registration tasks are never stored here.
     */
    private UserLoginTask mAuthTask = null;
    private String mServiceAccessToken;
    private String mApplicationId;
    private Button btnLogin;
    /**
     * Text color of the fields and links and tint of the login button, read from the arguments in
     * onCreate.
     */
    private int lightVibrantColor;
    private int vibrantColor;
    /**
     * Login button text color; it defaults to lightVibrantColor, so it is read after that field.
     */
    private int buttonTextColor;

    /**
     * Implemented by the host activity to receive results; both call sites check the activity with
     * instanceof, so a host without it gets no callback and, for the anonymous link, no session is
     * stored.
     */
    public interface LoginListener {
        /**
         * Called when users account has been successfully validated, retrieved and persisted locally.
         *
         * @param user An user POJO representing the currently logged in account
         */
        void onLogin(User user, AuthenticatedResponse mResponse);

        /**
         * Called when the user chooses to continue anonymously and the anonymous session has been persisted locally.
         *
         */
        void onLoginSkipped();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to run, which is where the forgot-password item comes
        // from.
        setHasOptionsMenu(true);

        // Missing color extras fall back to the theme's primary and dark primary colors.
        lightVibrantColor = getArguments().getInt(
                "com.welnemex.extras.LIGHT_VIBRANT_COLOR",
                getResources().getColor(R.color.colorPrimary)
        );
        vibrantColor = getArguments().getInt(
                "com.welnemex.extras.VIBRANT_COLOR",
                getResources().getColor(R.color.colorPrimaryDark)
        );

        // A new fragment instance has no application ID yet, so this throws whenever the argument
        // key is absent or holds null.
        if (TextUtils.isEmpty(mApplicationId) && getArguments().get("com.welnemex.bundle.extras.APPLICATION_ID") == null) {
            throw new IllegalStateException("Calling Activity must provide EXTRA_APPLICATION_ID string in intent.");
        }

        mApplicationId = getArguments().getString("com.welnemex.bundle.extras.APPLICATION_ID");

        // Same rule for the web service token, which every request from this fragment sends.
        if (TextUtils.isEmpty(mServiceAccessToken) && getArguments().get("com.welnemex.bundle.extras.WEB_SERVICE_TOKEN") == null) {
            throw new IllegalStateException("Calling Activity must provide EXTRA_CLIENT_ID_TOKEN string in intent.");
        }
        mServiceAccessToken = getArguments().getString("com.welnemex.bundle.extras.WEB_SERVICE_TOKEN");

        buttonTextColor = getArguments().getInt("BUTTON_TEXT_COLOR", lightVibrantColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        btnLogin = (Button) root.findViewById(R.id.login);

        mEmailView = (EditText) root.findViewById(R.id.email);
        mEmailViewContainer = (TextInputLayout) root.findViewById(R.id.email_text_input);

        mPasswordView = (EditText) root.findViewById(R.id.password);
        mPasswordViewContainer = (TextInputLayout) root.findViewById(R.id.password_text_input);
        // Lets the keyboard's action key or Enter submit the form; returning true consumes the
        // event so the keyboard does nothing further.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = root.findViewById(R.id.email_login_form);
        mLoginStatusView = root.findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) root.findViewById(R.id.login_status_message);

        TextView loginAnonymously = (TextView) root.findViewById(R.id.loginAnonymously);

        // Skipping login stores the anonymous token string and a user with no password under this
        // application ID before telling the host.
        loginAnonymously.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof LoginListener) {
                    AccountsPreferenceManager manager = AccountsPreferenceManager.getInstance(getContext());
                    manager.setSessionToken(getString(R.string.anonymous_token));
                    manager.setCurrentUser(new User("Anonymous", null, mApplicationId));

                    ((LoginListener) getActivity()).onLoginSkipped();
                }
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // updateUI finds some views through getView(), which is only set once onCreateView has
        // returned, so the coloring happens here.
        updateUI(lightVibrantColor, vibrantColor);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        ((TextView) view.findViewById(R.id.register)).setTextColor(vibrantColor);
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegisterClicked();
            }
        });

    }

    /**
     * Asks for an email in a dialog that rejects empty input; the positive button starts an
     * AccountCreationTask with a null password, whose outcome arrives in onAuthentication like a
     * login. That task shows its own progress dialog, so the form stays visible and mAuthTask is
     * left untouched.
     */
    private void onRegisterClicked() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.com_welnemex_accounts_account_creation)
                .titleColorRes(R.color.colorPrimary)
                .input(getString(R.string.com_welnemex_accounts_enter_email), null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The application ID is read from the arguments again rather than from
                        // mApplicationId, which onCreate filled from the same key.
                        new AccountCreationTask(getActivity(), mServiceAccessToken, input.toString(), null, getArguments().getString("com.welnemex.bundle.extras.APPLICATION_ID"), LoginFragment.this).execute();
                    }
                })
                .positiveText(R.string.com_welnemex_signup_short)
                .widgetColorRes(R.color.colorAccent)
                .negativeText(android.R.string.cancel)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.com_welnemex_forgot_password, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Starts a password reset for the email currently typed in the form.
        if (id == R.id.action_forgot_password) {
            attemptForgotPassword();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Update some UI components with color to match current application theme
     */
    private void updateUI(int lightVibrantColor, int vibrantColor) {
        UIUtils.updateBackground(mEmailView, lightVibrantColor, vibrantColor);
        UIUtils.updateBackground(mPasswordView, lightVibrantColor, vibrantColor);
        UIUtils.updateBackground((TextView) getView().findViewById(R.id.loginAnonymously), lightVibrantColor, vibrantColor);
        UIUtils.updateBackground((TextView) getView().findViewById(R.id.register), lightVibrantColor, vibrantColor);
        // The button inverts the field scheme: buttonTextColor for its text and lightVibrantColor
        // as its tint.
        UIUtils.updateBackground(btnLogin, buttonTextColor, lightVibrantColor);
    }

    /**
     * Validates only the email, then asks the service to send a reset for it, with a user that
     * carries nothing but the email; ignored while a login task is running.
     */
    public void attemptForgotPassword() {

        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailViewContainer.setError(null);
        // Password errors left from an earlier login attempt are cleared too, since this flow does
        // not use the password.
        mPasswordViewContainer.setError(null);

        // Store values at the time of the forgot password attempt.
        String email = mEmailView.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            mEmailViewContainer.setErrorEnabled(true);
            mEmailViewContainer.setError(getString(R.string.error_field_required));
        } else if (!isEmailValid(email)) {
            mEmailViewContainer.setErrorEnabled(true);
            mEmailViewContainer.setError(getString(R.string.error_invalid_email));
        } else {
            // Retrofit's callback form runs the request asynchronously and reports through success
            // or failure; failure shows a message only if the fragment still has a view.
            AccountsWebServiceHelper.createService().forgotPassword(mServiceAccessToken, new User(email, null, null), new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    onForgotPasswordSuccess();
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getView() != null) {
                        Snackbar.make(getView(), R.string.com_welnemex_accounts_failed_to_reset_password_toast_message, Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Protected so subclasses can react differently to a successful reset request; by default it
     * shows a Snackbar when the view exists.
     */
    protected void onForgotPasswordSuccess() {
        if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.com_welnemex_password_reset), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailViewContainer.setErrorEnabled(false);
        mPasswordViewContainer.setErrorEnabled(false);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Both fields are checked before deciding, so all errors show together: an empty email
        // with a four-character password marks both fields and starts nothing.
        boolean cancel = false;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordViewContainer.setErrorEnabled(true);
            mPasswordViewContainer.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordViewContainer.setErrorEnabled(true);
            mPasswordViewContainer.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailViewContainer.setErrorEnabled(true);
            mEmailViewContainer.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailViewContainer.setErrorEnabled(true);
            mEmailViewContainer.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }

        if (!cancel) {
            // The progress view replaces the form, and mAuthTask is set before execute so a repeat
            // tap is blocked until onAuthentication clears it.
            mLoginStatusMessageView.setText(R.string.com_welnemex_login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask(getContext(), mServiceAccessToken, email, password, mApplicationId, this);
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // Only requires an @ somewhere, so a@ passes and a.b fails.
        return email.contains("@");
    }

    /**
     * Six or more characters: abcdef passes, abcde fails.
     */
    private boolean isPasswordValid(String password) {
        // todo force strong password
        return password.length() >= 6;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {

        // Returns when the fragment is detached, because getResources below needs an attached
        // activity.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Crossfade: both views are made visible first so the fading one can be seen, and each
            // end listener sets the final state, leaving the faded-out view GONE so it takes no
            // space or touches.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    !show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAuthentication(User mUser, AuthenticatedResponse mResponse) {
        // Cleared first so the form accepts a new attempt whatever the outcome.
        mAuthTask = null;
        // A non-null response is the only sign of success; the task's error code is not passed
        // along, so every failure looks the same here.
        if (mResponse != null) {
            /**
             * If our activity is the login listener then let's call the onLogin & inform
             * the host that our work here is done. :)
             */
            if (getActivity() instanceof LoginListener) {
                ((LoginListener) getActivity()).onLogin(mUser, mResponse);
            }
        } else {
            onAuthenticationFailed(mUser);
        }
    }

    /**
     * Protected hook for failed logins and registrations; brings the form back and shows a generic
     * failure message if the view still exists.
     */
    protected void onAuthenticationFailed(User mUser) {
        showProgress(false);
        if (getView() != null) {
            Snackbar.make(getView(), R.string.com_welnemex_authentication_failed, Snackbar.LENGTH_SHORT).show();
        }
    }
}

/*
 * Runs the launch screen: a signed-in user gets a background palette sync, and anyone else gets a
 * login fragment first. Login and skip both reset the search token, remove the fragment and run
 * setup again, so control always passes back through the sync branch. Sync results arrive as
 * EventBus events on the main thread. The first usable result either shows a disclaimer dialog,
 * whose dismissal opens the navigation activity, or opens it straight away. The mDisclaimerDialog
 * field is shared across these callbacks and keeps the dialog from being built twice.
 */
package com.welnemex.application.chroma.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.core.CrashlyticsCore;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.ui.fragment.LoginFragment;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.events.SyncResultEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.util.ActivityUtils;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity implements
                                                      LoginFragment.LoginListener {

    private ProgressBar mLoadingProgressBar;
    /**
     * Stays null until the disclaimer is shown, and is never cleared, so the activity shows the
     * dialog at most once.
     */
    private MaterialDialog mDisclaimerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen window features have to be requested before setContentView adds
        // content, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new CrashlyticsCore());
        setContentView(R.layout.activity_splash);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        mLoadingProgressBar = findViewById(R.id.progress);
        // The subscription is made before setup(), so a sync result posted after the sync starts
        // can reach onEvent; onDestroy removes it.
        EventBus.getDefault().register(this);
        setup();
        // Sets the search token stored in preferences; a later onLogin or onLoginSkipped call
        // replaces it with a session or anonymous token.
        SearchManager.getInstance(getApplicationContext()).setup(
                GeneralAppPreferences.getInstance().getColorCloudToken());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Branches on whether preferences hold a current user: with one, it shows the syncing message
     * and starts a background sync whose result comes back through onEvent; without one, it hands
     * control to the login fragment.
     */
    private void setup() {
        User user = GeneralAppPreferences.getUserAppPreferences(
                getApplicationContext()).getCurrentUser();
        if (user != null) {
            ((TextView) findViewById(R.id.txtProgress)).setText(R.string.syncing_your_palettes_snack_message);
            AppDatabase.getInstance().performBackgroundSync();
        } else {
            this.showLoginFragment();
        }
    }
    /**
     * Reuses a LoginFragment already attached to the container, for example one the fragment
     * manager restored, and only builds one with arguments when none is found.
     */
    private void showLoginFragment() {
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment);
        if (fragment == null) {
            fragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putString("com.welnemex.bundle.extras.WEB_SERVICE_TOKEN",
                           "YOUR_WEB_SERVICE_TOKEN");
            args.putString("com.welnemex.bundle.extras.APPLICATION_ID",
                    "YOUR_APPLICATION_ID");
            args.putInt("com.welnemex.extras.LIGHT_VIBRANT_COLOR",
                        ContextCompat.getColor(this, R.color.colorAccent));
            args.putInt("com.welnemex.extras.VIBRANT_COLOR",
                        ContextCompat.getColor(this, R.color.colorPrimaryDark));
            // Unlike the other keys, this one has no package-style prefix, so the fragment has to
            // read it under exactly this name.
            args.putInt("BUTTON_TEXT_COLOR",
                        ContextCompat.getColor(this, R.color.white));
            fragment.setArguments(args);
        }
        // Hides the loading text and spinner while the login form is visible; onLogin and
        // onLoginSkipped turn them back on.
        findViewById(R.id.txtProgress).setVisibility(View.GONE);
        mLoadingProgressBar.setVisibility(View.GONE);
        // The isAdded check stops a restored fragment from being added to the container a second
        // time.
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.loginFragment,fragment)
                    .commit();
        }

    }

    @Override
    public void onLoginSkipped() {
        // Skipping login sets an anonymous token for search before setup() runs again.
        SearchManager.getInstance(getApplicationContext()).setup(getString(R.string.anonymous_token));
        ((TextView) findViewById(R.id.txtProgress)).setText(R.string.setting_up_your_color_muse_accout);
        findViewById(R.id.txtProgress).setVisibility(View.VISIBLE);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        // The transaction removes the login fragment before setup() is called again with the
        // loading views showing.
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.loginFragment)).commit();
        setup();
    }

    @Override
    public void onLogin(User user, AuthenticatedResponse response) {
        // The account session token from the login response replaces whatever search token was set
        // in onCreate.
        SearchManager.getInstance(getApplicationContext()).setup(response.getAccountSessionToken());
        AnalyticsManager.getInstance(this).logLogin(user.getUsername());
        // Starts the sync that merges anonymous data into the user's account; setup() below also
        // starts a background sync, so two sync results can arrive.
        AppDatabase.getInstance().associateAnonymousDataAndSync(user.getUsername());
        this.findViewById(R.id.txtProgress).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtProgress)).setText(R.string.setting_up_your_color_muse_accout);
        mLoadingProgressBar.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.loginFragment)).commit();
        setup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncResultEvent event) {
        // Returns early so no dialog is built or navigation started on a destroyed activity, nor
        // again once navigation has finished it: a sign-in runs two syncs, and each posts a result.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // A non-null dialog means it has already been shown, so later sync events are ignored.
        if (mDisclaimerDialog == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Defaults to true, so the disclaimer appears until the user has chosen the negative
            // button once.
            boolean showDisclaimer = preferences.getBoolean("SHOW_DISCLAIMER_MESSAGE",true);
            String disclaimer_message = getString(R.string.disclaimer_message);
            // An empty disclaimer string or an opted-out user skips the dialog and goes straight
            // to navigation.
            if (!TextUtils.isEmpty(disclaimer_message) && showDisclaimer) {
                mDisclaimerDialog = new MaterialDialog.Builder(this)
                        .title(R.string.color_disclaimer_title)
                        .titleColorRes(R.color.white)
                        .content(disclaimer_message)
                        .contentColorRes(R.color.light_gray)
                        .positiveColorRes(R.color.process_blue)
                        .positiveText(R.string.i_understand_disclaimer_button)
                        .neutralColorRes(R.color.process_blue)
                        .negativeText(R.string.dont_remind_me_disclaimer_button_title)
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Each dismissal, whichever button or cancel caused it, opens the
                                // navigation activity, so that is the only way forward from the
                                // dialog.
                                ActivityUtils.startNavigationActivity(SplashActivity.this);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Stores false under the key that is read above, so the disclaimer
                                // is skipped from the next sync result onward; this dialog still
                                // leads on through its dismiss listener.
                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .edit()
                                        .putBoolean("SHOW_DISCLAIMER_MESSAGE", false)
                                        .apply();
                            }
                        })
                        .show();
            } else  {
                ActivityUtils.startNavigationActivity(this);
            }
        }
    }
}

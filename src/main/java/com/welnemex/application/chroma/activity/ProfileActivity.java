package com.welnemex.application.chroma.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.ui.fragment.UserProfilePreferenceFragment;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.web.SearchManager;

/**
 * Hosts the account's profile settings. Profile edits are left to the fragment.
 */
public class ProfileActivity extends AppCompatActivity implements UserProfilePreferenceFragment.OnUserProfileFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The same client token and application id that SplashActivity gives the login fragment.
        if (savedInstanceState == null) {
            UserProfilePreferenceFragment fragment = UserProfilePreferenceFragment.newInstance("YOUR_WEB_SERVICE_TOKEN", "YOUR_APPLICATION_ID");
            fragment.getArguments().putString("com.welnemex.extras.USER_EMAIL", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            getFragmentManager().beginTransaction()
                    .add(R.id.profileFragment, fragment)
                    .commit();
        }
    }

    @Override
    public void onHelpClicked() {
    }

    /**
     * Ends the session and starts over at the splash screen, closing every screen behind this one.
     */
    @Override
    public void onLogOut() {
        GeneralAppPreferences.getInstance().clearUserSession();
        Intent i = new Intent(this, SplashActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * An account created here signs in as on the splash screen, then the app carries on.
     */
    @Override
    public void onLogin(User user, AuthenticatedResponse response) {
        SearchManager.getInstance(getApplicationContext()).setup(response.getAccountSessionToken());
        AnalyticsManager.getInstance(this).logLogin(user.getUsername());
        AppDatabase.getInstance().associateAnonymousDataAndSync(user.getUsername());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLoginSkipped() {
        finish();
    }
}

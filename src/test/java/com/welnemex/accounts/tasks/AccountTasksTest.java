package com.welnemex.accounts.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.R;
import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Sign-in and account creation through the app's tasks against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {
    private Activity mActivity;
    private AuthenticatedResponse mResponse;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        Start.bindServices(RuntimeEnvironment.getApplication());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private final OnAuthResponseListener mListener = new OnAuthResponseListener() {
        @Override
        public void onAuthentication(User user, AuthenticatedResponse response) {
            mResponse = response;
        }
    };

    private AuthenticatedResponse run(UserLoginTask task) throws Exception {
        mResponse = null;
        task.execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return mResponse;
    }

    @Test
    public void createThenSignIn() throws Exception {
        AccountsPreferenceManager prefs = AccountsPreferenceManager.getInstance(mActivity);
        AuthenticatedResponse created = run(new AccountCreationTask(mActivity, "client", "ann@example.com", "secret", "app", mListener));
        assertNotNull(created);
        assertEquals(created.getAccountSessionToken(), prefs.getSessionToken());
        assertEquals("ann@example.com", prefs.getCurrentUserEmail());

        AuthenticatedResponse signedIn = run(new UserLoginTask(mActivity, "client", "ann@example.com", "secret", "app", mListener));
        assertEquals(signedIn.getAccountSessionToken(), prefs.getSessionToken());

        assertNull(run(new UserLoginTask(mActivity, "client", "ann@example.com", "wrong", "app", mListener)));
        assertEquals(signedIn.getAccountSessionToken(), prefs.getSessionToken());
    }

    @Test
    public void creatingAnExistingAccountFails() throws Exception {
        run(new AccountCreationTask(mActivity, "client", "bob@example.com", "secret", "app", mListener));
        assertNull(run(new AccountCreationTask(mActivity, "client", "bob@example.com", "other", "app", mListener)));
        assertEquals(mActivity.getString(R.string.account_in_use), ShadowToast.getTextOfLatestToast());
    }
}

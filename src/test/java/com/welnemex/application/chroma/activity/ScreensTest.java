/*
 * Drives the app's screens under Robolectric against the stub server. The launch intent from the
 * manifest must reach the splash screen's login form, each tab of the main screen must swap in its
 * fragment, and the connect action must open the connection screen, which reports that no device
 * was found once its search time runs out. Any step that posts work to the main thread is followed
 * by idle(), so the queued tasks run before the assertions. The server starts once for the class
 * and services are bound again before each test, while startMain writes a session directly instead
 * of going through the login form.
 */
package com.welnemex.application.chroma.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.ui.fragment.ColorBrowserFragment;
import com.welnemex.application.chroma.ui.fragment.ColorSuggestionFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteViewerFragment;
import com.welnemex.application.chroma.ui.fragment.QuickInspectFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, its main screen's tabs, and the connection screen. The profile screen and the
 * palette editor open in the account and palette job tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application, which the helpers use for preferences, system services and
     * string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void bindServices() {
        // Runs before every test because Robolectric builds a new application for each test, so
        // bindings made in an earlier test do not carry over.
        Start.bindServices(app);
    }

    /** Signs in as LoginFragment's "skip" does, then opens the main screen. */
    private ActivityController<MainActivity> startMain() {
        AccountsPreferenceManager prefs = AccountsPreferenceManager.getInstance(app);
        // The token and the user are both written before buildActivity, because setup() runs
        // onCreate through onResume at once and the screen must find a session already stored.
        prefs.setSessionToken(app.getString(R.string.anonymous_token));
        prefs.setCurrentUser(new User("Anonymous", null, "YOUR_APPLICATION_ID"));
        // setup() drives the activity to resumed, and idle() then runs whatever its start posted,
        // such as the first fragment transaction.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    private static void idle() {
        // Runs every task already due on the main looper, but not tasks posted with a delay that
        // is still in the future.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the captured start-for-result against the expected request code and target class,
     * then builds that screen from the same intent, so any extras the caller put in reach it.
     */
    private static <T extends Activity> T open(Class<T> screen, ShadowActivity.IntentForResult started, int requestCode) {
        assertEquals(requestCode, started.requestCode);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    @Test
    public void appStartsFromTheManifestOnTheLoginForm() {
        // Resolved through the package manager from the manifest's launcher entry, so this checks
        // the declared entry point rather than starting SplashActivity by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle();
        // Both the login fragment and its email field must be showing, not merely attached.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.loginFragment).isVisible());
        assertTrue(splash.findViewById(com.welnemex.accounts.R.id.email).isShown());
    }

    @Test
    public void mainOpensOnProductsAndEachTabBringsItsFragment() {
        MainActivity main = startMain().get();
        assertTrue(ActivityUtils.getCurrentFragment(main) instanceof ColorBrowserFragment);
        // The two arrays pair up by index: clicking tab i must leave fragments[i] current.
        // Products comes last, so the loop also checks that returning to the first tab works.
        int[] tabs = {R.id.action_inspect_container, R.id.action_palettes_container, R.id.action_inspirations_container, R.id.action_products_container};
        Class<?>[] fragments = {QuickInspectFragment.class, PaletteViewerFragment.class, ColorSuggestionFragment.class, ColorBrowserFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(fragments[i], ActivityUtils.getCurrentFragment(main).getClass());
        }
    }

    @Test
    public void connectionScreenOpensFromConnectAndReportsNoDeviceInRange() {
        // Permissions, the LE feature, an enabled adapter and GPS are all set before startMain, so
        // they are in place by the time the connection screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = startMain().get();

        ActivityUtils.startConnectionActivity(main);
        // Request code 1 is what startConnectionActivity must use for the result to come back to
        // the main screen.
        ConnectionActivity connection = open(ConnectionActivity.class, shadowOf(main).getNextStartedActivityForResult(), 1);
        TextView status = connection.findViewById(R.id.txtStatus);
        assertEquals(connection.getString(R.string.searching_for_device), status.getText().toString());
        // Exactly one registered scan callback on the shadow LE scanner shows that the search
        // started, and started only once.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // Advances the looper's clock by 18 s and runs every delayed task that falls due, so the
        // search's time limit expires without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals(connection.getString(R.string.no_device_found), status.getText().toString());
        // and the search has stopped
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}

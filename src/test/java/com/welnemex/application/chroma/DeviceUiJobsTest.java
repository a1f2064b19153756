/*
 * Runs device jobs through MainActivity's real UI under Robolectric, against ColorSensorStandIn
 * and a StubServer started once for the class. Before each test, signInAndOpenMain binds services,
 * signs up and logs in a fresh user, then builds MainActivity. After each test, leave closes any
 * open connection screen, the Bluetooth link and MainActivity. Most tests begin with connect,
 * which chains openConnectionScreen, pressTheSensorButton and backToMain so ConnectionActivity's
 * result reaches MainActivity as a real round trip would. The app works on background threads
 * while the main looper is paused, so waits go through await and timed steps are advanced with
 * idleFor.
 */
package com.welnemex.application.chroma;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnemex.accounts.datamodel.AuthenticatedResponse;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.tasks.UserLoginTask;
import com.welnemex.accounts.web.AccountsWebServiceHelper;
import com.welnemex.application.chroma.activity.ConnectionActivity;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.controllers.ChromaReadingAdapter;
import com.welnemex.application.chroma.controllers.ProductsAdapter;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.ui.fragment.DeviceInfoFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.comparison.CIE2000;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs started as a user starts them, from MainActivity's scan menu, against the sensor stand-in and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUiJobsTest {
	private ChromaApplication app;
	private ColorSensorStandIn sensor;
	/**
	 * Rebuilt for each test; openConnectionScreen pauses and stops it while ConnectionActivity
	 * runs, and backToMain restarts and resumes it.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Non-null only while a connection screen is open; backToMain destroys and nulls it, so leave
	 * only closes one a test left open.
	 */
	private ActivityController<ConnectionActivity> connection;
	/**
	 * The intent MainActivity started for a result, kept so backToMain can answer that same
	 * request.
	 */
	private Intent request;
	/**
	 * Atomic because onEvent runs on whichever thread posts the event (EventBus's default mode),
	 * while the test thread reads the count.
	 */
	private final AtomicInteger rssiReads = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class, which is why each signup below uses a random
		// email.
		StubServer.start();
	}

	@Before
	public void signInAndOpenMain() throws Exception {
		app = (ChromaApplication) RuntimeEnvironment.getApplication();
		Start.bindServices(app);
		// a signed-in user, as the login screen leaves one
		final String email = UUID.randomUUID() + "@example.com";
		// A random address keeps each test's account new on the shared server, so signup never
		// meets an existing user.
		AccountsWebServiceHelper.createService().signup("token", new User(email, "secret", "app"));
		// An array so the login callback can set it; login counts as done only when a response
		// came back, and await fails after 20 s otherwise.
		final boolean[] signedIn = {false};
		new UserLoginTask(app, "token", email, "secret", "app", (User user, AuthenticatedResponse response) -> signedIn[0] = response != null).execute();
		await(() -> signedIn[0]);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void leave() {
		if (connection != null) {
			connection.pause().stop().destroy();
		}
		// Disconnecting before MainActivity goes keeps the link from reaching the next test; the
		// final idle runs what the teardown posted.
		app.getBlueColorService().disconnect();
		main.destroy();
		idle();
	}

	@Test
	public void connectFromTheScanMenu() throws Exception {
		connect();
		final MenuItem battery = menu().findItem(R.id.action_device_info);
		assertTrue(battery.isVisible());
		// The battery icon's drawable level, 3700 within 5, matches the 3.70 V the device info
		// screen shows for the same sensor.
		assertEquals(3700, ((ImageView) battery.getActionView()).getDrawable().getLevel(), 5);
		// Once connected, the main label reads scan_color instead of connect_device.
		assertEquals(app.getString(R.string.scan_color), label());
	}

	@Test
	public void deviceInfoShowsTheSensorAndDisconnects() throws Exception {
		connect();
		menu().findItem(R.id.action_device_info).getActionView().performClick();
		idle();
		final Fragment info = main.get().getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
		assertTrue(info instanceof DeviceInfoFragment);
		assertEquals("AB8967452301", text(info.getView(), R.id.txtSerial));
		assertEquals("1.07", text(info.getView(), R.id.txtFirmwareVersion));
		assertEquals("3.70 (v)", text(info.getView(), R.id.txtBatt));

		info.getView().findViewById(R.id.btnDisconnect).performClick();
		// Advances the main looper 3 s so tasks posted with a delay by the disconnect can run;
		// await then polls until the battery item hides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(() -> !menu().findItem(R.id.action_device_info).isVisible());
		assertFalse(app.getBlueColorService().isPeripheralConnected());
		assertEquals(app.getString(R.string.connect_device), label());
	}

	@Test
	public void calibrationTakesTheWhiteTileAndRefusesFarOffWhite() throws Exception {
		connect();
		// Calibrating on the colour the sensor was installed with succeeds; after it moves to dark
		// grey rgb(40, 40, 40), the same action shows the failure toast.
		calibrate(R.string.calibration_successful);
		sensor.putOnColor(Color.rgb(40, 40, 40));
		calibrate(R.string.calibration_failure_message);
	}

	@Test
	public void scanSavesTheReadingAndSearchesProductsByIt() throws Exception {
		connect();
		calibrate(R.string.calibration_successful);
		final int chosen = Color.rgb(200, 80, 60);
		sensor.putOnColor(chosen);
		// Tapping the main button while connected takes a reading instead of opening the
		// connection screen.
		tap(fab().getMainButton());

		// the products tab shows the scanned colour in its banner, and the nearest products first
		final View products = ActivityUtils.getCurrentFragment(main.get()).getView();
		final TextView banner = (TextView) products.findViewById(R.id.banner);
		// The banner is read only once it is visible and holds a hex code, since Color.parseColor
		// needs the leading "#".
		await(() -> banner.getVisibility() == View.VISIBLE && banner.getText().toString().startsWith("#"));
		final int scanned = Color.parseColor(banner.getText().toString());
		// Each channel may differ from the chosen colour by up to 3.
		assertEquals(Color.red(chosen), Color.red(scanned), 3);
		assertEquals(Color.green(chosen), Color.green(scanned), 3);
		assertEquals(Color.blue(chosen), Color.blue(scanned), 3);
		final RecyclerView list = (RecyclerView) products.findViewById(R.id.recyclerView);
		// More than three products are awaited so the first three can all be compared below.
		await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 3);
		final ColorConverter.Lab lab = new ColorConverter.RGB(scanned).toLAB();
		// Starts at 0 so the first product only has to be under 15; each next ∆E may fall at most
		// 0.5 below the one before, so 2.0 then 1.6 passes but 2.0 then 1.4 fails.
		double last = 0;
		for (int i = 0; i < 3; i++) {
			final double dE = new CIE2000().compare(lab, ((ProductsAdapter) list.getAdapter()).getItem(i).toLab());
			assertTrue("product " + i + " at " + dE, dE >= last - 0.5 && dE < 15);
			last = dE;
		}

		// the reading is saved: the scan history lists it
		fab().findViewById(R.id.action_scan_history).performClick();
		idle();
		final RecyclerView history = (RecyclerView) ActivityUtils.getCurrentFragment(main.get()).getView().findViewById(R.id.recyclerView);
		await(() -> history.getAdapter().getItemCount() > 0);
		// Exactly one reading: the scan saved it once, and its hex code is the one in the banner.
		assertEquals(1, history.getAdapter().getItemCount());
		assertEquals(banner.getText(), ((ChromaReadingAdapter) history.getAdapter()).getItem(0).toHexCode());
	}

	@Subscribe
	public void onEvent(final SignalStrengthReadEvent event) {
		// Counted only while the keep-alive test has this instance registered.
		rssiReads.incrementAndGet();
	}

	@Test
	public void oneKeepAliveRefreshesTheSensorUntilTheServiceEnds() throws Exception {
		connect();
		final BluetoothColorService service = app.getBlueColorService();
		// Lets the connect's background work finish and its posts run before counting starts.
		Thread.sleep(300);
		idle();
		EventBus.getDefault().register(this);
		try {
			// the peripheral set again, as a reconnect does: a refresh now, then one each 90 s
			service.setPeripheral(service.getConnectedPeripheral(), true);
			await(() -> rssiReads.get() >= 1);
			// 90 s of looper time must bring exactly one more refresh; the 500 ms pause and the
			// exact count of 2 catch a second keep-alive that would make it 3.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			await(() -> rssiReads.get() >= 2);
			Thread.sleep(500);
			assertEquals(2, rssiReads.get());

			// After the service ends, another 90 s must bring no refresh, so the count stays at 2.
			service.onDestroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
			Thread.sleep(500);
			idle();
			assertEquals(2, rssiReads.get());
		} finally {
			// Unregistered in finally so a failing assertion does not leave the test subscribed.
			EventBus.getDefault().unregister(this);
		}
	}

	@Test
	public void aConnectAttemptUnansweredForFiveSecondsIsCancelled() throws Exception {
		sensor = ColorSensorStandIn.install(app, -50, "01:23:45:67:89:02");
		final BluetoothGatt[] pending = new BluetoothGatt[1];
		// The interceptor keeps the GATT connection and never answers it, so only the app's
		// timeout can end the attempt.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("01:23:45:67:89:02")).setGattConnectionInterceptor(gatt -> pending[0] = gatt);
		openConnectionScreen();
		// Runs discovery's 10 s so the app gets to its connectGatt call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> pending[0] != null);
		// the operation thread posts the 5 s timeout right after connectGatt
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The 5 s timeout must have closed the unanswered connection.
		assertTrue(shadowOf(pending[0]).isClosed());
	}

	@Test
	public void connectionFailuresStayShownOnTheConnectionScreen() throws Exception {
		// (no sensor in range: ScreensTest) a sensor whose serial the server does not know
		sensor = ColorSensorStandIn.install(app, -50, "01:23:45:67:89:00");
		openConnectionScreen();
		pressTheSensorButton();
		await(() -> status().equals(app.getString(R.string.calibration_missing_message)));
		// and is let go, so that the scan menu opens the connection screen again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		await(() -> !app.getBlueColorService().isPeripheralConnected());
		backToMain(Activity.RESULT_CANCELED);

		// the server unreachable
		final String server = System.getProperty(ServerSetting.PROPERTY);
		// Port 1 on the loopback address refuses connections, so fetching the sensor's record
		// fails and the screen shows no_internet_message.
		System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
		try {
			openConnectionScreen();
			pressTheSensorButton();
			await(() -> status().equals(app.getString(R.string.no_internet_message)));
		} finally {
			// Restored in finally so later tests reach the stub server again.
			System.setProperty(ServerSetting.PROPERTY, server);
		}
	}

	/** The scan menu's main button while not connected, through the checks, the connection screen and its result. */
	private void connect() throws Exception {
		sensor = ColorSensorStandIn.install(app, -50);
		openConnectionScreen();
		pressTheSensorButton();
		// On success ConnectionActivity finishes itself with RESULT_OK, which backToMain then
		// delivers to MainActivity.
		await(() -> connection.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connection.get()).getResultCode());
		backToMain(Activity.RESULT_OK);
	}

	/** Location permission granted and location on; the main button's tap opens the connection screen for a result. */
	private void openConnectionScreen() {
		// Permission and location are set first so the main button's checks pass and the tap goes
		// to the connection screen.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		tap(fab().getMainButton());
		request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(ConnectionActivity.class.getName(), request.getComponent().getClassName());
		// MainActivity is paused and stopped as a real switch of activities would leave it, before
		// ConnectionActivity is built from the same intent.
		main.pause().stop();
		connection = Robolectric.buildActivity(ConnectionActivity.class, request).setup();
	}

	/** Discovery's 10 s, then the press once the app awaits it. */
	private void pressTheSensorButton() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The && makes pressButton run only after the screen asks for the press; await keeps
		// retrying until the press is taken.
		await(() -> status().equals(app.getString(R.string.press_device_button)) && sensor.pressButton());
	}

	/** The connection screen closes and MainActivity comes back with its result. */
	private void backToMain(final int result) {
		// Order matters: the connection screen goes, MainActivity restarts, gets the result, then
		// resumes, as onActivityResult comes before onResume on a device.
		connection.pause().stop().destroy();
		connection = null;
		main.restart();
		shadowOf(main.get()).receiveResult(request, result, null);
		main.resume();
		idle();
	}

	private void calibrate(final int toast) throws Exception {
		// Reset so the toast awaited next is this calibration's and not an earlier one.
		ShadowToast.reset();
		fab().findViewById(R.id.action_calibrate).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static String text(final View view, final int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private CustomFLoatingActionMenu fab() {
		return (CustomFLoatingActionMenu) main.get().findViewById(R.id.fab_menu);
	}

	/** The scan menu's main label, as shown. */
	private String label() {
		// The label is a TextView kept as a tag on the main button under R.id.fab_label.
		return ((TextView) fab().getMainButton().getTag(R.id.fab_label)).getText().toString();
	}

	private Menu menu() {
		return ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
	}

	private String status() {
		return ((TextView) connection.get().findViewById(R.id.txtStatus)).getText().toString();
	}

	/** A single tap: down, up, then the double-tap timeout. */
	private static void tap(final View view) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// 400 ms goes past Android's default 300 ms double-tap timeout, so a detector waiting for
		// a second tap settles on a single one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done, waiting for the app's background threads; at most 20 s. */
	private static void await(final BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(10);
		}
	}
}

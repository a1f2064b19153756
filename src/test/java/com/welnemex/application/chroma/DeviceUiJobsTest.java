package com.welnemex.application.chroma;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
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
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs started as a user starts them, from MainActivity's scan menu, against the sensor stand-in and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUiJobsTest {
	private ChromaApplication app;
	private ColorSensorStandIn sensor;
	private ActivityController<MainActivity> main;
	private ActivityController<ConnectionActivity> connection;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void signInAndOpenMain() throws Exception {
		app = (ChromaApplication) RuntimeEnvironment.getApplication();
		sensor = ColorSensorStandIn.install(app, -50);
		Start.bindServices(app);
		// a signed-in user, as the login screen leaves one
		final String email = UUID.randomUUID() + "@example.com";
		AccountsWebServiceHelper.createService().signup("token", new User(email, "secret", "app"));
		final boolean[] signedIn = {false};
		new UserLoginTask(app, "token", email, "secret", "app", (User user, AuthenticatedResponse response) -> signedIn[0] = response != null).execute();
		await(() -> signedIn[0]);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void leave() {
		if (connection != null) {
			connection.destroy();
		}
		app.getBlueColorService().disconnect();
		main.destroy();
		idle();
	}

	@Test
	public void connectFromTheScanMenu() throws Exception {
		connect();
		final MenuItem battery = menu().findItem(R.id.action_device_info);
		assertTrue(battery.isVisible());
		assertEquals(3700, ((ImageView) battery.getActionView()).getDrawable().getLevel(), 5);
		assertEquals(app.getString(R.string.scan_color), label());
	}

	/** The scan menu's main button while not connected, through the checks, the connection screen and its result. */
	private void connect() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		tap(fab().getMainButton());
		final Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
		main.pause().stop();
		connection = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> status().equals(app.getString(R.string.press_device_button)) && sensor.pressButton());
		await(() -> connection.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connection.get()).getResultCode());
		main.restart();
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
		main.resume();
		idle();
	}

	private CustomFLoatingActionMenu fab() {
		return (CustomFLoatingActionMenu) main.get().findViewById(R.id.fab_menu);
	}

	/** The scan menu's main label, as shown. */
	private String label() {
		return ((TextView) fab().getMainButton().getTag(R.id.fab_label)).getText().toString();
	}

	private android.view.Menu menu() {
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

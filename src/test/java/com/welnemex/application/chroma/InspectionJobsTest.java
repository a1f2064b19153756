/*
 * Runs quick inspect, its options sheet, the inspection log and the scan history through
 * MainActivity under Robolectric, against ColorSensorStandIn and StubServer. signIn, await, idle
 * and the shared list of started activities come from PaletteJobsTest, whose finishAll closes them
 * after each test. signIn takes an optional JsonArray of scans, which the history test uses to
 * seed 260 readings. Tests that need the sensor call connect, which taps a view needing it, runs
 * ConnectionActivity to RESULT_OK and hands that result back. scan then taps a swatch and waits
 * for its value to change, and saved inspections are checked in AppDatabase's cache as well as on
 * screen.
 */
package com.welnemex.application.chroma;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.welnemex.application.chroma.activity.ConnectionActivity;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Inspection;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.ui.fragment.InspectionLogFragment;
import com.welnemex.application.chroma.ui.fragment.QuickInspectFragment;
import com.welnemex.application.chroma.ui.fragment.ScanHistoryFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.chroma.Datastore;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.comparison.CIE2000;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
import com.welnemex.stubs.server.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.welnemex.application.chroma.PaletteJobsTest.await;
import static com.welnemex.application.chroma.PaletteJobsTest.idle;
import static com.welnemex.application.chroma.PaletteJobsTest.signIn;
import static com.welnemex.application.chroma.PaletteJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick inspect, its options, the inspection log and the scan history, from MainActivity's inspect tab. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {
	/**
	 * In RGB and HSB modes their channels are read back from the screen, so they must stay apart
	 * per channel by more than the tolerance of 3.
	 */
	private static final int REFERENCE = Color.rgb(200, 80, 60);
	private static final int SAMPLE = Color.rgb(190, 96, 60);

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@After
	public void leave() {
		// Closes every activity the test started through PaletteJobsTest's shared list.
		PaletteJobsTest.finishAll();
	}

	@Test
	public void quickInspectScansReferenceAndSampleWithTheSensor() throws Exception {
		final MainActivity main = signIn(null);
		main.findViewById(R.id.action_inspect_container).performClick();
		idle();
		// Tapping the reference swatch before any sensor is connected is what sends the app to its
		// connection screen.
		final ColorSensorStandIn sensor = connect(main, main.findViewById(R.id.reference_color));
		sensor.putOnColor(REFERENCE);
		scan(main, R.id.reference_color, R.id.txt_reference_value_1);
		// Only the reference is scanned so far, so the sample values still show "---".
		assertEquals("---", text(main, R.id.txt_sample_val_1));
		sensor.putOnColor(SAMPLE);
		scan(main, R.id.sample_color, R.id.txt_sample_val_1);

		// The pair is saved only once both swatches hold a reading.
		final List<Inspection> saved = AppDatabase.getInstance().getCache().getInspections();
		assertEquals(1, saved.size());
		final Inspection pair = saved.get(0);
		// The ∆E shown uses whichever formula the preferences hold, with one decimal, for example
		// "∆E 9.3".
		final double dE = pair.getColorDifference(GeneralAppPreferences.getInstance().getColorDifferenceId());
		assertEquals(String.format("∆E %.1f", dE), text(main, R.id.txtDeltaE));
		assertEquals(pair.getDifferenceDescription(dE), text(main, R.id.txtDeltaEDescription));
		assertEquals(String.format("%.1f", pair.getReferenceLAB().getL()), text(main, R.id.txt_reference_value_1));

		// an options click redraws the saved pair; the next sample's ∆E is still its own pair's
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();
		// Picks CIE2000 before the next sample, so the new pair's stored dE2000 can be checked
		// against a fresh CIE2000 comparison to within 1e-9.
		main.findViewById(R.id.btnCie2000).performClick();
		sensor.putOnColor(Color.rgb(60, 146, 196));
		scan(main, R.id.sample_color, R.id.txt_sample_val_1);
		// Found by identity: the second pair is the cached inspection that is not the first.
		final Inspection next = AppDatabase.getInstance().getCache().getInspections().stream().filter(i -> i != pair).findFirst().get();
		final double dE2000 = new CIE2000().compare(next.getReferenceLAB(), next.getSampleLAB());
		assertEquals(dE2000, next.getdE2000(), 1e-9);
		assertEquals(String.format("∆E %.1f", dE2000), text(main, R.id.txtDeltaE));

		// Discarding the sample clears only the sample values; the reference stays, and both saved
		// inspections remain.
		main.findViewById(R.id.imgDiscardSample).performClick();
		assertEquals("---", text(main, R.id.txt_sample_val_1));
		assertNotEquals("---", text(main, R.id.txt_reference_value_1));
		assertEquals(2, AppDatabase.getInstance().getCache().getInspections().size());
	}

	@Test
	public void inspectOptionsKeepTheModeColourSpaceAndFormula() throws Exception {
		final MainActivity main = signIn(null);
		main.findViewById(R.id.action_inspect_container).performClick();
		idle();
		// Here the sample swatch is the view whose tap leads to the connection screen.
		final ColorSensorStandIn sensor = connect(main, main.findViewById(R.id.sample_color));
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();
		main.findViewById(R.id.btnCalibrate).performClick();
		// Calibration is started from the options sheet and confirmed by its success toast.
		await(() -> main.getString(R.string.calibration_successful).equals(ShadowToast.getTextOfLatestToast()));
		sensor.putOnColor(REFERENCE);
		scan(main, R.id.reference_color, R.id.txt_reference_value_1);
		sensor.putOnColor(SAMPLE);
		scan(main, R.id.sample_color, R.id.txt_sample_val_1);
		// a scan closes the sheet
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();

		final View mode = main.findViewById(R.id.text_inspection);
		mode.performClick();
		// Selecting the text mode marks its view selected; the preference assertions below then
		// cover colour space and formula.
		assertTrue(mode.isSelected());
		main.findViewById(R.id.btnRGB).performClick();
		assertEquals("R", text(main, R.id.txtL));
		// RGB values are whole numbers, so REFERENCE's red 200 must show as 197 to 203.
		assertEquals(Color.red(REFERENCE), Integer.parseInt(text(main, R.id.txt_reference_value_1)), 3);
		assertEquals(Color.green(SAMPLE), Integer.parseInt(text(main, R.id.txt_sample_val_2)), 3);
		main.findViewById(R.id.btnLCH).performClick();
		assertEquals("h", text(main, R.id.txtB));
		main.findViewById(R.id.btnHSB).performClick();
		// HSB's third value is brightness, max(r, g, b) / 255; for rgb(200, 80, 60) that is 200 /
		// 255 ≈ 0.784, accepted within 0.02.
		assertEquals(Color.red(REFERENCE) / 255f, Float.parseFloat(text(main, R.id.txt_reference_value_3)), 0.02);
		main.findViewById(R.id.btnLAB).performClick();
		// The same reading under D50 and under D65 must give a different third value.
		final String d50 = text(main, R.id.txt_reference_value_3);
		main.findViewById(R.id.btnLAB65).performClick();
		assertNotEquals(d50, text(main, R.id.txt_reference_value_3));

		final String cie2000 = text(main, R.id.txtDeltaE);
		main.findViewById(R.id.btnCie76).performClick();
		// The inspection the fragment shows supplies the expected CIE76 value, which must differ
		// from the CIE2000 text read before.
		final Inspection shown = ((QuickInspectFragment) ActivityUtils.getCurrentFragment(main)).getInspection();
		assertEquals(String.format("∆E %.1f", shown.getColorDifference(R.id.btnCie76)), text(main, R.id.txtDeltaE));
		assertNotEquals(cie2000, text(main, R.id.txtDeltaE));
		assertEquals(R.id.btnCie76, GeneralAppPreferences.getInstance().getColorDifferenceId());
		assertEquals(R.id.btnLAB65, GeneralAppPreferences.getInstance().getInspectionColorSpaceId());

		// the sheet opened again shows what was chosen
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();
		assertTrue(main.findViewById(R.id.btnCie76).isSelected());
		assertTrue(main.findViewById(R.id.btnLAB65).isSelected());
		assertTrue(main.findViewById(R.id.text_inspection).isSelected());
		// Load on the sheet opens the scan history.
		main.findViewById(R.id.btnLoad).performClick();
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof ScanHistoryFragment);
	}

	@Test
	public void inspectionLogOpensDeletesAndSharesInspections() throws Exception {
		final MainActivity main = signIn(null);
		main.findViewById(R.id.action_inspect_container).performClick();
		idle();
		final ColorSensorStandIn sensor = connect(main, main.findViewById(R.id.reference_color));
		// The reference is whatever colour the sensor was installed with; only the five samples
		// vary.
		scan(main, R.id.reference_color, R.id.txt_reference_value_1);
		for (int i = 0; i < 5; i++) {
			// Samples are rgb(100 + 20i, 90, 60), so i = 2 gives rgb(140, 90, 60), and each tap
			// waits for the cache to reach i + 1 inspections.
			sensor.putOnColor(Color.rgb(100 + 20 * i, 90, 60));
			final int count = i + 1;
			main.findViewById(R.id.sample_color).performClick();
			await(() -> AppDatabase.getInstance().getCache().getInspections().size() == count);
		}
		shadowOf(main).clickMenuItem(R.id.action_view);
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof InspectionLogFragment);
		final RecyclerView rows = (RecyclerView) ActivityUtils.getCurrentFragment(main).getView().findViewById(R.id.recyclerView);
		// A child count above zero means rows are laid out, so getChildAt(0) below is not null.
		await(() -> rows.getAdapter().getItemCount() == 5 && rows.getChildCount() > 0);

		rows.getChildAt(0).performClick();
		// Tapping a row opens a dialog whose delete entry removes that inspection from the log,
		// leaving 4.
		View delete = ShadowDialog.getLatestDialog().findViewById(R.id.txtDelete);
		delete.performClick();
		idle();
		assertEquals(4, rows.getAdapter().getItemCount());
		rows.getChildAt(0).performClick();
		// The dialog's quick inspect entry loads the pair into QuickInspectFragment with its
		// sample values filled.
		ShadowDialog.getLatestDialog().findViewById(R.id.txtQuickInspect).performClick();
		idle();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof QuickInspectFragment);
		assertNotEquals("---", text(main, R.id.txt_sample_val_1));
		main.onBackPressed();
		idle();

		final RecyclerView log = (RecyclerView) ActivityUtils.getCurrentFragment(main).getView().findViewById(R.id.recyclerView);
		shadowOf(main).clickMenuItem(R.id.action_share);
		// Share starts a chooser from the application; the file to send is in the inner intent
		// under EXTRA_INTENT.
		await(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
		final Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/csv", send.getType());
		final List<String> csv = Files.readAllLines(new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
		// One header line and one line per inspection left after the delete.
		assertEquals(1 + 4, csv.size());
		// a row's D50 10° columns are its readings' D50 10° Lab, not their D65 columns
		final String[] row = csv.get(1).split(",");
		final ChromaReading reference = AppDatabase.getInstance().getCache().getInspections().get(0).getReference();
		final ChromaReading sample = AppDatabase.getInstance().getCache().getInspections().stream()
			.filter(i -> i.getSample().toRGB().toHexString().equals(row[31])).findFirst().get().getSample();
		// Columns 6 to 8 carry the reference's Lab and 22 to 24 the sample's.
		assertLab(tenDegreeD50(reference), row, 6);
		assertLab(tenDegreeD50(sample), row, 22);
		assertNotEquals(row[12], row[6]);
		assertNotEquals(row[28], row[22]);

		shadowOf(main).clickMenuItem(R.id.action_delete_all);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		assertEquals(0, log.getAdapter().getItemCount());
		// leaving the log drops the cached list: what was stored comes back
		main.onBackPressed();
		idle();
		// Nothing is left in the cache either: the delete reached what was stored.
		assertEquals(0, AppDatabase.getInstance().getCache().getInspections().size());
	}

	@Test
	public void scanHistoryPagesNewestFirstReusesAndDeletes() throws Exception {
		final JsonArray scans = new JsonArray();
		final long now = System.currentTimeMillis();
		// Scan i has L = 20 + 0.25i, a 10 and b -5, created 260 − i minutes ago, so i = 259 is the
		// newest, one minute old.
		for (int i = 0; i < 260; i++) {
			final JsonObject scan = PaletteJobsTest.scan(20 + i * 0.25, 10, -5);
			scan.addProperty("locallyCreatedAt", JsonConverter.formatDate(new Date(now - 60000L * (260 - i))));
			scans.add(scan);
		}
		final MainActivity main = signIn(scans);
		// The DBFlow query confirms all 260 seeded scans were stored before the history opens.
		await(() -> SQLite.select().from(ChromaReading.class).where().queryList().size() == 260);
		main.findViewById(R.id.action_inspect_container).performClick();
		idle();
		shadowOf(main).clickMenuItem(R.id.action_options);
		idle();
		main.findViewById(R.id.btnLoad).performClick();
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof ScanHistoryFragment);
		final RecyclerView grid = (RecyclerView) ActivityUtils.getCurrentFragment(main).getView().findViewById(R.id.recyclerView);
		// The first page holds 250 readings.
		await(() -> grid.getAdapter().getItemCount() == 250);
		grid.scrollBy(0, 1000000);
		// At least 260, since a footer row may still be counted while the next page loads.
		await(() -> grid.getAdapter().getItemCount() >= 260);
		// past the end: the empty page ends the loading, and no footer stays
		grid.scrollBy(0, 1000000);
		idle();
		await(() -> grid.getAdapter().getItemCount() == 260);
		final ScanHistoryAdapterView items = new ScanHistoryAdapterView(grid);
		// A HashSet of ids, so a size of 260 means no reading came twice across pages.
		assertEquals(260, items.ids.size());
		final ChromaReading newest = items.first;
		// Newest first: the top item is scan 259, with L = 20 + 259 × 0.25 = 84.75.
		assertEquals(20 + 259 * 0.25, newest.toLab().getL(), 0.01);

		grid.scrollToPosition(0);
		idle();
		// A long click on the second item asks before deleting, and confirming leaves 259.
		grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		assertEquals(259, grid.getAdapter().getItemCount());

		// A plain click on the newest reading opens quick inspect with it as the sample.
		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		idle();
		assertEquals(newest, ((QuickInspectFragment) ActivityUtils.getCurrentFragment(main)).getInspection().getSample());
		assertNotEquals("---", text(main, R.id.txt_sample_val_1));
	}

	@Test
	public void scanHistoryLeftBeforeItsFirstPageArrives() throws Exception {
		final MainActivity main = signIn(null);
		final CustomFLoatingActionMenu fab = (CustomFLoatingActionMenu) main.findViewById(R.id.fab_menu);
		// Opens the history straight through the menu's click handler, and
		// executePendingTransactions puts its fragment in place at once.
		fab.onClick(fab.findViewById(R.id.action_scan_history));
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof ScanHistoryFragment);
		// Leaving before the first page is answered means the history's query returns after its
		// view is gone.
		main.onBackPressed();
		// the history's query is answered before this one, after its view is gone
		final boolean[] answered = {false};
		// await fails after 20 s if this later query is never answered.
		AppDatabase.getInstance().selectChromaReadingsAsync(0, 1, (transaction, result) -> answered[0] = true);
		await(() -> answered[0]);
	}

	/** The ids of the readings the history adapter holds, and its first. */
	private static class ScanHistoryAdapterView {
		/**
		 * Collects only readings; items of other types are skipped by the instanceof check.
		 */
		final Set<String> ids = new HashSet<>();
		ChromaReading first;

		ScanHistoryAdapterView(RecyclerView grid) {
			final com.welnemex.application.chroma.controllers.ChromaReadingAdapter adapter =
				(com.welnemex.application.chroma.controllers.ChromaReadingAdapter) grid.getAdapter();
			for (int i = 0; i < adapter.getItemCount(); i++) {
				final Object item = adapter.getItem(i);
				if (item instanceof ChromaReading) {
					ids.add(((ChromaReading) item).getId());
				}
			}
			// Cast without a check, so position 0 must hold a reading.
			first = (ChromaReading) adapter.getItem(0);
		}
	}

	/**
	 * Recomputes the expected Lab from the reading's raw sensor data, the Datastore record for its
	 * serial, the 10° observer and illuminant D50.
	 */
	private static ColorConverter.Lab tenDegreeD50(ChromaReading reading) {
		return reading.toColorSense().toRGBC(Datastore.select(reading.getSerial()), ColorConverter.Observer.TEN_DEGREE)
			.getXYZ(ColorConverter.Illuminate.D50).toLab();
	}

	private static void assertLab(ColorConverter.Lab lab, String[] row, int column) {
		// The CSV's L, a and b at column, column + 1 and column + 2 must match the recomputed
		// values to within 1e-9.
		assertEquals(lab.getL(), Double.parseDouble(row[column]), 1e-9);
		assertEquals(lab.getA(), Double.parseDouble(row[column + 1]), 1e-9);
		assertEquals(lab.getB(), Double.parseDouble(row[column + 2]), 1e-9);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a swatch of quick inspect and waits until its first value shows the reading. */
	private static void scan(MainActivity main, int swatch, int value) throws InterruptedException {
		// The value shown before the tap is kept, so a reading that shows the same text fails
		// after await's 20 s.
		final String before = text(main, value);
		main.findViewById(swatch).performClick();
		await(() -> !text(main, value).equals(before));
	}

	/**
	 * Puts the sensor in range and taps what needs it: the app sends the user to its connection
	 * screen, which finds the sensor, waits for its button and downloads its record.
	 */
	static ColorSensorStandIn connect(MainActivity main, View needsSensor) throws Exception {
		final Application app = main.getApplication();
		final ColorSensorStandIn sensor = ColorSensorStandIn.install(app, -50);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Bluetooth LE and the GPS provider are enabled, along with location permission, so the
		// app's checks let the tap through.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		needsSensor.performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<ConnectionActivity> connection = Robolectric.buildActivity(ConnectionActivity.class, intent).setup();
		// Added to the shared list so finishAll closes it after the test.
		started.add(connection);
		// Runs discovery's 10 s on the looper; pressButton is then retried until the sensor takes
		// the press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		await(() -> sensor.pressButton());
		await(() -> connection.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connection.get()).getResultCode());
		// The result goes back to MainActivity against the same intent, with no data.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		idle();
		return sensor;
	}
}

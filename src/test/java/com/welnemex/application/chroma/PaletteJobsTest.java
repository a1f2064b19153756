/*
 * Robolectric tests that drive MainActivity's palettes tab, palette editor, scan sheet and item
 * details against a stub HTTP server started once for the class. Each test signs in through
 * signIn, which creates a fresh account over post() and then walks the splash screen. The
 * controllers it builds collect in started, so the After hook can tear them down and clear the
 * session, because the EventBus and the preference singletons outlive each test. idle() drains the
 * main looper once, and await() alternates looper time with real sleeps until background work
 * shows up. Assertions read the visible RecyclerView, the AppDatabase cache and, for sync, the
 * stub server.
 */
package com.welnemex.application.chroma;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.activity.PaletteEditorFragment;
import com.welnemex.application.chroma.activity.SplashActivity;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.IntegerColorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.ui.fragment.PaletteItemDetailsFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteViewerFragment;
import com.welnemex.application.chroma.ui.fragment.QuickInspectFragment;
import com.welnemex.application.chroma.ui.fragment.ScanHistoryFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The palette jobs, from MainActivity's palettes tab, signed in against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PaletteJobsTest {
	/**
	 * Every controller built by signIn, splash first and then main, is kept here. finishAll
	 * destroys only those not already destroyed, because a test may destroy one itself.
	 */
	static final List<ActivityController<?>> started = new ArrayList<>();

	/**
	 * Runs once before any test. post and the app reach the server through the URL held in the
	 * ServerSetting.PROPERTY system property.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	/**
	 * Runs after every test, failed ones included, so the next test starts with no live activities
	 * and no signed-in user.
	 */
	@After
	public void leave() {
		finishAll();
	}

	/** The EventBus and the singletons are shared by the tests of this class loader. */
	static void finishAll() {
		// the sensor's peripheral listens on the shared EventBus until its device disconnects
		if (ChromaApplication.ApplicationContext.getBlueColorService() != null && ChromaApplication.ApplicationContext.getBlueColorService().disconnect()) {
			// The looper is drained only when disconnect() returns true, so whatever that
			// disconnect posted runs before the activities are torn down.
			idle();
		}
		// Controllers are finished in the order they were built.
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) {
				// The lifecycle is walked step by step instead of jumping straight to destroy.
				c.pause().stop().destroy();
			}
		}
		// Emptied so the next test's finishAll sees only its own controllers.
		started.clear();
		// signs out, as the user does: the preference singletons outlive the test's application
		GeneralAppPreferences.getInstance().clearUserSession();
	}

	@Test
	public void palettesTabListsSortsSearchesAndAdds() throws Exception {
		// Passing null keeps no scans on the server for this account.
		final MainActivity main = signIn(null);
		final Palette amber = new Palette("amber", "warm tones");
		amber.save();
		final Palette zinc = new Palette("Zinc", "");
		zinc.save();
		PaletteItem.create(zinc, new IntegerColorable(Color.GRAY)).save();
		// The pause keeps amber's last-viewed time later than the saves above, so the default
		// order the first assertion expects does not rest on equal timestamps.
		Thread.sleep(5);
		amber.lastViewedAtUpdate();
		main.findViewById(R.id.action_palettes_container).performClick();
		idle();
		// The default order puts amber first, after its last-viewed update.
		assertEquals("[amber, Zinc]", names(main).toString());
		final View zincCard = list(main).getChildAt(1);
		// Zinc's card holds its one grey swatch, while amber has none, so its empty-state text is
		// visible.
		assertEquals(1, ((RecyclerView) zincCard.findViewById(R.id.recyclerView)).getChildCount());
		assertEquals(View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.txtNoData).getVisibility());

		shadowOf(main).clickMenuItem(R.id.action_sort_alphabet);
		idle();
		// The expected order is case-sensitive string order: 'Z' is 90 and 'a' is 97, so "Zinc"
		// sorts ahead of "amber".
		assertEquals("[Zinc, amber]", names(main).toString());

		final SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
		search.setIconified(false);
		idle();
		// Opening the search empties the list until a query is typed.
		assertEquals("[]", names(main).toString());
		search.setQuery("WARM", false);
		idle();
		// "WARM" matches only amber, through its description "warm tones", so the search reaches
		// descriptions and ignores case.
		assertEquals("[amber]", names(main).toString());
		// Ochre is saved while the search is open. After closing, it appears third, so the
		// alphabet sort still holds once the search ends.
		new Palette("ochre", "").save();
		idle();
		search.setQuery("", false);
		search.setIconified(true);
		idle();
		assertEquals("[Zinc, amber, ochre]", names(main).toString());

		shadowOf(main).clickMenuItem(R.id.action_add);
		// The editor arrives through a fragment transaction that can finish later, hence the wait.
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof PaletteEditorFragment);
		assertEquals(main.getString(R.string.com_welnemex_generated_palette_name),
			((EditText) main.findViewById(R.id.editPaletteName)).getText().toString());
		// Four palettes: amber, Zinc, ochre and the one the add action created under the generated
		// name.
		assertEquals(4, AppDatabase.getInstance().getCache().getPalettes().size());
	}

	@Test
	public void palettesTabRegridsRowsThatGainSwatches() throws Exception {
		final MainActivity main = signIn(null);
		final Palette[] palettes = {new Palette("Attic", ""), new Palette("Barn", "")};
		for (Palette palette : palettes) {
			palette.save();
			PaletteItem.create(palette, new IntegerColorable(Color.GRAY)).save();
		}
		main.findViewById(R.id.action_palettes_container).performClick();
		idle();
		// both rows were bound with one swatch; with six, they show two rows of swatches
		for (Palette palette : palettes) {
			for (int i = 0; i < 5; i++) {
				PaletteItem.create(palette, new IntegerColorable(Color.BLUE)).save();
			}
		}
		// The sort click rebinds rows that already exist, with no new palette added. The assertion
		// checks that rebinding recomputes each row's span count from the current six swatches.
		shadowOf(main).clickMenuItem(R.id.action_sort_alphabet);
		idle();
		// Guards against the loop below passing with no rows at all.
		assertTrue(list(main).getChildCount() > 0);
		for (int i = 0; i < list(main).getChildCount(); i++) {
			final RecyclerView swatches = (RecyclerView) list(main).getChildAt(i).findViewById(R.id.recyclerView);
			assertEquals(2, ((GridLayoutManager) swatches.getLayoutManager()).getSpanCount());
		}
	}

	@Test
	public void paletteAddedAsTheUserLeavesIsKept() throws Exception {
		final MainActivity main = signIn(null);
		main.findViewById(R.id.action_palettes_container).performClick();
		idle();
		// the screen closes before the new palette's save has finished; the save answers before this query
		shadowOf(main).clickMenuItem(R.id.action_add);
		// The last controller started is MainActivity. It is destroyed right after the add click,
		// while the new palette's save is still running.
		started.get(started.size() - 1).pause().stop().destroy();
		final boolean[] answered = {false};
		// This query is queued behind the save, so its callback firing means the save has
		// answered.
		AppDatabase.getInstance().selectChromaReadingsAsync(0, 1, (transaction, result) -> answered[0] = true);
		await(() -> answered[0]);
		// The account starts with no palettes, so one means the added palette survived the
		// activity's destruction.
		assertEquals(1, AppDatabase.getInstance().getCache().getPalettes().size());
	}

	@Test
	public void paletteEditorRenamesReordersAddsAPhotoAndShares() throws Exception {
		final MainActivity main = signIn(null);
		final Palette palette = new Palette("Kitchen", "");
		palette.save();
		final List<PaletteItem> items = new ArrayList<>();
		for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
			final PaletteItem item = PaletteItem.create(palette, new IntegerColorable(color));
			// Display orders come from the list size before each add: 0, 1 and 2 for red, green
			// and blue.
			item.setDisplayOrder(items.size());
			item.save();
			items.add(item);
		}
		main.findViewById(R.id.action_palettes_container).performClick();
		idle();
		list(main).getChildAt(0).findViewById(R.id.txtPaletteName).performClick();
		idle();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof PaletteEditorFragment);
		final RecyclerView grid = list(main);
		// The grid fills from an asynchronous load, so its three tiles are awaited.
		await(() -> grid.getChildCount() == 3);
		// a tile tapped while the grid reloads for a saved item, before the next layout, is let be
		items.get(2).save();
		// This tap lands between the save's reload and the next layout. The assertion expects the
		// editor to stay shown.
		grid.getChildAt(2).performClick();
		idle();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof PaletteEditorFragment);

		((EditText) main.findViewById(R.id.editPaletteName)).setText("Kitchen walls");
		((EditText) main.findViewById(R.id.editPaletteNotes)).setText("north light");
		// After layout, the same tile opens the item's details. Leaving the editor this way
		// commits the typed name and notes.
		grid.getChildAt(2).performClick();
		idle();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof PaletteItemDetailsFragment);
		assertEquals("Kitchen walls", AppDatabase.getInstance().getCache().getPalette(palette.getId()).getName());
		// The notes reach the stub server through background sync, so the server's copy is polled.
		await(() -> serverPalette(palette.getId()).toString().contains("north light"));
		main.onBackPressed();
		idle();

		// a long press starts the drag; the tile dropped on its right neighbour takes its place
		final RecyclerView tiles = list(main);
		await(() -> tiles.getChildCount() == 3);
		final View first = tiles.getChildAt(0);
		// The touch starts at the centre of the first tile, in the grid's coordinates.
		final float x = first.getX() + first.getWidth() / 2f;
		final float y = first.getY() + first.getHeight() / 2f;
		touch(tiles, MotionEvent.ACTION_DOWN, x, y);
		first.performLongClick();
		// Four moves of a quarter tile width each, with 20 ms of looper time after each, carry the
		// drag one full width to the right.
		for (int step = 1; step <= 4; step++) {
			touch(tiles, MotionEvent.ACTION_MOVE, x + step * first.getWidth() / 4f, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		touch(tiles, MotionEvent.ACTION_UP, x + first.getWidth(), y);
		idle();
		// Red now sorts after green. order() gives [green, red, blue], so red's index is 1 and
		// green's is 0.
		assertTrue(items.get(0).getDisplayOrder() > items.get(1).getDisplayOrder());
		assertEquals(1, order(palette).indexOf(items.get(0).getId()));
		assertEquals(0, order(palette).indexOf(items.get(1).getId()));

		// The camera action is only reached when both permissions are held.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the host's media store, which Android asks for a camera's output file: it answers with the file
		final ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// call() turns the path it is given as arg into a file Uri under EXTRA_STREAM. The other
		// operations return nothing.
		final ContentProvider store = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Bundle call(String method, String arg, Bundle extras) {
				final Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
		// attachInfo sets the provider's authority, and registering it routes the media store
		// calls made through the content resolver to this provider.
		store.attachInfo(main, media);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		shadowOf(main).clickMenuItem(R.id.action_add_photo);
		// The photo action launches an image-capture intent whose EXTRA_OUTPUT names the file the
		// app expects the camera to write.
		final Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		final File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 64 by 64 yellow bitmap is written as PNG into that file, standing in for the camera's
		// output.
		final Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.YELLOW);
		try (OutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.write(new byte[2048]);
		}
		// The result carries no data intent, so the app must read the photo from the path it chose
		// itself.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// A fourth tile appears with its image drawn, and the await waits for the image to load.
		await(() -> tiles.getChildCount() == 4 && image(tiles) != null && image(tiles).getDrawable() != null);
		// Having a URL means the image item finished its upload, not just its local save.
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(palette).stream().anyMatch(i -> i.hasImage() && i.getUrl() != null));

		// shared right after a rename: the palette goes with the name as typed
		((EditText) main.findViewById(R.id.editPaletteName)).setText("Kitchen and pantry");
		shadowOf(main).clickMenuItem(R.id.action_share);
		// The share starts only after background work, so it is peeked until present without
		// consuming it.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The started activity is a chooser, and the actual share intent rides inside it under
		// EXTRA_INTENT.
		final Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		final String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The share URL is the text's last line, after the final newline.
		final String url = text.substring(text.lastIndexOf('\n') + 1);
		assertTrue(url, url.startsWith(System.getProperty(ServerSetting.PROPERTY) + "/inspire/share/"));
		// Fetching the shared URL returns the palette JSON, which must carry the name as typed
		// just before sharing.
		try (Reader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
			assertTrue(new Gson().fromJson(in, JsonObject.class).toString().contains("Kitchen and pantry"));
		}
		final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted during the whole editor flow.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void scanSheetSavesTheScanAndItsDetailsNoteMoveInspectAndDelete() throws Exception {
		final JsonArray scans = new JsonArray();
		// One scan with L 62, a 30 and b 20 is kept on the server before sign-in, so login can
		// pull it down.
		scans.add(scan(62, 30, 20));
		final MainActivity main = signIn(scans);
		final Palette first = new Palette("First", "");
		first.save();
		final Palette second = new Palette("Second", "");
		second.save();
		idle();

		// scan history from the scan menu, a tap takes the colour back to the products tab
		final CustomFLoatingActionMenu fab = (CustomFLoatingActionMenu) main.findViewById(R.id.fab_menu);
		// History needs the scan in the local ChromaReading table, which sync fills in the
		// background.
		await(() -> SQLite.select().from(ChromaReading.class).where().queryList().size() == 1);
		// The menu's own click handler is called with the history action's view, as a tap would
		// call it.
		fab.onClick(fab.findViewById(R.id.action_scan_history));
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof ScanHistoryFragment && list(main).getChildCount() == 1);
		list(main).getChildAt(0).performClick();
		await(() -> main.findViewById(R.id.banner) != null && main.findViewById(R.id.banner).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.banner).performClick();
		idle();
		main.getSupportFragmentManager().findFragmentById(R.id.bottom_frame).getView().findViewById(R.id.txtSave).performClick();
		final MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
		// The dialog's list is measured and laid out by hand at 1000 by 1000 pixels so its rows
		// exist as child views to click.
		choose.getRecyclerView().measure(0, 0);
		choose.getRecyclerView().layout(0, 0, 1000, 1000);
		final RecyclerView rows = choose.getRecyclerView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).findViewById(R.id.txtPaletteName)).getText().equals("First")) {
				rows.getChildAt(i).performClick();
			}
		}
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(first).size() == 1);
		final PaletteItem saved = AppDatabase.getInstance().getCache().getPaletteItems(first).get(0);
		// The saved item keeps the scan's L of 62, within 0.01.
		assertEquals(62, saved.toLab().getL(), 0.01);

		// item details: notes, save into the second palette, inspect, delete
		main.onPaletteItemClicked(saved);
		idle();
		// Tapping the notes label reveals the notes editor.
		shown(main).findViewById(R.id.txtProductNotes).performClick();
		((EditText) shown(main).findViewById(R.id.editProductNotes)).setText("door frame");
		// Setting the text alone updates the cached item, with no save tap needed.
		assertEquals("door frame", AppDatabase.getInstance().getCache().getPaletteItems(first).get(0).getNotes());
		// The first save tap shows the palette spinner. The second, after choosing Second, moves
		// the item.
		shown(main).findViewById(R.id.txtSave).performClick();
		final Spinner spinner = (Spinner) shown(main).findViewById(R.id.paletteSpinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((Palette) spinner.getItemAtPosition(i)).getName().equals("Second")) {
				spinner.setSelection(i);
			}
		}
		idle();
		shown(main).findViewById(R.id.txtSave).performClick();
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(second).size() == 1);
		// A move, not a copy: First is left empty.
		assertEquals(0, AppDatabase.getInstance().getCache().getPaletteItems(first).size());

		shown(main).findViewById(R.id.txtInspect).performClick();
		idle();
		assertTrue(ActivityUtils.getCurrentFragment(main) instanceof QuickInspectFragment);
		// Reference value 1 shows the item's L, 62, formatted as "62.0".
		assertEquals("62.0", ((TextView) main.findViewById(R.id.txt_reference_value_1)).getText().toString());

		main.onPaletteItemClicked(AppDatabase.getInstance().getCache().getPaletteItems(second).get(0));
		idle();
		shown(main).findViewById(R.id.txtDelete).performClick();
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(second).isEmpty());
	}

	@Test
	public void savedItemDetailsCopyAnImageAndLeaveOtherScreensAnswers() throws Exception {
		final MainActivity main = signIn(null);
		final Palette palette = new Palette("Hall", "");
		palette.save();
		final File photo = File.createTempFile("photo", ".png");
		try (OutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The image item is saved asynchronously, so the cache is awaited.
		final PaletteItem image = PaletteItem.createPaletteImage(palette, photo.getPath(), "");
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(palette).size() == 1);
		// copy and save tapped before the image has loaded
		main.onPaletteItemClicked(image);
		// Running pending transactions creates the details view at once, so the tap below lands
		// before the image loads.
		main.getSupportFragmentManager().executePendingTransactions();
		shown(main).findViewById(R.id.txtCopyAndSave).performClick();
		// Copy and save creates a second palette beside Hall, even though the image had not
		// loaded.
		assertEquals(2, AppDatabase.getInstance().getCache().getPalettes().size());

		// products opened from another tab, one found and one not, while the item waits in the back stack
		final Thrown thrown = new Thrown();
		// Registered only for the product lookups, so exceptions thrown by the app's subscribers
		// are collected rather than only logged.
		EventBus.getDefault().register(thrown);
		// One product id the server knows and one it does not are each opened in turn.
		for (String uuid : new String[]{"in-01", "no-such-product"}) {
			main.findViewById(R.id.action_palettes_container).performClick();
			idle();
			ActivityUtils.transitionFragmentForward(main, PaletteItemDetailsFragment.newInstance(uuid), R.id.frame);
			idle();
			// Each lookup is done once the latest dialog has closed.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		EventBus.getDefault().unregister(thrown);
		// Neither lookup made any subscriber throw.
		assertEquals("[]", thrown.causes.toString());
	}

	/** What the app's subscribers threw, which EventBus only logs. */
	public static class Thrown {
		/**
		 * Filled on whatever thread EventBus delivers the exception event on, and read once after
		 * unregistering.
		 */
		final List<Throwable> causes = new ArrayList<>();

		@Subscribe
		public void on(SubscriberExceptionEvent event) {
			causes.add(event.throwable);
		}
	}

	/**
	 * Down time and event time are both now, with no meta state, so each call yields a fresh
	 * single-pointer event at (x, y) in the view's coordinates.
	 */
	private static void touch(View view, int action, float x, float y) {
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Returns the first tile that has an image view, or null when none does, which lets await
	 * treat a missing image tile as not ready.
	 */
	private static ImageView image(RecyclerView tiles) {
		for (int i = 0; i < tiles.getChildCount(); i++) {
			if (tiles.getChildAt(i).findViewById(R.id.imageView1) != null) {
				return (ImageView) tiles.getChildAt(i).findViewById(R.id.imageView1);
			}
		}
		return null;
	}

	/** The palette's item ids in their saved order. */
	private static List<String> order(Palette palette) {
		// The cache's list is copied so sorting here never reorders it.
		final List<PaletteItem> items = new ArrayList<>(AppDatabase.getInstance().getCache().getPaletteItems(palette));
		items.sort((a, b) -> Double.compare(a.getDisplayOrder(), b.getDisplayOrder()));
		final List<String> ids = new ArrayList<>();
		for (PaletteItem item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	/** The palette as the stub server holds it for the signed-in account. */
	private static JsonObject serverPalette(String id) {
		try {
			for (JsonElement p : post("/appdata/v1/palettes/_search", GeneralAppPreferences.getInstance().getColorCloudToken(), "{}").getAsJsonArray("palettes")) {
				if (id.equals(p.getAsJsonObject().get("_id").getAsString())) {
					return p.getAsJsonObject();
				}
			}
		} catch (IOException e) {
			// A failed request fails the test outright.
			throw new AssertionError(e);
		}
		return new JsonObject();
	}

	/** The view of the screen in the main frame. */
	private static View shown(MainActivity main) {
		// The fragment currently in the main frame, per ActivityUtils.
		return ActivityUtils.getCurrentFragment(main).getView();
	}

	/**
	 * The recyclerView of whichever screen is shown: palette list, editor grid or scan history.
	 */
	private static RecyclerView list(MainActivity main) {
		return (RecyclerView) shown(main).findViewById(R.id.recyclerView);
	}

	/** The names of the palettes the list shows, in its order. */
	static List<String> names(MainActivity main) {
		// The cast holds only while PaletteViewerFragment is the shown screen.
		final PaletteViewerFragment.PaletteAdapter adapter = (PaletteViewerFragment.PaletteAdapter) list(main).getAdapter();
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	/**
	 * Registers an account on the stub server, with the given scans (or none) kept there, then signs
	 * in on the splash screen and starts MainActivity as it does.
	 */
	static MainActivity signIn(JsonArray scans) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Start.bindServices(app);
		// A random address gives each test its own account on the shared server.
		final String email = UUID.randomUUID() + "@example.com";
		// The signup response's "cctoken" authorizes the scan upload below.
		final String token = post("/accounts/auth/signup2", null, "{\"u\":\"" + email + "\",\"p\":\"secret1\"}")
			.get("cctoken").getAsString();
		if (scans != null) {
			final JsonObject body = new JsonObject();
			body.add("scans", scans);
			// Scans are stored before the splash screen signs in, so login finds them on the
			// server.
			post("/appdata/v1/scans", token, body.toString());
		}

		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		started.add(splash);
		((EditText) splash.get().findViewById(R.id.email)).setText(email);
		((EditText) splash.get().findViewById(R.id.password)).setText("secret1");
		splash.get().findViewById(R.id.login).performClick();
		// Login answers with a MaterialDialog, and its positive button confirms it.
		await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		// Robolectric does not launch the next activity, so MainActivity is built from the intent
		// the splash screen started, with the same extras.
		final Intent next = shadowOf(splash.get()).getNextStartedActivity();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		started.add(main);
		idle();
		return main.get();
	}

	/** A scan as the server keeps it for an account: the sensor stand-in's serial and batch, its D50 Lab. */
	static JsonObject scan(double l, double a, double b) {
		final JsonObject lab = new JsonObject();
		// The same Lab object serves as both "adjLab" and "lab".
		lab.addProperty("d50L", l);
		lab.addProperty("d50a", a);
		lab.addProperty("d50b", b);
		final JsonObject scan = new JsonObject();
		scan.addProperty("_id", UUID.randomUUID().toString());
		scan.add("adjLab", lab);
		scan.add("lab", lab);
		scan.addProperty("serial", "AB8967452301");
		scan.addProperty("batch", "1");
		return scan;
	}

	/** A POST to the stub server, as the app's own clients send it. */
	static JsonObject post(String path, String token, String body) throws IOException {
		// Every request carries the fixed access-token header. CCTOKEN is added only for signed-in
		// calls, so signup passes null.
		final HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(ServerSetting.PROPERTY) + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("VAS-ACCESS-TOKEN", "test");
		if (token != null) {
			c.setRequestProperty("CCTOKEN", token);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Any status but 200 fails the test before the body is parsed.
		assertEquals(200, c.getResponseCode());
		try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, JsonObject.class);
		}
	}

	static void idle() {
		// Runs the tasks already due on the main looper without advancing its clock, so delayed
		// posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so a true condition returns at once. Otherwise up to 400
		// rounds each give 25 ms of looper time plus 25 ms of real time, about 10 seconds of each,
		// for background threads to finish.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		// Fails the test if the condition is still false after the last round.
		assertTrue(condition.getAsBoolean());
	}
}

/*
 * Exercises the data layer on the database the app opens as it starts, under Robolectric. It
 * covers reading history with its ownership and paging, the palette-item cache and its change
 * events, migration of a hand-made version-1 file, offline product storage and search, JSON round
 * trips and date formats. Each test signs in as ANN and empties the cache first. Asynchronous
 * reads and saves finish on the database queue and deliver to the main looper, so history() and
 * await() poll a condition while idling that looper and fail after 10 s.
 */
package com.welnemex.application.chroma.datamodel;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.datamodel.local.BatchedLabColor;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.local.LocalSearchProvider;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.IntegerColorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.color.model.ChromaModuleInfo;
import com.welnemex.color.model.InternalChromaDeviceMessage.ChromaDevice;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The data layer on the real database, which ChromaApplication opens as it starts. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
	/**
	 * The default signed-in user; rows created while this email is current count as ANN's own in
	 * the history checks.
	 */
	private static final String ANN = "ann@example.com";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		Start.bindServices(app);
		// Signing in comes before the cache is invalidated, so a later loadCache reads for this
		// user.
		signIn(ANN);
		// the cache is the app's one singleton; each test starts from a new database
		AppDatabase.getInstance().getCache().invalidate();
	}

	private void signIn(String email) {
		// Later scans are stored under this email, which is what lets the first test hide another
		// user's reading.
		AccountsPreferenceManager.getInstance(app).setCurrentUser(new User(email, "secret", "app"));
	}

	@Test
	public void scansAreReadBackOwnAndNotDeletedNewestFirstInPages() throws Exception {
		// Trace: ANN makes three readings, the middle one is then flagged deleted, and bob adds
		// one. history(0, 10) must give [last, first], newest first, with the deleted reading and
		// bob's left out. history(1, 1) skips last and gives [first].
		final ChromaReading first = scan(), deleted = scan(), last = scan();
		deleted.setDeleted(true);
		deleted.save();
		signIn("bob@example.com");
		scan();
		signIn(ANN);

		assertEquals(Arrays.asList(last, first), history(0, 10));
		assertEquals(Arrays.asList(first), history(1, 1));
	}

	@Test
	public void paletteItemsLoadIntoTheCacheInDisplayOrderAndChangesReachIt() throws Exception {
		final Palette palette = new Palette("Kitchen", "walls");
		palette.save();
		// Created in order first, gone, moved; gone is deleted and moved gets display order 0.5,
		// so the expected cache list is [moved, first].
		final PaletteItem first = item(palette), gone = item(palette), moved = item(palette);
		gone.setDeleted(true);
		gone.save();
		moved.setDisplayOrder(0.5);
		moved.save();

		// Invalidating and reloading makes the assertion read what was stored, not what save()
		// left in memory.
		AppDatabase.getInstance().getCache().invalidate();
		AppDatabase.getInstance().getCache().loadCache(AccountsPreferenceManager.getInstance().getCurrentUser());
		assertEquals(Arrays.asList(moved, first), AppDatabase.getInstance().getCache().getPaletteItems(palette));

		// an asynchronous save posts the change event that keeps the cache current
		final PaletteItem added = PaletteItem.create(palette, new IntegerColorable(0xFF112233));
		// An asynchronous save completes on the database queue, so the test waits until the cache
		// shows the new item. It is then expected last, after the two earlier items.
		added.async().save();
		await(() -> AppDatabase.getInstance().getCache().getPaletteItems(palette).contains(added));
		assertEquals(Arrays.asList(moved, first, added), AppDatabase.getInstance().getCache().getPaletteItems(palette));
	}

	@Test
	public void anOlderDatabaseIsMigratedAndRepaired() throws Exception {
		// Deleting the file first lets the open helper find a version-1 file, so the upgrade runs
		// from version 1, with every migration above it, instead of a fresh create.
		app.deleteDatabase("color_muse.db");
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("color_muse.db"), null);
		// Only the old columns are created; the assertions below then find the columns that the
		// migrations must add.
		old.execSQL("CREATE TABLE `chroma_readings`(`Id` TEXT,`adjustedD50JSON` TEXT,`d50LabJSON` TEXT,`serial` TEXT,`batch` TEXT,`ownerEmail` TEXT,`isSynced` INTEGER,`isDeleted` INTEGER,`locallyCreatedAt` INTEGER,`locallyUpdatedAt` INTEGER, PRIMARY KEY(`Id`))");
		old.execSQL("CREATE TABLE `palette_items`(`Id` TEXT,`paletteID` TEXT,`displayOrder` REAL, PRIMARY KEY(`Id`))");
		old.setVersion(1);
		old.close();

		// Re-initialises with openDatabasesOnInit, so the file is opened, and therefore upgraded,
		// right here rather than on first query.
		FlowManager.init(new FlowConfig.Builder(app).openDatabasesOnInit(true).build());
		ChromaReading.enforceUpgradeCompleted();

		assertTrue(columns("palette_items").contains("chromaReadingJSON"));
		assertTrue(columns("chroma_readings").containsAll(Arrays.asList("senseValuesJson", "unifiedColors", "locationNODE")));
		// The old table was empty, so a reading made after the upgrade is the only history entry,
		// which shows the migrated table can be written and read.
		final ChromaReading reading = scan();
		assertEquals(Arrays.asList(reading), history(0, 10));
	}

	@Test
	public void offlineProductsAreStoredOncePagedAndFetched() throws Exception {
		final Filterables filter = new Filterables().addAttribute("category", "Paint");
		final ColorConverter.Lab blue = new IntegerColorable(0xFF3366CC).toLab();
		final LocalProductDetail exact = product(filter, "exact", blue.getL(), blue.getA(), blue.getB());
		final LocalProductDetail near = product(filter, "near", blue.getL() + 5, blue.getA() + 5, blue.getB());
		final LocalProductDetail far = product(filter, "far", 90, 0, 0);
		// Same colour as exact but under a different filter, so a search by the Paint filter must
		// never return it.
		final LocalProductDetail otherFilter = product(new Filterables().addAttribute("category", "Wood"), "other", blue.getL(), blue.getA(), blue.getB());
		final AtomicReference<SQLiteConstraintException> refused = new AtomicReference<>();
		FlowManager.getDatabase(AppDatabase.class).executeTransaction(new ITransaction() {
			@Override
			public void execute(DatabaseWrapper databaseWrapper) {
				for (LocalProductDetail detail : Arrays.asList(exact, near, far, otherFilter)) {
					detail.insert(databaseWrapper);
					detail.getRawColors().get(0).insert(databaseWrapper);
				}
				// The duplicate insert is caught inside the transaction; if it escaped,
				// executeTransaction would end without marking success and roll back every row
				// written above.
				try {
					exact.insert(databaseWrapper);
				} catch (SQLiteConstraintException e) {
					refused.set(e);
				}
			}
		});
		assertTrue("a second row with the same key is refused", refused.get() != null);

		final LocalSearchProvider provider = new LocalSearchProvider();
		// Three products share the Paint filter. Skipping one and taking two gives far then exact,
		// so the expected order is the provider's ordering, not the insertion order exact, near,
		// far.
		final SearchBody page = new SearchBody().setFilter(filter).setLimit(2);
		page.setSkip(1);
		assertEquals(Arrays.asList(far, exact), provider.search(null, page).getProducts());
		// Fetched by the "uuid-" key that product() builds; comparing the colour row's hex shows
		// the colour row was stored with its product.
		final LocalProductDetail fetched = provider.fetchProduct(null, "uuid-near");
		assertEquals(near.getRawColors().get(0).toHexCode(), fetched.getRawColors().get(0).toHexCode());
	}

	@Test
	public void readingsAndItemsReadBackTheirOwnJson() throws Exception {
		// toGSON writes an unset location, unified colours and notes as JSON null
		final ChromaReading reading = scan();
		// The reading is written to JSON and read back, and the hex code must survive the round
		// trip.
		final JsonObject node = reading.toGSON().getAsJsonObject();
		assertEquals(reading.toHexCode(), new ChromaReading(node).toHexCode());
		// a scan with unified colours, as the server keeps it, keeps them as an array for analytics
		node.add("unifiedBatchLabs", new Gson().fromJson("[{\"device_batch\":\"1\"}]", JsonArray.class));
		assertEquals(1, new ChromaReading(node).toJSONObject().getJSONArray("unified_batch_labs").length());
		final PaletteItem item = PaletteItem.create(new Palette("Hall", ""), new IntegerColorable(0xFF3366CC));
		// Round trip through the shared converter rather than the model's own constructor.
		assertEquals(item.toHexCode(), JsonConverter.getInstance().fromJson(item.toGSON(), PaletteItem.class).toHexCode());
	}

	@Test
	public void jsonDatesAreInternetTimestamps() {
		// 1264982400250 ms is 2010-02-01 00:00:00.250 UTC, written with milliseconds and a Z
		// suffix.
		assertEquals("2010-02-01T00:00:00.250Z", JsonConverter.formatDate(new Date(1264982400250L)));
		// 01:30 at +01:30 is 00:00 UTC, and the two-digit fraction ".25" must parse as 250 ms,
		// giving the same instant as above.
		assertEquals(new Date(1264982400250L), JsonConverter.parseDate("2010-02-01T01:30:00.25+01:30"));
		// 19:00 at -05:00 on 31 January is 00:00 UTC on 1 February, with no fractional part.
		assertEquals(new Date(1264982400000L), JsonConverter.parseDate("2010-01-31T19:00:00-05:00"));
	}

	private static LocalProductDetail product(Filterables filter, String name, double l, double a, double b) {
		final JsonObject lab = new JsonObject();
		lab.addProperty("d50L", l);
		lab.addProperty("d50a", a);
		lab.addProperty("d50b", b);
		final JsonObject composition = new JsonObject();
		composition.addProperty("comp", 100);
		composition.addProperty("hex", "#" + name.toUpperCase());
		composition.add("lab", lab);
		// The product's name goes into the attrs array, and its key becomes "uuid-" plus that
		// name.
		final JsonObject node = new Gson().fromJson("{\"attrs\":[{\"name\":\"" + name + "\"}]}", JsonObject.class);
		node.addProperty("uuid", "uuid-" + name);
		node.addProperty("hex", "#" + name);
		// as the product download builds them: the colour rows point at the product's key
		final List<BatchedLabColor> colors = new ArrayList<>();
		// The detail is built first, because the colour row needs detail.hashCode() as its product
		// key; the colour is then added to the list handed to the detail.
		final LocalProductDetail detail = new LocalProductDetail(filter.hashCode(), node, colors);
		colors.add(new BatchedLabColor(filter.hashCode(), detail.hashCode(), 0, composition, composition, detail));
		return detail;
	}

	private PaletteItem item(Palette palette) {
		final PaletteItem item = PaletteItem.create(palette, new IntegerColorable(0xFF3366CC));
		item.save();
		return item;
	}

	private static ChromaReading scan() throws Exception {
		// Sleeping 2 ms keeps creation times distinct, so newest-first ordering in history() is
		// deterministic.
		Thread.sleep(2); // distinct creation times
		// Fixed sensor counts are turned into a reading through the stub server's device record
		// and the 2° observer.
		return ChromaReading.create(new ColorSense(4000, 1200, 1500, 2600, "").toRGBC(new ChromaModuleInfo(StubServer.record()), ColorConverter.Observer.TWO_DEGREE));
	}

	private static List<ChromaReading> history(int skip, int limit) throws InterruptedException {
		final AtomicReference<List<ChromaReading>> result = new AtomicReference<>();
		// The callback stores the list, and await() idles until it has been delivered.
		AppDatabase.getInstance().selectChromaReadingsAsync(skip, limit, (transaction, list) -> result.set(list));
		await(() -> result.get() != null);
		return result.get();
	}

	private static List<String> columns(String table) {
		// LIMIT 0 returns no rows but still reports every column name, which is all the migration
		// checks need.
		try (Cursor cursor = FlowManager.getWritableDatabase(AppDatabase.class).getDatabase().rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
			return Arrays.asList(cursor.getColumnNames());
		}
	}


	/** Idles the main looper until done, waiting for the database queue; at most 10 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Sets the deadline once; the loop fails only after the condition has stayed false past
		// it.
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives the database thread time to work between two rounds of idling.
			Thread.sleep(5);
		}
	}
}

/*
 * Defines the DBFlow database "color_muse" at schema version 7 and a process-wide singleton that
 * syncs local palettes, palette items and chroma readings with a remote web service. Share
 * requests, single uploads and anonymous-data association are posted onto one worker HandlerThread
 * created in the constructor, so they run one after another. performBackgroundSync instead starts
 * its own short-lived thread, guarded by an AtomicBoolean so that path runs one sync at a time.
 * Outcomes reach callers as EventBus events rather than return values. The nested migrations add
 * TEXT columns when an installed schema is older than their version.
 */
package com.welnemex.application.chroma.datamodel.v2;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.annotation.Database;
import com.raizlabs.android.dbflow.annotation.Migration;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.transaction.ITransaction;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;
import com.squareup.okhttp.OkHttpClient;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.ChromaReading_Table;
import com.welnemex.application.chroma.datamodel.events.PaletteSharedEvent;
import com.welnemex.application.chroma.datamodel.events.SyncResultEvent;
import com.welnemex.application.chroma.datamodel.events.SyncedPalettesEvent;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.local.BatchedLabColor;
import com.welnemex.application.chroma.datamodel.local.BatchedLabColor_Table;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail_Table;
import com.welnemex.application.chroma.datamodel.preference.AppPreferences;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.preference.UserAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.converters.JsonConverter;
import com.welnemex.application.chroma.datamodel.web.AppDataWebService;
import com.welnemex.application.chroma.datamodel.web.SharedPalette;
import com.welnemex.application.chroma.util.ServerSetting;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

@Database(name = AppDatabase.NAME, version = AppDatabase.VERSION)
public class AppDatabase {

    static final String NAME = "color_muse";
    static final int VERSION = 7;

    /**
     * The instance is created eagerly, so the worker thread is started and the REST client is
     * built the first time AppDatabase is referenced.
     */
    private static final AppDatabase INSTANCE = new AppDatabase();

    public static AppDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Runnables posted here run one at a time in post order on the worker thread. Sharing, single
     * uploads and anonymous association therefore never overlap each other.
     */
    private final Handler mBackgroundThread;
    private final AppPreferences mPrefs;
    private final AppDataWebService mDataWebService;
    private final AppCache mCache;

    /**
     * Set by performBackgroundSync when it claims a sync and cleared once that sync returns.
     */
    private final AtomicBoolean isSyncingData = new AtomicBoolean(false);

    public AppDatabase() {
        HandlerThread workerThread = new HandlerThread("AppData Handler Thread");
        workerThread.start();
        mBackgroundThread = new Handler(workerThread.getLooper());
        mPrefs = GeneralAppPreferences.getInstance();

        OkHttpClient client = new OkHttpClient();
        // Connecting fails after 15 s, but each read or write may wait up to 90 s. A stalled call
        // can hold its thread that long.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(90, TimeUnit.SECONDS);
        client.setWriteTimeout(90, TimeUnit.SECONDS);

        // Every AppDataWebService call made through mDataWebService uses these timeouts and
        // JsonConverter for request and response bodies.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(ServerSetting.url("https://cloud.example/appdata"))
                .setClient(new OkClient(client))
                .setConverter(new JsonConverter())
                .build();
        mDataWebService = restAdapter.create(AppDataWebService.class);
        mCache = new AppCache();
    }

    public AppCache getCache() {
        return mCache;
    }

    /**
     * The finally block always posts a PaletteSharedEvent. Its URI stays null if the request threw
     * or the reply had no "share_url", so a null URI tells listeners the share failed.
     */
    public void sharePalette(final Palette palette) {
        mBackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // A separate adapter is built on each call against the share endpoint. It has no
                // custom OkHttp client, so the timeouts above don't apply to it.
                AppDataWebService inspireWS = new RestAdapter.Builder()
                        .setEndpoint(ServerSetting.url("https://cloud.example/inspire"))
                        .setConverter(new JsonConverter())
                        .build()
                        .create(AppDataWebService.class);
                String sharedURI = null;
                JsonObject result = null;
                try {
                    result = inspireWS.generateShareablePalette("YOUR_SHARE_API_KEY", new SharedPalette(palette));
                    if (result.has("share_url")) {
                        String shareURI = result.get("share_url").getAsString();
                        AnalyticsManager.getInstance(ChromaApplication.ApplicationContext).logShare(shareURI);
                        // The full link is the share base URL with the identifier the server
                        // returned appended to it.
                        sharedURI = ServerSetting.url("https://cloud.example/inspire/share/") + shareURI;
                    }
                } catch (RetrofitError e){
                    // Network and HTTP failures also post a WebFailureEvent, which arrives before
                    // the PaletteSharedEvent from the finally block.
                    EventBus.getDefault().post(new WebFailureEvent(e));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    EventBus.getDefault().post(new PaletteSharedEvent(palette, sharedURI));
                }
            }
        });
    }

    /**
     * Sends {"query":{"updatedAt":{"$gt":<formatted lastSaved>}}} so the server returns palettes
     * updated after lastSaved, read from the "palettes" entry of the reply. The call is
     * synchronous and blocks its thread.
     */
    private List<Palette> sendSearchPalettesRequest(String sessionToken, Date lastSaved) {
        JsonObject dateQuery = new JsonObject();
        dateQuery.addProperty("$gt", JsonConverter.formatDate(lastSaved));
        JsonObject query = new JsonObject();
        query.add("updatedAt", dateQuery);
        HashMap<String, Object> map = new HashMap<>();
        map.put("query", query);
        return mDataWebService.searchPalettes(sessionToken, map).get("palettes");
    }

    /**
     * An empty list returns null without making a request; otherwise it returns the server's JSON
     * reply. Callers in this class ignore the result.
     */
    private JsonObject uploadPaletteItems(String sessionToken, List<PaletteItem> paletteItems) {
        JsonObject result = null;
        if (!paletteItems.isEmpty()) {
            HashMap<String, List<PaletteItem>> map = new HashMap<>();
            map.put("paletteItems", paletteItems);
            result = mDataWebService.uploadPaletteItems(sessionToken, map);
        }
        return result;
    }

    /**
     * Behaves like uploadPaletteItems: null and no request for an empty list.
     */
    private JsonObject uploadPalettes(String sessionToken, List<Palette> palettes) {
        JsonObject result = null;

        if (!palettes.isEmpty()) {
            HashMap<String, List<Palette>> map = new HashMap<>();
            map.put("palettes", palettes);
            result = mDataWebService.uploadPalettes(sessionToken, map);
        }

        return result;
    }

    /**
     * Makes a synchronous download of every reading the server holds for the token, taken from the
     * "scans" entry of the reply.
     */
    private List<ChromaReading> downloadChromaReading(String sessionToken) {
        return mDataWebService.fetchChromaReadings(sessionToken).get("scans");
    }

    /**
     * The token is read when the runnable executes, not when it is posted.
     */
    public void uploadSinglePaletteItem(final PaletteItem paletteItem) {
        mBackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                AppDatabase.this.uploadPaletteItems(mPrefs.getColorCloudToken(), Collections.singletonList(paletteItem));
            }
        });
    }

    public void uploadSinglePalette(final Palette palette) {
        mBackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                AppDatabase.this.uploadPalettes(mPrefs.getColorCloudToken(), Collections.singletonList(palette));
            }
        });
    }

    /**
     * An empty list makes no request, and the server's reply is discarded.
     */
    private void uploadChromaReadings(String sessionToken, List<ChromaReading> chromaReadings) {
        if (!chromaReadings.isEmpty()) {
            HashMap<String, List<ChromaReading>> map = new HashMap<>();
            map.put("scans", chromaReadings);
            mDataWebService.uploadChromaReadings(sessionToken, map);
        }
    }

    /**
     * Uses Retrofit's callback form, so it returns at once and doesn't run on the worker thread.
     */
    public void sendFetchPalettesRequest(String sessionToken, Callback<Palette> callback) {
        mDataWebService.fetchPalettes(sessionToken, callback);
    }

    /**
     * getAndSet(true) claims the flag atomically, so a call made while a sync is running returns
     * without queuing another. Each sync gets a fresh thread, so it never waits behind work posted
     * to mBackgroundThread.
     */
    public void performBackgroundSync() {
        if (!isSyncingData.getAndSet(true)) {
            final HandlerThread backgroundThread = new HandlerThread("Syncing Thread");
            backgroundThread.start();
            Handler backgroundHandler = new Handler(backgroundThread.getLooper());
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    AppDatabase.this.performSync();

                    // Clearing the flag before quitting lets the next performBackgroundSync call
                    // start a new sync.
                    isSyncingData.set(false);

                    // quitSafely ends the looper after its queued messages finish, so each one-off
                    // sync thread is released.
                    backgroundThread.quitSafely();
                }
            });
        }
    }

    /**
     * Steps run in a fixed order: upload unsynced palettes, then upload item files and items, then
     * download and store palettes and upload the items bulkSave returns, then upload readings,
     * then download readings and save them. Any throw skips the remaining steps without undoing
     * the earlier ones.
     */
    private void performSync() {
        UserAppPreferences userPrefs = GeneralAppPreferences.getUserAppPreferences();
        User currentUser = userPrefs.getCurrentUser();
        String sessionToken = mPrefs.getColorCloudToken();
        // lastUserDataSync returns -1 for a user who has never synced. The value is captured
        // before syncing so the finally block knows whether an early event was already sent.
        boolean hasLastSync = userPrefs.lastUserDataSync(currentUser) != -1;
        boolean fetchSuccess = false;

        // The guards are checked in order: empty token, then no user, then an anonymous user. The
        // anonymous branch only reloads the cache from local rows.
        if (TextUtils.isEmpty(sessionToken)) {
            EventBus.getDefault().post(new SyncResultEvent(false, currentUser));
        } else if (currentUser == null) {
            EventBus.getDefault().post(new SyncResultEvent(false, null));
        } else if (currentUser.isAnonymous()) {
            mCache.loadCache(currentUser);
            EventBus.getDefault().post(new SyncResultEvent(false, currentUser));
        } else {
            try {
                // A user who has synced before gets a success event here, before any network work.
                // The finally block then posts nothing for them, so a later failure produces no
                // second event.
                if (userPrefs.lastUserDataSync(currentUser) != -1) {
                    EventBus.getDefault().post(new SyncResultEvent(true, currentUser));
                }

                // The search uses this fixed lower bound rather than the last sync time, so every
                // palette updated after it is requested on each sync.
                Date updatedAfter = new GregorianCalendar(2010, 1, 1).getTime();

                // Only rows not yet synced and owned by the current user's username are pushed.
                List<Palette> paletteList = SQLite.select()
                        .from(Palette.class)
                        .where(Palette_Table.isSynced.eq(false))
                        .and(Palette_Table.ownerEmail.eq(currentUser.getUsername()))
                        .queryList();
                uploadPalettes(sessionToken, paletteList);

                List<PaletteItem> paletteItemList = SQLite.select()
                        .from(PaletteItem.class)
                        .where(PaletteItem_Table.isSynced.eq(false))
                        .and(PaletteItem_Table.ownerEmail.eq(currentUser.getUsername()))
                        .queryList();
                // Files are uploaded before the item list. The next loop drops items that have an
                // image but still no remote file, so those items are not sent in this run.
                for (int i = 0; i < paletteItemList.size(); ++i){
                    paletteItemList.get(i).uploadFile(sessionToken);
                }
                // Walking backwards keeps remove(i) from shifting unvisited elements. With five
                // items, removing index 3 moves the old index 4 to 3, which has already been
                // checked.
                for (int i = paletteItemList.size() - 1; i >= 0; --i){
                    if (paletteItemList.get(i).hasImage() && !paletteItemList.get(i).hasRemoteFile()){
                        paletteItemList.remove(i);
                    }
                }
                uploadPaletteItems(sessionToken, paletteItemList);

                // paletteList now holds the server's palettes, not the local unsynced ones
                // uploaded above.
                paletteList = sendSearchPalettesRequest(sessionToken, updatedAfter);
                if (!paletteList.isEmpty()) {
                    EventBus.getDefault().post(new SyncedPalettesEvent(paletteList));
                    // bulkSave stores the downloaded palettes for this user and returns palette
                    // items, which are then uploaded.
                    paletteItemList = Palette.bulkSave(currentUser.getUsername(), paletteList);
                    if (!paletteItemList.isEmpty()) {
                        uploadPaletteItems(sessionToken, paletteItemList);
                    }
                }

                List<ChromaReading> chromaReadingList = SQLite.select()
                        .from(ChromaReading.class)
                        .where(ChromaReading_Table.isSynced.eq(false))
                        .and(ChromaReading_Table.ownerEmail.eq(currentUser.getUsername()))
                        .queryList();

                uploadChromaReadings(sessionToken, chromaReadingList);

                final List<ChromaReading> chromaReadings = downloadChromaReading(sessionToken);
                // The downloaded readings are marked synced, given the current owner and saved in
                // an async transaction. Execution continues without waiting, so fetchSuccess and
                // the cache reload in finally can run before the save completes.
                FlowManager.getDatabase(AppDatabase.class)
                        .beginTransactionAsync(new ITransaction() {
                            @Override
                            public void execute(DatabaseWrapper databaseWrapper) {
                                for (ChromaReading chromaReading : chromaReadings){
                                    chromaReading.setSynced(true);
                                    chromaReading.setOwnerEmail(currentUser.getUsername());
                                    chromaReading.save();
                                }
                            }
                        })
                        .name("Saving Chroma Readings")
                        .build()
                        .execute();
                fetchSuccess = true;
            } catch (Exception e) {
                AnalyticsManager.getInstance(ChromaApplication.ApplicationContext).log(e);
                e.printStackTrace();
            } finally {
                // The last-sync time and the cache reload happen only after full success. A failed
                // first sync leaves the marker at -1, so the next run again reports through the
                // final event.
                if (fetchSuccess) {
                    userPrefs.setLastUserDataSync(currentUser);
                    mCache.loadCache(currentUser);
                }
                if (!hasLastSync) EventBus.getDefault().post(new SyncResultEvent(fetchSuccess, currentUser));
            }
        }
    }

    /**
     * Rows owned by "Anonymous" are reassigned to email, then performSync runs directly on the
     * worker thread. This bypasses isSyncingData, so it neither checks nor sets that flag.
     */
    public void associateAnonymousDataAndSync(final String email) {
        mBackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // Each UPDATE is built as SQL text and executed on its own with execSQL, outside
                // any transaction.
                String updatePalSQL = new Update<>(Palette.class).set(Palette_Table.ownerEmail.eq(email)).where(Palette_Table.ownerEmail.eq("Anonymous")).getQuery();
                FlowManager.getWritableDatabase(AppDatabase.class).execSQL(updatePalSQL);
                updatePalSQL = new Update<>(PaletteItem.class).set(PaletteItem_Table.ownerEmail.eq(email)).where(PaletteItem_Table.ownerEmail.eq("Anonymous")).getQuery();
                FlowManager.getWritableDatabase(AppDatabase.class).execSQL(updatePalSQL);
                updatePalSQL = new Update<>(ChromaReading.class).set(PaletteItem_Table.ownerEmail.eq(email)).where(PaletteItem_Table.ownerEmail.eq("Anonymous")).getQuery();
                FlowManager.getWritableDatabase(AppDatabase.class).execSQL(updatePalSQL);

                performSync();
            }
        });
    }

    /**
     * Both deletes run in one async transaction and the method returns at once. filterID is the
     * owning FavoriteFilter's hashCode, as passed by FavoriteFilter.delete.
     */
    public void deleteProductsByFilterId(final int filterID) {
        FlowManager.getDatabase(AppDatabase.class)
                .beginTransactionAsync(new ITransaction() {
                    @Override
                    public void execute(DatabaseWrapper databaseWrapper) {
                        new Delete().from(BatchedLabColor.class)
                                .where(BatchedLabColor_Table.owningSavedFilterUUID.eq(filterID))
                                .execute();

                        new Delete().from(LocalProductDetail.class)
                                .where(LocalProductDetail_Table.owningFilterId.eq(filterID))
                                .execute();
                    }
                }).build().execute();
    }

    /**
     * Returns the current user's non-deleted readings with the newest locallyCreatedAt first
     * (false means descending). With skip 20 and limit 20, the callback receives the 21st to 40th
     * newest readings once the async query finishes.
     */
    public void selectChromaReadingsAsync(final int skip, final int limit, QueryTransaction.QueryResultListCallback<ChromaReading> callback) {
        new Select().from(ChromaReading.class)
                .where(ChromaReading_Table.ownerEmail.eq(GeneralAppPreferences.getInstance().getCurrentUserEmail()))
                .and(ChromaReading_Table.isDeleted.eq(false))
                .orderBy(ChromaReading_Table.locallyCreatedAt, false)
                .offset(skip)
                .limit(limit)
                .async()
                .queryListResultCallback(callback)
                .execute();
    }

    /**
     * Each migration adds one TEXT column to its table when upgrading past its version. This one
     * targets the PaletteItem table at version 2.
     */
    @Migration(version = 2, database = AppDatabase.class)
    public static class AddChromaReadingJsonColumn extends AlterTableMigration<PaletteItem> {

        public AddChromaReadingJsonColumn(Class<PaletteItem> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            // super.onPreMigrate() runs first to set up the ALTER TABLE statement that addColumn
            // extends.
            addColumn(SQLiteType.TEXT, "chromaReadingJSON");
        }
    }

    @Migration(version = 3, database = AppDatabase.class)
    public static class AddSenseJsonToChromaReadingColumn extends AlterTableMigration<ChromaReading> {

        public AddSenseJsonToChromaReadingColumn(Class<ChromaReading> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "senseValuesJson");
        }
    }

    /**
     * This migration's version equals VERSION, so it is the newest schema change.
     */
    @Migration(version = 7, database = AppDatabase.class)
    public static class AddUnifiedColorsToChromaReadingTable extends AlterTableMigration<ChromaReading> {

        public AddUnifiedColorsToChromaReadingTable(Class<ChromaReading> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            addColumn(SQLiteType.TEXT, "unifiedColors");
        }
    }
}

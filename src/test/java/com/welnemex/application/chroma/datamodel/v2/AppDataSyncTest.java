package com.welnemex.application.chroma.datamodel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.accounts.web.AccountsWebServiceHelper;
import com.welnemex.application.chroma.datamodel.events.SyncResultEvent;
import com.welnemex.application.chroma.datamodel.events.SyncedPalettesEvent;
import com.welnemex.stubs.server.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** AppDatabase's sync of palettes and their items with the stub server's app-data service. */
@RunWith(RobolectricTestRunner.class)
public class AppDataSyncTest {
    private final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(SyncedPalettesEvent event) {
        mEvents.add(event);
    }

    @Subscribe
    public void onEvent(SyncResultEvent event) {
        mEvents.add(event);
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        Object event = mEvents.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(event), type.isInstance(event));
        return type.cast(event);
    }

    @Test
    public void syncUploadsPaletteWithItemsAndTakesPalettesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountsPreferenceManager prefs = AccountsPreferenceManager.getInstance(app);
        User user = new User("carol@example.com", "secret", "app");
        prefs.setSessionToken(AccountsWebServiceHelper.createService().signup("client", user).getAccountSessionToken());
        prefs.setCurrentUser(user);

        Palette palette = new Palette("Kitchen", null);
        palette.save();
        PaletteItem.create(palette, new IntegerColorable(0xFFCC6633)).save();
        PaletteItem.create(palette, new IntegerColorable(0xFF336699)).save();

        EventBus.getDefault().register(this);
        AppDatabase.getInstance().performBackgroundSync();
        Palette back = next(SyncedPalettesEvent.class).getSyncedPalettes().get(0);
        assertEquals(palette.getId(), back.getId());
        assertEquals("", back.getNotes());
        assertEquals(2, back.getPaletteItems().size());
        assertTrue(next(SyncResultEvent.class).getSyncSuccess());
        assertTrue(SQLite.select().from(Palette.class).where(Palette_Table.Id.eq(palette.getId())).querySingle().isSynced());
    }
}

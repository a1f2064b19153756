package com.welnemex.application.chroma;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.activity.PaletteEditorFragment;
import com.welnemex.application.chroma.activity.SplashActivity;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.ui.fragment.PaletteViewerFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
	private static final List<ActivityController<?>> started = new ArrayList<>();

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@After
	public void leave() {
		// the EventBus and the singletons are shared by the tests of this class loader
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
		started.clear();
	}

	@Test
	public void palettesTabListsSortsSearchesAndAdds() throws Exception {
		final MainActivity main = signIn();
		new Palette("amber", "warm tones").save();
		final Palette zinc = new Palette("Zinc", "");
		zinc.save();
		zinc.lastViewedAtUpdate();
		main.findViewById(R.id.action_palettes_container).performClick();
		idle();
		assertEquals("[Zinc, amber]", names(main).toString());

		shadowOf(main).clickMenuItem(R.id.action_sort_alphabet);
		assertEquals("[Zinc, amber]", names(main).toString());

		final SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
		search.setIconified(false);
		idle();
		assertEquals("[]", names(main).toString());
		search.setQuery("WARM", false);
		idle();
		assertEquals("[amber]", names(main).toString());
		new Palette("ochre", "").save();
		idle();
		search.setQuery("", false);
		search.setIconified(true);
		idle();
		assertEquals("[Zinc, amber, ochre]", names(main).toString());

		shadowOf(main).clickMenuItem(R.id.action_add);
		await(() -> ActivityUtils.getCurrentFragment(main) instanceof PaletteEditorFragment);
		assertEquals(main.getString(R.string.com_welnemex_generated_palette_name),
			((EditText) main.findViewById(R.id.editPaletteName)).getText().toString());
		assertEquals(4, AppDatabase.getInstance().getCache().getPalettes().size());
	}

	static List<String> names(MainActivity main) {
		final RecyclerView list = (RecyclerView) ActivityUtils.getCurrentFragment(main).getView().findViewById(R.id.recyclerView);
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtPaletteName)).getText().toString());
		}
		return names;
	}

	/** Registers an account on the stub server, then signs in on the splash screen and starts MainActivity as it does. */
	static MainActivity signIn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Start.bindServices(app);
		final String email = UUID.randomUUID() + "@example.com";
		final HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(ServerSetting.PROPERTY) + "/accounts/auth/signup2").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("VAS-ACCESS-TOKEN", "test");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"u\":\"" + email + "\",\"p\":\"secret1\"}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());

		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		started.add(splash);
		((EditText) splash.get().findViewById(R.id.email)).setText(email);
		((EditText) splash.get().findViewById(R.id.password)).setText("secret1");
		splash.get().findViewById(R.id.login).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		final Intent next = shadowOf(splash.get()).getNextStartedActivity();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		started.add(main);
		idle();
		return main.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}
}

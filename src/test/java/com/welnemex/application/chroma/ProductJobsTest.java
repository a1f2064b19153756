/*
 * Drives the app under Robolectric through its product screens as a user would, tapping views and
 * menu items and then checking the lists, dialogs, preferences and local database. The stub server
 * is started once for the class. Before each test the app-wide preference singletons are cleared,
 * and a signed-out start through the splash screen produces the main activity that every step then
 * works on. Steps queued on the main thread are run by idle, while answers from the app's own
 * threads are awaited by waitFor, which polls a condition and fails the test if it never holds.
 * After each test the network is turned back on if a test took it away, and the main looper is
 * drained so nothing carries into the next test.
 */
package com.welnemex.application.chroma;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.welnemex.accounts.AccountsPreferenceManager;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.activity.PaletteEditorFragment;
import com.welnemex.application.chroma.activity.SplashActivity;
import com.welnemex.application.chroma.controllers.AbstractRecyclerViewFooterAdapter;
import com.welnemex.application.chroma.datamodel.local.LocalProductDetail;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;
import com.welnemex.application.chroma.datamodel.v2.RemoteProductDetail;
import com.welnemex.application.chroma.datamodel.web.CompositionDetail;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.application.chroma.datamodel.web.SearchManager;
import com.welnemex.application.chroma.ui.fragment.ColorBrowserFragment;
import com.welnemex.application.chroma.ui.fragment.ColorSuggestionFragment;
import com.welnemex.application.chroma.ui.fragment.FilterFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteItemDetailsFragment;
import com.welnemex.application.chroma.ui.fragment.ScanDisplayFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.ServerSetting;
import com.welnemex.stubs.server.StubServer;
import com.welnemex.stubs.start.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product jobs, started as a user starts them (signed out, past the disclaimer), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
	/**
	 * The application Robolectric built; network() reaches SearchManager and the connectivity
	 * service through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The main activity of the current start. start() builds it from the splash screen's intent,
	 * filtersNarrowAndSurviveRestart replaces it with a fresh one, and every helper reads the
	 * current fragment from it.
	 */
	private ActivityController<MainActivity> main;

	@BeforeClass
	public static void server() throws Exception {
		// Started once per class, so every test talks to the same stub server.
		StubServer.start();
	}

	@Before
	public void start() throws Exception {
		// Each test is a new start of the app: a new process holds none of the last one's
		// singletons, which Robolectric keeps from test to test.
		for (Class<?> owner : new Class<?>[]{GeneralAppPreferences.class, AccountsPreferenceManager.class}) {
			// Both classes must declare a static field named INSTANCE, or getDeclaredField throws
			// and the test fails before the app starts.
			Field instance = owner.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Start.bindServices(app);
		// The user skips sign-in on the splash screen and accepts the disclaimer.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().findViewById(R.id.loginAnonymously).performClick();
		// After the sync the disclaimer shows, unless the user asked not to be reminded.
		Intent next = null;
		// Polls up to 1200 times with a 25 ms sleep, about 30 seconds, because the sync runs off
		// the main thread. Each pass confirms a showing disclaimer, runs the looper, and checks
		// whether the splash screen has started the next activity. If the reminder is off, no
		// dialog shows and the loop only waits for the intent.
		for (int i = 0; i < 1200 && next == null; i++) {
			// isShowing is checked as well, since the latest dialog may be one already closed.
			if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
				((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
			}
			idle();
			next = shadowOf(splash.get()).getNextStartedActivity();
			Thread.sleep(25);
		}
		assertTrue("no screen after the splash", next != null);
		// Built from the intent the splash screen started, so MainActivity gets the same extras as
		// in a real start.
		main = Robolectric.buildActivity(MainActivity.class, next).setup();
		splash.destroy();
	}

	@After
	public void end() throws Exception {
		// A test that cut the network leaves the shared SearchManager offline, and that object
		// outlives the test, so the network is brought back before the next start.
		if (!SearchManager.getInstance(app).isColorCloudReachable()) {
			network(true);
		}
		main.pause().stop().destroy();
		// Events the app's threads still post reach the main looper before Robolectric clears it;
		// a cleared delivery would leave EventBus waiting on it in the next test.
		for (int i = 0; i < 80; i++) {
			// About two seconds in all: 80 passes, each running the looper and then sleeping 25
			// ms.
			idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void productsTabPagesAndSwitchesDisplay() throws Exception {
		RecyclerView list = products();
		List<ProductSummary> first = items(list);
		// The first page holds 250 products, and each one carries the category Paint, the filter's
		// default.
		assertEquals(250, first.size());
		for (ProductSummary p : first) {
			assertEquals("Paint", ((RemoteProductDetail) p).findAttribute("category"));
		}
		// scrolling to the end loads the next page
		waitFor(() -> {
			// Scrolls again on each poll, since the end may be reached only after earlier scrolls
			// have laid out more rows.
			list.scrollBy(0, 4000);
			return items(list).size() > 250;
		});
		Set<String> uuids = new HashSet<>();
		for (ProductSummary p : items(list)) {
			uuids.add(p.getUUID());
		}
		// 324 products and 324 distinct UUIDs: the next page added 74, and none repeats one of the
		// first 250.
		assertEquals(324, items(list).size());
		assertEquals(324, uuids.size());

		// One column at first. The display menu item sets the product display preference to 0, and
		// the grid then takes its column count from resources.
		assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		menu(R.id.action_display);
		assertEquals(0, GeneralAppPreferences.getInstance().getProductDisplay());
		assertEquals(app.getResources().getInteger(R.integer.color_browser_column_count), ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void colourSearchFromSwatchesListsNearestFirst() throws Exception {
		RecyclerView list = products();
		// The fourth product, so the search by its own colour can be checked to rank it first.
		ProductSummary tapped = items(list).get(3);
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		PaletteItemDetailsFragment details = detailsShown();
		// a colour thumbnail shows the coordinating colours; the first technique is the colour itself
		pickCoordinatingColour(details, 0);
		list = products();
		// A product's colour is nearest to itself, so the colour search puts the tapped product at
		// position 0.
		assertEquals(tapped.getUUID(), items(list).get(0).getUUID());
		View banner = current().getView().findViewById(R.id.banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner shows the searched colour; tapping it opens ScanDisplayFragment in the bottom
		// frame.
		banner.performClick();
		idle();
		assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.bottom_frame) instanceof ScanDisplayFragment);

		// a swatch of an inspiration with no paint within reach: nothing found
		ColorSuggestionFragment inspirations = inspirations();
		// The third swatch (index 2) of that inspiration; its search runs on the products tab,
		// which then reports that nothing was found.
		swatch(inspirations, "Desert Dusk", 2).performClick();
		idle();
		tab(R.id.action_products_container);
		TextView text = current().getView().findViewById(R.id.txtLoading);
		// Waits on the loading text, because the empty answer arrives from the server later.
		waitFor(() -> app.getString(R.string.nothing_found_message).equals(text.getText().toString()));
	}

	@Test
	public void filtersNarrowAndSurviveRestart() throws Exception {
		products();
		menu(R.id.action_filters);
		ViewGroup cards = filterCards();
		// The vendor card appears only once the server has answered, so it is awaited before any
		// value is tapped.
		waitFor(() -> card(cards, "vendor") != null && card(cards, "vendor").getVisibility() == View.VISIBLE);
		// values show with the category chosen by default
		assertTrue(value(card(cards, "category"), "Paint").isSelected());
		// Three vendors are offered under the default category.
		assertEquals(3, ((ViewGroup) card(cards, "vendor").findViewById(R.id.radioGroup)).getChildCount());
		value(card(cards, "vendor"), "Harbor Paints").performClick();
		idle();
		value(card(cards, "collection"), "Coastal").performClick();
		idle();
		// Reset drops vendor and collection and keeps only the category, as the string form of the
		// attribute map shows.
		current().getView().findViewById(R.id.btnReset).performClick();
		idle();
		assertEquals("{category=[Paint]}", filter().getAttributes().toString());
		// Waits for the vendor values to be shown again after the reset before tapping one.
		waitFor(() -> card(cards, "vendor") != null && value(card(cards, "vendor"), "Harbor Paints") != null);
		value(card(cards, "vendor"), "Harbor Paints").performClick();
		idle();
		((EditText) current().getView().findViewById(R.id.edit_keywords)).setText("Tide");
		// The keyword reaches the saved search criteria as soon as the text changes, before Apply
		// is tapped.
		assertEquals("Tide", GeneralAppPreferences.getInstance().getSearchCriteria().getSearchTerm());
		current().getView().findViewById(R.id.btnApply).performClick();
		idle();
		RecyclerView list = products();
		// Harbor Paints plus the keyword leave 18 products, each from that vendor and with a name
		// starting "Tide ".
		waitFor(() -> items(list).size() == 18);
		for (ProductSummary p : items(list)) {
			assertEquals("Harbor Paints", ((RemoteProductDetail) p).findAttribute("vendor"));
			assertTrue(((RemoteProductDetail) p).findAttribute("name").startsWith("Tide "));
		}

		// a colour, then a restart of the app
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		pickCoordinatingColour(detailsShown(), 0);
		// The UUID at the top of the colour search, to compare after the restart.
		String nearest = items(products()).get(0).getUUID();
		// A restart: the activity is torn down and only the preferences singleton is cleared, so
		// the search the new activity shows cannot come from the old object.
		main.pause().stop().destroy();
		Field instance = GeneralAppPreferences.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		// Built without the splash intent, as a plain relaunch of the main screen.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		RecyclerView again = products();
		// The same product first and the banner still visible show that both the colour and the
		// vendor filter came back.
		waitFor(() -> items(again).size() > 0 && items(again).get(0).getUUID().equals(nearest));
		assertEquals(View.VISIBLE, current().getView().findViewById(R.id.banner).getVisibility());
		for (ProductSummary p : items(again)) {
			assertEquals("Harbor Paints", ((RemoteProductDetail) p).findAttribute("vendor"));
		}
	}

	/** Filters the products by one vendor and saves that filter as the favourite "Stone". */
	private RecyclerView stonebrookFavourite() throws Exception {
		products();
		menu(R.id.action_filters);
		ViewGroup cards = filterCards();
		// Waits until the Stonebrook value exists in the vendor card.
		waitFor(() -> card(cards, "vendor") != null && value(card(cards, "vendor"), "Stonebrook") != null);
		value(card(cards, "vendor"), "Stonebrook").performClick();
		idle();
		// The preferences' filter reports 108 products for Stonebrook; the wait lets that count
		// arrive before the favourite is saved.
		waitFor(() -> filter().getProductCount() == 108);
		current().getView().findViewById(R.id.btnFavorite).performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Names the favourite in the input dialog that btnFavorite opens.
		dialog.getInputEditText().setText("Stone");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		RecyclerView favourites = favourites();
		// One row means the favourite was stored and listed.
		waitFor(() -> favourites.getChildCount() == 1);
		return favourites;
	}

	@Test
	public void favouriteFilterDownloadsAndSearchesOffline() throws Exception {
		RecyclerView favourites = stonebrookFavourite();
		assertEquals("Stone", ((TextView) favourites.getChildAt(0).findViewById(R.id.header)).getText().toString());
		// The cached favourite; favourite() uses its hashCode to read the row's current state.
		FavoriteFilter favourite = AppDatabase.getInstance().getCache().getFavoriteFilters().get(0);
		favourites.getChildAt(0).findViewById(R.id.img_download).performClick();
		// The download runs off the main thread. DOWNLOADED, 108 offline products and 108
		// LocalProductDetail rows together mean every product of the filter was stored.
		waitFor(() -> favourite(favourite).getState() == FavoriteFilter.DOWNLOADED);
		assertEquals(108, favourite(favourite).getOfflineProductCount());
		assertEquals(108, new Select().from(LocalProductDetail.class).where().queryList().size());
		idle();
		// The download icon stays visible after the download ends.
		assertEquals(View.VISIBLE, favourites.getChildAt(0).findViewById(R.id.img_download).getVisibility());

		// the row applies the filter; a later edit of the filter leaves the favourite as it was
		String description = ((TextView) favourites.getChildAt(0).findViewById(R.id.txtDescription)).getText().toString();
		favourites.getChildAt(0).findViewById(R.id.container).performClick();
		idle();
		products();
		menu(R.id.action_filters);
		ViewGroup edited = filterCards();
		waitFor(() -> card(edited, "vendor") != null && value(card(edited, "vendor"), "Stonebrook") != null);
		// Taps Stonebrook again, which changes the current filter after the favourite was applied.
		value(card(edited, "vendor"), "Stonebrook").performClick();
		idle();
		((TabLayout) current().getView().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
		RecyclerView unchanged = favourites();
		waitFor(() -> unchanged.getChildCount() == 1);
		assertEquals(description, ((TextView) unchanged.getChildAt(0).findViewById(R.id.txtDescription)).getText().toString());

		// the favourite applied again; then a colour, and the network goes
		unchanged.getChildAt(0).findViewById(R.id.container).performClick();
		idle();
		RecyclerView list = products();
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		pickCoordinatingColour(detailsShown(), 0);
		String nearest = items(products()).get(0).getUUID();
		// From here the app is offline. SearchManager is told the network is gone, and end()
		// brings it back.
		network(false);
		menu(R.id.action_filters);
		RecyclerView offlineFavourites = favourites();
		waitFor(() -> offlineFavourites.getChildCount() == 1);
		// Applying the favourite while offline searches the downloaded products.
		offlineFavourites.getChildAt(0).findViewById(R.id.container).performClick();
		idle();
		RecyclerView offline = products();
		// Offline results are LocalProductDetail. The top one is the same product as online, at a
		// colour difference of 0 within 0.01.
		waitFor(() -> items(offline).size() > 0 && items(offline).get(0) instanceof LocalProductDetail);
		assertEquals(nearest, items(offline).get(0).getUUID());
		assertEquals(0.0, items(offline).get(0).getColorDifference(), 0.01);

		// offline the filters open on the favourites; deleting one removes its products
		menu(R.id.action_filters);
		// Offline, the favourites list is reachable straight after opening the filters, with no
		// tab switch.
		RecyclerView stored = favourites();
		waitFor(() -> stored.getChildCount() == 1);
		stored.getChildAt(0).findViewById(R.id.img_delete).performClick();
		// taps on the row while it is being removed change nothing
		stored.getChildAt(0).findViewById(R.id.img_delete).performClick();
		stored.getChildAt(0).findViewById(R.id.img_download).performClick();
		stored.getChildAt(0).findViewById(R.id.container).performClick();
		idle();
		// The favourite leaves the cache at once, while its local products are removed later,
		// hence the wait.
		assertTrue(AppDatabase.getInstance().getCache().getFavoriteFilters().isEmpty());
		waitFor(() -> new Select().from(LocalProductDetail.class).where().queryList().isEmpty());
	}

	@Test
	public void favouriteDownloadFailedWithoutTheServerWaitsToBeTappedAgain() throws Exception {
		RecyclerView favourites = stonebrookFavourite();
		FavoriteFilter favourite = AppDatabase.getInstance().getCache().getFavoriteFilters().get(0);

		// the server out of reach: the download fails, and stays failed once the server is back
		String server = System.getProperty(ServerSetting.PROPERTY);
		System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:1");
		try {
			favourites.getChildAt(0).findViewById(R.id.img_download).performClick();
			waitFor(() -> favourite(favourite).getState() == FavoriteFilter.DOWNLOADABLE);
		} finally {
			// Restored in finally, so a failed wait here does not leave later steps and tests
			// pointed away from the stub server.
			System.setProperty(ServerSetting.PROPERTY, server);
		}
		// For about one second (40 × 25 ms), the state must stay DOWNLOADABLE on every check,
		// which shows the failed download is not retried on its own.
		for (int i = 0; i < 40; i++) {
			idle();
			Thread.sleep(25);
			assertEquals(FavoriteFilter.DOWNLOADABLE, favourite(favourite).getState());
		}
		// The failed download stored no products.
		assertTrue(new Select().from(LocalProductDetail.class).where().queryList().isEmpty());
		// tapped again, it downloads
		favourites.getChildAt(0).findViewById(R.id.img_download).performClick();
		waitFor(() -> favourite(favourite).getState() == FavoriteFilter.DOWNLOADED);
		assertEquals(108, new Select().from(LocalProductDetail.class).where().queryList().size());
	}

	@Test
	public void searchRequestOfAPaintColourCarriesItsMeasuredColour() throws Exception {
		// a dark blue whose one measured colour has a Lab and no batch
		CompositionDetail colour = new CompositionDetail();
		colour.fromJSON(new JsonParser().parse("{\"comp\":1,\"hex\":\"#00004B\",\"lab\":{\"d50L\":10,\"d50a\":20,\"d50b\":-40},"
				+ "\"mcs\":[{\"lab\":{\"d50L\":12,\"d50a\":18,\"d50b\":-38}}]}"));
		// No batch in the JSON gives a null batch, and toVariableHexCode returns the hex as given.
		assertEquals(null, colour.getBatch());
		assertEquals("#00004B", colour.toVariableHexCode());
		JSONObject request = new SearchBody().setFilter(new Filterables().addAttribute("vendor", "Stonebrook")).setColorInfo(colour).toJSONObject();
		// The request takes its device Lab from the measured colour (L 12) and its adjusted Lab
		// from the colour's own Lab (L 10).
		assertEquals(12, request.getDouble("device_lab_d50L"), 0);
		assertEquals(10, request.getDouble("adjusted_d50L"), 0);
		// The filter travels as a map from each attribute to an array of values.
		assertEquals("Stonebrook", request.getJSONObject("filter").getJSONArray("vendor").getString(0));
	}

	@Test
	public void productDetailsLinksSavesAndCopies() throws Exception {
		RecyclerView list = products();
		RemoteProductDetail product = (RemoteProductDetail) items(list).get(0);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		PaletteItemDetailsFragment details = detailsShown();
		View view = details.getView();
		RecyclerView attributes = view.findViewById(R.id.attributesRecyclerView);
		// At least five attribute rows are shown.
		assertTrue(attributes.getAdapter().getItemCount() >= 5);
		view.findViewById(R.id.txtVisitProductPage).performClick();
		// The product page opens as an activity whose data is the product's URL.
		assertEquals(product.getProductURL(), shadowOf(main.get()).getNextStartedActivity().getDataString());

		// copy & save makes a new palette holding the product
		List<Palette> before = new ArrayList<>(AppDatabase.getInstance().getCache().getPalettes());
		view.findViewById(R.id.txtCopyAndSave).performClick();
		// newPalette returns the palette that was not in the list taken before the tap.
		Palette copy = newPalette(before);
		waitFor(() -> copy.containsItem(product));

		// save to palette asks for the palette, then saves; the same product again is refused
		main.get().onBackPressed();
		idle();
		RemoteProductDetail other = (RemoteProductDetail) items(products()).get(1);
		products().findViewHolderForAdapterPosition(1).itemView.performClick();
		View otherView = detailsShown().getView();
		TextView save = otherView.findViewById(R.id.txtSave);
		save.performClick();
		idle();
		// The first tap does not save; the button asks for a confirming tap.
		assertEquals(app.getString(R.string.tap_to_confirm_save), save.getText().toString());
		Spinner spinner = otherView.findViewById(R.id.paletteSpinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Compares by identity with the palette object that newPalette returned.
			if (spinner.getItemAtPosition(i) == copy) {
				spinner.setSelection(i);
			}
		}
		idle();
		save.performClick();
		idle();
		waitFor(() -> copy.containsItem(other));
		// Two more taps: a confirm step and then a save of the same product again, which is
		// refused with a dialog naming the palette.
		save.performClick();
		save.performClick();
		idle();
		String refused = app.getString(R.string.formatted_color_swatch_already_exists, copy.getName());
		// Searches every dialog shown so far rather than only the latest one.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog && d.isShowing()
				&& ((MaterialDialog) d).getContentView() != null && refused.equals(((MaterialDialog) d).getContentView().getText().toString())));
		// Still two items, the copied product and the other one, so the duplicate was not added.
		assertEquals(2, AppDatabase.getInstance().getCache().getPaletteItems(copy).size());
	}

	@Test
	public void inspirationsSaveSmartPaletteAndLink() throws Exception {
		products();
		ColorSuggestionFragment inspirations = inspirations();
		View row = row(inspirations, "Sea Glass");
		Toolbar toolbar = row.findViewById(R.id.toolbar);
		// The View action opens the inspiration's page as an activity.
		toolbar.getMenu().performIdentifierAction(R.id.action_view, 0);
		assertEquals("https://palette-studio.example/sea-glass", shadowOf(main.get()).getNextStartedActivity().getDataString());

		List<Palette> before = new ArrayList<>(AppDatabase.getInstance().getCache().getPalettes());
		// Save is an action view, so its click is performed on that view, not through the menu.
		toolbar.getMenu().findItem(R.id.action_save).getActionView().performClick();
		MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Accepts the proposed name, which the next assertions show is the inspiration's name.
		name.getActionButton(DialogAction.POSITIVE).performClick();
		// Waits for the dialog that follows the name dialog; accepting it opens the palette
		// editor.
		waitFor(() -> ShadowDialog.getLatestDialog() != name);
		Palette smart = newPalette(before);
		assertEquals("Sea Glass", smart.getName());
		// The smart palette holds five items.
		assertEquals(5, AppDatabase.getInstance().getCache().getPaletteItems(smart).size());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		assertTrue(current() instanceof PaletteEditorFragment);

		// a swatch searches inspirations by its colour, and the banner shows it
		ColorSuggestionFragment shown = inspirations();
		// The first swatch starts a search of the inspirations by its colour.
		swatch(shown, "Sea Glass", 0).performClick();
		idle();
		RecyclerView nearest = shown.getView().findViewById(R.id.recyclerView);
		// Scrolls to the top so the first row is bound and can be read.
		nearest.scrollToPosition(0);
		// the new search's answer hides the spinner
		waitFor(() -> shown.getView().findViewById(R.id.loading_view).getVisibility() == View.GONE
				&& nearest.findViewHolderForAdapterPosition(0) != null
				&& "Sea Glass".equals(((Toolbar) nearest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toolbar)).getTitle().toString()));
		assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.banner).getVisibility());

		// an item without a page of its own links to its maker
		row(shown, "Spring Market").findViewById(R.id.imgPalette).performClick();
		detailsShown().getView().findViewById(R.id.txtVisitManufacturer).performClick();
		assertEquals("https://palette-studio.example/", shadowOf(main.get()).getNextStartedActivity().getDataString());
	}

	/** The network comes or goes; the broadcast reaches the receiver that the app registered in its first start. */
	private void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network when on, or no active network at all when off.
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// onReceive is called straight on the SearchManager singleton with a connectivity intent;
		// idle then runs whatever it posted.
		SearchManager.getInstance(app).onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	// ---- the user's steps ------------------------------------------------------------------

	private Fragment current() {
		// The fragment that ActivityUtils reports as current in the main activity.
		return ActivityUtils.getCurrentFragment(main.get());
	}

	private void tab(int id) {
		// Taps the view with the given id, then runs the looper so the fragment change takes
		// place.
		main.get().findViewById(id).performClick();
		idle();
	}

	private void menu(int id) {
		((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** The products tab's list once a search has filled it. */
	private RecyclerView products() throws Exception {
		// Waits first for the fragment and its view, then for items and laid-out rows, so callers
		// can tap a row at once.
		waitFor(() -> current() instanceof ColorBrowserFragment && current().getView() != null);
		RecyclerView list = current().getView().findViewById(R.id.recyclerView);
		waitFor(() -> items(list).size() > 0 && list.getChildCount() > 0);
		return list;
	}

	private PaletteItemDetailsFragment detailsShown() throws Exception {
		// Runs the looper first so the tap's fragment change is applied.
		idle();
		waitFor(() -> current() instanceof PaletteItemDetailsFragment && current().getView() != null
				&& ((RecyclerView) current().getView().findViewById(R.id.recyclerView)).getAdapter() != null);
		return (PaletteItemDetailsFragment) current();
	}

	private void pickCoordinatingColour(PaletteItemDetailsFragment details, int technique) throws Exception {
		// Opens the product's colours, then taps the first one to show its coordinating colours.
		details.getView().findViewById(R.id.txtProductColors).performClick();
		RecyclerView colours = details.getView().findViewById(R.id.recyclerView);
		waitFor(() -> colours.getChildCount() > 0);
		colours.getChildAt(0).performClick();
		RecyclerView coordinating = details.getView().findViewById(R.id.coordinatingColorsRecyclerView);
		waitFor(() -> coordinating.getChildCount() > 0);
		for (int i = 0; i < coordinating.getChildCount(); i++) {
			ViewGroup swatches = coordinating.getChildAt(i).findViewById(R.id.colorPreviewContainer);
			// The first swatch of each coordinating row is checked. Its tag is compared by equals
			// with the boxed int, so only an Integer tag of that value matches.
			if (swatches.getChildAt(0).getTag().equals(technique)) {
				swatches.getChildAt(0).performClick();
				idle();
				return;
			}
		}
		// No row offers the technique.
		throw new AssertionError("no technique " + technique);
	}

	private ColorSuggestionFragment inspirations() throws Exception {
		// Ready only when the inspirations list already has rows.
		tab(R.id.action_inspirations_container);
		waitFor(() -> current() instanceof ColorSuggestionFragment && current().getView() != null
				&& ((RecyclerView) current().getView().findViewById(R.id.recyclerView)).getChildCount() > 0);
		return (ColorSuggestionFragment) current();
	}

	private static View row(ColorSuggestionFragment inspirations, String name) throws Exception {
		RecyclerView rows = inspirations.getView().findViewById(R.id.recyclerView);
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			// Each position is scrolled to and laid out first, because
			// findViewHolderForAdapterPosition returns null for a row that is not currently bound.
			rows.scrollToPosition(i);
			idle();
			RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
			if (holder != null && name.equals(((Toolbar) holder.itemView.findViewById(R.id.toolbar)).getTitle().toString())) {
				return holder.itemView;
			}
		}
		throw new AssertionError("no inspiration " + name);
	}

	/** The inspiration's colour swatch at the given place. */
	private static View swatch(ColorSuggestionFragment inspirations, String name, int index) throws Exception {
		RecyclerView swatches = row(inspirations, name).findViewById(R.id.recyclerView);
		// The inner swatch list may lay out after its row, so its holder is awaited.
		waitFor(() -> swatches.findViewHolderForAdapterPosition(index) != null);
		return swatches.findViewHolderForAdapterPosition(index).itemView;
	}

	private ViewGroup filterCards() throws Exception {
		// The card container is looked up in the activity and appears only after the filter
		// fragment.
		waitFor(() -> current() instanceof FilterFragment && main.get().findViewById(R.id.filterableContainer) != null);
		return main.get().findViewById(R.id.filterableContainer);
	}

	private static View card(ViewGroup cards, String key) {
		// Cards and values are found by tag: a card by its attribute key, a value by its text
		// inside the card's radio group.
		return cards.findViewWithTag(key);
	}

	private static View value(View card, String value) {
		return card.findViewById(R.id.radioGroup).findViewWithTag(value);
	}

	private RecyclerView favourites() throws Exception {
		// The favourites list lives in a child fragment of the filter screen, found by its tag.
		waitFor(() -> current() instanceof FilterFragment && current().getChildFragmentManager().findFragmentByTag("CURRENT_FAVORITES_FRAGMENT") != null
				&& current().getChildFragmentManager().findFragmentByTag("CURRENT_FAVORITES_FRAGMENT").getView() != null);
		return current().getChildFragmentManager().findFragmentByTag("CURRENT_FAVORITES_FRAGMENT").getView().findViewById(R.id.recyclerView);
	}

	private static Palette newPalette(List<Palette> before) throws Exception {
		// Waits until the cache holds more palettes than before.
		waitFor(() -> AppDatabase.getInstance().getCache().getPalettes().size() > before.size());
		List<Palette> now = new ArrayList<>(AppDatabase.getInstance().getCache().getPalettes());
		// Removes every palette that existed before and takes the first one left, so a single new
		// palette is expected.
		now.removeAll(before);
		return now.get(0);
	}

	private static FavoriteFilter favourite(FavoriteFilter f) {
		// Looks the favourite up again by its hashCode on each call, so the state read is the
		// cache's current one.
		return AppDatabase.getInstance().getCache().getFavoriteFiltersById(f.hashCode());
	}

	private static com.welnemex.application.chroma.datamodel.web.Filterables filter() {
		// The filter of the saved search criteria, which the filter screen edits.
		return GeneralAppPreferences.getInstance().getSearchCriteria().getFilter();
	}

	private static List<ProductSummary> items(RecyclerView list) {
		AbstractRecyclerViewFooterAdapter<?, ?> adapter = (AbstractRecyclerViewFooterAdapter<?, ?>) list.getAdapter();
		List<ProductSummary> items = new ArrayList<>();
		// A list with no adapter yet gives an empty result.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// Only rows of view type 0 are cast to ProductSummary; any other view type in the
			// adapter is skipped.
			if (adapter.getItemViewType(i) == 0) {
				items.add((ProductSummary) adapter.getItem(i));
			}
		}
		return items;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper now; it does not wait for other threads, which
		// is why waitFor exists.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 1200 polls with a 25 ms sleep each, about 30 seconds, running the looper on every
		// pass so posts from the app's threads are handled.
		for (int i = 0; i < 1200 && !cond.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		// Checks once more, so a condition that never held fails the test here.
		assertTrue(cond.getAsBoolean());
	}
}

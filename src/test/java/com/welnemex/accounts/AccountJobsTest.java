/*
 * Drives the account flows end to end under Robolectric. Each test starts activities, clicks real
 * views and dialogs, and checks both the screen and the server's records through HTTP requests of
 * its own. A server is started once for the class. Before each test, services are bound, the user
 * session is cleared and the test subscribes to count SyncResultEvent posts; afterwards, every
 * activity it started is paused, stopped and destroyed. Waiting is done by polling: each try idles
 * the main looper and sleeps 25 ms, for up to 600 tries.
 */
package com.welnemex.accounts;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonParser;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.welnemex.accounts.tasks.UserLoginTask;
import com.welnemex.application.chroma.BuildConfig;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.activity.ProfileActivity;
import com.welnemex.application.chroma.activity.SplashActivity;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.SyncResultEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.color.ColorConverter;
import com.welnemex.color.ColorSense;
import com.welnemex.stubs.sensor.ColorSensorStandIn;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each started as a user starts it (the application from the manifest, then
 * SplashActivity; the login form's buttons; the main menu's settings), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static String server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller created through start, kept so closeScreens can tear each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Atomic because EventBus's default delivery calls the subscriber on whichever thread posted
     * the event.
     */
    private final AtomicInteger syncs = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @Before
    public void freshStart() {
        Start.bindServices(app);
        // The app's singletons outlive one test's application: start signed out.
        GeneralAppPreferences.getUserAppPreferences(app).clearUserSession();
        // Registering here and unregistering after each test keeps one test's subscriber from
        // counting another test's syncs.
        EventBus.getDefault().register(this);
    }

    @After
    public void closeScreens() {
        EventBus.getDefault().unregister(this);
        // Driving each activity through its closing lifecycle runs its callbacks; clearing the
        // session again keeps a signed-in user from leaking into the next test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        GeneralAppPreferences.getUserAppPreferences(app).clearUserSession();
    }

    @Subscribe
    public void onEvent(SyncResultEvent event) {
        syncs.incrementAndGet();
    }

    @Test
    public void signInShowsTheDisclaimerUntilDontRemindMeAndOpensMainOnce() throws Exception {
        // The sign-in runs three times: the disclaimer is closed with the positive button, then
        // with the negative one, and the third pass answers no dialog at all, yet main must still
        // start each time.
        String email = account("secret1");
        for (DialogAction answer : new DialogAction[]{DialogAction.POSITIVE, DialogAction.NEGATIVE, null}) {
            SplashActivity splash = start(SplashActivity.class, null);
            assertTrue(splash.findViewById(R.id.email).isShown());
            // Reset just before signing in, so only this pass's syncs are counted.
            syncs.set(0);
            signIn(splash, email, "secret1");
            if (answer != null) {
                dialog(R.string.color_disclaimer_title).getActionButton(answer).performClick();
            }
            assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
            // a sign-in runs two syncs, and each posts its result
            assertTrue(await(() -> syncs.get() == 2));
            // About a quarter second more of idling after both syncs gives a second launch time to
            // appear, which the next line forbids.
            idle(10);
            assertNull(shadowOf(splash).getNextStartedActivity());
            // Signing out makes the next pass start at the login form again.
            GeneralAppPreferences.getUserAppPreferences().clearUserSession();
        }
    }

    @Test
    public void theFormRefusesBadInputAndAWrongPassword() throws Exception {
        // the server itself takes a five-letter password: only the form's check stops it
        String email = account("five5");
        SplashActivity splash = start(SplashActivity.class, null);
        TextInputLayout emailField = splash.findViewById(R.id.email_text_input);
        TextInputLayout passwordField = splash.findViewById(R.id.password_text_input);
        // An empty email, then one without an @, then a five-letter password; each one must be
        // stopped with an error on its field.
        signIn(splash, "", "secret1");
        assertEquals(app.getString(R.string.error_field_required), String.valueOf(emailField.getError()));
        signIn(splash, "someone.example.com", "secret1");
        assertEquals(app.getString(R.string.error_invalid_email), String.valueOf(emailField.getError()));
        signIn(splash, email, "five5");
        assertEquals(app.getString(R.string.error_invalid_password), String.valueOf(passwordField.getError()));
        // About a second of idling gives any request that got past the form time to return; none
        // may sign the user in or show the failure snackbar.
        idle(40);
        assertNull(GeneralAppPreferences.getUserAppPreferences().getCurrentUser());
        assertFalse(find(splash.getWindow().getDecorView(), app.getString(R.string.com_welnemex_authentication_failed)));

        // A well-formed wrong password does reach the server, which refuses it; the failure
        // snackbar shows and no sync runs.
        signIn(splash, email, "wrong-password");
        assertTrue(snackbar(splash, R.string.com_welnemex_authentication_failed));
        assertNull(GeneralAppPreferences.getUserAppPreferences().getCurrentUser());
        assertEquals(0, syncs.get());
    }

    @Test
    public void anonymousUseOpensMainAndTheNewAccountTakesItsDataOver() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        splash.findViewById(R.id.loginAnonymously).performClick();
        dialog(R.string.color_disclaimer_title).getActionButton(DialogAction.POSITIVE).performClick();
        // Anonymous use leads to main. There a palette and a scan are made, then an account is
        // created from settings, and the server must hold that palette and scan under the new
        // account's token.
        MainActivity main = start(MainActivity.class, next(splash));

        // a palette named in the editor, the app going on; a scan in it, made as the app makes it
        main.findViewById(R.id.action_palettes_container).performClick();
        // Runs whatever the click posted to the main looper before the add menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_add);
        assertTrue(await(() -> main.findViewById(R.id.editPaletteName) != null));
        ((EditText) main.findViewById(R.id.editPaletteName)).setText("Named anonymously");
        // Back leaves the editor; the palette is looked up by its typed name only after it shows
        // up in the database cache.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(await(() -> AppDatabase.getInstance().getCache().getPalettes().stream().anyMatch(p -> p.getName().equals("Named anonymously"))));
        Palette palette = AppDatabase.getInstance().getCache().getPalettes().stream().filter(p -> p.getName().equals("Named anonymously")).findFirst().get();
        // The scan is built from fixed sense values, converted with the build's access key and the
        // serial from the sensor record file.
        ChromaReading scan = ChromaReading.create(new ColorSense(4000, 1800, 1500, 900, "scan")
                .toRGBC(BuildConfig.api_access_key, serial(), ColorConverter.Observer.TWO_DEGREE));
        PaletteItem.create(palette, scan);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        ProfileActivity profile = start(ProfileActivity.class, next(main));
        PreferenceFragment fragment = (PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.profileFragment);
        // While signed out, the profile group is absent and the current-user entry offers account
        // creation.
        assertNull(fragment.findPreference("user_profile_group"));
        assertEquals(app.getString(R.string.com_welnemex_accounts_create_account), fragment.findPreference("current_user").getTitle());
        tap(fragment, "current_user");
        // Eight random hex characters make a clash with accounts from other tests unlikely.
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        type(dialog(R.string.com_welnemex_accounts_account_creation), email);
        dialog(R.string.com_welnemex_account_creation_dialog_title).getActionButton(DialogAction.POSITIVE).performClick();
        // The profile screen finishing marks the end of account creation.
        assertTrue(await(profile::isFinishing));

        String token = GeneralAppPreferences.getInstance().getColorCloudToken();
        // The upload runs asynchronously, so the three queries are repeated until the palette's
        // id, its name and the scan's id all appear under the new token.
        assertTrue(await(() -> post("/appdata/v1/palettes/_search", token, "{}").contains("\"paletteID\":\"" + palette.getId())
                && post("/appdata/v1/palettes/_search", token, "{}").contains("\"name\":\"Named anonymously\"")
                && post("/appdata/v1/scans", token, null).contains(scan.getId())));
    }

    @Test
    public void registerCreatesAnAccountAndSignsInButATakenEmailIsRefused() throws Exception {
        // A fresh email registers, signs in and opens main. Registering the same email again shows
        // the failure snackbar and the account-in-use toast, and leaves no user signed in.
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        SplashActivity splash = start(SplashActivity.class, null);
        register(splash, email);
        dialog(R.string.color_disclaimer_title).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals(email, GeneralAppPreferences.getUserAppPreferences().getCurrentUserEmail());

        // Signing out makes the second splash show the login form again.
        GeneralAppPreferences.getUserAppPreferences().clearUserSession();
        splash = start(SplashActivity.class, null);
        register(splash, email);
        assertTrue(snackbar(splash, R.string.com_welnemex_authentication_failed));
        assertEquals(app.getString(R.string.account_in_use), ShadowToast.getTextOfLatestToast());
        assertNull(GeneralAppPreferences.getUserAppPreferences().getCurrentUser());
    }

    @Test
    public void forgotPasswordSendsTheResetForTheTypedEmail() throws Exception {
        // Forgot-password uses whatever is in the email field: an existing account gets the reset
        // snackbar and an unknown address gets the failure snackbar.
        SplashActivity splash = start(SplashActivity.class, null);
        ((EditText) splash.findViewById(R.id.email)).setText(account("secret1"));
        shadowOf(splash).clickMenuItem(R.id.action_forgot_password);
        assertTrue(snackbar(splash, R.string.com_welnemex_password_reset));

        ((EditText) splash.findViewById(R.id.email)).setText("nobody@example.com");
        shadowOf(splash).clickMenuItem(R.id.action_forgot_password);
        assertTrue(snackbar(splash, R.string.com_welnemex_accounts_failed_to_reset_password_toast_message));
    }

    @Test
    public void profileShowsTheServersProfileSendsAnEditAndLogsOut() throws Exception {
        // Signs in, reaches the profile through main's settings, checks the shown email against
        // the account, and saves a first-name edit that must reach the server. It then logs out
        // back to the login form.
        String email = account("secret1");
        SplashActivity splash = start(SplashActivity.class, null);
        signIn(splash, email, "secret1");
        dialog(R.string.color_disclaimer_title).getActionButton(DialogAction.POSITIVE).performClick();
        MainActivity main = start(MainActivity.class, next(splash));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ProfileActivity profile = start(ProfileActivity.class, next(main));
        PreferenceFragment fragment = (PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.profileFragment);
        // The title is filled asynchronously, so it is polled rather than read once.
        assertTrue(await(() -> email.equals(String.valueOf(fragment.findPreference(app.getString(R.string.prompt_email)).getTitle()))));
        // While signed in, the account-creation entry is not offered.
        assertNull(fragment.findPreference("current_user"));

        // The summary must show the typed value straight after the positive button.
        assertEquals("Ada", String.valueOf(edit(fragment, app.getString(R.string.prompt_first_name), "Ada").getSummary()));
        String token = GeneralAppPreferences.getInstance().getColorCloudToken();
        assertTrue(await(() -> post("/accounts/getprofile", token, "{}").contains("\"first_name\":\"Ada\"")));

        shadowOf(profile).clickMenuItem(R.id.action_log_out);
        SplashActivity again = start(SplashActivity.class, next(profile));
        assertTrue(again.findViewById(R.id.email).isShown());
        assertNull(GeneralAppPreferences.getUserAppPreferences().getCurrentUser());
    }

    @Test
    public void aPasswordChangeNeedsTwoMatchingEntriesAndACodeIsRefusedWithTheReason() throws Exception {
        String email = account("secret1");
        ProfileActivity profile = profileOf(email, "secret1");
        PreferenceFragment fragment = (PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.profileFragment);
        // The first pass confirms with a different password and the second with the same one.
        for (String confirmation : new String[]{"newpass2", "newpass1"}) {
            tap(fragment, "change_password");
            type(dialog(R.string.com_welnemex_change_password_dialog_title), "newpass1");
            type(dialog(R.string.com_welnemex_accounts_password_confirmation_dialog_title), confirmation);
            if (confirmation.equals("newpass2")) {
                // a field edit after the mismatch leaves the old password working
                edit(fragment, app.getString(R.string.prompt_occupation), "Surveyor");
                String token = AccountsPreferenceManager.getInstance().getSessionToken();
                // The session token is read from the accounts preferences, so the check sees the
                // edit the app sent.
                assertTrue(await(() -> post("/accounts/getprofile", token, "{}").contains("\"occupation\":\"Surveyor\"")));
                assertTrue(post("/accounts/auth", "", "{\"u\":\"" + email + "\",\"p\":\"secret1\"}").contains("cctoken"));
            }
        }
        // The change request is asynchronous, so its success toast is polled; the mismatch toast
        // from the first pass must also have been shown at some point.
        assertTrue(await(() -> app.getString(R.string.com_welnemex_accounts_password_change_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.com_welnemex_accounts_passwords_not_match_errror)));
        // After the matching pass, the new password is the one the server accepts.
        assertTrue(post("/accounts/auth", "", "{\"u\":\"" + email + "\",\"p\":\"newpass1\"}").contains("cctoken"));

        // The server refuses this code, and the toast must carry the server's reason inside the
        // failure template.
        edit(fragment, "redeem", "FREE");
        String refused = app.getString(R.string.com_welnemex_accounts_code_redemption_failure_toast, "The code FREE unlocks nothing.");
        assertTrue(await(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aFieldEditedBeforeAnyProfileArrivesIsStillShown() throws Exception {
        // A user is stored through the login task first, so that only the session token is
        // replaced below.
        storeUser(account("secret1"), "secret1");
        // a session the server no longer knows: the profile never arrives
        AccountsPreferenceManager.getInstance().setSessionToken("expired");
        ProfileActivity profile = start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("ViewProfile", true));
        PreferenceFragment fragment = (PreferenceFragment) profile.getFragmentManager().findFragmentById(R.id.profileFragment);
        // The profile request fails with the poor-connection snackbar, yet an edit's summary still
        // shows the typed value.
        assertTrue(snackbar(profile, R.string.com_welnemex_accounts_poor_connection));
        assertEquals("Lovelace", String.valueOf(edit(fragment, app.getString(R.string.prompt_last_name), "Lovelace").getSummary()));
    }

    @Test
    public void aStoredUserIsSyncedAtStartAndAnInvalidTokenReturnsToTheLoginForm() throws Exception {
        String email = account("secret1");
        // The seeding token comes straight from the auth endpoint, separate from any session the
        // app holds.
        String token = new JsonParser().parse(post("/accounts/auth", "", "{\"u\":\"" + email + "\",\"p\":\"secret1\"}"))
                .getAsJsonObject().get("cctoken").getAsString();
        String date = "\"2026-01-02T03:04:05.000Z\"";
        post("/appdata/v1/palettes", token, "{\"palettes\":[{\"_id\":\"p-" + email + "\",\"name\":\"Hall\",\"notes\":\"\",\"isDeleted\":false,\"lastViewedAt\":" + date + "}]}");
        post("/appdata/v1/paletteItems", token, "{\"paletteItems\":[{\"_id\":\"i-" + email + "\",\"paletteID\":\"p-" + email + "\",\"notes\":\"\",\"isDeleted\":false,\"displayOrder\":1}]}");
        // The scan carries the serial from the sensor record file and nests its Lab values in two
        // objects.
        post("/appdata/v1/scans", token, "{\"scans\":[{\"_id\":\"s-" + email + "\",\"serial\":\"" + serial() + "\",\"batch\":\"1\",\"isDeleted\":false,"
                + "\"lab\":{\"d50L\":50,\"d50a\":10,\"d50b\":10},\"adjLab\":{\"d50L\":50,\"d50a\":10,\"d50b\":10}}]}");
        storeUser(email, "secret1");

        SplashActivity splash = start(SplashActivity.class, null);
        // With a stored user, the splash starts by showing the syncing message.
        assertEquals(app.getString(R.string.syncing_your_palettes_snack_message), ((TextView) splash.findViewById(R.id.txtProgress)).getText().toString());
        dialog(R.string.color_disclaimer_title).getActionButton(DialogAction.POSITIVE).performClick();
        Intent toMain = next(splash);
        // The local database fills asynchronously, so the first palette row is polled, then
        // checked to be the seeded palette with its single item.
        assertTrue(await(() -> SQLite.select().from(Palette.class).where().querySingle() != null));
        Palette palette = SQLite.select().from(Palette.class).where().querySingle();
        assertEquals("p-" + email, palette.getId());
        assertEquals(1, palette.getPaletteItems().size());
        assertTrue(await(() -> SQLite.select().from(ChromaReading.class).where().querySingle() != null));

        // With a token the server no longer knows, the splash still hands over to main, and main
        // in turn launches the splash, which shows the login form.
        AccountsPreferenceManager.getInstance().setSessionToken("expired");
        splash = start(SplashActivity.class, null);
        dialog(R.string.color_disclaimer_title).getActionButton(DialogAction.POSITIVE).performClick();
        MainActivity main = start(MainActivity.class, next(splash));
        SplashActivity login = start(SplashActivity.class, next(main));
        assertTrue(login.findViewById(R.id.email).isShown());
        // toMain was captured while the stored user was valid; it must also have targeted main.
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    }

    /** Signed in through the app's own login task, then the profile screen as the main menu opens it. */
    private ProfileActivity profileOf(String email, String password) throws Exception {
        storeUser(email, password);
        // The ViewProfile extra opens the profile screen directly, without going through main.
        return start(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("ViewProfile", true));
    }

    private void storeUser(String email, String password) throws Exception {
        // The callback does nothing; success is detected by polling for a current user, because
        // the task finishes asynchronously.
        new UserLoginTask(app, "YOUR_WEB_SERVICE_TOKEN", email, password, "YOUR_APPLICATION_ID", (user, response) -> { }).execute();
        assertTrue(await(() -> GeneralAppPreferences.getUserAppPreferences().getCurrentUser() != null));
    }

    /** Taps the field, types into its dialog and presses OK. */
    private static Preference edit(PreferenceFragment fragment, String key, String text) {
        // The preference is looked up before the tap so its edit text and dialog can be reached
        // afterwards.
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        tap(fragment, key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted before the caller reads the preference.
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /**
     * Fills both fields and presses login without waiting; callers wait for the outcome
     * themselves.
     */
    private void signIn(SplashActivity splash, String email, String password) {
        ((EditText) splash.findViewById(R.id.email)).setText(email);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.login).performClick();
    }

    private void register(SplashActivity splash, String email) throws Exception {
        // Only the email is typed; the account-creation dialog is the sole input here.
        splash.findViewById(R.id.register).performClick();
        type(dialog(R.string.com_welnemex_accounts_account_creation), email);
    }

    /**
     * Works on any MaterialDialog that has an input field: it sets the text and presses the
     * positive button.
     */
    private static void type(MaterialDialog dialog, String text) {
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Taps the preference in the fragment's list, as a finger does. */
    private static void tap(PreferenceFragment fragment, String key) {
        // The fragment lists its preferences in a ListView. Clicking the row whose item is the
        // same object as the preference follows the same path as a touch, including opening an
        // edit dialog.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity from create through resume and makes it visible; the controller
        // is kept for teardown.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static Intent next(Activity activity) throws Exception {
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity
        // removes what it returns, so each call sees a newer launch, and an empty result later
        // means nothing else started.
        Intent[] next = new Intent[1];
        assertTrue(await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    private static MaterialDialog dialog(int title) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(title);
        // Only the newest dialog is checked, and it must be a showing MaterialDialog whose title
        // text equals the resource's text.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString())));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean snackbar(Activity activity, int text) throws Exception {
        // Returns the poll result instead of asserting, so the caller's assertTrue fails if the
        // text never appears.
        String expected = activity.getString(text);
        return await(() -> find(activity.getWindow().getDecorView(), expected));
    }

    private static boolean find(View view, String text) {
        // A depth-first search for the snackbar's text view holding exactly this text; a view that
        // isn't a group is checked only itself, because the loop condition fails at once.
        if (view.getId() == R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String serial() throws Exception {
        // Scans made or seeded here carry the same serial as the sensor record file.
        try (FileReader reader = new FileReader(ColorSensorStandIn.RECORD)) {
            return new JsonParser().parse(reader).getAsJsonObject().get("serial").getAsString();
        }
    }

    /** An account with a password, made through the server's own sign-up endpoint; returns its email. */
    private static String account(String password) throws Exception {
        String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The sign-up reply is not checked; a failed sign-up only shows later as a failed login.
        post("/accounts/auth/signup2", "", "{\"u\":\"" + email + "\",\"p\":\"" + password + "\"}");
        return email;
    }

    /** A request to the stub server as the app sends it: POST with a body, else GET. */
    private static String post(String path, String token, String body) {
        try {
            // Both headers are sent on every request, including an empty token string where the
            // caller passes one.
            HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
            c.setRequestProperty("VAS-ACCESS-TOKEN", "YOUR_WEB_SERVICE_TOKEN");
            c.setRequestProperty("CCTOKEN", token);
            if (body != null) {
                // Enabling output makes HttpURLConnection send a POST; without a body it stays a
                // GET.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error responses are read from the error stream, so their body comes back instead of
            // an exception. The \A delimiter makes next() return the whole body as one token.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            // Wrapping every failure in an AssertionError lets the BooleanSupplier lambdas given
            // to await call this without checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void idle(int times) throws InterruptedException {
        // Each round runs the main looper's due tasks, then sleeps 25 ms so work on other threads
        // can move on; idle(40) sleeps about one second in all.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before idling, so one that is already true returns at once.
        // After 600 failed checks, about 15 seconds of sleeping, it returns false for the caller's
        // assertion to fail.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(1);
        }
        return false;
    }
}

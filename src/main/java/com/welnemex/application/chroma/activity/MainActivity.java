/*
 * Hosts the main screen: a bottom navigation bar that switches fragments in the main frame, a
 * floating action menu, and a bottom frame that shows panels such as device info as a sheet. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy, and reacts to colour
 * input, connectivity, category permission, token failure, palette sharing and Bluetooth events. A
 * palette photo flows from startCameraIntent through the permission result to onActivityResult,
 * using mImageLocation and currentPaletteID; both are saved across recreation. The options menu
 * shows the connected device's battery level and is rebuilt whenever the connection or the voltage
 * changes.
 */
package com.welnemex.application.chroma.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.core.CrashlyticsCore;
import com.welnemex.accounts.datamodel.User;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.ChromaReading;
import com.welnemex.application.chroma.datamodel.events.CategoryPermissionRequest;
import com.welnemex.application.chroma.datamodel.events.ColorInputEvent;
import com.welnemex.application.chroma.datamodel.events.ConnectivityChangeEvent;
import com.welnemex.application.chroma.datamodel.events.PaletteSharedEvent;
import com.welnemex.application.chroma.datamodel.events.WebFailureEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.application.chroma.datamodel.preference.UserAppPreferences;
import com.welnemex.application.chroma.datamodel.v2.AppDatabase;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.application.chroma.ui.BottomNavigationView;
import com.welnemex.application.chroma.ui.BottomSheetActivity;
import com.welnemex.application.chroma.ui.CustomFLoatingActionMenu;
import com.welnemex.application.chroma.ui.fragment.DeviceInfoFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteItemDetailsFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteViewerFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;
import com.welnemex.application.chroma.util.FileUtils;
import com.welnemex.chroma.BluetoothColorService;
import com.welnemex.chroma.ChromaPeripheral;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements BottomSheetActivity, PaletteViewerFragment.OnPaletteClickListener {

    /**
     * Id of the palette last opened from the viewer; a new camera photo is attached to this
     * palette in onActivityResult.
     */
    private String currentPaletteID;
    protected BottomNavigationView bottomNavigationView;


    /* For permission and intent result - Camera request handles */
    private Uri mImageLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChromaReading.enforceUpgradeCompleted();
        setContentView(R.layout.activity_main);

        CustomFLoatingActionMenu floatingActionMenu = (CustomFLoatingActionMenu) findViewById(R.id.fab_menu);
        floatingActionMenu.setActivity(this);

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomBar);
        bottomNavigationView.setActionButton(floatingActionMenu);

        initActionBar();
        // Registered before the possible early finish below; onDestroy unregisters on both paths.
        EventBus.getDefault().register(this);

        /* Load cache when no palette is stored locally */
        if (AppDatabase.getInstance().getCache().getPaletteCount() == 0) {
            // An empty palette table means the cache must be fetched for the logged-in user; with
            // no user, the session is cleared and the splash screen is shown instead.
            User user = GeneralAppPreferences.getUserAppPreferences(getApplicationContext()).getCurrentUser();
            if(user == null) {
                GeneralAppPreferences.getUserAppPreferences(getApplicationContext()).clearUserSession();
                Toast.makeText(MainActivity.this, R.string.user_not_logged_in_toast_message, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                finish();
                // Returning here skips the tab selection below, because the activity is already
                // finishing.
                return;
            } else {
                AppDatabase.getInstance().getCache().loadCache(user);
            }
        }

        if (savedInstanceState == null) {
            // Only on a fresh start: this selects the products tab by simulating a click on its
            // container.
            bottomNavigationView.onClick(findViewById(R.id.action_products_container));
            // The products tab is attached first, so it receives the saved colour and shows its banner.
            getSupportFragmentManager().executePendingTransactions();
            SearchBody searchBody = GeneralAppPreferences.getInstance().getSearchCriteria();
            // The saved search is replayed only when it carries a colour or a device-specific
            // setting; a search with neither dispatches nothing.
            if (searchBody.hasColorInfo() || searchBody.hasDeviceSpecificConfiguration()) {
                searchBody.dispatchColorInputEvent();
            }
        }

    }

    protected void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The layout's title is replaced only when it is exactly "color muse"; any other title
            // is kept.
            if (!TextUtils.isEmpty(toolbar.getTitle()) && toolbar.getTitle().toString().equals("color muse")) {
                toolbar.setTitle(AppUtils.getColorMuseSpecializedTitle(this));
            }

            // Disable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is written only when set; onRestoreInstanceState reads both back under the
        // same keys and gets null for a key that was not written.
        if(mImageLocation != null)
            outState.putParcelable("IMAGE_LOCATION", mImageLocation);

        if(currentPaletteID != null)
            outState.putString("PALETTE_ID", currentPaletteID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        currentPaletteID = savedInstanceState.getString("PALETTE_ID");
        mImageLocation  = savedInstanceState.getParcelable("IMAGE_LOCATION");
    }

    @Override
    protected void onResume() {
        super.onResume();

        CustomFLoatingActionMenu menu = (CustomFLoatingActionMenu) this.findViewById(R.id.fab_menu);
        // Refreshes the connect label on every return, so it reflects the current connection
        // state.
        menu.updateConnectDeviceText();

        UserAppPreferences preferences = GeneralAppPreferences.getUserAppPreferences();
        // When an email is stored, crash reports are tagged with it as both the user identifier
        // and the email.
        if(!TextUtils.isEmpty(preferences.getCurrentUserEmail())) {
            Fabric.getKit(CrashlyticsCore.class).setUserIdentifier(preferences.getCurrentUserEmail());
            Fabric.getKit(CrashlyticsCore.class).setUserEmail(preferences.getCurrentUserEmail());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending analytics events are flushed before the subscriber is removed.
        AnalyticsManager.getInstance(ChromaApplication.ApplicationContext).flush();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        ImageView view = (ImageView) menu.findItem(R.id.action_device_info).getActionView();
        // The battery drawable is set once here; onPrepareOptionsMenu updates its level each time
        // the menu is rebuilt.
        view.setImageResource(R.drawable.battery);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_device_info);

        // Returns null while the service is still binding; in that case the item stays hidden and
        // gets no click handler.
        BluetoothColorService colorService = ((ChromaApplication) getApplication()).getBlueColorService();

        boolean isConnected = false;
        ChromaPeripheral peripheral = null;
        if (colorService != null) {
            isConnected = colorService.isPeripheralConnected();
            peripheral = colorService.getConnectedPeripheral();
        }

        item.setVisible(isConnected);

        if (peripheral != null) {
            ImageView view = (ImageView) item.getActionView();
            // The voltage is scaled to a drawable level in thousandths; for example, a voltage of
            // 3.7 becomes level 3700.
            view.setImageLevel((int) Math.round(peripheral.getVoltage() * 1000));
            item.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
                    boolean isShowing = fragment instanceof DeviceInfoFragment;
                    // Toggles the sheet: if device info is already in the bottom frame, passing
                    // null closes it through resetState.
                    showFragmentAsBottomSheet(isShowing ? null : new DeviceInfoFragment());
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue;
        switch (item.getItemId()) {
            // Settings opens the profile screen and consumes the click; every other item goes to
            // the default handling.
            case R.id.action_settings:
                ActivityUtils.startViewProfileActivity(this);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    public void onPaletteClick(Palette palette) {

        BottomNavigationView bottomNavBar = (BottomNavigationView) findViewById(R.id.bottomBar);
        bottomNavBar.onBackPressed(PaletteEditorFragment.class);

        // Kept so that a photo taken while this palette is open is added to it.
        currentPaletteID = palette.getId();

        // Updates the palette's last-viewed time before it is logged and opened.
        palette.lastViewedAtUpdate();
        AnalyticsManager.getInstance(getApplicationContext()).log("Palette  Clicked", palette);

        ActivityUtils.transitionFragmentForward(this, PaletteEditorFragment.newInstance(palette), R.id.frame);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 0 is the request code startCameraIntent uses; the camera opens only when both
            // requested permissions come back granted.
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                }
                return;
            }

            // Code 1000 opens the connection screen whatever the grant result.
            case 1000: {
                ActivityUtils.startConnectionActivity(this);
                return;
            }

            default: {
                // ignore
                return;
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {

            // Camera result: the photo is read from mImageLocation, the location startCameraIntent
            // stored.
            case 200:
                if (resultCode == RESULT_OK) {

                    /* Prefer the file at the requested location, fall back to the returned URI */
                    File newPhotoFile = FileUtils.getFile(this, mImageLocation);

                    // A file under 1000 bytes counts as missing. For example, an empty file at the
                    // requested location is deleted and replaced by the file behind the URI the
                    // camera app returned, if it returned one.
                    if (newPhotoFile.length() < 1000 && data != null && data.getData() != null) {
                        newPhotoFile.delete();
                        Uri selectedImage = data.getData();
                        newPhotoFile = new File(FileUtils.getPath(this, selectedImage));
                    }

                    /* If the image is still missing, notify the user */
                    if (newPhotoFile.length() < 1000) {
                        Snackbar.make(findViewById(R.id.frame), R.string.failed_to_locate_image_toast, Snackbar.LENGTH_LONG).show();
                    } else {

                        // A palette object that holds only the saved id is enough to attach the
                        // image and to open the editor for it.
                        Palette temp = new Palette();
                        temp.setId(currentPaletteID);
                        PaletteItem paletteItem = PaletteItem.createPaletteImage(temp, newPhotoFile.getAbsolutePath(), null);
                        // The upload starts in the background; the editor is shown without waiting
                        // for it.
                        paletteItem.uploadFileAsync();

                        Fragment currentFragment = ActivityUtils.getCurrentFragment(this);
                        // An editor already on screen only reloads its colours; otherwise a new
                        // editor for the palette is pushed.
                        if (!(currentFragment instanceof PaletteEditorFragment)) {
                            currentFragment = PaletteEditorFragment.newInstance(temp);
                            ActivityUtils.transitionFragmentForward(this, currentFragment, R.id.frame);
                        } else {
                            ((PaletteEditorFragment) currentFragment).reloadPaletteColors();

                        }

                    }

                }
                // Cleared for every camera result, including a cancelled one, so the next capture
                // starts without the old location.
                mImageLocation = null;
                break;
            case ActivityUtils.NODE_CONNECT_REQUEST:
                // The device may have connected, so the menu is rebuilt to show or hide the
                // battery item.
                supportInvalidateOptionsMenu();
                break;
            case ActivityUtils.REQUEST_ENABLE_BT:
                // The connection screen opens whatever the result of the Bluetooth enable request.
                ActivityUtils.startConnectionActivity(this);
                break;
            default:
                break;
        }

    }

    public void startCameraIntent() {

        boolean cameraUnlocked = false;
        boolean writePermissionsClear = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            /* Camera permission is already granted */
            cameraUnlocked = true;
        }

        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            /* Write permission is already granted */
            writePermissionsClear = true;
        }


        // On Android 6.0 and later, both permissions are requested together if either is missing,
        // with code 0 so the answer reaches onRequestPermissionsResult; earlier versions grant
        // them at install and go straight to the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (!cameraUnlocked || !writePermissionsClear)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        } else {
            // The returned location is kept so onActivityResult can read the photo from it.
            mImageLocation = FileUtils.openCameraIntent(this);
        }
    }


    @Override
    public void onPaletteItemClicked(PaletteItem paletteItem) {

        AnalyticsManager.getInstance(getApplicationContext()).log("Palette Item Clicked", paletteItem);
        ActivityUtils.transitionFragmentForward(this, PaletteItemDetailsFragment.newInstance(paletteItem), R.id.frame);

    }

    /*
    * Catches permissions updates, to update categories
    * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CategoryPermissionRequest request) {
        // Only the Inspirations category is handled; any other name is ignored.
        switch (request.getCategoryName()) {
            case "Inspirations":
                this.findViewById(R.id.action_inspirations_container).setVisibility(request.hasAccess() ? View.VISIBLE : View.GONE);
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ColorInputEvent evt) {
        // A new colour closes any open bottom sheet and, after 250 ms, restores the nav bar's
        // normal content.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            this.findViewById(R.id.overview_coordinator_layout).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomNavigationView.findViewById(R.id.container).setVisibility(View.VISIBLE);
                    bottomNavigationView.findViewById(R.id.imgContainer).setVisibility(View.GONE);
                }
            }, 250);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectivityChangeEvent evt) {
        View view = bottomNavigationView.findViewById(R.id.action_inspirations_container);
        // This handler only hides the tab when the colour cloud is unreachable; regaining
        // connectivity does not show it again here.
        if (!evt.isColorCloudReachable()) {
            view.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebFailureEvent event) {
        // Only an invalid token ends the session; other web failures are ignored here.
        if(event.isTokenInvalid()) {
            GeneralAppPreferences.getInstance().clearUserSession();
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaletteSharedEvent event) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(event.hasUrl() ? getString(R.string.shareable_palette_created_notification_title)
                        : getString(R.string.shareable_palette_failure_notification_title))
                .setContentText(event.hasUrl() ? getString(R.string.click_to_share_palette_notification_message)
                        : getString(R.string.failed_to_create_shareable_palette_notification_message));

        if (event.hasUrl()) {
            // With a URL, tapping the notification opens the share intent, and sharing also starts
            // at once; request code 23 with FLAG_UPDATE_CURRENT reuses one pending intent and
            // replaces its extras.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 23, event.getShareIntent(this), PendingIntent.FLAG_UPDATE_CURRENT));
            event.share(this);
        }

        // The palette's hashCode is the notification id, so a later share of the same palette
        // replaces its earlier notification.
        notificationManager.notify(event.getPalette().hashCode(), notificationBuilder.build());
    }

    @Override
    public void showFragmentAsBottomSheet(Fragment fragment) {
        if (fragment == null) {
            resetState();
        } else {
            // After 250 ms the nav bar swaps its normal content for the image container while the
            // sheet slides in.
            findViewById(R.id.overview_coordinator_layout).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomNavigationView.findViewById(R.id.container).setVisibility(View.GONE);
                    bottomNavigationView.findViewById(R.id.imgContainer).setVisibility(View.VISIBLE);
                }
            }, 250);
            // Replaces any sheet already in the bottom frame and tags the new one with the
            // fragment's simple class name.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top).replace(R.id.bottom_frame, fragment, fragment.getClass().getSimpleName()).commit();
        }
    }

    @Override
    public void resetState() {
        // Undoes showFragmentAsBottomSheet: it refreshes the connect label, restores the nav bar
        // content after 250 ms and removes any sheet.
        CustomFLoatingActionMenu menu = (CustomFLoatingActionMenu) findViewById(R.id.fab_menu);
        menu.updateConnectDeviceText();

        findViewById(R.id.overview_coordinator_layout).postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomNavigationView.findViewById(R.id.container).setVisibility(View.VISIBLE);
                bottomNavigationView.findViewById(R.id.imgContainer).setVisibility(View.GONE);
            }
        }, 250);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
        if (currentFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.bottom_frame);
        // Back first closes an open bottom sheet before any fragment is popped.
        if (currentFragment != null) {
            resetState();
        } else {

            // With one back-stack entry left, back sends the user to the home screen instead of
            // popping the last fragment, so this activity stays alive.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            } else {
                super.onBackPressed();

                // After the pop, the nav bar is synced to the class of the fragment now shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Class clazz = ActivityUtils.getCurrentFragment(MainActivity.this).getClass();
                        bottomNavigationView.onBackPressed(clazz);
                    }
                });
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Rebuilding the menu reruns onPrepareOptionsMenu, so the battery item's visibility and
        // level follow the connection state.
        this.supportInvalidateOptionsMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BatteryVoltageReadEvent event) {
        // A new voltage reading reruns onPrepareOptionsMenu to update the battery level.
        this.supportInvalidateOptionsMenu();
    }


}

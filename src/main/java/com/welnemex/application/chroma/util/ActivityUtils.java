/*
 * Static helpers for moving between screens. They cover fragment swaps in one shared frame slot,
 * starting the main, profile and device-connection activities, and the request codes those
 * activity results come back with. Fragment swaps all use the "CURRENT_FRAGMENT" tag, so
 * getCurrentFragment finds whatever the last swap added. startConnectionActivity walks a fixed
 * chain of checks and stops at the first unmet one with a dialog or system prompt.
 */
package com.welnemex.application.chroma.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.activity.ConnectionActivity;
import com.welnemex.application.chroma.activity.MainActivity;
import com.welnemex.application.chroma.activity.ProfileActivity;
import com.welnemex.application.chroma.controllers.AppLocationManager;

public class ActivityUtils {

	/**
	 * Request codes passed to startActivityForResult, so the calling activity can tell apart the
	 * results of the Bluetooth prompt, the connection screen and the profile screen.
	 */
	public static final int REQUEST_ENABLE_BT = 10;
	public static final int NODE_CONNECT_REQUEST = 1;
	public static final int PROFILE_VIEW_REQUEST = 12;


	public static void transitionFragmentFromBottom(FragmentActivity activity, Fragment newFragment, int frameID) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
		FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
		// The current fragment is removed and the new one added in the same transaction, under the
		// same tag and back-stack name.
		if(fragment!=null)
			tr.remove(fragment);
		// If the new fragment is the same class as the current one, the transaction is never
		// committed and the current fragment stays.
		if(fragment==null || !fragment.getClass().equals(newFragment.getClass()))
			tr.setCustomAnimations(
						R.anim.slide_in_bottom,
						R.anim.slide_out_top)
					.add(frameID, newFragment, "CURRENT_FRAGMENT").addToBackStack("CURRENT_FRAGMENT").commit();
	}


	public static void transitionFragmentForward(FragmentActivity activity, Fragment newFragment, int frameID) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
		FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
		if(fragment!=null)
			tr.remove(fragment);
		// Follows the same rule as the bottom transition, and the four animations also cover
		// popping the back stack.
		if(fragment==null || !fragment.getClass().equals(newFragment.getClass()))
			tr.setCustomAnimations(
						R.anim.slide_in_left,
						R.anim.slide_out_left,
						R.anim.slide_in_left,
						R.anim.slide_out_left)
					.add(frameID, newFragment, "CURRENT_FRAGMENT").addToBackStack("CURRENT_FRAGMENT").commit();

	}

	public static Fragment getCurrentFragment(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT");
	}

	public static void startNavigationActivity(Activity activity) {
		Intent i = new Intent(activity, MainActivity.class);
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		// Finishing the caller keeps it off the back stack, so pressing back from the main screen
		// does not return to it.
		activity.finish();
	}

	public static void startViewProfileActivity(Activity activity) {
		Intent i = new Intent(activity, ProfileActivity.class);
		i.putExtra("ViewProfile", true);
		activity.startActivityForResult(i, PROFILE_VIEW_REQUEST);
	}

	public static void startConnectionActivity(final FragmentActivity app) {

		// Both location permissions are needed on Android 6.0 and later, where Bluetooth scanning
		// depends on them.
		boolean hasFine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean hasCoarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!hasFine || !hasCoarse)) {
			new MaterialDialog.Builder(app)
					.title(R.string.permission_request_title)
					.content(app.getString(R.string.permission_request_message))
					.positiveText(android.R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// Requests both permissions with code 1000. This call returns after
							// the dialog and does not go on to open the connection screen.
							ActivityCompat.requestPermissions(app, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
						}
					}).show();
		} else {

			PackageManager pm = app.getPackageManager();
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			// Needs a Bluetooth adapter and either classic or LE Bluetooth. After that, Bluetooth
			// must be on and then location services must be on before ConnectionActivity opens.
			if (adapter != null && (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ||
					pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
				if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					app.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else if (!AppLocationManager.getInstance().isLocationEnabled()) {
					new MaterialDialog.Builder(app)
							.content(app.getString(R.string.location_services_required_dialog_message))
							.title(app.getString(R.string.location_services_not_enabled_dialog_title))
							.positiveText(android.R.string.ok)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Opens the system location settings so the user can turn
									// location on.
									app.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}).show();
				} else {
					Intent i = new Intent(app, ConnectionActivity.class);
					app.startActivityForResult(i, NODE_CONNECT_REQUEST);
					app.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			} else {
				new MaterialDialog.Builder(app)
						.title(R.string.bluetooth_compatibility_title)
						.content(R.string.bluetooth_compatibility_message)
						.positiveText(android.R.string.ok)
						.show();
			}
		}
	}

}

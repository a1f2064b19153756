/*
 * Keeps one process-wide listener that records the latest location fix and hands it out as a
 * Location, a Gson JsonObject or Bundle extras. init must run once with any Context before
 * getInstance returns non-null, and the constructor registers for updates at once. A shared
 * Location whose provider is "none" marks that no fix has arrived yet. The update callback and
 * every reader lock on that same object, so a fix is never read half-copied.
 */
package com.welnemex.application.chroma.controllers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

public class AppLocationManager implements LocationListener {
    /**
     * Null until init runs; later init calls keep the first instance.
     */
    private static AppLocationManager MANAGER;
    private final LocationManager locationManager;
    private final Location mLastLocationFound;

    public static AppLocationManager getInstance() {
        return MANAGER;
    }

    public static void init(Context context) {
        if (MANAGER == null) {
            MANAGER = new AppLocationManager(context.getApplicationContext());
        }
    }

    private AppLocationManager(Context appContext) {
        this.locationManager = (LocationManager) appContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // This is the marker that getLocation, getLocationJSON and putLoggableLocation test for as
        // no fix yet; onLocationChanged overwrites it in place with set, which is how the field
        // can stay final.
        this.mLastLocationFound = new Location("none");
        requestLocationUpdates();
    }

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void requestLocationUpdates() {
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                // Asks for updates at most every 15 minutes (900000 ms) and only after a move of
                // 5000 metres, from the provider that best fits the criteria; with a null looper,
                // callbacks come on the calling thread's looper. Without location permission the
                // SecurityException is only logged, no fix ever arrives, and the getters keep
                // returning null.
                locationManager.requestLocationUpdates(TimeUnit.MINUTES.toMillis(15),
                        5000, criteria, this, null);
            } catch (SecurityException se) {
                se.printStackTrace();
            }

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (mLastLocationFound) {
            mLastLocationFound.set(location);
        }
    }

    public Location getLocation() {
        synchronized (mLastLocationFound) {
            // Returns the shared object itself, so a later update changes what a caller already
            // holds.
            if (mLastLocationFound.getProvider().equals("none")) {
                return null;
            } else {
                return mLastLocationFound;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public JsonObject getLocationJSON() {
        synchronized (mLastLocationFound) {
            if (mLastLocationFound.getProvider().equals("none")) {
                return null;
            } else {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("lat", mLastLocationFound.getLatitude());
                jsonObject.addProperty("long", mLastLocationFound.getLongitude());
                jsonObject.addProperty("alt", mLastLocationFound.getAltitude());
                return jsonObject;
            }
        }
    }

    void putLoggableLocation(Bundle bundle) {
        synchronized (mLastLocationFound) {
            // Leaves the bundle untouched when no fix exists; the keys match those of
            // getLocationJSON.
            if (!mLastLocationFound.getProvider().equals("none")) {
                bundle.putDouble("lat", mLastLocationFound.getLatitude());
                bundle.putDouble("long", mLastLocationFound.getLongitude());
                bundle.putDouble("alt", mLastLocationFound.getAltitude());
            }

        }
    }
}

/*
 * Sends analytics to several sinks through a single lazily created instance that subscribes to
 * EventBus when it is first built. Each named event goes to a Mixpanel path and to a bundle path,
 * and both attach the app name, app id, current user email and, when a peripheral is connected,
 * its serial. The Mixpanel path tracks the JSON, and the bundle path passes its bundle to
 * AppLocationManager. Login, share and Bluetooth connection events go to Crashlytics Answers, and
 * exceptions go to Crashlytics. The nested BluetoothCustomEvent turns peripheral and multi-connect
 * callbacks into Answers custom events and sends them through the shared instance.
 */
package com.welnemex.application.chroma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.Loggable;
import com.welnemex.application.chroma.datamodel.events.PaletteSharedEvent;
import com.welnemex.application.chroma.datamodel.events.ProductSearchStartEvent;
import com.welnemex.application.chroma.datamodel.preference.GeneralAppPreferences;
import com.welnemex.chroma.ChromaPeripheral;
import com.welnemex.chroma.MultiConnectHandler;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsManager MANAGER;
    private final MixpanelAPI mMixPanelAPI;
    /**
     * The context only counts on the first call, which creates the instance and registers it with
     * EventBus once; EventBus rejects a second registration of the same subscriber, so
     * registration must stay inside this null check.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (MANAGER == null) {
            MANAGER = new AnalyticsManager(context);
            EventBus.getDefault().register(MANAGER);
        }
        return MANAGER;
    }

    private AnalyticsManager(Context context) {
        this.mMixPanelAPI = MixpanelAPI.getInstance(context,
                                                    "YOUR_MIXPANEL_TOKEN");
    }
    /**
     * Logs an event with no extra properties: the anonymous Loggable supplies an empty JSON object
     * and an empty Bundle, so only the common attributes are sent.
     */
    public void log(String eventName) {
        Loggable l = new Loggable() {
            @Override
            public JSONObject toJSONObject() throws JSONException {
                return new JSONObject();
            }

            @Override
            public Bundle toLoggableBundle() {
                return new Bundle();
            }
        };
        this.logMixpanel(eventName,l);
        this.logFirebase(eventName,l);
    }


    /**
     * Sets the Mixpanel distinct id and the people profile to the current email before each track
     * call, so the event is credited to whoever is signed in at that moment. A JSONException from
     * the Loggable or from put drops the event silently.
     */
    private void logMixpanel(String eventName, Loggable loggable) {
        try {
            mMixPanelAPI.identify(GeneralAppPreferences.getInstance().getCurrentUserEmail());
            mMixPanelAPI.getPeople().identify(GeneralAppPreferences.getInstance().getCurrentUserEmail());
            JSONObject json = loggable.toJSONObject();
            json.put("app_name",ChromaApplication.ApplicationContext.getString(R.string.app_name));
            json.put("app_id","YOUR_APPLICATION_ID");
            json.put("email", GeneralAppPreferences.getUserAppPreferences().getCurrentUserEmail());
            // The serial is added only when the application context and its color service are
            // present and a peripheral is connected; any missing link skips it without error.
            if (ChromaApplication.ApplicationContext != null) {
                if (ChromaApplication.ApplicationContext.getBlueColorService() != null) {
                    if (ChromaApplication.ApplicationContext.getBlueColorService().isPeripheralConnected()) {
                        json.put("serial", ChromaApplication.ApplicationContext.getBlueColorService().getConnectedPeripheral().getSerialNumber());
                    }
                }
            }
            mMixPanelAPI.track(eventName,json);
        } catch (JSONException ignored) {}
    }

    /**
     * Same sinks as log(String), called in the opposite order, with the caller's own payload
     * merged under the common attributes.
     */
    public void log(String eventName, Loggable loggable) {
        this.logFirebase(eventName,loggable);
        this.logMixpanel(eventName,loggable);
    }

    /**
     * Starts from the Loggable's bundle, or a new one if that is null, then writes the serial, app
     * name, app id and email into it. Any of those keys already in the Loggable's bundle is
     * overwritten.
     */
    private void logFirebase(String eventName, Loggable loggable) {
        Bundle bundle = loggable.toLoggableBundle();
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (ChromaApplication.ApplicationContext != null) {
            if (ChromaApplication.ApplicationContext.getBlueColorService() != null) {
                if (ChromaApplication.ApplicationContext.getBlueColorService().isPeripheralConnected()) {
                    bundle.putString("serial", ChromaApplication.ApplicationContext.getBlueColorService().getConnectedPeripheral().getSerialNumber());
                }
            }
        }
        bundle.putString("app_name",ChromaApplication.ApplicationContext.getString(R.string.app_name));
        bundle.putString("app_id","YOUR_APPLICATION_ID");
        bundle.putString("email", GeneralAppPreferences.getUserAppPreferences().getCurrentUserEmail());

       // The finished bundle, with all common keys set, is passed to AppLocationManager.
       AppLocationManager.getInstance().putLoggableLocation(bundle);
    }

    /**
     * With BACKGROUND mode, an event posted from the main thread is handled on an EventBus
     * background thread, so this JSON building and network work stays off the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(PaletteSharedEvent event) {
        // Only shares that have a URL are logged; the palette itself serves as the Loggable
        // payload.
        if(event.hasUrl())
            log("Palette Shared", event.getPalette());
    }

    /**
     * Always records success with method "VAS". SplashActivity.onLogin calls it only after a
     * login, and passes the username as the email attribute.
     */
    public void logLogin(String email) {
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod("VAS")
                .putSuccess(true)
                .putCustomAttribute("email",email));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ProductSearchStartEvent event) {
        // The search body is the payload, so its JSON and bundle forms become the event's
        // properties.
        log("Product Search", event.getSearchBody());
    }

    /**
     * Sends the event to Answers only; neither the common attributes nor the Mixpanel path is
     * added.
     */
    public void logConnection(CustomEvent event) {
        Answers.getInstance().logCustom(event);
    }

    public void logShare(String shareId) {
        Answers.getInstance()
                .logShare(new ShareEvent()
                                  .putContentType("palette-share")
                                  .putContentId(shareId));
    }

    /**
     * Records a caught exception with Crashlytics as non-fatal.
     */
    public void log(Exception ex) {
        CrashlyticsCore.getInstance().logException(ex);
    }
    /**
     * Keeps only the application context, so a listener attached to a peripheral does not hold on
     * to an activity. Each handled callback builds a named CustomEvent and sends it through the
     * shared AnalyticsManager.
     */
    public static class BluetoothCustomEvent implements ChromaPeripheral.EventListener, MultiConnectHandler.EventListener {

        private final Context context;

        public BluetoothCustomEvent(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void onDiscoveryComplete(int totalDevicesDiscovered) {
            CustomEvent event = new CustomEvent("discovery-complete");
            // The count reported at the end of discovery, for example 3 when three devices
            // answered the scan.
            event.putCustomAttribute("devices-found",totalDevicesDiscovered);
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int totalDiscoveredDevices) {
                    //DO NOTHING
        }

        @Override
        public void onAwaitingButtonPress(BluetoothDevice bluetoothDevice) {
            CustomEvent event = new CustomEvent("awaiting-button-press");
            event.putCustomAttribute("bluetooth-address",bluetoothDevice.getAddress());
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            event.putCustomAttribute("is_connected","true");
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onInvalidApiKey() {
            //DO NOTHING
        }

        /**
         * Records every candidate device by index, so a failure with two devices adds "address-0"
         * and "address-1".
         */
        public void onConnectionConfirmFailed(List<BluetoothDevice> devices) {
            CustomEvent event = new CustomEvent("connection confirm failed");
            event.putCustomAttribute("is_connected","false");
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            for(int i = 0; i < devices.size(); i++) {
                event.putCustomAttribute("address-" + i, devices.get(i).getAddress());
            }
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onConnectionConfirm(ChromaPeripheral peripheral) {
            // A null peripheral logs nothing.
            if (peripheral != null) {
                CustomEvent event = new CustomEvent("connection confirmed");
                event.putCustomAttribute("serial",peripheral.getSerialNumber());
                event.putCustomAttribute("bluetooth-address",peripheral.getBluetoothDevice().getAddress());
                event.putCustomAttribute("is_connected","true");
                event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
                AnalyticsManager.getInstance(this.context).logConnection(event);
            }
        }

        @Override
        public void onPeripheralFailedServiceDiscovery(BluetoothDevice device) {
            CustomEvent event = new CustomEvent("failed bluetooth service discovery");
            event.putCustomAttribute("is_connected","false");
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            event.putCustomAttribute("bluetooth-address",device.getAddress());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onBluetoothScanFailed(int errorCode) {
            CustomEvent event = new CustomEvent("failed bluetooth discovery scan");
            // The platform's scan error code is recorded as a number so failures can be grouped.
            event.putCustomAttribute("status-code",errorCode);
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onCalibrationMissing(ChromaPeripheral peripheral) {
            // Unlike the neighbouring callbacks, this event does not include the email attribute.
            CustomEvent event = new CustomEvent("calibration-missing");
            event.putCustomAttribute("bluetooth-address", peripheral.getBluetoothDevice().getAddress());
            event.putCustomAttribute("is-connected","true");
            event.putCustomAttribute("serial", peripheral.getSerialNumber());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onBatchMissing(ChromaPeripheral peripheral) {
            CustomEvent event = new CustomEvent("batch-missing");
            event.putCustomAttribute("bluetooth-address", peripheral.getBluetoothDevice().getAddress());
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            event.putCustomAttribute("is-connected","true");
            event.putCustomAttribute("serial",peripheral.getSerialNumber());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onPeripheralReady(ChromaPeripheral peripheral) {
            CustomEvent event = new CustomEvent("bluetooth-connection-complete");
            event.putCustomAttribute("bluetooth-address", peripheral.getBluetoothDevice().getAddress());
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            event.putCustomAttribute("is-connected","true");
            event.putCustomAttribute("serial", peripheral.getSerialNumber());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }

        @Override
        public void onInternetConnectionMissing(ChromaPeripheral peripheral) {
            CustomEvent event = new CustomEvent("internet-missing");
            event.putCustomAttribute("bluetooth-address", peripheral.getBluetoothDevice().getAddress());
            event.putCustomAttribute("email", GeneralAppPreferences.getInstance().getCurrentUserEmail());
            event.putCustomAttribute("is-connected","true");
            event.putCustomAttribute("serial", peripheral.getSerialNumber());
            AnalyticsManager.getInstance(this.context).logConnection(event);
        }
    }

    /**
     * Pushes queued Mixpanel events right away instead of waiting for the library's own send
     * schedule.
     */
    public void flush() {
        if (this.mMixPanelAPI != null) {
            this.mMixPanelAPI.flush();
        }
    }


}

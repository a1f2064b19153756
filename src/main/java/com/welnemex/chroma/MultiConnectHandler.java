/*
 * Finds nearby devices advertising one service, connects to up to three of the strongest, and
 * keeps the first one whose button is pressed. start() registers for EventBus events, starts the
 * scan and posts the first discovery check (what 10). Each check reschedules itself, gives up, or
 * picks devices, connects them and posts a timeout (what 20). Button, connection-state and confirm
 * events then choose the peripheral and drop the other connections, and cancel() ends the process,
 * after which messages and most events are ignored.
 */
package com.welnemex.chroma;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiConnectHandler extends Handler {
    /**
     * Delay before each discovery check, indexed by attempt: with nothing found, the checks fall
     * at 10, 15, 17 and 18 seconds after start, and the fourth gives up.
     */
    private static final long[] DISCOVERY_INTERVALS = new long[]{
            TimeUnit.SECONDS.toMillis(10), //10
            TimeUnit.SECONDS.toMillis(5), //5
            TimeUnit.SECONDS.toMillis(2), //2
            TimeUnit.SECONDS.toMillis(1) //1

    };
    private final BluetoothLeService mService;
    private final MultiConnectHandler.EventListener mListener;
    /**
     * One-way flag set by cancel(); once true, handleMessage and the connection-state and button
     * handlers return early, and start() throws.
     */
    private boolean isCanceled = false;
    /**
     * Device chosen by the first qualifying button press; cleared again if that device
     * disconnects, so a later press can choose another.
     */
    private ChromaPeripheral mPeripheral;

    /**
     * Devices the service reports as new; the set ignores repeats, and the discovery check trims
     * it to at most three.
     */
    private final Set<BluetoothDevice> mDevicesSet = new HashSet<>();


    public MultiConnectHandler(BluetoothLeService service, MultiConnectHandler.EventListener listener) {
        // The main looper makes handleMessage run on the main thread, the thread the MAIN-mode
        // subscribers also use.
        super(Looper.getMainLooper());
        this.mService = service;
        this.mListener = listener;
    }


    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("Blue-Color", "error scan_failed: " + errorCode);
            mListener.onBluetoothScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // The count passed on is the set's size after adding, so it reads 1, 2, 3 as distinct
            // devices arrive.
            if (mService.newBluetoothDevice(result)) {
                mDevicesSet.add(result.getDevice());
                mListener.onDeviceDiscovered(result.getDevice(), mDevicesSet.size());
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (isCanceled) {
            Log.d("Blue-Color", "multi-connect canceled....w: " + msg.what);
            return;
        }
        switch (msg.what) {
            case 20: //Connection confirm failure
                handleConnectionConfirmFailMessage();
                break;
            case 10: //DISCOVER COMPLETE EVENT
                handleDiscoveryCompleteAction(msg);
        }
    }

    /**
     * Timeout path: disconnects each discovered device still connected and reports a null
     * peripheral, without calling cancel().
     */
    private void handleConnectionConfirmFailMessage() {
        for (BluetoothDevice d : mDevicesSet) {
            if (mService.isDeviceConnected(d)) {
                mService.disconnectDevice(d);
            }
        }
        mListener.onConnectionConfirm(null);
    }

    private void handleDiscoveryCompleteAction(Message msg) {
        int attempt = ++msg.arg1;
        // Reschedules while nothing is found, carrying the attempt in arg1: arg1 0 becomes attempt
        // 1, which waits DISCOVERY_INTERVALS[1], 5 s, for the next check.
        if (mDevicesSet.size() == 0 && attempt < DISCOVERY_INTERVALS.length) {
            sendMessageDelayed(Message.obtain(this, 10, attempt, -1), DISCOVERY_INTERVALS[attempt]);
        } else if (mDevicesSet.size() == 0 && attempt == DISCOVERY_INTERVALS.length) {
            // nothing found: the scan and the event registration end here
            cancel();
            mListener.onDiscoveryComplete(0);
        } else {
            // Keeps the three highest RSSI values. The TreeMap is keyed by RSSI, so an equal value
            // is decremented until it is free: readings -50, -60, -60, -70 become keys -50, -60,
            // -61, -70, and the descending walk keeps the first three.
            if (mDevicesSet.size() > 3) {
                TreeMap<Integer, BluetoothDevice> devices = new TreeMap<>();
                for (BluetoothDevice device : mDevicesSet) {
                    int rssi = mService.getBleDevice(device).getRssiStrength();
                    while (devices.containsKey(rssi)) {
                        rssi--;
                    }
                    Log.d("Blue-Color", "rssi: " + rssi + " addr: " + device.getAddress());
                    devices.put(rssi, device);
                }
                mDevicesSet.clear();
                int i = 0;
                for (Integer rssi : devices.descendingKeySet()) {
                    if (i++ == 3) {
                        break;
                    }
                    mDevicesSet.add(devices.get(rssi));
                }
            }
            mService.stopLeScan(mScanCallback);
            mListener.onDiscoveryComplete(mDevicesSet.size());
            for (BluetoothDevice d : mDevicesSet) {
                mService.connectDevice(d);
            }
            // The timeout grows with the number of connections, 30 s plus 10 s each, so three
            // devices give 60 s.
            sendMessageDelayed(Message.obtain(this, 20), TimeUnit.SECONDS.toMillis(30) + TimeUnit.SECONDS.toMillis(10) * mDevicesSet.size());
        }
    }

    /**
     * The chosen peripheral's device leaves the set first, so it stays connected while every other
     * connected device is dropped.
     */
    public void cancel() {
        isCanceled = true;
        mService.stopLeScan(mScanCallback);
        EventBus.getDefault().unregister(this);
        if (mPeripheral != null) {
            mDevicesSet.remove(mPeripheral.getBluetoothDevice());
        }
        for (BluetoothDevice b : mDevicesSet) {
            if (mService.isDeviceConnected(b)) {
                mService.disconnectDevice(b);
            }
        }
    }

    /**
     * Throws if cancel() already ran, so each attempt needs a new handler; the first check is
     * posted with arg1 0, 10 s out.
     */
    MultiConnectHandler start() {
        if (isCanceled) {
            throw new RuntimeException("Cant start MultiConnect process (already canceled)");
        }
        EventBus.getDefault().register(this);
        mService.startLeScan(getScanFilters(), mScanCallback);
        sendMessageDelayed(Message.obtain(this, 10, 0, -1), DISCOVERY_INTERVALS[0]);
        return this;
    }

    private List<ScanFilter> getScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("26db67ab-fc40-420a-b080-2ce709bfb7d0"));
        filters.add(scanFilterBuilder.build());
        return filters;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        if (isCanceled) {
            return;
        }
        switch (event.getConnectionState()) {
            // A failed device is reported only while no peripheral has been chosen.
            case -1:
                //bad device
                if (mPeripheral == null) {
                    mListener.onPeripheralFailedServiceDiscovery(event.getBluetoothDevice());
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                //connection lost
                if (mPeripheral != null && mPeripheral.getBluetoothDevice().equals(event.getBluetoothDevice())) {
                    mPeripheral = null;
                }
                break;
            case 6:
                //awaiting button press
                mListener.onAwaitingButtonPress(event.getBluetoothDevice());
                break;
        }
    }

    /**
     * With no thread mode, EventBus delivers this on the posting thread.
     */
    @Subscribe
    public void onEvent(ButtonPressedEvent event) {
        Log.d("Blue-Color", "onButtonPressed");
        if (isCanceled) {
            return;
        }
        // Only the first qualifying press counts while no peripheral is set; it confirms that
        // device and disconnects every other connected candidate, matched by address.
        if (event.isColorMuseButton() && mPeripheral == null) {
            mPeripheral = new ChromaPeripheral(event.getBluetoothDevice());
            mService.getBleDevice(event.getBluetoothDevice()).sendConnectionConfirm();
            String addr = event.getBluetoothDevice().getAddress();
            for (BluetoothDevice b : mDevicesSet) {
                if (!b.getAddress().equals(addr) && mService.isDeviceConnected(b)) {
                    mService.disconnectDevice(b);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionConfirmEvent event) {
        // Acts only for the chosen device, with no isCanceled check. The pending timeout is
        // removed before the listener hears of the peripheral, and cancel() then keeps this device
        // connected.
        if (mPeripheral != null && event.getBluetoothDevice().equals(mPeripheral.getBluetoothDevice())) {
            mService.readCharacteristic(event.getBluetoothDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
            mService.readCharacteristic(event.getBluetoothDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de");
            mService.readCharacteristic(event.getBluetoothDevice(), "06bee248-ac7e-439a-aa35-07a6a500750a");
            mService.requestSignalStrength(event.getBluetoothDevice());
            this.removeMessages(20);
            mListener.onConnectionConfirm(mPeripheral);
            cancel();
        }
    }

    public interface EventListener {

        void onBluetoothScanFailed(int errorCode);

        void onDeviceDiscovered(BluetoothDevice device, int count);

        /**
         * count is 0 when nothing was found by the last check, otherwise the number about to be
         * connected, at most three.
         */
        void onDiscoveryComplete(int count);

        void onAwaitingButtonPress(BluetoothDevice device);

        void onPeripheralFailedServiceDiscovery(BluetoothDevice device);

        /**
         * Receives null when the timeout fires before a matching confirm.
         */
        void onConnectionConfirm(ChromaPeripheral periph);
    }
}

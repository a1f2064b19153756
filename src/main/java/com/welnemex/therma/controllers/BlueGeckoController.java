/*
 * Drives the GATT session of one BLE peripheral. Public calls such as connect, read, write and
 * requestRSSI do not touch the radio; they wrap the request in an Operation and pass it to
 * OperationManager, and perform is the step that starts the matching Android GATT call for a
 * queued operation. The connect, discovery, read, write, descriptor-write and RSSI callbacks call
 * OperationManager.operationComplete so the next queued operation can run, and they turn results
 * into EventBus events chosen by characteristic UUID. A connection queues service discovery, and
 * discovery queues notification requests chosen by getDeviceType. The public calls, the
 * main-thread timers and the callbacks all share isConnected, mBluetoothGatt and the retry fields.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;
import com.welnemex.therma.util.BlueRadUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

public class BlueGeckoController extends BluetoothGattCallback {
    /**
     * Main-looper handler for the 2-second disconnect fallback, the 5-second connect timeout and
     * the 250 ms reconnect delay.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Service UUID fixed at scan time; getDeviceType, the service lookup in onServicesDiscovered
     * and every read, write and notification request resolve characteristics under it.
     */
    private final String mServiceUUID;
    /**
     * Null before the first connect and after teardown; while null, read, write and requestRSSI
     * drop requests, and the next ConnectionOperation builds a new gatt with connectGatt.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set by disconnect so that onConnectionStateChange treats the drop as requested: no extra
     * gatt.disconnect and no automatic reconnect. teardown clears it again.
     */
    private boolean mUserDisconnect = false;
    private int rssiStrength;
    /**
     * Counts automatic reconnect attempts after unexpected drops; onServicesDiscovered resets it
     * to 0 once the expected service is found.
     */
    private int connectionRetries = 0;
    private boolean isConnected;
    /**
     * Set by the disconnected callback so that the fallback timer in disconnect knows teardown
     * already ran.
     */
    private boolean didDisconnect;
    /**
     * Holds the status of the last characteristic read; onCharacteristicRead stores it and
     * notifies any thread waiting on this object's monitor.
     */
    private final AtomicInteger mStatusCode = new AtomicInteger();

    BlueGeckoController(String mServiceUUID, int rssi) {
        this.mServiceUUID = mServiceUUID;
        rssiStrength = rssi;
    }

    public void connect(final Context appContext, final BluetoothDevice device ) {
        // The gatt is opened later, in perform's ConnectionOperation branch.
        ConnectionOperation connectionOperation = new ConnectionOperation(device, appContext);
        OperationManager.request(connectionOperation);
    }

    public void requestRSSI(){
        // With no gatt (never connected, or torn down) the request is dropped without any event.
        if(mBluetoothGatt != null){
            OperationManager.request(new ReadSignalStrengthOperation(mBluetoothGatt.getDevice()));
        }
    }

    void disconnect(final BluetoothDevice device) {
        // Does nothing unless this controller is connected and the device matches its own gatt.
        if (isConnected && mBluetoothGatt != null && device.equals(mBluetoothGatt.getDevice())) {
            Log.d("com.welnemex.therma", "disconnected isConnected: " + isConnected + " addr: " + mBluetoothGatt.getDevice().getAddress());
            mUserDisconnect = true;
            // 4 makes ++connectionRetries < 2 false, so a disconnected callback that arrives after
            // the fallback teardown has already cleared mUserDisconnect still does not trigger a
            // reconnect.
            connectionRetries = 4;
            didDisconnect = false;
            // Fallback: if no disconnected callback arrives within 2 seconds, tear down locally so
            // the gatt is closed and listeners still get STATE_DISCONNECTED.
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!didDisconnect && mBluetoothGatt != null) {
                        teardown(device);
                    }
                }
            }, TimeUnit.SECONDS.toMillis(2));
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Shared end point for the disconnect fallback, the connect timeout and the disconnected
     * callback. It closes and forgets the gatt, clears mUserDisconnect and posts
     * STATE_DISCONNECTED.
     */
    private void teardown(BluetoothDevice device) {
        // setConnected(false) must run while mBluetoothGatt is still set, because it reads
        // mBluetoothGatt.getDevice() to drop pending messages.
        setConnected(false);
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mUserDisconnect = false;
        // The event always carries status 0, whatever caused the teardown.
        EventBus.getDefault().post(new ConnectionStateChangedEvent(device, BluetoothProfile.STATE_DISCONNECTED, 0, this));
    }

    public int getRssiStrength() {
        return rssiStrength;
    }

    public void setRssiStrength(int newStrength) {
        this.rssiStrength = newStrength;
    }

    /**
     * get called on all connection state events
     */
    private void setConnected(boolean isConnected){
        // Queue state is reset only on a real change; setting the same value again only rewrites
        // the field.
        if(isConnected != this.isConnected) {
            //connection state changed, drop pending operations and reset the query semaphore
            OperationManager.mHandler.removeMessages(mBluetoothGatt.getDevice().hashCode());
            // Drain, then release when empty, leaves exactly one permit: with 3 permits, draining
            // gives 0 and the release gives 1; with 0 permits, the release also gives 1.
            OperationManager.getQuerySemaphore().drainPermits();
            if(OperationManager.getQuerySemaphore().availablePermits() == 0) {
                OperationManager.getQuerySemaphore().release();
            }
        }
        this.isConnected = isConnected;
    }
    public boolean isConnected() {
        return isConnected;
    }
    public int getDeviceType(){
        // Any other service UUID gives -1, and for -1 onServicesDiscovered queues no notification
        // requests.
        switch (mServiceUUID){
            case "26db67ab-fc40-420a-b080-2ce709bfb7d0":
                return 0;
            case "0b2785a6-b86f-4ccd-8385-accb93fc6988":
                return 1;
            default:
                return -1;
        }
    }

    /**
     * public interface to read a characteristic by uuid
     * if the characteristic is valid then a readEvent will
     * get posted.
     */
    public void read(String uuid){
        if(mBluetoothGatt != null) {
            OperationManager.request(new ReadOperation(mBluetoothGatt.getDevice(), uuid));
        }
    }

    public void write(String uuid, byte[] bytes, int offset, int length) {
        if(mBluetoothGatt != null){
            OperationManager.request(new WriteOperation(mBluetoothGatt.getDevice(), uuid, bytes));
        }
    }

    public void sendConnectionConfirm(){
        // Writes the single byte 0x01; a successful write comes back in onCharacteristicWrite as
        // ConnectionConfirmEvent.
        write("3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{(byte)0x01}, 0, 1);
    }
    /**
     * Returns whether the GATT call was started. Every branch except ConnectionOperation calls
     * mBluetoothGatt directly. DisconnectionOperation, unknown types and a connect while already
     * connected return false.
     */
    boolean perform(Operation op) {
        if(op instanceof DiscoveryOperation){
            return mBluetoothGatt.discoverServices();
        }
        if(op instanceof ReadOperation){
            // Reads, writes and notification requests all look the characteristic up under
            // mServiceUUID, so only characteristics of that one service are reached.
            return BlueRadUtil.read(mBluetoothGatt, UUID.fromString(mServiceUUID), ((ReadOperation) op).getCharacteristicUUID());
        }

        if(op instanceof WriteOperation){
            return BlueRadUtil.writeData(mBluetoothGatt, UUID.fromString(mServiceUUID), ((WriteOperation) op).getCharacteristicUUID(), ((WriteOperation) op).getBytes());
        }
        if(op instanceof EnablesNotificationsOperation) {
            return BlueRadUtil.setCharacteristicNotification(mBluetoothGatt, UUID.fromString(mServiceUUID), ((EnablesNotificationsOperation) op).getCharacteristicUUID());
        }
        if(op instanceof ReadSignalStrengthOperation){
             return mBluetoothGatt.readRemoteRssi();
        }
        if(op instanceof ConnectionOperation){
            Log.d("com.welnemex.therma", "[connect] gatt: " + mBluetoothGatt + " isConnected: " + isConnected);

            if (isConnected) {
                Log.w("com.welnemex.therma", "ignore connect already connection in progress");
                return false;
            } else {
                // First connect, or first after teardown: a new gatt with autoConnect false and
                // this object as callback; otherwise the existing gatt reconnects.
                if (mBluetoothGatt == null) {
                    mBluetoothGatt = op.getBluetoothDevice().connectGatt(((ConnectionOperation) op).getAppContext(), false, this);
                } else {
                    mBluetoothGatt.connect();
                }
                // 5 s timeout: if still not connected, the operation is completed while it is
                // still current, so the queue moves on. The attempt is then cancelled: the gatt is
                // closed, so a late connect calls back no more.
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isConnected){
                            if(op.equals(OperationManager.getCurrentOperation())){
                                OperationManager.operationComplete();
                            }
                            // teardown also posts STATE_DISCONNECTED, so listeners learn that the
                            // attempt failed.
                            if(mBluetoothGatt != null) {
                                Log.d("com.welnemex.therma", "connection timeout elapsed addr: " + mBluetoothGatt.getDevice().getAddress());
                                teardown(mBluetoothGatt.getDevice());
                            }
                        }
                    }
                }, 5000);
                // The ConnectionOperation stays open until onConnectionStateChange reports a
                // connection or the timer above fires.
                return true;
            }
        }
        if(op instanceof DisconnectionOperation){

        }
        return false;
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // The operation is completed before the status is checked, so a failed RSSI read does not
        // hold up the queue; only a successful read updates rssiStrength and posts an event.
        OperationManager.operationComplete();
        Log.w("com.welnemex.therma", "onReadRemoteRssi status: " + status + " addr: " + gatt.getDevice().getAddress());
        if(status == BluetoothGatt.GATT_SUCCESS){
            this.rssiStrength = rssi;
            EventBus.getDefault().post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int new_state) {
        Log.d("com.welnemex.therma", "onConnectionStateChange status: " + status+ "   new_state: " + new_state + " addr: " + gatt.getDevice().getAddress());
        // After the cache refresh, handling continues by new_state as usual.
        if(status == 133){
            //onConnectionStateChange status: 133   new_state: 0 addr: BLUERAD::DEVICE
            BlueRadUtil.refreshDeviceCache(gatt);

        }
        if (new_state == BluetoothProfile.STATE_CONNECTED) {
            // Order: finish the ConnectionOperation, reset queue state through setConnected(true),
            // report the state, then queue discovery.
            OperationManager.operationComplete();
            setConnected(true);
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), new_state, status, this));
            // Discovery is queued only after the connection, so onServicesDiscovered always
            // follows a completed connect.
            OperationManager.request(new DiscoveryOperation(gatt.getDevice()));

        } else if (new_state == BluetoothProfile.STATE_DISCONNECTED) {
            // The short-circuit increments connectionRetries only on unrequested drops. Trace: the
            // first unexpected drop with status not 19 takes 0 to 1, 1 < 2 holds, so a reconnect
            // is scheduled; a second drop before the service is found takes it to 2, so no retry.
            // A requested disconnect never retries.
            boolean isDeviceError = (!mUserDisconnect && ++connectionRetries < 2 && status != 19);
            // On an unrequested drop, disconnect is called explicitly before teardown closes the
            // gatt.
            if(!mUserDisconnect) gatt.disconnect();
            didDisconnect = true;
            teardown(gatt.getDevice());
            // A retry also needs Bluetooth to be on; it queues a fresh ConnectionOperation, and
            // because teardown nulled the gatt, that operation calls connectGatt again.
            if(isDeviceError && OperationManager.mService.isBluetoothEnabled()){
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect(OperationManager.mService, gatt.getDevice());
                    }
                }, 250);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Completing first keeps the queue moving on the failure paths below, which return early.
        OperationManager.operationComplete();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.wtf("com.welnemex.therma","invalid use of bluetooth-framework");
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, this));
            return;
        }

        BluetoothGattService muse_ble_service = gatt.getService(UUID.fromString(mServiceUUID));

        // ... is this Bluetooth-Device a supported device ... ?
        if (muse_ble_service != null) {
            // The retry budget is reset, so a later unexpected drop gets another automatic
            // reconnect.
            connectionRetries = 0;
            // Each notification is requested as its own queued operation: one for type 0, three
            // for type 1.
            switch(getDeviceType()){
                case 0:
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), "4229bdb5-8b55-4c6f-9216-d71ab06f246a"));
                    break;
                case 1:
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), "48b34b0a-081f-46e7-b973-979908e0f681"));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                    OperationManager.request(new EnablesNotificationsOperation(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));

                    break;
            }
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), 6, status, this));

        } else {
            // An unsupported device is dropped through the requested-disconnect path, so it is
            // never reconnected automatically.
            disconnect(gatt.getDevice());
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt.getDevice(), -1, status, this));
            Log.d("com.welnemex.therma", "found no muse service");
        }
    }

    /**
     * posts the matching read event for a characteristic of this device's service.
     *
     * @param gatt The GATT database object
     * @param characteristic Characteristic that was read on the device
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The finally block completes the operation however this method ends. For example, a value
        // shorter than 5 bytes makes getValue()[4] throw; the exception is caught and printed, and
        // the queue still advances.
        try{
            super.onCharacteristicRead(gatt, characteristic, status);
            final String uid = characteristic.getUuid().toString();
            Log.d("com.welnemex.therma", String.format("onCharacteristicRead uid: %s", uid));
            // notify is only legal while holding the object's monitor, hence the synchronized
            // block.
            synchronized (mStatusCode) {
                mStatusCode.set(status);
                mStatusCode.notify();
            }
            // Only successful reads from this controller's own service produce events; all other
            // reads just complete the operation.
            if(status == BluetoothGatt.GATT_SUCCESS && mServiceUUID.equals(characteristic.getService().getUuid().toString())){
                if("1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2".equals(uid)){
                    EventBus.getDefault().post(new ScanEvent(characteristic.getValue(), gatt.getDevice()));
                    return;
                } else if("591eddc9-0ebe-4512-af25-b83ce44d24de".equals(uid)){
                    EventBus.getDefault().post(new FirmwareReadEvent(characteristic.getValue(), gatt.getDevice()));
                    return;
                } else if("06bee248-ac7e-439a-aa35-07a6a500750a".equals(uid)){
                    EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(), gatt.getDevice()));
                    return;
                }else if("4aecb80d-0f0a-45d4-a2da-4796f114b8d3".equals(uid)){
                    EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(), gatt.getDevice()));
                    return;
                }else if("9e60ce27-9f77-40f8-a916-2c0b5f606a68".equals(uid)){
                    EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
                    return;
                }else if("dffa1ad2-4c57-4bb7-b015-c3a388d98cc7".equals(uid)){
                    EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                    return;
                }else if("c5164e64-d7e3-4caf-96ff-2cdfdedba6b6".equals(uid)){
                    EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                    return;
                }else if("9e744af0-747a-4539-b65f-e6b9aae53394".equals(uid)){
                    EventBus.getDefault().post(new TemperatureScaleReadingEvent(characteristic.getValue()));
                    return;
                }else if("d48193b1-911e-4b27-90d4-395b28244fdf".equals(uid)){
                    // A first byte of 0x01 gives true; any other value gives false.
                    EventBus.getDefault().post(new OledStatusEvent((characteristic.getValue()[0] == 0x01)));
                    return;
                }
                if("7f8fbd65-f026-404f-a786-895b630edfb1".equals(uid)){
                    // The fifth byte selects the report kind; other values are read and ignored.
                    switch(characteristic.getValue()[4]){
                        case 0x49: //temperature report
                            EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                            break;
                        case 0x50: //probe temperature report
                            EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            OperationManager.operationComplete();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Completes the operation whatever the status.
        OperationManager.operationComplete();

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            final String uid = characteristic.getUuid().toString();
            Log.d("com.welnemex.therma", String.format("onCharacteristicWrite uid: %s", uid));
            // These two UUIDs get an OtaCharacteristicWriteEvent for every status, so failures
            // reach the listener too.
            if ("984227f3-34fc-4045-a5d0-2c581f81a153".equals(uid) ||
                    "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(uid)) {
                EventBus.getDefault().post(
                        new OtaCharacteristicWriteEvent(uid, characteristic.getValue(), status, gatt.getDevice()));
            }
            // The remaining events are posted only for successful writes.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (uid) {
                    case "9e744af0-747a-4539-b65f-e6b9aae53394":
                        EventBus.getDefault().post(new TemperatureScaleReadingEvent(characteristic.getValue()));
                        break;
                    case "3a796671-b41b-4b54-a929-00f880c8833b":
                        EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice()));
                        break;
                    case "d48193b1-911e-4b27-90d4-395b28244fdf":
                        EventBus.getDefault().post(new OledStatusEvent((characteristic.getValue()[0] == 0x01)));
                        break;
                    default:
                }
            }
            // When the write is not permitted, the device cache is refreshed.
            if(status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED){
                BlueRadUtil.refreshDeviceCache(gatt);
            }
            if(status != BluetoothGatt.GATT_SUCCESS ) Log.d("com.welnemex.therma", "onCharacteristicWrite status: " + status + " device: " + gatt.getDevice().getName());

        } catch(Exception e){
            e.printStackTrace();
        } finally{
            // The operation completes even if building an event throws.
            OperationManager.operationComplete();

        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are not queued operations, so this method never calls operationComplete;
        // it only maps each UUID to events.
        final String uid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();
        switch (uid) {
            case "48b34b0a-081f-46e7-b973-979908e0f681":
                // The fifth byte selects the button. Values 0x01 and 0x03 also carry a reading,
                // which is posted with the flag true; direct temperature notifications below post
                // it as false.
                switch (data[4]) {
                    case 0x00: //ambient temperature button
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));

                        break;
                    case 0x01: //ambient temperature button with reading
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                        EventBus.getDefault().post(new TemperatureReadingEvent(data, gatt.getDevice(), true));
                        break;
                    case 0x02: //probe temperature button
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        break;
                    case 0x03: //probe temperature button with reading
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(data, gatt.getDevice(), true));
                        break;
                    default:
                        break;
                }
                break;
            case "4229bdb5-8b55-4c6f-9216-d71ab06f246a":
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), uid));

                break;
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                EventBus.getDefault().post(new TemperatureReadingEvent(data, gatt.getDevice(), false));

                break;
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(data, gatt.getDevice(), false));
                break;
            default:
                break;

        }
    }
}

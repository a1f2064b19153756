/*
 * Bound service that holds one BlueGeckoController per scanned BluetoothDevice advertising either
 * of two service UUIDs. Scan results go to newBluetoothDevice, which creates the controller or
 * refreshes its RSSI. Connect, disconnect, read and RSSI calls look the device up in deviceMap and
 * forward to its controller, doing nothing for devices never accepted from a scan. onCreate
 * registers the service with OperationManager, which controllers use to check Bluetooth state and
 * as the context for automatic reconnects.
 */
package com.welnemex.therma.controllers;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;

import com.welnemex.therma.util.BlueRadUtil;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeService extends Service {

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Entries are added only in newBluetoothDevice and never removed, so a controller and its
     * connection and retry state persist across reconnects.
     */
    private final ArrayMap<BluetoothDevice, BlueGeckoController> deviceMap = new ArrayMap<>();

    /**
     * checks the adapter obtained from the {@link BluetoothManager} each time
     *
     * @return true if bluetooth is on
     */
    public boolean isBluetoothEnabled(){
        // The adapter is fetched on each call, so a Bluetooth toggle since onCreate is seen; a
        // missing manager or adapter counts as off.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        return (bluetoothManager!= null &&
                bluetoothManager.getAdapter() != null &&
                bluetoothManager.getAdapter().isEnabled());
    }

    /**
     * get the BluetoothAdapter object for this phone
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Controllers reach this service through OperationManager when they check Bluetooth state
        // and reconnect.
        OperationManager.setService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * return a list of all bluetooth devices that are
     * connected
     */
    public List<BluetoothDevice> getConnectedDevices(){
        // The loop removes from the copy, not from deviceMap, so the map is left unchanged.
        List<BluetoothDevice> tempList = new ArrayList<>(deviceMap.keySet());
        for(BluetoothDevice device : deviceMap.keySet()){
            if(!deviceMap.get(device).isConnected()){
                tempList.remove(device);
            }
        }
        return tempList;
    }
    public boolean isDeviceConnected(BluetoothDevice device){
        return deviceMap.containsKey(device) && deviceMap.get(device).isConnected();
    }

    public void connectDevice(BluetoothDevice device){
        if(deviceMap.containsKey(device)) {
            deviceMap.get(device).connect(this, device);
        }
    }

    public void disconnectDevice(BluetoothDevice device) {
        if(deviceMap.containsKey(device)) {
            deviceMap.get(device).disconnect(device);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public synchronized boolean newBluetoothDevice(ScanResult scanResult) {
        List<String> serviceList = BlueRadUtil.parseScanRecord(scanResult.getScanRecord().getBytes());
        BluetoothDevice device = scanResult.getDevice();
        // A known device keeps the service UUID it was first accepted with; only its RSSI is
        // refreshed. If both UUIDs are advertised, the first one wins. false means neither UUID
        // was advertised.
        if (deviceMap.containsKey(device)) {
            deviceMap.get(device).setRssiStrength(scanResult.getRssi());
        } else if (serviceList.contains("26db67ab-fc40-420a-b080-2ce709bfb7d0")) {
            deviceMap.put(device, new BlueGeckoController("26db67ab-fc40-420a-b080-2ce709bfb7d0", scanResult.getRssi()));
        } else if(serviceList.contains("0b2785a6-b86f-4ccd-8385-accb93fc6988")){
            deviceMap.put(device, new BlueGeckoController("0b2785a6-b86f-4ccd-8385-accb93fc6988", scanResult.getRssi()));
        } else{
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(List<ScanFilter> filters, ScanSettings scanSettings, ScanCallback scanCallback){
        // Scanning is skipped silently when there is no adapter or Bluetooth is off.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLeScan(List<ScanFilter> filters, ScanCallback scanCallback){
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // From Android M the scan also sets a match count and match mode; older versions use
            // low latency only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = builder.setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }
            startLeScan(filters, builder.build(), scanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopLeScan(ScanCallback scanCallback) {
        if(mBluetoothAdapter.getBluetoothLeScanner() != null)
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    public synchronized BlueGeckoController getBleDevice(BluetoothDevice device) {
        return deviceMap.get(device);
    }

    public void requestSignalStrength(BluetoothDevice device) {
        BlueGeckoController gecko = deviceMap.get(device);
        if(gecko != null){
            gecko.requestRSSI();
        }
    }

    public void refreshDevice(BluetoothDevice device) {
        BlueGeckoController gecko = deviceMap.get(device);

        // Queues, in order, reads that come back as BatteryVoltageReadEvent,
        // BatteryChargingIndicatorReadEvent, FirmwareReadEvent and SerialReadEvent, then the
        // connection-confirm write and an RSSI read.
        if (gecko != null && isDeviceConnected(device)) {
            gecko.read("4aecb80d-0f0a-45d4-a2da-4796f114b8d3");
            gecko.read("9e60ce27-9f77-40f8-a916-2c0b5f606a68");
            gecko.read("591eddc9-0ebe-4512-af25-b83ce44d24de");
            gecko.read("06bee248-ac7e-439a-aa35-07a6a500750a");
            gecko.sendConnectionConfirm();
            gecko.requestRSSI();
        }

    }


    /**
     * Lets local clients that bind to the service get the service instance directly.
     */
    public class LocalBinder extends Binder{
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public void readCharacteristic(BluetoothDevice device, String uuid) {
        // Devices not in deviceMap are ignored.
        if(deviceMap.containsKey(device))
            deviceMap.get(device).read(uuid);
    }
}

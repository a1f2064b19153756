/*
 * Event pairing a device with an RSSI reading; both are stored unchanged in final fields and
 * returned by the getters, with rssi as the raw int the constructor received.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

public class SignalStrengthReadEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }
}

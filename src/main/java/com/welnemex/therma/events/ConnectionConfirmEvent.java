/*
 * Holds in a final field the Bluetooth device whose connection is being confirmed, exposed through
 * getBluetoothDevice.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

public class ConnectionConfirmEvent {
    private final BluetoothDevice bluetoothDevice;

    public ConnectionConfirmEvent(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}

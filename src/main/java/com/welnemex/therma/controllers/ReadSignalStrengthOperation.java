package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * Signal-strength read request that carries only the target device.
 */
class ReadSignalStrengthOperation extends Operation {
    ReadSignalStrengthOperation(BluetoothDevice device) {
        super(device);
    }
}

package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

/**
 * One GATT request for the OperationManager queue, aimed at one device.
 */
public abstract class Operation {
    private final BluetoothDevice mBluetoothDevice;

    Operation(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mBluetoothDevice + "}";
    }
}

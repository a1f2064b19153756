/*
 * Pairs a target Bluetooth device, passed to the Operation base, with an Android Context that
 * getAppContext returns unchanged.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class ConnectionOperation extends Operation {
    private final Context appContext;

    ConnectionOperation(BluetoothDevice device, Context appContext) {
        super(device);

        this.appContext = appContext;
    }

    public Context getAppContext() {
        return appContext;
    }
}

/*
 * Discovery request carrying only the target device for the Operation base.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

class DiscoveryOperation extends Operation {
    DiscoveryOperation(BluetoothDevice device) {
        super(device);
    }
}

/*
 * Carries a connection change for a device: the new connection state, the GATT status code and the
 * BlueGeckoController involved, all stored as passed, with getters for only the device and the
 * state.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

public class ConnectionStateChangedEvent {
    /**
     * Raw int state value from the caller; getConnectionState returns it without mapping it to
     * named constants.
     */
    private final int connectionState;
    private final BluetoothDevice mBluetoothDevice;
    private final int gattStatus;
    private final BlueGeckoController blueGeckoController;

    public ConnectionStateChangedEvent(BluetoothDevice device, int connectionState, int gattStatus, BlueGeckoController blueGeckoController) {
        this.connectionState = connectionState;
        this.mBluetoothDevice = device;
        this.gattStatus = gattStatus;
        this.blueGeckoController = blueGeckoController;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }
}

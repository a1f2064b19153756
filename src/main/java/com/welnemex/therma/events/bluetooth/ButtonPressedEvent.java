/*
 * Records which characteristic UUID reported a button press on a device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class ButtonPressedEvent {
    private final BluetoothDevice bluetoothDevice;
    private final String uuid;

    public ButtonPressedEvent(BluetoothDevice device, String uuid) {
        this.bluetoothDevice = device;
        this.uuid = uuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isColorMuseButton() {
        // Calling equals on the literal makes a null uuid return false instead of throwing; the
        // match is an exact, case-sensitive text comparison.
        return "4229bdb5-8b55-4c6f-9216-d71ab06f246a".equals(uuid);
    }
}

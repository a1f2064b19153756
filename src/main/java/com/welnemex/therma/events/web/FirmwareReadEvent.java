/*
 * Carries raw bytes read from a Bluetooth device, and formats the first two of them into a
 * localized firmware version string.
 */
package com.welnemex.therma.events.web;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.therma.R;

public class FirmwareReadEvent {

    private final byte[] data;
    private final BluetoothDevice bluetoothDevice;

    public FirmwareReadEvent(byte[] data, BluetoothDevice bluetoothDevice) {
        this.data = data;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getFirmwareText(Context context) {
        // Needs at least two bytes, or this throws. Each byte is boxed as a signed Byte, so 0xC8
        // reaches the format as -56.
        return context.getString(R.string.formatted_firmware_version, data[0], data[1]);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}

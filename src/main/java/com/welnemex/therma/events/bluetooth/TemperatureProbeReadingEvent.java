/*
 * Converts a payload to a temperature by dividing its little-endian integer by 1000, and records
 * the device and whether a button triggered the reading.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.util.ByteUtilities;

public class TemperatureProbeReadingEvent {
    private final float temperature;
    private final BluetoothDevice bluetoothDevice;
    private final boolean isButtonOrigin;

    public TemperatureProbeReadingEvent(byte[] bytes, BluetoothDevice bluetoothDevice, boolean isButtonOrigin) {
        // Float division keeps the fraction: 23500 becomes 23.5 and -1500 becomes -1.5.
        this.temperature = ByteUtilities.byteArrayToIntLE(bytes) / 1000.0f;
        this.bluetoothDevice = bluetoothDevice;
        this.isButtonOrigin = isButtonOrigin;
    }

}

/*
 * Renders the first six payload bytes as a twelve-character uppercase hex serial for a device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class SerialReadEvent {
    private final String serial;
    private final BluetoothDevice bluetoothDevice;

    public SerialReadEvent(byte[] bytes, BluetoothDevice bluetoothDevice) {
        serial = translateSerialFromBytes(bytes, 0);
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getSerial() {
        return serial;
    }

    private String translateSerialFromBytes(byte[] bytes, int offset){
        // Each byte becomes two hex digits, negative bytes shown as their unsigned value, so
        // {0x0A,(byte)0xFF,...} starts "0AFF"; an array shorter than offset plus six throws
        // ArrayIndexOutOfBoundsException.
        return String.format("%02X", bytes[offset++]) +
                String.format("%02X", bytes[offset++]) +
                String.format("%02X", bytes[offset++]) +
                String.format("%02X", bytes[offset++]) +
                String.format("%02X", bytes[offset++]) +
                String.format("%02X", bytes[offset++]);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}

/*
 * Turns a little-endian integer from the payload into a voltage in volts, stored with the device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.util.ByteUtilities;

public class BatteryVoltageReadEvent {
    private final double voltage;
    private final BluetoothDevice device;

    public BatteryVoltageReadEvent(byte[] bytes, BluetoothDevice device) {
        this.device = device;
        int adcValue = ByteUtilities.byteArrayToIntLE(bytes, 0);

        // Double arithmetic avoids integer truncation: adcValue 2048 gives 2048*3300/4096 = 1650,
        // doubled to 3300, divided by 1000 = 3.3.
        this.voltage = (adcValue * 3300.0 / 4096 * 2) / 1000.0;
    }

    public double getVoltage() {
        return voltage;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}

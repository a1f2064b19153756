/*
 * Holds one characteristic write as final fields: the characteristic uuid, the written bytes, the
 * integer status and the Bluetooth device.
 */
package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

public class OtaCharacteristicWriteEvent {

    private final String uuid;
    private final int status;
    private final byte[] bytes;
    private final BluetoothDevice device;

    public OtaCharacteristicWriteEvent(String uuid, byte[] bytes, int status, BluetoothDevice device) {
        this.uuid = uuid;
        // The array is stored as given, so later changes by the caller show through here.
        this.bytes = bytes;
        this.status = status;
        this.device = device;
    }

}

/*
 * Write request holding a device, the characteristic UUID as text, parsed on each getter call, and
 * the byte payload.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class WriteOperation extends Operation {

    private final byte[] bytes;
    private final String characteristicUUID;

    WriteOperation(BluetoothDevice device, String uuid, byte[] bytes) {
        super(device);
        // The array reference is kept as given, so later changes by the caller show through
        // getBytes.
        this.bytes = bytes;
        this.characteristicUUID = uuid;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    public byte[] getBytes() {
        return bytes;
    }
}

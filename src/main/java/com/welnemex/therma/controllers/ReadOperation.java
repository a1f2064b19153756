package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class ReadOperation extends Operation {
    private final String characteristicUUID;

    /**
     * Read request for one characteristic of a device; the UUID is stored as text and parsed with
     * UUID.fromString on every getter call.
     */
    ReadOperation(BluetoothDevice device, String uuid) {
        super(device);
        characteristicUUID = uuid;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }
}

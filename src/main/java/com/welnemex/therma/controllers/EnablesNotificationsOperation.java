/*
 * Requests notifications on one device characteristic; the UUID is kept as text and parsed on
 * every getCharacteristicUUID call, so malformed text throws there rather than in the constructor.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class EnablesNotificationsOperation extends Operation {
    private final String characteristicUUID;

    EnablesNotificationsOperation(BluetoothDevice device, String uuid) {
        super(device);
        characteristicUUID = uuid;
    }

    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }
}

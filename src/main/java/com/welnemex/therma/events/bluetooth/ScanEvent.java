/*
 * Decodes a device payload into three unsigned 16-bit readings exposed as x, y and z.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScanEvent {
    private final int x;
    private final int y;
    private final int z;
    private final BluetoothDevice bluetoothDevice;

    // Reads three big-endian unsigned 16-bit values from the array.
    public ScanEvent(byte[] bytes, BluetoothDevice device) {
        bluetoothDevice = device;
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length).order(ByteOrder.BIG_ENDIAN);

        // getChar reads two bytes as unsigned, so {0x01,0x02} gives 258 and {0xFF,0xFF} gives
        // 65535, not -1; fewer than six bytes makes a read throw BufferUnderflowException, and
        // extra bytes are ignored.
        this.x = buffer.getChar();
        this.y = buffer.getChar();
        this.z = buffer.getChar();
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getX() {
        return x;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

}

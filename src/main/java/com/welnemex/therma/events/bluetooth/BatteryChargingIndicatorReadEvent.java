/*
 * Decodes a two-byte charging indicator payload into charging and charge-complete flags for a
 * device.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BatteryChargingIndicatorReadEvent {
    private final BluetoothDevice bluetoothDevice;
    private final boolean isChargeComplete;
    private final boolean isCharging;

    public BatteryChargingIndicatorReadEvent(byte[] bytes, BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // Byte 1 equal to zero means not charging; byte 1 equal to 1 with byte 0 zero means
        // charging; any other pair, such as {0,2} or {1,1}, sets both flags. At least two bytes
        // are needed or indexing throws.
        if (bytes[1] == 0 ) {
            isCharging = false;
            isChargeComplete = false;
        } else{
            if(bytes[1] == 1 && bytes[0] == 0){
                isCharging = true;
                isChargeComplete = false;
            }else {
                isCharging = true;
                isChargeComplete = true;
            }
        }
    }
}

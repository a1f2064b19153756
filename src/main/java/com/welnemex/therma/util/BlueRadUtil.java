package com.welnemex.therma.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Helps communicate to bluetooth devices by
 * reading, writing, and setting characteristic notifications.
 */
public class BlueRadUtil {

    /**
     * Requests a read of a characteristic on a bluetooth device
     *
     * @param gatt               reference to the gatt connection being used
     * @param serviceUuid        the uuid of the service the read is meant for
     * @param characteristicUuid the uuid of the characteristic the read is meant for
     * @return true if the read was requested successfully and false otherwise
     */
    public static boolean read(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // Returns false when gatt is null or the service or characteristic is missing. True only
        // means the read was queued; the value arrives later through the GATT callback.
        boolean isRequested = false;
        // Check if the bluetooth device has been initialized
        if (gatt != null) {

            // check if the service is available on the device
            BluetoothGattService mCustomService = gatt.getService(serviceUuid);
            if (mCustomService == null) {
                Log.w("com.welnemex.therma", "Service not found uuid: " + serviceUuid);
            } else {

                // check if the characteristic is available
                BluetoothGattCharacteristic mNotifyCharacteristic = mCustomService.getCharacteristic(characteristicUuid);
                if ((mNotifyCharacteristic == null)) {
                    Log.w("com.welnemex.therma", "Characteristic not found uuid: " + characteristicUuid);
                } else {

                    // request to read characteristic and store whether the request was accepted
                    isRequested = gatt.readCharacteristic(mNotifyCharacteristic);
                }
            }
        }

        // return whether the read was requested
        return isRequested;
    }

    /**
     * Writes a value to a characteristic on a bluetooth device
     *
     * @param gatt               reference to the gatt connection being used
     * @param serviceUuid        the uuid of the service the write is meant for
     * @param characteristicUuid the uuid of the characteristic the write is meant for
     * @param bytez              the data to be sent to the bluetooth device
     * @return true if the write was issued and false otherwise
     */
    public static boolean writeData(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] bytez) {
        // Same lookup as read, but the payload size is checked before the characteristic. A
        // missing characteristic returns false without a log line.
        boolean isWritten = false;
        // Check if the bluetooth device has been initialized
        if (gatt != null) {

            // check if the service is available on the device
            BluetoothGattService mCustomService = gatt.getService(serviceUuid);
            if (mCustomService == null) {
                Log.w("com.welnemex.therma", " (write) Service not found uuid: " + serviceUuid);
            } else {

                // check if the data is not too large
                if (bytez.length <= 20) {

                    // check if the characteristic is available
                    BluetoothGattCharacteristic mNotifyCharacteristic = mCustomService.getCharacteristic(characteristicUuid);
                    if (mNotifyCharacteristic != null) {
                        // The value is stored on the characteristic object itself, so it has to be
                        // set immediately before the write that sends it.
                        mNotifyCharacteristic.setValue(bytez);

                        // write data to bluetooth, and keep whether the stack took the write
                        isWritten = gatt.writeCharacteristic(mNotifyCharacteristic);

                        // Writes without response are throttled with a short sleep
                        // before writing to another characteristic/descriptor
                        if (mNotifyCharacteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                            // Blocks the calling thread for 15 ms after every write without
                            // response, giving the stack time before the next write.
                            SystemClock.sleep(15);
                        }
                    }
                } else {
                    // Twenty bytes is the payload of the default 23-byte ATT MTU. Exactly 20 is
                    // accepted, and larger payloads throw even if the characteristic is absent.
                    throw new IllegalArgumentException("bytes must be less than 20");
                }
            }
        }

        // return whether the write was issued
        return isWritten;
    }

    /**
     * Sets notification for a characteristic
     *
     * @param gatt               reference to the gatt connection being used
     * @param serviceUuid        the uuid of the service the request is meant for
     * @param characteristicUuid the uuid of the characteristic the request is meant for
     * @return true if the request was successful and false otherwise
     */
    public static boolean setCharacteristicNotification(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        // The return value reflects only the descriptor write. Local notification is still
        // requested when false is returned because the descriptor is missing.
        boolean isWritten = false;
        // Check if the bluetooth device has been initialized
        if (gatt != null) {

            // check if the service is available on the device
            BluetoothGattService mCustomService = gatt.getService(serviceUuid);
            if (mCustomService == null) {
                Log.w("com.welnemex.therma", "Service not found uuid: " + serviceUuid);
            } else {

                // check if the characteristic is available
                BluetoothGattCharacteristic mNotifyCharacteristic = mCustomService.getCharacteristic(characteristicUuid);
                if ((mNotifyCharacteristic == null)) {
                    Log.w("com.welnemex.therma", "Characteristic not found uuid: " + characteristicUuid);
                } else {

                    // set the boolean true to enable notifications for the characteristic
                    gatt.setCharacteristicNotification(mNotifyCharacteristic, true);

                    // check if there is a descriptor for the characteristic
                    BluetoothGattDescriptor nd = mNotifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // 0x2902 is the Client Characteristic Configuration Descriptor; until it is
                    // written the peripheral does not start sending updates.
                    if (nd != null) {

                        // write a value to the descriptor for the characteristic
                        nd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        // Enables indications, which the central must acknowledge, rather than
                        // unacknowledged notifications. True only means the descriptor write was
                        // queued.
                        isWritten = gatt.writeDescriptor(nd);
                    }
                }
            }
        }

        // return whether the write was successful
        return isWritten;
    }

    /**
     * Parse the byte array passed for the services included in the
     * advertised data
     *
     * @param advertisedData : advData can be up to 31 octets and is composed of a user-defined sequence of AD structures
     * @return List of the UUIDs in String format
     */
    public static List<String> parseScanRecord(byte[] advertisedData) {
        //create a copy of the advertised data so we don't affect the original
        advertisedData = Arrays.copyOf(advertisedData, advertisedData.length);
        // Each AD structure is <len><type><data>, where len counts the type byte plus the data.
        // Parsing stops at a zero length or at a record running past the array. Arrays of two
        // bytes or fewer give an empty list.
        List<String> uuids = new ArrayList<>();

        //used to iterate through advertised data
        int offset = 0;

        //Check if there is enough data to at least have a length and a type AD
        while (offset < (advertisedData.length - 2)) {

            // One advertaising record is in the following format
            // <Length><Type><Data>

            //Extract length of each record
            int len = advertisedData[offset++] & 0xFF;

            //reached the end of meaningful data
            if (len == 0) break;

            //stop if the record claims more data than is available
            if (offset + len > advertisedData.length) break;
            // Every record ends with offset reset to recordEnd, so how far a case advanced offset
            // never affects the next record. Example: 03 03 0F 18 gives len 3, recordEnd 4 and the
            // UUID 0000180f-0000-1000-8000-00805f9b34fb.
            int recordEnd = offset + len;

            //Get type information
            int type = advertisedData[offset++] & 0xFF;

            //Move through data based on the type
            switch (type) {
                // Types 0x02 and 0x03 share one parser. Each 16-bit UUID takes two bytes, and an
                // odd trailing byte is ignored.
                case 0x02:
                    // 0x02: Partial list of 16-bit UUIDs
                    // fall through to parse
                case 0x03:
                    // 0x03: Complete list of 16-bit UUIDs
                    while (len > 1 && offset + 1 < recordEnd) {
                        // The low byte comes first (little endian). The value is then padded to
                        // eight hex digits inside the Bluetooth base UUID.
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 |= ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        //Convert the 16bit UUID to 128 bit format and add to list of advertised UUIDs
                        uuids.add(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                    }
                    break;
                case 0x06:
                    // 0x06: Partial list of 128-bit UUIDs
                    // fall through to parse
                case 0x07:
                    // 0x07: Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        // A slice running past the array is logged and skipped. The finally block
                        // still advances offset and len, so the loop always ends.
                        try {
                            // add the 128-bit UUID to the list
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits).toString());

                        } catch (IndexOutOfBoundsException e) {
                            // catch any IndexOutOfBoundsExceptions, log the error, and continue
                            Log.e("com.welnemex.therma", e.toString());
                        } finally {
                            // Now consume the 15 more bytes making 16 bytes for 128-Bit
                            // and reduce remaining length
                            offset += 15;
                            len -= 16;
                        }

                    }
                    break;
                case 0xFF:
                    // 0xFF = Manufacturer Specific data
                    //Use this section to print manufacturer specific datas
                    //in advertisedData as needed (Current section prints a maximum of 32 bytes)

                    final StringBuilder stringBuilder = new StringBuilder();
                    int count = 0;
                    Log.d("com.welnemex.therma", "Manufacturer Specific Data size:" + (len) + " bytes");
                    while (len > 1) {
                        //If there are any manufacturer specific data persent in the advertisedData print them.
                        //In this example if above 32 bytes it won't be print
                        if (count < 32) {
                            stringBuilder.append(advertisedData[offset++]);
                            ++count;
                        }
                        --len;
                    }
                    Log.d("com.welnemex.therma", "Manufacturer Specific Data saved." + stringBuilder.toString());
                    break;
                default:
                    offset += (len - 1);
                    break;
            }

            //continue with the next record
            offset = recordEnd;
        }

        //return list of UUIDs
        return uuids;
    }

    /**
     * Attempts to refresh the GATT cache of various mobile devices in order
     * to ensure a reliable connection to a BLE peripheral device
     *
     * @param mBluetoothGatt Android GATT interface wrapper
     * @return True if refresh was presumably successful, otherwise returns false
     */
    public static Boolean refreshDeviceCache(BluetoothGatt mBluetoothGatt) {
        // refresh is a hidden BluetoothGatt method, so any failure to find or call it, including a
        // null gatt, is logged and reported as false. A null result from invoke is returned as
        // null, so callers see three outcomes.
        try {
            // the refresh method is hidden, so it is looked up by reflection
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                Boolean isRefreshed = (Boolean) (refreshMethod.invoke(mBluetoothGatt));
                if (isRefreshed == null) {
                    Log.w("com.welnemex.therma", "cache may be cleared addr:" + mBluetoothGatt.getDevice().getAddress());
                } else if (!isRefreshed) {
                    Log.w("com.welnemex.therma", "cache did not cleared addr:" + mBluetoothGatt.getDevice().getAddress());
                } else if (isRefreshed) {
                    Log.w("com.welnemex.therma", "cache cleared addr:" + mBluetoothGatt.getDevice().getAddress());
                }
                return isRefreshed;
            }
        } catch (Exception ignore) {
            Log.e("com.welnemex.therma", "An exception occured while refreshing device");
        }
        return false;
    }
}

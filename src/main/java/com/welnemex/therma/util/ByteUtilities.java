package com.welnemex.therma.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteUtilities {


    /**
     * Intended to convert a 4 byte array to an int formatted in little endian
     *
     * @param src The byte array
     * @return The int representation of the byte array
     */
    public static int byteArrayToIntLE(byte[] src) {
        return byteArrayToIntLE(src, 0);
    }

    /**
     * Intended to convert a 4 byte array to an int formatted in little endian
     *
     * @param src    The byte array
     * @param offset Where to start reading in the byte array
     * @return The int representation of the byte array
     */
    public static int byteArrayToIntLE(byte[] src, int offset) {
        // Reads four bytes at offset regardless of the buffer position. Fewer than four bytes from
        // offset throws IndexOutOfBoundsException. Example: 01 00 00 00 gives 1.
        ByteBuffer mByteBuffer = ByteBuffer.wrap(src);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return mByteBuffer.getInt(offset);
    }

}

package com.welnemex.application.chroma.util;

public class AppUtils {

    /**
     * The colour's RGB without its alpha, e.g. 0xFF3366CC gives 0x3366CC.
     */
    public static int toVariableRGB(int color) {
        return color & 0xFFFFFF;
    }
}

/*
 * Keeps the first payload byte, cast to char, as the units.
 */
package com.welnemex.therma.events.bluetooth;

public class TemperatureScaleReadingEvent {
    private final char mUnits;

    public TemperatureScaleReadingEvent(byte[] bytes) {
        mUnits = (char)bytes[0];
    }
}

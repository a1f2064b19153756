/*
 * Holds whether the OLED is on, as a single final flag.
 */
package com.welnemex.therma.events.bluetooth;

public class OledStatusEvent {
    private final boolean isOn;

    public OledStatusEvent(boolean isOn) {
        this.isOn = isOn;
    }
}

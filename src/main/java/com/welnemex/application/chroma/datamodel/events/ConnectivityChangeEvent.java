/*
 * Bus event carrying one flag, fixed at construction, that reports whether the color cloud can be
 * reached.
 */
package com.welnemex.application.chroma.datamodel.events;

public class ConnectivityChangeEvent implements IEvent {
    private final boolean isColorCloudReachable;

    public ConnectivityChangeEvent(boolean isColorCloudReachable) {
        this.isColorCloudReachable = isColorCloudReachable;
    }

    public boolean isColorCloudReachable() {
        return isColorCloudReachable;
    }
}

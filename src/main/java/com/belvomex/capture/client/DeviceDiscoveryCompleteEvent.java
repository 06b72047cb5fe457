/*
 * Holds one fixed completed flag for the end of a discovery; only this package can create it.
 */
package com.belvomex.capture.client;

/**
 * A device discovery has ended.
 */
public final class DeviceDiscoveryCompleteEvent {

    private final boolean completed;

    DeviceDiscoveryCompleteEvent(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}

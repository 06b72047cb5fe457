/*
 * Pairs a device manager's DeviceClient with the DeviceState it changed to; the constructor is
 * package-private, so only this package builds these, and both stay fixed.
 */
package com.belvomex.capture.client;

/**
 * A device manager changed state.
 */
public final class DeviceManagerStateEvent {

    private final DeviceClient device;
    private final DeviceState state;

    DeviceManagerStateEvent(DeviceClient device, DeviceState state) {
        this.device = device;
        this.state = state;
    }

    public DeviceClient getDevice() {
        return device;
    }

    public DeviceState getState() {
        return state;
    }
}

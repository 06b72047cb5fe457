/*
 * Pairs a DeviceClient with the DeviceState it changed to; only code in this package can construct
 * one, and the pair never changes.
 */
package com.belvomex.capture.client;

/**
 * A device changed state.
 */
public final class DeviceStateEvent {

    private final DeviceClient device;
    private final DeviceState state;

    DeviceStateEvent(DeviceClient device, DeviceState state) {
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

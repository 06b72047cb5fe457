package com.belvomex.capture.client;

/**
 * A device manager discovered a device; {@link DeviceClient#getDiscoveredDevice()} describes it.
 */
public final class DeviceDiscoveryEvent {

    private final DeviceClient device;

    DeviceDiscoveryEvent(DeviceClient device) {
        this.device = device;
    }

    public DeviceClient getDevice() {
        return device;
    }
}

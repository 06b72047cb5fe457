/*
 * Holds decoded data with the device client it came from; only this package can create one, and
 * neither value changes afterward.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.types.DecodedData;

/**
 * Decoded data a device sent to this client.
 */
public final class DataEvent {

    private final DeviceClient device;
    private final DecodedData data;

    DataEvent(DeviceClient device, DecodedData data) {
        this.device = device;
        this.data = data;
    }

    public DeviceClient getDevice() {
        return device;
    }

    public DecodedData getData() {
        return data;
    }
}

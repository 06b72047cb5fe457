/*
 * Callbacks that report the device manager, device connection and disconnection, and decoded data,
 * each naming the device involved.
 */
package com.belvomex.companion;

import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.types.DecodedData;

public interface ISdkBridge {
    void setDeviceManager(DeviceClient newDevice);

    void onDeviceConnected(DeviceClient newDevice);

    void onDeviceDisconnected(DeviceClient removedDevice);

    void onData(DeviceClient sourceDevice, DecodedData data);
}

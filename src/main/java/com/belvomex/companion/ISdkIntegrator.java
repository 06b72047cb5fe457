/*
 * Queries and configures a connected scanner. Most operations take a DeviceClient and report their
 * outcome through a ResultCallback. connectContactlessReader and startBleDiscovery take no
 * callback. detectScannerMode instead returns its answer directly from a list of advertised
 * service UUIDs.
 */
package com.belvomex.companion;

import callbacks.ResultCallback;

import com.belvomex.capture.client.DeviceClient;

import java.util.List;
import java.util.UUID;

public interface ISdkIntegrator
{
    ScannerMode detectScannerMode( List<UUID> services );

    void getFirmwareVersion( DeviceClient device, ResultCallback callback );

    void getUdid(DeviceClient device, String udidKey, ResultCallback callback );

    void findMyDevice( DeviceClient device, ResultCallback callback );

    void getDecodeAction( DeviceClient device, ResultCallback callback );

    /**
     * decodeAction is passed as a raw byte. isAppHandling travels with it in the same call.
     */
    void setDecodeAction( DeviceClient device,
                          byte decodeAction,
                          boolean isAppHandling,
                          ResultCallback callback );

    void getBatteryLevel( DeviceClient device, ResultCallback callback );

    void getBluetoothAddress(DeviceClient device, ResultCallback callback);

    void disconnect(DeviceClient device, ResultCallback callback);

    void setKeyboardMode(DeviceClient device, ResultCallback callback);

    void connectContactlessReader(DeviceClient device, String readerUid);

    /**
     * Identifies the reader by the same readerUid string used by connectContactlessReader.
     */
    void disconnectContactlessReader(DeviceClient device, String readerUid, ResultCallback callback);

    void startBleDiscovery(DeviceClient device, int timeout);
}

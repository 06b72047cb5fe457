package com.belvomex.capturecore;

import com.belvomex.scanapi.ISktScanDevice;

/**
 * The device manager as a ScanAPI device.
 */
public class ScanApiDeviceManager extends ScanApiDevice
{
    public ScanApiDeviceManager( ISktScanDevice device, String guid, long type, String name)
    {
        super( device, guid, type, name);
    }
}

package com.belvomex.capturecore;

import com.belvomex.scanapi.ISktScanDevice;

/**
 * A handle given out to a client: the client itself, a device it opened, a reverse client or a
 * troy device. Its commands run on the ScanAPI device it returns.
 */
public interface ScanApiProxy
{
    int getHandle();

    ISktScanDevice getScanApi();
}

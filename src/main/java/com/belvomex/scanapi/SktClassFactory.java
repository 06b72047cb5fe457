package com.belvomex.scanapi;

import android.content.Context;

import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanCore;
import com.belvomex.scanapicore.TSktScanObject;

/**
 * Makes the ScanAPI objects: the API, the device handles opened through it and scan objects.
 */
public final class SktClassFactory
{
    private SktClassFactory() {}

    public static ISktScanApi createScanApiInstance( Context context)
    {
        return new SktScanAPI( context);
    }

    /**
     * The device handle shares the state of the API it is made from; null gives null.
     */
    public static ISktScanDevice createDeviceInstance( ISktScanApi api)
    {
        return api == null ? null : new SktScanCore( (SktScanCore) api);
    }

    public static ISktScanObject createScanObject()
    {
        return new TSktScanObject();
    }
}

package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanObject;

/**
 * The base of every device object the core runs a device through. A property request is answered
 * either at once, by setting bSent and filling pReturnedScanObjectArray[0], or later, by a scan
 * object that RetrieveResponseOrEvent hands to the core, which also brings the device's events.
 */
public abstract class SktDeviceObjectInterface
{
    protected String m_AppId;
    protected long m_PollingPeriod;

    public long Initialize( String appId, long lPollingPeriod)
    {
        m_AppId = appId;
        m_PollingPeriod = lPollingPeriod;
        return 0;
    }

    public long Deinitialize()
    {
        return 0;
    }

    public long Close()
    {
        return 0;
    }

    public abstract long GetProperty( TSktScanObject pScanObject,
                                      SktScanTypes.TSktScanBoolean bSent,
                                      TSktScanObject[] pReturnedScanObjectArray);

    public abstract long SetProperty( TSktScanObject pScanObject,
                                      SktScanTypes.TSktScanBoolean bSent,
                                      TSktScanObject[] pReturnedScanObjectArray);

    /**
     * A later answer or an event of the device, or null when there is none.
     */
    public ISktScanObject RetrieveResponseOrEvent()
    {
        return null;
    }
}

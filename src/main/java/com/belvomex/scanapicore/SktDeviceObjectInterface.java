package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanObject;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The base of every device object the core runs a device through. A property request is answered
 * either at once, by setting bSent and filling pReturnedScanObjectArray[0], or later, by a scan
 * object that RetrieveResponseOrEvent hands to the core, which also brings the device's events.
 */
public abstract class SktDeviceObjectInterface
{
    protected String m_AppId;
    protected long m_PollingPeriod;
    /**
     * The device a device object runs (null for the device manager).
     */
    public SktDeviceInterface m_pDeviceInterface;
    private final ReentrantLock m_Lock = new ReentrantLock();

    public SktDeviceInterface GetDeviceInterface()
    {
        return m_pDeviceInterface;
    }

    /**
     * Held by whoever retrieved the object with a retrieve-and-lock call; Unlock gives it back.
     */
    void Lock()
    {
        m_Lock.lock();
    }

    public void Unlock()
    {
        m_Lock.unlock();
    }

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

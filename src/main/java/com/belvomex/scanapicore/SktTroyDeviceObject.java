package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanObject;

/**
 * A software (troy) device: its property requests go to the listener, which relays them to the
 * reverse client serving the device, and its answers and events come back from the listener.
 */
class SktTroyDeviceObject extends SktDeviceObjectInterface
{
    private final String m_Guid;
    private final ISktScanApi.TroyDeviceObjectListener m_Listener;

    SktTroyDeviceObject( String guid, ISktScanApi.TroyDeviceObjectListener listener)
    {
        m_Guid = guid;
        m_Listener = listener;
    }

    @Override
    public long GetProperty( TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent,
                             TSktScanObject[] pReturnedScanObjectArray)
    {
        bSent.setValue( false);
        return m_Listener.SetOrGetProperty( m_Guid, true, pScanObject);
    }

    @Override
    public long SetProperty( TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent,
                             TSktScanObject[] pReturnedScanObjectArray)
    {
        bSent.setValue( false);
        return m_Listener.SetOrGetProperty( m_Guid, false, pScanObject);
    }

    @Override
    public ISktScanObject RetrieveResponseOrEvent()
    {
        return m_Listener.RetrieveResponseOrEvent( m_Guid);
    }
}

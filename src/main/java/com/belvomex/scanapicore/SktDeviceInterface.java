package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.ArrayList;
import java.util.List;

/**
 * One device as the scan API sees it: its name, type, transport and protocol, and the property
 * requests sent to it that still wait for their answer.
 */
public class SktDeviceInterface
{
    public SktProtocolInterface m_pProtocol;
    private final SktTransport m_pTransport;
    private String m_szDeviceName;
    private long m_DeviceType;
    private boolean m_bInitializing;
    private final List<SktScanTypes.TSktScanProperty> m_PropertiesSent = new ArrayList<>();

    public SktDeviceInterface( int nProtocolId, SktTransport pTransport)
    {
        m_pTransport = pTransport;
    }

    public void StartInitializing( boolean bInitializing)
    {
        m_bInitializing = bInitializing;
    }

    public long WriteDeviceName( String szDeviceName, int nLength)
    {
        m_szDeviceName = szDeviceName.substring( 0, nLength);
        return 0;
    }

    public String GetDeviceName()
    {
        return m_szDeviceName;
    }

    public void SetDeviceType( long deviceType)
    {
        m_DeviceType = deviceType;
    }

    public long GetDeviceType()
    {
        return m_DeviceType;
    }

    public SktTransport GetTransport()
    {
        return m_pTransport;
    }

    synchronized void AddPropertySent( SktScanTypes.TSktScanProperty property)
    {
        m_PropertiesSent.add( property);
    }

    /**
     * Drops the last request sent with the property's id. bFound tells whether one was there and
     * pCount how many requests still wait.
     */
    public synchronized long RemoveLastPropertySent( SktScanTypes.TSktScanProperty property,
                                                     SktScanTypes.TSktScanInteger pCount,
                                                     SktScanTypes.TSktScanBoolean bFound)
    {
        bFound.setValue( false);
        for( int i = m_PropertiesSent.size() - 1; i >= 0; i--) {
            if( m_PropertiesSent.get( i).ID == property.ID) {
                m_PropertiesSent.remove( i);
                bFound.setValue( true);
                break;
            }
        }
        pCount.setValue( m_PropertiesSent.size());
        return bFound.getValue() ? 0 : CaptureError.ESKT_NOTFOUND;
    }
}

/*
 * Pairs a message with the property it carries. The getters return the live records for filling in
 * place, and setProperty swaps in another property record; toString summarises both for logs.
 */
package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanObject;

/**
 * A scan object: the message and the property it carries.
 */
public class TSktScanObject implements ISktScanObject
{
    public SktScanTypes.TSktScanMsg Msg = new SktScanTypes.TSktScanMsg();
    public SktScanTypes.TSktScanProperty Property = new SktScanTypes.TSktScanProperty();

    @Override
    public SktScanTypes.TSktScanMsg getMessage()
    {
        return Msg;
    }

    @Override
    public SktScanTypes.TSktScanProperty getProperty()
    {
        return Property;
    }

    public void setProperty( SktScanTypes.TSktScanProperty property)
    {
        Property = property;
    }

    @Override
    public String toString()
    {
        // Reads through Msg.Event and Msg.Device, so it throws NullPointerException if Msg, Event,
        // Device or Property was replaced with null.
        return "TSktScanObject{msg=" + Msg.MsgID + ", result=" + Msg.Result + ", event=" + Msg.Event.ID
                + ", property=" + Property.ID + ", type=" + Property.Type + ", guid=" + Msg.Device.Guid + "}";
    }
}

/*
 * Copies a TSktScanObject field by field: the message header, the event and its data, and the
 * property with its version and symbology. The copy writes into the nested objects that a new
 * TSktScanObject already holds, so it relies on those being in place. Three helpers share the
 * nested work: copyDevice and copyString assign fields as they are, while copyArray clones the
 * array buffer. Later changes to the source's buffers therefore leave the copy alone.
 */
package com.belvomex.capturecore;

import com.belvomex.scanapicore.SktScanTypes;
import com.belvomex.scanapicore.TSktScanObject;

/**
 * Copies scan objects, so they can be kept after ScanAPI gets them back. The device handle is
 * shared, not copied.
 */
public final class ScanObjectUtils
{
    private ScanObjectUtils() {}

    public static TSktScanObject deepCopy( TSktScanObject source)
    {
        TSktScanObject copy = new TSktScanObject();
        copy.Msg.MsgID = source.Msg.MsgID;
        copy.Msg.Result = source.Msg.Result;
        copyDevice( source.Msg.Device, copy.Msg.Device);
        copy.Msg.Event.ID = source.Msg.Event.ID;
        SktScanTypes.TSktEventData from = source.Msg.Event.Data;
        SktScanTypes.TSktEventData to = copy.Msg.Event.Data;
        to.Type = from.Type;
        to.Byte = from.Byte;
        to.Ulong = from.Ulong;
        copyString( from.String, to.String);
        copyArray( from.Array, to.Array);
        // Result is written through its setter, so the copy keeps its own Result object and only
        // the value moves.
        to.DecodedData.Result.setValue( from.DecodedData.Result.getValue());
        copyString( from.DecodedData.String, to.DecodedData.String);
        to.DecodedData.SymbologyID = from.DecodedData.SymbologyID;
        copyString( from.DecodedData.SymbologyName, to.DecodedData.SymbologyName);
        // The event data carries its own device, separate from the message's device copied above.
        copyDevice( from.Device, to.Device);

        SktScanTypes.TSktScanProperty fromProperty = source.Property;
        SktScanTypes.TSktScanProperty toProperty = copy.Property;
        toProperty.ID = fromProperty.ID;
        toProperty.Type = fromProperty.Type;
        toProperty.Context = fromProperty.Context;
        toProperty.Byte = fromProperty.Byte;
        toProperty.Ulong = fromProperty.Ulong;
        copyArray( fromProperty.Array, toProperty.Array);
        copyString( fromProperty.String, toProperty.String);
        toProperty.Version.wMajor = fromProperty.Version.wMajor;
        toProperty.Version.wMiddle = fromProperty.Version.wMiddle;
        toProperty.Version.wMinor = fromProperty.Version.wMinor;
        toProperty.Version.dwBuild = fromProperty.Version.dwBuild;
        toProperty.Version.wYear = fromProperty.Version.wYear;
        toProperty.Version.wMonth = fromProperty.Version.wMonth;
        toProperty.Version.wDay = fromProperty.Version.wDay;
        toProperty.Version.wHour = fromProperty.Version.wHour;
        toProperty.Version.wMinute = fromProperty.Version.wMinute;
        toProperty.Symbology.ID = fromProperty.Symbology.ID;
        toProperty.Symbology.Status = fromProperty.Symbology.Status;
        copyString( fromProperty.Symbology.Name, toProperty.Symbology.Name);
        return copy;
    }

    private static void copyDevice( SktScanTypes.TSktScanDevice from, SktScanTypes.TSktScanDevice to)
    {
        to.hDevice = from.hDevice;
        to.DeviceType = from.DeviceType;
        to.Guid = from.Guid;
        to.szDeviceName = from.szDeviceName;
    }

    private static void copyString( SktScanTypes.TSktScanString from, SktScanTypes.TSktScanString to)
    {
        // The value is assigned, not cloned, unlike the array buffer below.
        to.m_Value = from.m_Value;
        to.nLength = from.nLength;
    }

    private static void copyArray( SktScanTypes.TSktScanArray from, SktScanTypes.TSktScanArray to)
    {
        // clone gives the copy its own buffer; a null pData throws NullPointerException here.
        to.pData = from.pData.clone();
        // Size is copied as is, not taken from the buffer length.
        to.Size = from.Size;
    }
}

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
        to.DecodedData.Result.setValue( from.DecodedData.Result.getValue());
        copyString( from.DecodedData.String, to.DecodedData.String);
        to.DecodedData.SymbologyID = from.DecodedData.SymbologyID;
        copyString( from.DecodedData.SymbologyName, to.DecodedData.SymbologyName);
        copyDevice( from.Device, to.Device);

        SktScanTypes.TSktScanProperty p = source.Property;
        SktScanTypes.TSktScanProperty q = copy.Property;
        q.ID = p.ID;
        q.Type = p.Type;
        q.Context = p.Context;
        q.Byte = p.Byte;
        q.Ulong = p.Ulong;
        copyArray( p.Array, q.Array);
        copyString( p.String, q.String);
        q.Version.wMajor = p.Version.wMajor;
        q.Version.wMiddle = p.Version.wMiddle;
        q.Version.wMinor = p.Version.wMinor;
        q.Version.dwBuild = p.Version.dwBuild;
        q.Version.wYear = p.Version.wYear;
        q.Version.wMonth = p.Version.wMonth;
        q.Version.wDay = p.Version.wDay;
        q.Version.wHour = p.Version.wHour;
        q.Version.wMinute = p.Version.wMinute;
        q.Symbology.ID = p.Symbology.ID;
        q.Symbology.Status = p.Symbology.Status;
        copyString( p.Symbology.Name, q.Symbology.Name);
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
        to.m_Value = from.m_Value;
        to.nLength = from.nLength;
    }

    private static void copyArray( SktScanTypes.TSktScanArray from, SktScanTypes.TSktScanArray to)
    {
        to.pData = from.pData.clone();
        to.Size = from.Size;
    }
}

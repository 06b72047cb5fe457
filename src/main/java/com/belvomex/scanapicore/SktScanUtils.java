/*
 * Each of the four overloads allocates a fresh event-data record and sets Type to the code
 * matching its argument: 1 byte, 2 ulong, 4 string, 5 decoded data. It fills only that member; the
 * others stay at their empty defaults, and no overload produces type 3 or 6.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.types.DecodedData;

/**
 * Builds the data of a ScanAPI event from a value, with the matching type code.
 */
public final class SktScanUtils
{
    private SktScanUtils() {}

    public static SktScanTypes.TSktEventData createEventData( byte value)
    {
        SktScanTypes.TSktEventData data = new SktScanTypes.TSktEventData();
        data.Type = 1;
        // The mask keeps the byte's bits as 0..255, so (byte) -1 is stored as 255.
        data.Byte = (char) (value & 0xff);
        return data;
    }

    public static SktScanTypes.TSktEventData createEventData( int value)
    {
        SktScanTypes.TSktEventData data = new SktScanTypes.TSktEventData();
        data.Type = 2;
        // The int is sign-extended, so -1 becomes -1L rather than 0xFFFFFFFF.
        data.Ulong = value;
        return data;
    }

    public static SktScanTypes.TSktEventData createEventData( String value)
    {
        SktScanTypes.TSktEventData data = new SktScanTypes.TSktEventData();
        data.Type = 4;
        data.String.setValue( value);
        return data;
    }

    public static SktScanTypes.TSktEventData createEventData( DecodedData value)
    {
        SktScanTypes.TSktEventData data = new SktScanTypes.TSktEventData();
        data.Type = 5;
        data.DecodedData = Convert.toSktScanFromCapture( value);
        return data;
    }
}

package com.belvomex.scanapi;

import com.belvomex.scanapicore.SktScanTypes;

/**
 * Type codes: 0 none, 1 not applicable, 2 byte, 3 ulong, 4 array, 5 string, 6 version,
 * 7 symbology.
 */
public interface ISktScanProperty
{
    int getID();

    void setID( int id);

    int getType();

    void setType( int type);

    byte getByte();

    void setByte( byte value);

    long getUlong();

    ISktScanArray getArray();

    SktScanTypes.TSktScanString getString();

    ISktScanVersion getVersion();

    ISktScanSymbology getSymbology();
}

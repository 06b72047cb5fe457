package com.belvomex.scanapi;

/**
 * Event ids: 0 error, 1 decoded data, 2 power, 3 buttons, 4 battery level, 5 listener started,
 * 7 device discovered, 8 discovery end.
 */
public interface ISktScanEvent
{
    int getID();

    ISktScanDecodedData getDataDecodedData();

    long getDataLong();

    char getDataByte();

    String getDataString();
}

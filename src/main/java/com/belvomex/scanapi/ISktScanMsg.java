package com.belvomex.scanapi;

/**
 * Message ids: 1 device arrival, 2 device removal, 3 terminate, 4 set property complete, 5 get
 * property complete, 6 event, 7 device manager arrival, 8 device manager removal.
 */
public interface ISktScanMsg
{
    byte getID();

    long getResult();

    String getDeviceName();

    String getDeviceGuid();

    long getDeviceType();

    ISktScanDevice getDeviceInterface();

    ISktScanEvent getEvent();
}

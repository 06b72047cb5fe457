package com.belvomex.scanapi;

/**
 * A ScanAPI handle: the API itself or one device opened through it. Property requests return at
 * once; their answers come back as scan objects from ISktScanApi.WaitForScanObject.
 */
public interface ISktScanDevice
{
    long Open( String deviceName);

    long Close();

    long GetProperty( ISktScanObject scanObject);

    long SetProperty( ISktScanObject scanObject);
}

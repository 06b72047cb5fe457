/*
 * Extends the device interface with waiting for and releasing scan objects. It also nests a
 * listener through which devices set or get properties and fetch responses, each keyed by a GUID
 * string.
 */
package com.belvomex.scanapi;

public interface ISktScanApi extends ISktScanDevice
{
    final static String SKTSCANAPI_CONFIGURATOR_GUID    = "{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}";

    long WaitForScanObject( ISktScanObject[]scanObjects, long timeoutInMS);


    long ReleaseScanObject( ISktScanObject scanObject);

    interface TroyDeviceObjectListener
    {
        // Troy based devices related callback.
       long SetOrGetProperty(String                GUID, boolean Get, ISktScanObject pObject);

       ISktScanObject RetrieveResponseOrEvent(  String guid );
    }


}

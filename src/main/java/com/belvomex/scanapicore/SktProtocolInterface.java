package com.belvomex.scanapicore;

/**
 * A device protocol: it answers property requests, through its transport, and hands back the scan
 * objects it built.
 */
public abstract class SktProtocolInterface
{
    public SktTransport m_pTransport;

    protected SktProtocolInterface( SktTransport pTransport)
    {
        m_pTransport = pTransport;
    }

    public SktTransport GetTransport()
    {
        return m_pTransport;
    }

    public abstract long CheckIfInitialized( SktScanTypes.TSktScanInteger pResult);

    public abstract long ContinueInitializing();

    public abstract long DoIoOperation( SktScanTypes.TSktScanBoolean pbXmtEmpty,
                                        SktPlatform.SktEvent[] xmtEventOut,
                                        SktPlatform.SktEvent[] rcvEventOut,
                                        SktPlatform.SktEvent[] rcvScanEvent);

    /**
     * Answers at once by setting pbComplete and filling pScanObjectRet[0], or later.
     */
    public abstract long GetProperty( TSktScanObject pPropScanObject,
                                      SktScanTypes.TSktScanBoolean pbComplete, TSktScanObject[] pScanObjectRet);

    public abstract int GetProtocolId();

    /**
     * A scan object the protocol built, left in pScanObjectRet[0] (null when none).
     */
    public abstract long RetrieveScanObject( TSktScanObject[] pScanObjectRet);

    public abstract long SetProperty( TSktScanObject pPropScanObject,
                                      SktScanTypes.TSktScanBoolean pbComplete, TSktScanObject[] pScanObjectRet);

    public abstract long StartInitializing();
}

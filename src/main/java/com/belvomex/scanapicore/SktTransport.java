package com.belvomex.scanapicore;

/**
 * The link a device protocol reads and writes through.
 */
public abstract class SktTransport
{
    /**
     * Read and write timeouts of a transport.
     */
    public static class TSktTransportTimeouts
    {
    }

    public abstract long Open( String pName, boolean pIsToDisableWrite);

    public abstract long Close();

    public abstract long ReadBlock( char[] data, int dataSize, int[] pNbRead);

    public abstract long WriteBlock( char[] data, int dataSize, int[] pNbWritten);

    public abstract long IoControl( int ioctl_code, Object InBuff, int InBuffSize, Object OutBuff, int[] OutBuffSize);

    public abstract long ConfigureTimeouts( TSktTransportTimeouts pTimeouts);
}

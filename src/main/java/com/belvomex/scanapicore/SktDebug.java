package com.belvomex.scanapicore;

import android.util.Log;

/**
 * ScanAPI debug traces. The level is a bit mask: 2 and 4 are warnings, 16 and 32 errors, the
 * other bits verbose traces.
 */
public final class SktDebug
{
    private static final String TAG = "ScanAPI";

    private SktDebug() {}

    public static void DBGSKT_MSG( int level, String message)
    {
        if( ( level & 0x30) != 0)
            Log.e( TAG, message);
        else if( ( level & 0x06) != 0)
            Log.w( TAG, message);
        else
            Log.v( TAG, message);
    }

    /**
     * Traces the first length bytes (one per char) in hex after the given prefix.
     */
    public static void DBGSKT_DUMPBYTE( int level, String prefix, char[] data, int length)
    {
        StringBuilder dump = new StringBuilder( prefix);
        for( int i = 0; i < length && i < data.length; i++)
            dump.append( String.format( " %02X", data[i] & 0xff));
        DBGSKT_MSG( level, dump.toString());
    }
}

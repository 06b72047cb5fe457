package com.belvomex.scanapi;

/**
 * Results are 0 or positive on success (1 is a wait timeout) and negative on failure.
 */
public final class SktScanErrors
{
    private SktScanErrors() {}

    public static boolean SKTSUCCESS( long result)
    {
        return result >= 0;
    }
}

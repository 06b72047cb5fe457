package com.belvomex.scanapicore;

/**
 * Platform types of the scan API core.
 */
public class SktPlatform
{
    /**
     * An event a protocol signals when it has data to send or has received some.
     */
    public static class SktEvent
    {
    }
}

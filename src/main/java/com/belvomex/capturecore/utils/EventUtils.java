/*
 * Maps a numeric event id to a readable name. Ids 0 to 14 index the table, so 5 gives "data
 * decoded".
 */
package com.belvomex.capturecore.utils;

public class EventUtils
{
    private static final String[] EVENT_NAMES = {
            "not initialized",
            "device arrival",
            "device removal",
            "terminate",
            "error",
            "data decoded",
            "power state",
            "button",
            "battery level change",
            "listener start",
            "device ownership",
            "device manager arrival",
            "device manager removal",
            "manual device discovery",
            "manual device discovery end",
    };

    /**
     * A negative id or 15 and above throws inside the lookup; the empty catch turns that into
     * "unknown".
     */
    public static String getName( int eventId )
    {
        String name = null;
        try
        {
            name = EVENT_NAMES[ eventId ];
        }
        catch( IndexOutOfBoundsException e )
        {}

        return name == null ? "unknown" : name ;
    }
}

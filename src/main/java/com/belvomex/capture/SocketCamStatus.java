/*
 * Names the four byte status codes 0 to 3 and turns a code into its label for display. getString
 * returns a fixed fallback label for any other byte.
 */
package com.belvomex.capture;

@SuppressWarnings("WeakerAccess")
public final class SocketCamStatus {

    public static final byte ENABLE = 0;
    public static final byte DISABLE = 1;
    public static final byte NOT_SUPPORTED = 2;
    public static final byte SUPPORTED = 3;

    // throws so the class cannot be instantiated
    public SocketCamStatus() {
        throw new UnsupportedOperationException(SocketCamStatus.class.getSimpleName() +
                " is a constants class. Do not instantiate.");
    }

    /**
     * A byte outside 0..3, such as 5 or -1, gets the default label instead of an exception, so
     * callers cannot rely on getting only the four listed names.
     */
    public static String getString(byte status) {
        String statusString;
        switch (status) {
            case ENABLE:
                statusString = "ENABLE";
                break;
            case DISABLE:
                statusString = "DISABLE";
                break;
            case NOT_SUPPORTED:
                statusString = "NOT_SUPPORTED";
                break;
            case SUPPORTED:
                statusString = "SUPPORTED";
                break;
            default:
                statusString = "UNKOWN";
        }
        return statusString;
    }
}

package com.belvomex.capturecore;

/**
 * Tells whether the device of a guid may be shown to the client of the app id and handle.
 */
public interface ProxyScopeChecker
{
    boolean isInScope( String appId, String guid, int captureHandle);
}

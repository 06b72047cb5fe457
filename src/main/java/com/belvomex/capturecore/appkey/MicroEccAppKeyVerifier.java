package com.belvomex.capturecore.appkey;

/**
 * Verifies an app key, a signature over the app id and developer id, against the verifying key.
 * The project holds no verifying key, so no signature can be checked and every key is refused.
 */
public class MicroEccAppKeyVerifier
{
    public boolean isValid( boolean embedded, String appKey, String appId, String developerId)
    {
        return false;
    }
}

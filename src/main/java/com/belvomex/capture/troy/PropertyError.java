package com.belvomex.capture.troy;

import org.json.JSONObject;

/**
 * The error a reverse client returns for a property request: {"code":..}, a ScanAPI error code.
 */
public final class PropertyError {
    public final long mErrorCode;

    private PropertyError(long errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * Throws IllegalArgumentException when "code" is missing or not a number.
     */
    public static PropertyError valueOf(JSONObject jsonObject) {
        Object code = jsonObject.opt("code");
        if (!(code instanceof Number)) {
            throw new IllegalArgumentException("Property error without a numeric code");
        }
        return new PropertyError(((Number) code).longValue());
    }
}

package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

/**
 * Receives the answer to a property get or set.
 */
public interface PropertyCallback {
    /**
     * @param error null on success, else the error the service answered
     * @param property the property the service answered, or null
     */
    void onComplete(CaptureError error, Property property);
}

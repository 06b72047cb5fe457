/*
 * Declares a capture API in which every operation returns a Result holding an error flag, a
 * property and an integer handle.
 */
package com.belvomex.capture.service;

import com.belvomex.capture.Property;

public interface Capture {
    interface Result {
        boolean hasErrors();
        Property getProperty();
        int getHandle();
    }

    Result open();
    Result close(Integer configuration);
    Result openDevice(Integer configuration);
    Result getProperty(Integer configuration, Property property);
    Result setProperty(Integer configuration, Property property);
    Result waitForEvent(Integer deviceID);
}

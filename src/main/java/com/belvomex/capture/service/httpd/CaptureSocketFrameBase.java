/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.belvomex.capture.service.httpd;

public abstract class CaptureSocketFrameBase {
}

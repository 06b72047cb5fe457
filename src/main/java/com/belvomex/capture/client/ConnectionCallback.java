package com.belvomex.capture.client;

/**
 * Told of each change of a {@link CaptureClient}'s connection state. A refused connection ends in
 * {@link ConnectionState#DISCONNECTED} carrying the error.
 */
public interface ConnectionCallback {
    void onConnectionStateChanged(ConnectionState state);
}

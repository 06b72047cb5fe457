package com.belvomex.capture.rpc;

/**
 * Gives the request a transport sends on each poll for events.
 */
public interface RpcPollingRequestGenerator {
    /**
     * @return the rendered request, or null to send nothing
     */
    String getPollingRequest();
}

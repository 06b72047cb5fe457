/*
 * Pairs a random UUID string with a device proxy; getClient and getDeviceHandle read the proxy
 * through value.get(), giving null or 0 when it is missing, as for NONE.
 */
package com.belvomex.capturecore;

import java.util.UUID;

public class Ownership extends WeakPair<String, DeviceProxy> {

    public final static Ownership NONE = new Ownership(null);

    public Ownership(DeviceProxy deviceProxy) {
        super(UUID.randomUUID().toString(), deviceProxy);
    }

    public ClientProxy getClient() {
        DeviceProxy deviceProxy = value.get();
        return (deviceProxy != null) ? deviceProxy.getClientProxy() : null;
    }

    public int getDeviceHandle() {
        DeviceProxy deviceProxy = value.get();
        return (deviceProxy != null) ? deviceProxy.getHandle() : 0;
    }
}

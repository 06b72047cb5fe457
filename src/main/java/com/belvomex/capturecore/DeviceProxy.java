package com.belvomex.capturecore;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * A device opened by a client. It takes the ownership of the device when it is made, and gives
 * it back when it is released.
 */
public class DeviceProxy extends BaseScanApiProxy
{
    private static final String TAG = DeviceProxy.class.getSimpleName();

    final private WeakReference<ClientProxy> clientRef;
    final private ScanApiDevice device;
    final private Ownership ownership;

    public DeviceProxy( int handle, ScanApiDevice device, ClientProxy client)
    {
        super( handle, device.getApi());
        this.clientRef = new WeakReference<>( client);
        this.device = device;
        this.ownership = device.registerOwner( this);
    }

    public ClientProxy getClientProxy()
    {
        return clientRef.get();
    }

    public String getDeviceGuid()
    {
        return device.getGuid();
    }

    public long getDeviceType()
    {
        return device.getType();
    }

    public void releaseDevice()
    {
        device.unregisterOwner( ownership);
    }

    @Override
    protected void logApiRefIsNull()
    {
        Log.e( TAG, "The device of handle " + handle + " has disappeared");
    }
}

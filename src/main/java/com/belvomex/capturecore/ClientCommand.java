package com.belvomex.capturecore;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;

import java.lang.ref.WeakReference;

/**
 * A property request of a client, sent through the proxy of the handle it was made on. For a
 * device handle the client owning the device is given: once that client is gone the command has
 * no device to go to.
 */
public class ClientCommand extends BaseCommand
{
    final private ScanApiProxy proxy;
    final private Command.Callback callback;
    final private WeakReference<ClientProxy> deviceClient;
    final private boolean forDevice;

    public ClientCommand( ScanApiProxy proxy,
                          int type,
                          ISktScanObject data,
                          Command.Callback callback,
                          ClientProxy deviceClient)
    {
        super( type, data);
        this.proxy = proxy;
        this.callback = callback;
        this.forDevice = deviceClient != null;
        this.deviceClient = new WeakReference<>( deviceClient);
    }

    @Override
    protected Command.Callback getCallback()
    {
        return callback;
    }

    @Override
    protected ISktScanDevice getScanApi()
    {
        if( forDevice && deviceClient.get() == null)
        {
            return null;
        }
        return proxy.getScanApi();
    }
}

package com.belvomex.capturecore;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;

import java.lang.ref.WeakReference;

/**
 * A command that reaches its device through a weak reference, so a queued command does not keep
 * the device alive.
 */
public class ServiceCommand extends BaseCommand
{
    final private WeakReference<ISktScanDevice> api;
    final private Command.Callback callback;

    /**
     * create a service command
     * @param api the scan api device to use
     * @param type type of command
     * @param data command data
     * @param callback the callback of the command
     */
    public ServiceCommand( ISktScanDevice api,
                           int                type,
                           ISktScanObject     data,
                           Command.Callback   callback
    )
    {
        super( type, data );
        this.api = new WeakReference<>( api );
        this.callback = callback;
    }

    @Override
    protected Command.Callback getCallback()
    {
        return callback;
    }

    @Override
    protected ISktScanDevice getScanApi()
    {
        // Returns null once the device has been collected, and callers must handle that.
        return api.get();
    }
}

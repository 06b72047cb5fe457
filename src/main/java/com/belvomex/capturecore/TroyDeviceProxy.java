/*
 * Wraps one scan device for a reverse client. The constructor copies the client's app id, scope
 * and capture handle and the device's guid and type, so later changes to those objects are not
 * seen here. Scan objects are buffered in a thread-safe first-in first-out queue, and property
 * requests are forwarded to the reverse client. Both the client and the device are held only
 * weakly, so forwarding fails once the client is cleared or garbage collected.
 */
package com.belvomex.capturecore;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapicore.TSktScanObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TroyDeviceProxy extends BaseScanApiProxy
{
    /**
     * Weak, so this proxy does not keep the reverse client alive; it becomes null after
     * removeReverseClient or collection.
     */
    final private WeakReference<ReverseClientProxy>    reverseClient;
    /**
     * The queue is unbounded and safe for concurrent add and poll.
     */
    final private ConcurrentLinkedQueue<ISktScanObject> responseOrEventQueue =
            new ConcurrentLinkedQueue<>();
    final private WeakReference<ScanApiDevice> deviceRef;
    protected String appId;
    protected ExtensionScope scope;
    protected String guid;
    protected long  type;
    protected int captureHandle;

    public TroyDeviceProxy(   int handle,
            ScanApiDevice dev,
            ReverseClientProxy reverseClient
    )
    {
        // dev must be non-null, since its API is read here before anything else.
        super( handle, dev.getApi() );
        this.reverseClient = new WeakReference<>( reverseClient );
        this.deviceRef = new WeakReference<>( dev );
        appId= reverseClient.getAppId();
        scope = reverseClient.getScope();
        guid = dev.getGuid();
        type = dev.getType();
        captureHandle = reverseClient.getCaptureHandle();
    }

    /**
     * Always returns 0, whatever is queued.
     */
    public long addResponseOrEvent( ISktScanObject object )
    {
        responseOrEventQueue.add( object );

        return 0L;
    }

    /**
     * Left empty, so this proxy does nothing when the base reports a missing API reference.
     */
    @Override protected void logApiRefIsNull() {}

    public String getAppId()
    {
        return appId;
    }

    public int getCaptureHandle()
    {
        return captureHandle;
    }

    public String getGuid()
    {
        return guid;
    }

    public ReverseClientProxy getReverseClientProxy()
    {
        return reverseClient.get();
    }

    public ExtensionScope getScope()
    {
        return scope;
    }

    public void removeReverseClient()
    {
        reverseClient.clear();
    }

    /**
     * Returns the oldest queued object, or null when the queue is empty.
     */
    public ISktScanObject retrieveResponseOrEvent()
    {
        return responseOrEventQueue.poll();
    }

    public long sendProperty( boolean get, ISktScanObject object )
    {
        // read the weak reference once so it cannot be cleared between check and use
        ReverseClientProxy client = reverseClient.get();
        if( client == null )
        {
            return CaptureError.ESKT_NOTAVAILABLE;
        }
        // object must be a TSktScanObject, or the cast throws ClassCastException.
        return client.enqueueTroyProperty(
                get,
                getHandle(),
                (TSktScanObject) object
        );
    }
}

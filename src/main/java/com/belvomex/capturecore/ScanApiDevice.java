package com.belvomex.capturecore;

import com.belvomex.capture.Event;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapicore.Convert;
import com.belvomex.utils.ErrorOrResponse;

import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Wraps one scanner and its owners. The head of ownershipStack is the current owner, and the
 * owners below it get the device back when the ones above leave.
 */
public class ScanApiDevice
{
    private static final String TAG = "ScanApiDevice";

    final private ISktScanDevice device;
    final private String uuid;
    final private long type;
    private String name;
    final private Deque<Ownership> ownershipStack;

    // creates a ScanApiDevice
    public ScanApiDevice( ISktScanDevice device,
                          String guid, long type,
                          String name)
    {
        this.device = device;
        this.uuid = guid;
        this.type = type;
        this.name = name;
        // A blocking deque is thread-safe, so registering, unregistering and broadcasting can run
        // on different threads. push and peekFirst both use the head.
        this.ownershipStack = new LinkedBlockingDeque<>();
    }

    /**
     * Pops owners whose client is null until a live owner is at the head or the stack is empty.
     * Only that live head is notified, and only when notifyClient is true.
     */
    private void cleanupOwnership( boolean notifyClient )
    {
        while( !ownershipStack.isEmpty() )
        {
            Ownership owner = getCurrentOwner();
            ClientProxy client = owner.getClient();
            if( client == null )
            {
                ownershipStack.pop();
            }
            else
            {
                if ( notifyClient )
                {
                    sendOwnershipEventToClient( client,
                            owner.getDeviceHandle(),
                            owner.key );
                }
                break;
            }
        }
    }

    /**
     * Id 10 matches the "device ownership" entry in EventUtils.EVENT_NAMES.
     */
    private Event createOwnershipEvent( String key )
    {
        return Event.create( Event.DEVICE_OWNERSHIP, key );
    }

    private boolean currentOwnerIsExpired()
    {
        Ownership owner = getCurrentOwner();
        return owner.getClient() == null;
    }

    private Ownership getCurrentOwner()
    {
        // Returns Ownership.NONE rather than null when no owner is registered.
        return ownershipStack.isEmpty() ?
                Ownership.NONE :
                ownershipStack.peekFirst();
    }

    private boolean isCurrentOwner(Ownership owner)
    {
        Ownership currentOwner = getCurrentOwner();
        // Compares by identity, so only the same Ownership instance counts.
        return currentOwner == owner;
    }

    private void sendOwnershipEventToClient(final ClientProxy client,
                                            final int deviceHandle,
                                            String                lease)
    {
        final Event event = createOwnershipEvent( lease );
        // Each event gets its own Timer, and the event is enqueued on that timer thread after 20
        // ms, not on the calling thread.
        final Timer timer = new Timer();
        timer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                ErrorOrResponse.Response errorOrResponse =
                        new ErrorOrResponse.Response( event );
                client.enqueueEvent(
                        errorOrResponse,
                        deviceHandle );
                timer.cancel();
            }
        }, 20);
    }

    /**
     * notifies all the clients
     * which have open handles to that device
     */
    public void broadcast( ISktScanObject response )
    {
        // Every stacked owner with a live client receives the event, not only the current owner.
        for( Ownership owner : ownershipStack)
        {
            int devHandle = owner.getDeviceHandle();
            ClientProxy client = owner.getClient();
            if( client != null )
            {
                // Each client gets its own converted event.
                ErrorOrResponse<Long, Event> event = Convert.toCaptureEventFromSktScan( response );
                client.enqueueEvent( event, devHandle );
            }
        }
    }

    public ISktScanDevice getApi()
    {
        return device;
    }

    /**
     * returns the GUID unique identifier for that device
     * @return the GUID
     */
    public String getGuid()
    {
        return uuid;
    }
    /**
     *
     * @return the name of the device
     */
    public String getName()
    {
        return name;
    }

    /**
     *
     * @return the type of device
     */
    public long getType()
    {
        return type;
    }

    /**
     * enqueue back the response to the owner of the device
     * @param response the response object from scanapi
     */
    public void notifyOwner( ISktScanObject response )
    {
        // Only the head owner gets the response. With an empty stack this reads Ownership.NONE.
        Ownership owner = getCurrentOwner();
        int devHandle = owner.getDeviceHandle();
        ClientProxy client = owner.getClient();
        if( client != null )
        {
            ErrorOrResponse<Long, Event> event = Convert.toCaptureEventFromSktScan( response );
            client.enqueueEvent( event, devHandle );
        }
    }

    /**
     * add the device proxy to the device ownership stack and
     * notify the new proxy that he is the owner
     * and notify the previous owner that he lost the ownership
     * @param proxy the proxy that will have the device ownership
     *              on the device
     * @return the ownership of the device which is registered
     */
    public Ownership registerOwner( DeviceProxy proxy )
    {
        // These stay null and 0 when the stack is empty, so no previous owner is notified.
        ClientProxy prevClient = null;
        int         prevHandle = 0;

        if( !ownershipStack.isEmpty() )
        {
            Ownership prevOwner = getCurrentOwner();
            prevHandle = prevOwner.getDeviceHandle();
            prevClient = prevOwner.getClient();
            if( prevClient == null )
            {
                // Drops expired owners without notifying anyone. prevClient stays null, so the
                // branch below is skipped.
                cleanupOwnership( false );
            }
        }

        Ownership currentOwner = new Ownership( proxy );
        ClientProxy client = proxy.getClientProxy();

        if( client != null && prevClient != null )
        {
            // check whether the previous owner and the new owner
            // have the same appID assigned
            // if that's the case, we consider that it's the
            // same app using different clients accessing the device
            // then we replace the previous handle in the stack
            // with the new handle
            if ( client.getAppId().equals( prevClient.getAppId() ) )
            {
                // The same app replaces its own entry and gets no ownership event for the old
                // handle. The head is still the previous owner here, because no cleanup ran.
                ownershipStack.remove( getCurrentOwner() );
            }
            else
            {
                // A different app's previous owner stays in the stack below the new one and is
                // sent an ownership event with this fixed key.
                sendOwnershipEventToClient(
                        prevClient,
                        prevHandle,
                        "00000000-0000-0000-0000-000000000000"
                );
            }
        }

        // send the lease event first, then
        // place the device as the new current client/owner
        if( client != null )
        {
            // send the device handle and not that of the client
            sendOwnershipEventToClient( client,
                                        proxy.getHandle(),
                                        currentOwner.key );
            // The owner is pushed only when it has a client. Otherwise the returned Ownership is
            // never in the stack.
            ownershipStack.push( currentOwner );
        }
        return currentOwner;
    }

    /**
     * set the device name
     * @param name the name of the device
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * removes the owner from the ownership stack of the device
     * @param owner the ownership to remove from the stack
     */
    public void unregisterOwner(
            Ownership owner
    )
    {
        // here either the removed owner was the current owner OR
        // the current owner has expired
        boolean currentOwnerChanges =
                isCurrentOwner( owner ) ||
                currentOwnerIsExpired();


        // remove the proxy from the stacked owner of the device
        ownershipStack.removeFirstOccurrence( owner );

        // notify the new owner that it is owning the stack of the
        // device
        cleanupOwnership( currentOwnerChanges );
    }
}

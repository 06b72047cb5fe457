/*
 * Connects an application to the Capture service through an RpcClient and turns the service's
 * callbacks into connection-state changes, device tracking and listener events. The constructor
 * freezes the configuration, then picks an embedded RPC client found by reflection or falls back
 * to an HTTP one, with this object as its listener in both cases. connect starts a connection with
 * bounded retries whose delay grows each time. onConnected, onConnectionFailure and onDisconnected
 * replace an immutable ConnectionState that is pushed to the ConnectionCallback. onNotification
 * routes service events by id into a DeviceRegistry shared with the device state callbacks, and
 * forwards data, errors and state to the Listener.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capture.types.DiscoveredDevice;
import com.belvomex.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CaptureClient establishes a connection manages
 * the communication with the Capture service.
 *
 * A {@link CaptureClient} communicates in two way:
 * <ul>
 *   <li>pull: call any of the properties methods: {@link #getProperty(Property, PropertyCallback)}, {@link #setProperty(Property, PropertyCallback)}</li>
 *   <li>push: implement {@link Listener} to receive the pushed events from Capture</li>
 * </ul>
 */
public final class CaptureClient implements RpcClient.Listener,
        DeviceClient.StateListener {

    /**
     * Null alias used to clear reasonForDisconnection once a disconnection has been reported.
     */
    private static final CaptureError NO_ERROR = null;
    private static final Logger log = Logger.getLogger(CaptureClient.class.getName());
    /**
     * onError answers error code -47 with a SerialPorts recovery at most this many times; later
     * ones only report the error through the connection state.
     */
    private int restartListenerCount = 2;
    /**
     * Number of recoveries started so far; onError only ever increases it, so the cap applies
     * across the client's lifetime.
     */
    private int restartListenerCounter = 0;
    private final Configuration.FinalConfiguration config;
    private final RpcClient rpcClient;
    private final DeviceRegistry deviceClientList;
    /**
     * Ownership keys by handle that came before the open answer gave a device that handle; the
     * device takes its key when it registers. Guarded by deviceClientList.
     */
    private final Map<Integer, String> unclaimedOwnership = new HashMap<>();
    /**
     * Immutable snapshot that is replaced on each transition; isConnected reads it.
     */
    private ConnectionState connectionState;
    private ConnectionCallback connectionStateListener;
    /**
     * Attempts made in the current connect call, counted in establishRpcConnection and compared
     * against maxRetries to decide whether to retry.
     */
    private int connectionAttempts;
    private int maxRetries;
    private boolean usingEmbeddedCapture;
    /**
     * Handle given by onConnected and reset to 0 by onDisconnected.
     */
    private int mHandle;
    /**
     * Error recorded by onConnectionFailure so that the DISCONNECTED state reports it;
     * onDisconnected clears it after use.
     */
    private CaptureError reasonForDisconnection;

    public interface Listener {
        void onError(CaptureError captureError);

        void onData(DataEvent dataEvent);

        void onDeviceStateEvent(DeviceStateEvent deviceStateEvent);

        void onDeviceManagerStateEvent(DeviceManagerStateEvent deviceManagerStateEvent);

    }
    private Listener listener;

    public interface DiscoveryListener {
        /**
         * Called when a new device has been discovered
         * @param event containing the discovered device
         */
        void onDeviceDiscovered(DeviceDiscoveryEvent event);

        /**
         * Called when the device discovery is completed
         */
        void onDiscoveryCompleted(DeviceDiscoveryCompleteEvent event);
    }
    private DiscoveryListener discoveryListener;

    /**
     * Convenience constructor
     */
    public CaptureClient(AppKey appKey) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this(new Configuration().appKey(appKey));
    }

    /**
     * Package-level entry point that lets the SerialPorts callbacks change this client's state
     * without making updateConnectionState public.
     */
    static void updateConnectionStateOf(CaptureClient client, int state, CaptureError reason) {
        client.updateConnectionState(state, reason);
    }

    static Logger getLog() {
        return log;
    }

    public CaptureClient(Configuration configuration) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        this.log.fine("CaptureClient() called with: configuration = [" + configuration + "]");

        // Taken before newDefaultRpcClient runs, because that method reads config.context.
        config = configuration.makeFinal();

        // As a side effect this also sets usingEmbeddedCapture.
        this.rpcClient = newDefaultRpcClient();

        deviceClientList = new DeviceRegistry();
        connectionState = new ConnectionState();

        configureLogging(config.logLevels);
    }

    /**
     * An empty map lowers the whole com.belvomex logger tree to SEVERE. Otherwise only the
     * listed loggers are changed.
     */
    private void configureLogging(Map<String, Level> levels) {
        if (levels.isEmpty()) {
            Logger.getLogger("com.belvomex").setLevel(Level.SEVERE);
        }
        for (Map.Entry<String, Level> entry : levels.entrySet()) {
            Logger.getLogger(entry.getKey()).setLevel(entry.getValue());
        }
    }

    private void updateConnectionState(int state, CaptureError reason) {
        this.log.fine("updateConnectionState");
        // transitionTo builds a new state carrying the reason; it becomes current in
        // notifyConnectionStateListener.
        notifyConnectionStateListener(connectionState.transitionTo(state, reason));
    }

    public void connect(ConnectionCallback callback) {
        connect(0, callback);
    }

    /**
     * maxRetries counts the extra attempts after the first. With retries 2, the service can be
     * tried three times, waiting 100 ms and then 200 ms between attempts, before the failure is
     * reported.
     */
    public void connect(int retries, ConnectionCallback listener) {
        this.log.fine("connect() called with: maxRetries = [" + retries + "], callback = [" + listener + "]");

        this.maxRetries = retries;
        connectionStateListener = listener;

        // The CONNECTING state reaches the callback set on the line above before any attempt
        // starts. Attempts are reset because an earlier connect or onConnected may have left a
        // large count.
        updateConnectionState(ConnectionState.CONNECTING);
        connectionAttempts = 0;
        establishRpcConnection();
    }

    /**
     * Disconnects the client.
     */
    public void disconnect() {
        log.fine("disconnect() called");
        // If the RPC link is up, the state only moves to DISCONNECTING here, and
        // rpcClient.disconnect is asked to close the link. Otherwise onDisconnected is run
        // directly, which clears the devices and reports DISCONNECTED with any stored reason.
        if (rpcClient.isConnected()) {
            updateConnectionState(ConnectionState.DISCONNECTING, reasonForDisconnection);

            rpcClient.disconnect();
        } else {
            onDisconnected();
        }
    }

    /**
     * Obtain the Capture version.
     */
    public void getCaptureVersion(PropertyCallback callback) {
        // When the client is not connected, the request is dropped and the callback is never
        // called; getSocketCamStatus and setSocketCamStatus behave the same way.
        if (!isConnected()) return;

        final Property request = Property.create(Property.CAPTURE_VERSION);
        rpcClient.getProperty(request, new PropertyCallbackAdapter(callback));
    }

    public Object getContext() {
        this.log.fine("getConfiguration : " + this.config);
        return this.config.context;
    }

    /**
     * Returns the list of {@link DeviceClient} that have been registered
     */
    public Collection<DeviceClient> getDeviceClientList() {
        return this.deviceClientList.getDevices();
    }

    /**
     * Returns the client unique handle
     * @return the handle
     */
    public int getHandle() {
        return mHandle;
    }

    /**
     * Obtain a property to the Capture service.
     */
    public void getProperty(Property request, PropertyCallback callback) {
        // Unlike getCaptureVersion, no connection check is made here; the request goes straight to
        // the RPC client.
        rpcClient.getProperty(request, new PropertyCallbackAdapter(callback));
    }

    public void getSocketCamStatus(PropertyCallback callback) {
        if (!isConnected()) return;

        final Property request = Property.create(Property.SOCKETCAM_STATUS);
        rpcClient.getProperty(request, new PropertyCallbackAdapter(callback));
    }

    /**
     * Returns true if the state is CONNECTED or READY
     */
    public boolean isConnected() {
        return connectionState.isConnected();
    }

    public boolean isUsingEmbeddedCapture() {
        return usingEmbeddedCapture;
    }

    /**
     * Creates the RpcClient with Embedded Capture when it is available, the context is set
     * and the Capture Companion app is not installed; otherwise it uses the Companion
     */
    public RpcClient newDefaultRpcClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.log.fine("create newDefaultRpcClient");
        try {

            // Throwing IllegalAccessException here and further down is how the code leaves the try
            // block and reaches the Companion fallback at the end.
            if (this.config.context == null) {
                log.warning("Embedded Capture needs the app context. Use CaptureClient(config) constructor with context set in the config.");
                throw new IllegalAccessException("Context is null. Use default Client");
            }

            // If the embedded core is not on the classpath, this lookup throws
            // ClassNotFoundException, which selects the Companion client.
            Class cls = Class.forName("com.belvomex.capture.embeddedcapturecore.EmbeddedCaptureManager");

            Method isCompanionInstalledMethod = cls.getMethod("isCompanionInstalled", Object.class);

            Object ecManager = cls.getDeclaredConstructor().newInstance();

            Boolean isCompanionInstalled = (Boolean) isCompanionInstalledMethod.invoke(ecManager, this.config.context);
            if (isCompanionInstalled) {
                this.log.fine("Throwing new IllegalAccessException for companion");
                throw new IllegalAccessException("Companion is installed. Use Companion");
            }

            Class[] cArg = new Class[2];
            cArg[0] = Object.class;
            cArg[1] = RpcClient.Listener.class;

            cls = Class.forName("com.belvomex.capture.embeddedcapturecore.RpcClientFactory");

            Method CreateRpcClientMethod = cls.getMethod("CreateRpcClient", cArg);
            // A static factory call (null target). This client is passed as the
            // RpcClient.Listener, so connection and notification callbacks come back here.
            Object rpcClient = CreateRpcClientMethod.invoke(null, this.config.context, this);

            usingEmbeddedCapture = true;
            log.info("Using Embedded Service");
            return (RpcClient) rpcClient;
        } catch (ClassNotFoundException e) {
            this.log.fine("ClassNotFoundException : use Companion");
        } catch (IllegalAccessException e) {
            this.log.fine("IllegalAccessException : use Companion");
        } catch (InvocationTargetException e) {
            this.log.fine("InvocationTargetException : use Companion");
        } catch (InstantiationException e) {
            this.log.fine("InstantiationException : use Companion");
        } catch (NoSuchMethodException e) {
            this.log.fine("NoSuchMethodException : use Companion");
        }

        log.info("Using the Companion Service");
        usingEmbeddedCapture = false;
        // The HTTP client also gets this object as its listener.
        return new HttpRpcClient.Builder().setListener(this).build();
    }

    @Override
    public void onConnected(int handle) {
        this.log.fine("onConnected() called");

        // connectionAttempts >= maxRetries now so we won't retry in the event of failure
        // that could occur right after the connection is established
        connectionAttempts = maxRetries + 1;

        // Stored before the state change, so a callback that reads getHandle sees the new handle.
        mHandle = handle;
        updateConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void onConnectionFailure(RpcError e) {
        this.log.fine("onConnectionFailure() called " + e.getCode() + " " + e.getMessage() );
        // Only the SERVICE_NOT_RUNNING code is retried. Any other failure, or a retry that
        // retryRpcConnection refuses, records the error and disconnects.
        if ( e.getCode() == CaptureError.SERVICE_NOT_RUNNING ) {
            if ( retryRpcConnection() ) {
                return;
            }
        }

        // Stored first, so that onDisconnected, reached through disconnect, reports the
        // DISCONNECTED state with this error.
        reasonForDisconnection = new CaptureError(e);

        disconnect();
    }

    @Override
    public void onDeviceDiscovered(DeviceClient device) {
        // The listener from setDiscoveryListener is called directly, so it must be set before
        // discovery events arrive.
        discoveryListener.onDeviceDiscovered(new DeviceDiscoveryEvent(device));
    }

    @Override
    public void onDeviceStateChange(DeviceClient device, DeviceState deviceState) {
        // A device reaching state 4 or 8 (camera scanners go from 2 straight to 8) is registered
        // by its handle before the listener is told, so its events find it.
        String owner = null;
        // Other state values skip registration, so any ownership key for this handle stays in
        // unclaimedOwnership.
        if (deviceState.intValue() == 4 || deviceState.intValue() == 8) {
            // Registration and key claiming share this lock with notification 10. Whichever runs
            // first, the key is either parked there and claimed here, or applied directly there.
            synchronized (deviceClientList) {
                deviceClientList.registerDevice(device);
                owner = unclaimedOwnership.remove(device.getHandle());
            }
        }

        // Devices whose class type is 1 go to the manager callback; all others go to the device
        // callback.
        if (DeviceType.retrieveClassType(device.getDeviceType()) == 1) {
            listener.onDeviceManagerStateEvent(new DeviceManagerStateEvent(device, deviceState));
        } else {
            listener.onDeviceStateEvent(new DeviceStateEvent(device, deviceState));
        }
        // The parked key is applied only after the listener has seen the new state.
        if (owner != null) {
            device.updateOwnership(owner);
        }
    }

    @Override
    public void onDisconnected() {
        this.log.fine("onDisconnected() called");

        // The registry is emptied before DISCONNECTED is reported, so listeners see no stale
        // devices.
        deviceClientList.removeAll();
        updateConnectionState(ConnectionState.DISCONNECTED, reasonForDisconnection);
        // Cleared after use, so a later disconnect without a failure reports no error.
        reasonForDisconnection = NO_ERROR;

        mHandle = 0;
    }

    @Override
    public void onError(RpcError rpcError) {

        CaptureError captureError = new CaptureError(rpcError);

        this.log.fine("onError:  called with: rpcError = [" + captureError.getCode() + "]");

        // Code -47 starts the SerialPorts recovery instead of reaching the listener. The first two
        // occurrences raise the counter to 1 and then 2, and each reads the SerialPorts
        // configuration. The third and every later one find 2 == 2 and only report CONNECTED
        // carrying the error.
        if (captureError.getCode() == -47) {

            this.log.fine("onError:  restartListenerCounter = " + this.restartListenerCounter);

            if (restartListenerCounter == restartListenerCount) {
                updateConnectionState(ConnectionState.CONNECTED, captureError);
            } else {
                restartListenerCounter++;
                final Property property = Property.create(
                        Property.CONFIGURATION,
                        "SerialPorts" );
                getProperty(
                        property,
                        new SerialPortsRecoveryCallback( this, captureError ) );
            }

        } else if (listener != null) {
            listener.onError(captureError);
        }
    }

    @Override
    public void onNotification(Notification notification) throws JSONException {
        this.log.fine("onNotification() called with: notification = [" + notification + "]");
        // The notification's handle, not the event's device, picks the device for events 5 to 8
        // and 10.
        final int handle = notification.handle;
        final Event event = notification.event;
        // Events without a payload are ignored, as are ids with no case below.
        if ( event == null ) {
            return;
        }
        final int eventId = event.getId();
        switch(eventId) {
            case 1:
                handleDeviceArrival( event );
                break;

            case 2:
            case 12:
                // Removal uses the device carried in the event rather than the notification
                // handle.
                deviceClientList.removeDevice( event.device );
                break;

            case 6:
            case 7:
            case 8:
                DeviceClient deviceClient = deviceClientList.getByHandle( handle );
                deviceClient.dispatch( event );
                break;

            case 9:
                updateConnectionState(ConnectionState.READY);
                break;

            case 10:
                // The event's string becomes the device's ownership value.
                final String trigger = event.getString();
                DeviceClient device;
                // The service sends it while it opens the device, so it can come before the open
                // answer: then it waits for the device with that handle.
                synchronized (deviceClientList) {
                    device = deviceClientList.getByHandle( handle );
                    if (device == DeviceClient.NONE) {
                        unclaimedOwnership.put(handle, trigger);
                    }
                }
                device.updateOwnership( trigger );
                return;

            case 5:
                // The device handles the event before the listener receives the DataEvent built
                // from the decoded data.
                DeviceClient deviceFromData = deviceClientList.getByHandle( handle );
                deviceFromData.dispatch( event );

                DataEvent dataEvent = new DataEvent( deviceFromData, event.getDecodedData() );

                listener.onData( dataEvent );

                break;

            case 11:
                // Built the same way as in handleDeviceArrival, from the event's device.
                DeviceClient managerToAdd = new DeviceClient( event.device, this.rpcClient, this );
                deviceClientList.addDevice( managerToAdd );
                break;

            case 13:
                // The event string is parsed as a JSON object; a malformed one throws
                // JSONException out of this method.
                DiscoveredDevice discoveredDevice = DiscoveredDevice.valueOf(new JSONObject(event.getString()));

                DeviceClient deviceClientDiscovered = new DeviceClient(
                        discoveredDevice,
                        this.rpcClient,
                        this );

                // This DeviceClient is not added to the registry here.
                deviceClientDiscovered.updateDeviceDiscovered();
                break;

            case 14:
                // The listener from setDiscoveryListener is called directly, so it must be set
                // before this event arrives.
                discoveryListener.onDiscoveryCompleted(new DeviceDiscoveryCompleteEvent(true));
                break;
        }
    }

    public void setDiscoveryListener(DiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    public void setListener( Listener clientListener ) {
        this.log.fine("setListener() called with: listener = [" + clientListener + "]");
        this.listener = clientListener;
    }

    /**
     * Update a property value to the Capture service.
     *
     * @param property a property
     * @param callback the callback that will receive the response once available
     * */
    public void setProperty(Property property, PropertyCallback callback) {
        rpcClient.setProperty( property, new PropertyCallbackAdapter( callback ) );
    }

    public void setSocketCamStatus( byte bValue, PropertyCallback callback) {
        if (!isConnected()) return;

        final Property request = Property.create(Property.SOCKETCAM_STATUS, bValue);
        rpcClient.setProperty(request, new PropertyCallbackAdapter(callback));
    }

    @Override
    public String toString() {
        return "client handle= " + getHandle() + " ";
    }

    private void handleDeviceArrival(Event event) {
        log.fine("SocketCam:  open device is successful : device = " + event.device.getType());

        deviceClientList.addDevice(new DeviceClient(event.device, rpcClient, this));

    }

    private void establishRpcConnection() {
        // Counted before the call, so the first attempt of a connect is number 1 and the retry
        // delay starts at 100 ms.
        connectionAttempts += 1;
        rpcClient.connect(config.appKey);
    }

    private void notifyConnectionStateListener(ConnectionState newState) {
        this.log.fine("notifyConnectionStateListener");
        // Stored before the callback runs, so isConnected called from within the callback sees the
        // new state.
        connectionState = newState;

        if (connectionStateListener != null) {
            connectionStateListener.onConnectionStateChanged(newState);
        }
    }

    private boolean retryRpcConnection() {
        try {
            if (connectionAttempts <= maxRetries) {
                // The delay grows linearly: attempt 1 waits 100 ms and attempt 3 waits 300 ms. The
                // sleep blocks the thread that delivered the failure.
                int delay = connectionAttempts * 100;

                log.finer(StringUtils.format("Retrying connection after %d millisecond delay", delay));

                Thread.sleep(delay);

                establishRpcConnection();

                return true;
            } else {
                log.finer("Not retrying connection");
                if (connectionAttempts >= maxRetries) {
                    log.finer(StringUtils.format("Still unable to connect after %d retries", maxRetries));
                }
            }
        } catch (InterruptedException e) {
            // pass
        }

        return false;
    }

    /**
     * No error is attached, so moving to CONNECTING, CONNECTED or READY drops any earlier error.
     */
    private void updateConnectionState(int state) {
        notifyConnectionStateListener(connectionState.transitionTo(state));
    }
}

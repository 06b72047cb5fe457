package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capture.types.DiscoveredDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A device handle that allows client to interact with a specific {@link Device}.
 */
public final class DeviceClient implements Serializable {

    private static final Logger log = Logger.getLogger(DeviceClient.class.getName());

    /**
     * Initial and reset value of ownershipGuid. getDeviceState treats a device holding this value
     * as having no ownership assigned.
     */
    private static final String OWNERSHIP_NULL_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * A {@link DeviceClient} that represents nothing.
     * <p>
     * A client has {@code NONE} if it does not correspond to any scanner device.
     */
    public static final DeviceClient NONE = new DeviceClient(Device.NONE, null, null, true);

    /**
     * No-op callback for requests whose result nobody reads, such as feedback and event
     * subscription.
     */
    private final PropertyCallback ignoreResult = new PropertyCallback() {
        @Override
        public void onComplete(CaptureError error, Property property) { }
    };

    /**
     * Descriptor object of the scanner.
     */
    private final Device device;
    /**
     * RPC client for performing operations
     */
    private final RpcClient client;
    /**
     * Mapping for each event id to a list of corresponding event listeners.
     */
    private final Map<Integer, List<DeviceEventListener>> eventListenerMap;
    /**
     * State listener give client a way to monitor this device for... the state.
     */
    private final StateListener listener;

    /**
     * 0 means no open handle. It starts at 0, gone() resets it, and close() resets it once the
     * server responds. getDeviceState reports 2 while it is 0.
     */
    private volatile int handle = 0;

    /**
     * Ownership of this device assigned by the server.
     */
    private volatile String ownershipGuid = OWNERSHIP_NULL_GUID;

    /**
     * Is this device gone? If so, any change to this device should be ignored.
     */
    private volatile boolean gone = false;

    /**
     * Device discovered from discovery service, if any.
     */
    private DiscoveredDevice discoveredDevice;

    /**
     * Constructs a {@link DeviceClient} for communicating with scanner device described by
     * {@code device}.
     *
     * @param device descriptor of the scanner
     * @param client {@link RpcClient} which communicates with Capture
     * @param listener listener for client for tracking state changes of this device
     * @param gone {@code true} if this device is gone. Useful for making instances like
     *                        {@link DeviceClient#NONE}, otherwise, change this device should be
     *                        ignored.
     */
    private DeviceClient(Device device, RpcClient client,
                         StateListener listener,
                         boolean gone) {
        // NONE passes a null client and listener with gone set to true, so getProperty and
        // setProperty return before touching the client.
        this.gone = gone;
        this.device = device;
        this.client = client;
        this.listener = listener;
        this.eventListenerMap = new HashMap<Integer, List<DeviceEventListener>>();
    }

    /**
     * Construct a {@link DeviceClient} from a {@link Device} descriptor and notify {@link
     * StateListener} for initial state of this device.
     *
     * @param device device descriptor
     * @param client {@link RpcClient} for communicating with Capture
     * @param listener listener for device state changying
     */
    public DeviceClient(Device device, RpcClient client,
                        StateListener listener) {
        this(device, client, listener, false);
        // Runs after all fields are set. A fresh device has gone false and handle 0, so the
        // listener first sees state 2.
        notifyConnectionStateChanged();
    }

    /**
     * Construct a {@link DeviceClient} from a {@link DiscoveredDevice} descriptor.
     *
     * @param discoveredDevice discovered device descriptor
     * @param client {@link RpcClient} for communicating with Capture
     * @param listener listener for device state changying
     */
    public DeviceClient(DiscoveredDevice discoveredDevice, RpcClient client,
                        StateListener listener) {
        // Sends no initial state notification, unlike the constructor taking a Device. The
        // descriptor is NONE so the accessors answer; getDiscoveredDevice describes the device.
        this(Device.NONE, client, listener, false);
        this.discoveredDevice = discoveredDevice;
    }


    /**
     * Lists are created on first use. Adding the same listener twice keeps both entries, so
     * dispatch calls it twice.
     */
    private void addListener(int eventId, DeviceEventListener eventListener) {
        List<DeviceEventListener> listeners = eventListenerMap.get(eventId);
        if (listeners == null) {
            listeners = new ArrayList<DeviceEventListener>(2);
            eventListenerMap.put(eventId, listeners);
        }
        listeners.add(eventListener);
    }

    /**
     * Invoked by {@link DeviceRegistry} when this device is gone. {@link DeviceClient} will mark
     * itself as gone and notify listeners.
     */
    void gone() {
        // Fields are assigned directly rather than through setHandle and updateOwnership, so only
        // one notification is sent. It comes after gone is true and so reports state 0.
        ownershipGuid = OWNERSHIP_NULL_GUID;
        handle = 0;
        gone = true;
        notifyConnectionStateChanged();
    }

    /**
     * @return {@code true} if this device's ownership is to be taken into account: its class type
     *         is not 1 and it is not a camera scanner
     */
    private boolean checkOwnership() {
        // Devices of class type 1 and camera scanners need no ownership GUID. For them an open
        // handle alone reaches state 8.
        return DeviceType.retrieveClassType(device.getType()) != 1
            && !DeviceType.isCameraScanner(device.type);
    }

    /**
     * Get the {@link DeviceState} of this {@link DeviceClient}.
     *
     * @return device's current state
     */
    private DeviceState getDeviceState() {
        int deviceState;

        log.fine("getDeviceState : deviceType : "+device.getType()
            +" : deviceGUID : "+device.guid
            +" : ownershipGuid "+ ownershipGuid);

        // Checks run in order of precedence: gone gives 0, no handle gives 2, open but unowned
        // ownership-checked device gives 4, anything else gives 8. A camera scanner with handle 5
        // and the null GUID gives 8.
        if (gone) {
            deviceState = 0;
        } else if (handle == 0) {
            deviceState = 2;
        } else if (OWNERSHIP_NULL_GUID.equals(ownershipGuid) && checkOwnership()) {
            deviceState = 4;
        } else {
            deviceState = 8;
        }
        return new DeviceState(deviceState);
    }

    /**
     * Notify {@link StateListener} with the {@link DeviceState} for this {@link DeviceClient}.
     */
    private void notifyConnectionStateChanged() {
        // Null only for NONE.
        if (listener != null) {
            listener.onDeviceStateChange(this, getDeviceState());
        }
    }

    /**
     * Get a property on device. The property to get is constructed with {@link Property#create} and
     * the corresponding subclass of {@link PropertyData}.
     * <p>
     * For example:
     * <pre>
     * // Create a Property that will query firmware version
     * Property p = Property.create(0x00010000);
     * device.getProperty(p, new PropertyCallback() {
     *     @Override
     *     public void onComplete(CaptureError error, Property property) {
     *        if (error.hasFailed()) {
     *            // Error retrieving firmware revision
     *        } else {
     *            // Retrieved firmware revision from Property: property.
     *        }
     *
     *     }
     * });
     * </pre>
     *
     * @param property property to get
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void getProperty(Property property, PropertyCallback callback) {
        // Once gone, the request is dropped and the callback is never invoked.
        if (gone) {
            return;
        }

        // The handle is read when the call is made. Before open() gets its response it is still 0
        // and is sent as such.
        client.getDeviceProperty(
            handle,
            property,
            new PropertyCallbackAdapter(callback)
        );
    }

    /**
     * Convenience method for {@link #getProperty} for getting firmware version. This is equivalent
     * to calling {@link #getProperty} with {@link Property#create} parameter 0x00010000;
     *
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void getFirmwareVersion(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_VERSION), callback);
    }

    /**
     * @return this device's SDK scanner device type
     */
    public int getDeviceType() {
        return device.getType();
    }

    /**
     * @return this device's name.
     */
    public String getDeviceName() {
        return device.getName();
    }

    /**
     * @return this device's unique identifier.
     */
    public String getDeviceGuid() {
        return device.guid;
    }

    public DiscoveredDevice getDiscoveredDevice() {
        return discoveredDevice;
    }

    int getHandle() {
        return handle;
    }

    /**
     * Get the device's battery level.
     *
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void getBatteryLevel(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_BATTERY_LEVEL), callback);
    }

    /**
     * Get the Power State of the device.
     *
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void getPowerState(PropertyCallback callback) {
        getProperty(Property.create(Property.DEVICE_POWER_STATE), callback);
    }

    /**
     * Get the enable/disabled status for {@code dataSourceId}
     *
     * @param dataSourceId the dataSourceId to get state for
     * @param callback {@link PropertyCallback} for receiving response
     */
    public void getDataSourceStatus(int dataSourceId, PropertyCallback callback) {
        // Reading passes only the id. Setting, in setDataSourceStatus, also passes the status.
        getProperty(
            Property.create(Property.DEVICE_DATA_SOURCE, DataSource.create(dataSourceId)),
            callback
        );
    }

    /**
     * Enable scanning for data source {@code dataSourceId}.
     *
     * @param dataSourceId the dataSourceId to enable
     * @param callback {@link PropertyCallback} for receiving response
     */
    public void enableDataSource(int dataSourceId, PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, 1, callback);
    }

    /**
     * Disable scanning for data source {@code dataSourceId}.
     *
     * @param dataSourceId the dataSourceId to disable
     * @param callback {@link PropertyCallback} for receiving response
     */
    public void disableDataSource(int dataSourceId, PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, 0, callback);
    }

    /**
     * Sets the enable/disable status for {@code dataSourceId}
     *
     * @param dataSourceId the data source id to set status to
     * @param status the status that is either 1 (enabled) or 0 (disabled)
     * @param callback the {@link PropertyCallback} that would be called when server responds.
     */
    private void setDataSourceStatus(int dataSourceId, int status, PropertyCallback callback) {
        setProperty(
            Property.create(
                Property.DEVICE_DATA_SOURCE,
                DataSource.create(dataSourceId, status)
            ),
            callback
        );
    }

    /**
     * Set property data on a device.
     *
     * @param property property with data to set
     * @param callback callback for receiving result of setting property
     */
    public void setProperty(Property property, PropertyCallback callback) {
        if (gone) {
            return;
        }

        client.setDeviceProperty(
            handle,
            property,
            new PropertyCallbackAdapter(callback)
        );
    }

    /**
     * Convenience method for triggering scanner. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 1),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void trigger(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 1),
            callback
        );
    }

    /**
     * Convenience method for triggering scanner continuously. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 5),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void triggerContinuous(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 5),
            callback
        );
    }

    /**
     * Convenience method for triggering scanner continuously. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 6),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void triggerContinuousUntilRead(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 6),
            callback
        );
    }

    /**
     * Convenience method for enabling scanner. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 3),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void triggerEnable(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 3),
            callback
        );
    }

    /**
     * Convenience method for disable scanner. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 4),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void triggerDisable(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 4),
            callback
        );
    }

    /**
     * Convenience method for stopping scanner triggering. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(1179653, (byte) 2),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void triggerStop(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_TRIGGER, (byte) 2),
            callback
        );
    }

    /**
     * Convenience method for triggering scanner feedback. Equivalent to the following, with a
     * callback that ignores the result:
     * <pre>
     *     setProperty(
     *          Property.create(1245450, feedback),
     *          callback
     *     );
     * </pre>
     *
     * @param feedback - feedback to send to the scanner
     */
    public void triggerFeedback(int feedback) {
        // The result is discarded, so callers cannot learn whether feedback failed.
        setProperty(
            Property.create(Property.DEVICE_DATA_CONFIRMATION, feedback),
            ignoreResult
        );
    }

    /**
     * Convenience method for sending specific command to the scanner. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(4456451, command),
     *          callback
     *     );
     * </pre>
     *
     * @param command - the command (as byte array) to be sent to the scanner
     * @param callback - the callback which will get the response from the scanner
     */
    public void sendSpecificCommand(byte[] command, PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_SPECIFIC, command),
            callback
        );
    }

    /**
     * Convenience method for setting the overlay. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(590105, new Object()),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving result
     */
    public void setOverlay(PropertyCallback callback) {
        setProperty(
            Property.create(Property.DEVICE_OVERLAY_VIEW, new Object()),
            callback
        );
    }


    public void setThemeSelection(byte resultFlag, PropertyCallback callback) {
        setProperty(
            Property.create(
                Property.DEVICE_THEME_SELECTION, 
                        new byte[]{(byte) (DeviceType.isNfcScanner(this.getDeviceType()) ? 2 : 4), resultFlag, resultFlag, resultFlag}),
            callback
        );
    }
    
    /**
     * Sends feedback 21 to the scanner, ignoring the result.
     */
    public void acceptData() {
        triggerFeedback(21);
    }

    /**
     * Sends feedback 42 to the scanner, ignoring the result.
     */
    public void rejectData() {
        triggerFeedback(42);
    }

    /**
     * Convenience method for enabling local acknowledgment on a device. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(131340, (byte)7),
     *          callback
     *     );
     *      setProperty(
     *          Property.create(131337, (byte)1),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void enableLocalAcknowledgment(PropertyCallback callback) {
        // Both requests share one callback counting to 2, so the caller's callback fires once,
        // after both responses. It gets the first error in arrival order, or else the last
        // response. If the device is gone neither request is sent and the callback never fires.
        CountingCallback logicalAndCallback = new CountingCallback(2, callback);
        setProperty(
            Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, (byte) 7),
            logicalAndCallback
        );
        setProperty(
            Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGMENT, (byte) 1),
            logicalAndCallback
        );
    }

    /**
     * Convenience method for disabling local acknowledgment on a device. Equivalent to:
     * <pre>
     *     setProperty(
     *          Property.create(131340, (byte)0),
     *          callback
     *     );
     *      setProperty(
     *          Property.create(131337, (byte)0),
     *          callback
     *     );
     * </pre>
     *
     * @param callback callback for receiving {@link CaptureError} and {@link Property}
     */
    public void disableLocalAcknowledgment(PropertyCallback callback) {
        // Same pairing as enableLocalAcknowledgment: one caller callback after both responses.
        CountingCallback logicalAndCallback = new CountingCallback(2, callback);
        setProperty(
            Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, (byte) 0),
            logicalAndCallback
        );
        setProperty(
            Property.create(Property.DEVICE_LOCAL_ACKNOWLEDGMENT, (byte) 0),
            logicalAndCallback
        );
    }

    /**
     * Close the current {@link DeviceClient}.
     */
    public void close() {
        // The handle keeps its old value until the response arrives. Then it is cleared on any
        // response without looking at its content, and not at all if the device is gone.
        client.closeDevice(handle, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
                setHandle(0);
            }
        });
    }

    /**
     * Open the current {@link DeviceClient}.
     */
    public void open() {
        // Opens by GUID, not by handle. The handle is stored only when the response carries a
        // result. A null result leaves the current handle unchanged.
        client.openDevice(getDeviceGuid(), new RpcRequest.Callback() {
            @Override
            @SneakyThrows
            public void onResponse(RpcResponse response) {
                final JSONObject result = response.getResult();
                if (result != null) {
                    setHandle(result.getInt("handle"));
                }
            }
        });
    }

    /**
     * This {@link DeviceClient} has been discovered. Notify client.
     */
    void updateDeviceDiscovered() {
        listener.onDeviceDiscovered(this);
    }

    /**
     * After gone, ownership changes are ignored so the state stays 0. Every accepted call
     * notifies, even when the GUID is unchanged.
     */
    void updateOwnership(String guid) {
        if (gone) {
            return;
        }
        ownershipGuid = guid;
        notifyConnectionStateChanged();
    }

    /**
     * Same rule as updateOwnership: ignored after gone, and every accepted call notifies.
     */
    void setHandle(int handle) {
        if (gone) {
            return;
        }
        this.handle = handle;
        notifyConnectionStateChanged();
    }

    void dispatch(Event event) {
        log.fine("dispatch() called with: event = [" + event + "]");

        // Only listeners registered by subscribe for this event id are called. Unknown ids reach
        // nobody.
        List<DeviceEventListener> listeners = eventListenerMap.get(event.id);
        if (listeners == null) {
            return;
        }

        // Only ClassCastException is caught. Any other exception from a listener leaves the loop
        // and skips the remaining listeners. A ClassCastException raised inside a listener's own
        // code is swallowed as well.
        for (DeviceEventListener l : listeners) {
            try {
                switch (event.id) {
                    case 5: // decoded data
                        final DataListener dataListener = (DataListener) l;
                        dataListener.onData(event.getDecodedData());
                        break;
                    case 6: // power state
                        final PowerStateListener powerStateListener = (PowerStateListener) l;
                        powerStateListener.onPowerStateChanged(event.getInt());
                        break;
                    case 8: // battery level
                        final BatteryLevelListener batteryLevelListener = (BatteryLevelListener) l;
                        batteryLevelListener.onBatteryLevelChanged(event.getInt());
                        break;
                    // Listeners are filed under 7 by the PowerButtonListener and ButtonStateMarker
                    // check, but the cast here is to ButtonStateListener. Anything else filed
                    // under 7 is skipped by the catch below.
                    case 7: // button state
                        final ButtonStateListener buttonStateListener = (ButtonStateListener) l;
                        buttonStateListener.onButton(event.getByte());
                        break;
                }
            } catch (ClassCastException ex) {
                // listener does not handle this event
            }
        }
    }

    /**
     * Registers the listener under every event id whose interface it implements. It then asks the
     * device for those events in one request. OmniListener yields 32 | 0x10 | 0xf = 0x3f. Data
     * needs no bit, so a data-only listener sends no request. The request carries only this
     * listener's bits, not those of earlier subscriptions.
     */
    public void subscribe(final DeviceEventListener eventListener) {
        int interest = 0;
        if (eventListener instanceof BatteryLevelListener) {
            addListener(8, eventListener);
            interest |= 32;
        }
        if (eventListener instanceof DataListener) {
            addListener(5, eventListener);
        }
        if (eventListener instanceof PowerStateListener) {
            addListener(6, eventListener);
            interest |= 0x10;
        }
        // Both are needed. ButtonStateMarker is package-private, so classes outside the package
        // reach this through ButtonStateListener.
        if (eventListener instanceof PowerButtonListener
                && eventListener instanceof ButtonStateMarker) {
            addListener(7, eventListener);
            interest |= 0xf;
        }

        if (interest == 0) {
            return;
        }

        setProperty(Property.create(Property.DEVICE_NOTIFICATIONS, interest), ignoreResult);
    }

    /**
     * Interface for a listener listening for events sent from device.
     */
    interface DeviceEventListener { }

    /**
     * A marker interface that has the same function of {@link DeviceEventListener}. This class
     * should be inherited by those classes that subscribe to button event.
     */
    interface ButtonStateMarker extends DeviceEventListener { }

    public interface DataListener extends DeviceEventListener {
        void onData(DecodedData data);
    }

    public interface PowerButtonListener extends DeviceEventListener { }

    public interface PowerStateListener extends DeviceEventListener {
        void onPowerStateChanged(int state);
    }

    public interface ButtonStateListener extends PowerButtonListener, ButtonStateMarker {
        void onButton(int state);
    }

    public interface BatteryLevelListener extends DeviceEventListener {
        void onBatteryLevelChanged(int batteryLevel);
    }

    /**
     * Subscribes to all four event kinds, and its subscription requests interest 0x3f.
     */
    public abstract static class OmniListener extends ButtonListener
        implements BatteryLevelListener, DataListener, PowerStateListener
    { }

    /**
     * Turns the absolute button bitmask into edge events by comparing it with the previous state.
     * That state starts at 0 and belongs to each instance.
     */
    public abstract static class ButtonListener implements ButtonStateListener {
        private int lastButtonState;

        @Override
        public void onButton(int buttonState) {
            // The arithmetic difference is used, not XOR. 0→1 gives delta 1, a TRIGGER DOWN. 1→0
            // gives -1, and -1 & 7 = 7, a TRIGGER UP. 0→8 gives a POWER DOWN. When trigger and
            // power bits change together, only TRIGGER is reported.
            final int delta = buttonState - lastButtonState;
            final int direction = ((delta > 0) ? ButtonEvent.DOWN : ButtonEvent.UP);
            // bits 0-2: trigger buttons, bit 3: power button
            if ((delta & 7) != 0) {
                onButtonEvent(new ButtonEvent(ButtonEvent.TRIGGER, direction));
            } else if ((delta & 8) != 0) {
                onButtonEvent(new ButtonEvent(ButtonEvent.POWER, direction));
            }
            lastButtonState = buttonState;
        }

        protected abstract void onButtonEvent(ButtonEvent buttonEvent);
    }

    /**
     * Button and direction are private with no getters, so only toString exposes them.
     */
    public static final class ButtonEvent {
        public static final int UP = 1;
        public static final int DOWN = 2;

        private final int button;
        private final int direction;

        ButtonEvent(int button, int direction) {
            this.button = button;
            this.direction = direction;
        }

        public static final int TRIGGER = 1;
        public static final int POWER = 2;

        /**
         * Values other than the constants print as UNKNOWN.
         */
        private String getButtonString() {
            String strButton = "UNKNOWN";
            if (button == TRIGGER) {
                strButton = "TRIGGER";
            } else if (button == POWER) {
                strButton = "POWER";
            }
            return strButton;
        }

        private String getDirectionString() {
            String strDirection = "UNKNOWN";
            if (direction == UP) {
                strDirection = "UP";
            } else if (direction == DOWN) {
                strDirection = "DOWN";
            }
            return strDirection;
        }

        @Override
        public String toString() {
            return "ButtonEvent{"
                    + "button=" + getButtonString()
                    + ", direction=" + getDirectionString()
                    + '}';
        }
    }

    /**
     * Interface that DeviceClient can use to talk to its listener. This listener is notified when
     * device has changed to another state. It is useful for tracking devices.
     */
    public interface StateListener {
        /**
         * Called when device is assigned to another state.
         *
         * @see DeviceState
         *
         * @param deviceClient the one that has been assigned a new state
         * @param state state of this device now
         */
        void onDeviceStateChange(DeviceClient deviceClient, DeviceState state);

        /**
         * Called when the device has been discovered. This method is called after {@link
         * DeviceClient} initialized.
         * @param deviceClient the discovered device
         */
        void onDeviceDiscovered(DeviceClient deviceClient);
    }
}

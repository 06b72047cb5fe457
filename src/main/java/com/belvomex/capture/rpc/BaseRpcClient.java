/*
 * Implements the client side of a JSON-RPC style protocol over an RpcTransport: each call renders
 * a request with the RpcFormatter, sends it, and passes the reply to a callback or to the
 * RpcClient.Listener. connect sends openclient and, on success, stores the returned handle,
 * subscribes this object to the transport as both notification listener and polling-request
 * source, and reports onConnected. disconnect sends close and ends in onTransportClosed whether or
 * not a reply arrives. Every request takes its id from one shared counter, and property and device
 * calls answer through wrap, which turns transport or parse failures into error -32500 responses.
 */
package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.utils.StringUtils;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all RPC`s client implementations.
 */
public abstract class BaseRpcClient
        implements RpcClient,
                   RpcTransport.Listener,
                   RpcPollingRequestGenerator {
    private final static Logger log = Logger.getLogger(BaseRpcClient.class.getName());
    private final RpcClient.Listener listener;
    private final RpcTransport transport;
    private final RpcFormatter formatter;
    /**
     * Last id handed out by getNextRequestId; it is shared by every request this client sends,
     * including polling requests.
     */
    private int requestCounter;

    // Handle returned by the service when the client is opened.
    private int handle;

    // Handle related to this client instance.
    private int clientHandle;

    protected BaseRpcClient(RpcTransport transport, RpcFormatter formatter,
            RpcClient.Listener listener) {
        super();
        this.listener = listener;
        this.transport = transport;
        this.formatter = formatter;
        // Starting at 2 makes the first id 4, because getNextRequestId adds 2 before returning.
        this.requestCounter = 2;
    }

    /**
     * This is a helper method that provides the next request id in sequence. This is
     * to use to associate requests with the corresponding response.
     * Request ids are even numbers starting at 4 and wrap back to 2 after 999.
     *
     * @return the next available request id
     */
    private int getNextRequestId() {
        requestCounter += 2;
        if (requestCounter > 999) {
            requestCounter = 2;
        }
        return requestCounter;
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        log.fine("setProperty() called with: property = [" + property + "], callback = ["
                        + callback + "]");
        // The client's own handle is used as the target, so the property is set on the client
        // rather than on an opened device; if not connected this is 0 and the request is still
        // sent.
        setDeviceProperty(clientHandle, property, callback);
    }

    private void connectionFailure(RpcError error) {
        listener.onConnectionFailure(error);
    }

    /**
     * Ids of the last openclient, close and polling requests; each is overwritten whenever a new
     * request of that kind is built.
     */
    private int REQID_OPEN;
    private int REQID_CLOSE;
    private int REQID_WAIT;

    @Override
    public void connect(AppKey appkey) {
        log.fine("connect() called with: appKey = [" + appkey + "]");
        // An incomplete appkey is rejected before any id is taken or anything is sent, so the
        // caller gets an IllegalArgumentException instead of a listener callback.
        if (appkey.isIncomplete()) {
            log.severe("😯\n****************************************************************************\n" +
                    "******************       __  ____             __    __    ******************\n" +
                    "******************      / / / / /_     ____  / /_  / /    ******************\n" +
                    "******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************\n" +
                    "******************    / /_/ / / / /  / /_/ / / / /_/      ******************\n" +
                    "******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************\n" +
                    "****************************************************************************\n" +
                    "*                                                                          *\n" +
                    "* Action required!                                                         *\n" +
                    "*                                                                          *\n" +
                    "* The Capture client needs a valid appkey to connect to the service.       *\n" +
                    "* Please visit https://www.devportal.example/appkey to generate an appkey  *\n" +
                    "* for your app.                                                            *\n" +
                    "*                                                                          *\n" +
                    "*                              End of message                              *\n" +
                    "****************************************************************************");
            throw new IllegalArgumentException("Missing appkey");
        }
        // Stored in a field so the asynchronous reply below can be matched against it; a second
        // connect replaces it, so a late reply to the earlier open no longer matches.
        REQID_OPEN = getNextRequestId();
        String openRequest = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setMethod("openclient")
                .setId(REQID_OPEN)
                .setParams(appkey)
                .build());

        // Open failures at the transport level reach the listener as onConnectionFailure with code
        // -32500, the same code wrap uses for failed calls.
        transport.send(openRequest, new RpcTransport.Callback() {
            @Override
            public void onError() {
                connectionFailure(new RpcError(-32500));
            }

            // SneakyThrows lets checked exceptions thrown in this callback, such as JSONException
            // from toString(2), escape without being declared.
            @Override
            @SneakyThrows
            public void onResponse(String body) {
                RpcResponse response = formatter.parseRpcResponse(body);
                // A reply that does not parse, or whose id is not the pending open id, is dropped
                // silently, so no listener call is made for it.
                if ((response != null) && (REQID_OPEN == (Integer) response.getId())) {
                    log.fine(String.format("Received REQID_OPEN = %d response", REQID_OPEN));
                    if (response.getResult() != null) {
                        // success
                        JSONObject result = response.getResult();
                        // optInt yields 0 when "handle" is absent, and since isConnected tests
                        // clientHandle against 0, such a reply reports onConnected while
                        // isConnected stays false.
                        handle = result.optInt("handle");
                        // handle is assigned before subscribing, so any polling request built
                        // after subscription already carries the service handle.
                        transport.subscribe(BaseRpcClient.this, BaseRpcClient.this);
                        clientHandle = handle;
                        // clientHandle is set before onConnected so that a listener calling
                        // isConnected or a property method from the callback sees the new handle.
                        listener.onConnected(clientHandle);
                    } else {
                        RpcError error = response.getError();
                        log.severe(StringUtils.format(
                                "Unable to open Capture client. Caused by error %d: %s",
                                error.getCode(), error.getMessage()));

                        // Error -93 first logs the appkey so its fields can be checked, then is
                        // reported through connectionFailure like any other error.
                        if (error.getCode() == -93) {
                            log.severe(
                                    "😯\n::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n" +
                                    ":::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::\n" +
                                    ":::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::\n" +
                                    "::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::\n" +
                                    "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n"
                            );
                            log.severe("Please make sure the following matches your appkey from the developer portal:");
                            log.severe(StringUtils.format("%s", appkey.toJsonObject().toString(2)));
                            // common mistake: platform prefix missing from appkey
                            if (!appkey.getAppId().contains(":")) {
                                log.severe("Is your appId missing its platform prefix? The value should match the\n" +
                                           "pattern \"<platform>:<applicationId>\"");
                            }
                        }

                        connectionFailure(error);
                    }
                }
            }
        });
    }

    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public void disconnect() {
        log.fine("disconnect() called");
        // Only a connected client sends close; otherwise the local teardown runs at once, so
        // onDisconnected is reported in both branches.
        if (isConnected()) {
            REQID_CLOSE = getNextRequestId();
            String closeRequest = formatter.renderRpcRequest(new RpcRequest.Builder()
                    .setMethod("close")
                    .setId(REQID_CLOSE)
                    .setParams(new JsonObjectWrapper(new JSONObject(
                            "{\"handle\":" + handle + "}")))
                    .build());
            // Both outcomes finish the same teardown, so a failed close still clears the client
            // state and notifies the listener.
            transport.send(closeRequest, new RpcTransport.Callback() {
                @Override
                public void onError() {
                    onTransportClosed();
                }

                @Override
                public void onResponse(String body) {
                    onTransportClosed();
                }
            });
        } else {
            onTransportClosed();
        }
    }

    private void onTransportClosed() {
        log.fine("onTransportClosed() called");
        // Only clientHandle is cleared; handle keeps the last service value, and isConnected reads
        // clientHandle alone.
        clientHandle = 0;
        transport.unsubscribe();
        listener.onDisconnected();
    }


    /**
     * Turns a transport failure, or a reply that does not parse, into an RpcResponse with error
     * -32500, so the caller's callback is called in both cases and must check the error.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onError() {
                RpcError error = new RpcError(-32500);
                callback.onResponse(new RpcResponse.Builder()
                        .setError(error)
                        .build());
            }

            @Override
            public void onResponse(String body) {
                RpcResponse response = formatter.parseRpcResponse(body);
                if (response == null) {
                    // An unparseable body is reported exactly like a transport failure, so the
                    // callback always receives a response object and never a null.
                    onError();
                    return;
                }
                log.finer(response.toJsonString());
                callback.onResponse(response);
            }
        };
    }

    @Override
    public boolean isConnected() {
        // Zero is the not-connected marker; it is set by onTransportClosed and by the initial
        // field value.
        return clientHandle != 0;
    }


    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        log.fine("getProperty() called with: property = [" + property + "], callback = ["
                        + callback + "]");
        // Reads a property of the client itself by passing clientHandle as the device handle,
        // mirroring setProperty.
        getDeviceProperty(clientHandle, property, callback);
    }

    @Override
    public void getDeviceProperty(int deviceHandle, final Property property,
            RpcRequest.Callback callback) {
        log.fine("getDeviceProperty() called with: handle = [" + deviceHandle + "], property = ["
                + property + "], callback = [" + callback + "]");

        // Each property request takes a fresh id, but the reply is matched to its callback by the
        // transport call rather than by comparing ids here.
        String request = createPropertyRequest("getproperty",
                getNextRequestId(), deviceHandle, property);
        transport.send(request, wrap(callback));
    }

    private String createPropertyRequest(String method, int id, int deviceHandle, Property property) {
        JSONObject params = new JSONObject();
        // A JSONException from put is swallowed, so the request is rendered with whatever fields
        // were added before it.
        try {
            params.put("handle", deviceHandle);
            params.put("property", property.toJsonObject());
        } catch (JSONException ignored) {

        }
        // Produces params of the form {"handle": deviceHandle, "property": ...}, shared by
        // getproperty and setproperty.
        return formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(id)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build());
    }

    @Override
    public void setDeviceProperty(int deviceHandle, Property property,
            RpcRequest.Callback callback) {
        log.fine("setDeviceProperty() called with: handle = [" + deviceHandle
                        + "], property = [" + property + "], callback = [" + callback + "]");

        String request = createPropertyRequest("setproperty",
                getNextRequestId(), deviceHandle, property);
        transport.send(request, wrap(callback));
    }

    @Override
    public void getDeviceProperty(int handle, final Property property, final PropertyError error, final RpcRequest.Callback callback) {
    }

    @Override
    public void setDeviceProperty(int handle, Property property, final PropertyError error, final RpcRequest.Callback callback) {
    }

    @Override
    public void openDevice(String deviceGuid, RpcRequest.Callback callback) {
        log.fine("openDevice() called with: guid = [" + deviceGuid + "], callback = [" + callback
                        + "]");
        int requestId = getNextRequestId();
        JSONObject params = new JSONObject();
        try {
            // The device is opened under the client's handle, so opening before connect sends
            // handle 0.
            params.put("handle", clientHandle);
            params.put("guid", deviceGuid);
        } catch (JSONException ignored) {

        }
        String request = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod("opendevice")
                .setParams(new JsonObjectWrapper(params))
                .build());
        transport.send(request, wrap(callback));
    }

    @Override
    public void closeDevice(int deviceHandle, RpcRequest.Callback callback) {
        log.fine(
                "closeDevice() called with: handle = [" + deviceHandle + "], callback = [" + callback
                        + "]");
        JSONObject params = new JSONObject();
        try {
            params.put("handle", deviceHandle);
        } catch (JSONException ignored) {

        }
        // Uses the same close method name as disconnect, but with a device handle and a callback
        // through wrap, and does not touch the client's own state.
        String request = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("close")
                .setParams(new JsonObjectWrapper(params))
                .build());
        transport.send(request, wrap(callback));
    }

    @Override
    public void transportConnectionFailure() {
        log.fine("transportConnectionFailure() called");
        // Transport-level connection loss is reported to the listener with the same -32500 code
        // used for a failed open.
        connectionFailure(new RpcError(-32500));
    }

    @Override
    @SneakyThrows
    public void transportReceivedNotification(String body) {
        log.finest("transportReceivedNotification() called with: notificationBody = [" + body
                        + "]");
        // Notifications are parsed with the response parser; an unparseable body is dropped
        // without any listener call.
        RpcResponse notification = formatter.parseRpcResponse(body);
        if (notification == null) {
            return;
        }
        RpcError error = notification.getError();
        JSONObject result = notification.getResult();
        // The error branch wins when both error and result are present; a notification with
        // neither is dropped.
        if (error != null) {
            // errors with code 1 are silently ignored
            if (error.getCode() == 1) {
                return;
            }
            log.severe("ERR: " + error);
            listener.onError(error);
        } else if (result != null) {
            log.fine("Notification received from transport");
            // getInt and getJSONObject throw JSONException when a field is missing, and
            // SneakyThrows rethrows it unchecked to the transport's caller.
            Notification clientNotification = Notification.create(result.getInt("handle"),
                    Event.valueOf(result.getJSONObject("event")));

            // notify event obj
            listener.onNotification(clientNotification);
        }
    }


    /**
     * <p>
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public String getPollingRequest() {
        // Every poll takes a new id, so REQID_WAIT holds only the id of the most recently built
        // polling request.
        REQID_WAIT = getNextRequestId();
        // The poll is tied to the service handle stored at connect, sent as {"handle": handle}, so
        // it must not be built before a successful open sets that value.
        return formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(REQID_WAIT)
                .setMethod("waitforcaptureevent")
                .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                .build());
    }

}

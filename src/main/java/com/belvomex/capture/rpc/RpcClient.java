package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.PropertyError;

import org.json.JSONException;

/**
 * A client of the Capture service: opens a client handle, reads and writes properties of the
 * client and of its devices, opens and closes devices. Events come back through {@link Listener}.
 */
public interface RpcClient {

    void connect(AppKey appKey);

    void disconnect();

    /**
     * @return true once the service gave a client handle and until the client is closed
     */
    boolean isConnected();

    void getProperty(Property property, RpcRequest.Callback callback);

    void setProperty(Property property, RpcRequest.Callback callback);

    void getDeviceProperty(int deviceHandle, Property property, RpcRequest.Callback callback);

    void setDeviceProperty(int deviceHandle, Property property, RpcRequest.Callback callback);

    void getDeviceProperty(int handle, Property property, PropertyError error,
            RpcRequest.Callback callback);

    void setDeviceProperty(int handle, Property property, PropertyError error,
            RpcRequest.Callback callback);

    /**
     * The device handle comes back in the callback's response result as "handle".
     */
    void openDevice(String deviceGuid, RpcRequest.Callback callback);

    void closeDevice(int deviceHandle, RpcRequest.Callback callback);

    interface Listener {
        /**
         * @param handle the client handle the service gave
         */
        void onConnected(int handle);

        void onConnectionFailure(RpcError error);

        void onDisconnected();

        void onError(RpcError error);

        void onNotification(Notification notification) throws JSONException;
    }
}

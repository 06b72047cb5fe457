package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;

import org.json.JSONObject;

/**
 * Turns a JSON-RPC response {@code {handle, property}} or error into a {@link PropertyCallback}
 * call: an error gives a {@link CaptureError} and no property, a result gives a null error.
 */
final class PropertyCallbackAdapter implements RpcRequest.Callback {

    private final PropertyCallback callback;

    PropertyCallbackAdapter(PropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcResponse response) {
        final RpcError error = response.getError();
        if (error != null) {
            callback.onComplete(new CaptureError(error), null);
            return;
        }
        final JSONObject result = response.getResult();
        final JSONObject property = (result != null) ? result.optJSONObject("property") : null;
        callback.onComplete(null, (property != null) ? Property.valueOf(property) : null);
    }
}

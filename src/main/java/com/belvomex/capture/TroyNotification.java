/*
 * Describes a device being opened or closed, carrying the device handle and an application id, and
 * wraps that description as an RPC request. A Builder collects the three values. createRpcRequest
 * picks the method name from the type and passes this object as the params. toJsonObject
 * serializes only handle and appId, so the type reaches the request only through the method name.
 */
package com.belvomex.capture;

import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TroyNotification implements JsonObject {

    public enum Type {
        DEVICE_OPENED,
        DEVICE_CLOSED,
    }

    /**
     * These fields are public and non-final, so they can be changed after build.
     */
    public int handle;
    public String appId;
    public Type type;

    private TroyNotification(Type type, int handle, String appId) {
        this.handle = handle;
        this.appId = appId;
        this.type = type;
    }

    /**
     * Reads type at call time through getMethodName, so changing the type field before this call
     * changes the method sent.
     */
    public RpcRequest createRpcRequest() {
        return new RpcRequest.Builder()
                .setMethod(getMethodName())
                .setParams(this)
                .build();
    }

    /**
     * Any type other than DEVICE_CLOSED gives the opened name. That includes a null type left
     * unset on the Builder.
     */
    public String getMethodName() {
        return type == Type.DEVICE_CLOSED ?
                "troydeviceclosed" :
                "troydeviceopened";
    }

    public static class Builder {

        private int mHandle;
        private String mAppId;
        private Type mType;

        public Builder setType(Type type) {
            mType = type;
            return this;
        }

        public Builder setHandle(int handle) {
            mHandle = handle;
            return this;
        }

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        /**
         * Performs no checks. Fields that were never set stay at their defaults: handle 0, and
         * null for appId and type.
         */
        public TroyNotification build() {
            return new TroyNotification(mType, mHandle, mAppId);
        }

    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("handle", handle);
            jsonObject.put("appId", appId);
            return jsonObject;
        } catch (JSONException ex) {
            // A JSONException from put escapes unchecked through the helper below.
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

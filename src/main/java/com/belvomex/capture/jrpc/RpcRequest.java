package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 request: {"jsonrpc":"2.0","id":..,"method":..,"params":{..}}. The id is kept as
 * read (a number, a string, or null when absent); params are always an object.
 */
public final class RpcRequest implements JsonObject {

    /**
     * Receives the response to a request, or a response carrying the error that stopped it.
     */
    public interface Callback {
        void onResponse(RpcResponse response);
    }

    private final Object id;
    private final String method;
    private final JsonObject params;

    private RpcRequest(Object id, String method, JsonObject params) {
        this.id = id;
        this.method = method;
        this.params = params;
    }

    public Object getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The params as an object; an empty one when the request has none.
     */
    public JSONObject getParamsObject() {
        JSONObject object = params == null ? null : params.toJsonObject();
        return object == null ? new JSONObject() : object;
    }

    /**
     * Throws JsonRpcException -32700 for text that is not a JSON object, -32600 for a missing
     * "jsonrpc":"2.0" or method, and -32602 for params that are not an object.
     */
    public static RpcRequest createFromJsonString(String json) {
        final JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException | NullPointerException ex) {
            throw new JsonRpcException(-32700, "Parse error");
        }
        if (!"2.0".equals(object.opt("jsonrpc")) || !(object.opt("method") instanceof String)) {
            throw new JsonRpcException(-32600, "Invalid Request");
        }
        Object params = object.opt("params");
        if (params != null && !(params instanceof JSONObject)) {
            throw new JsonRpcException(-32602, "Invalid params");
        }
        Object id = object.opt("id");
        return new RpcRequest(id == JSONObject.NULL ? null : id, object.optString("method"),
                params == null ? null : new JsonObjectWrapper((JSONObject) params));
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("jsonrpc", "2.0");
        // put drops a null value, so a request without an id has no "id" key
        object.put("id", id);
        object.put("method", method);
        object.put("params", getParamsObject());
        return object;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    public static class Builder {
        private Object id;
        private String method;
        private JsonObject params;

        public Builder setId(Object id) {
            this.id = id;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        /**
         * The params are written when the request is rendered, so later changes to them show.
         */
        public Builder setParams(JsonObject params) {
            this.params = params;
            return this;
        }

        public RpcRequest build() {
            return new RpcRequest(id, method, params);
        }
    }
}

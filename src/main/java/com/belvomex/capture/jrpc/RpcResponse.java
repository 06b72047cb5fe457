package com.belvomex.capture.jrpc;

import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 response: {"jsonrpc":"2.0","id":..,"result":{..}} or
 * {"jsonrpc":"2.0","id":..,"error":{"code":..,"message":..}}. A response without an id (a pushed
 * notification, or the answer to a request that did not parse) has no "id" key.
 */
public final class RpcResponse {
    private final Object id;
    private final JSONObject result;
    private final RpcError error;

    private RpcResponse(Object id, JSONObject result, RpcError error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    public Object getId() {
        return id;
    }

    /**
     * Null when the response carries an error.
     */
    public JSONObject getResult() {
        return result;
    }

    public RpcError getError() {
        return error;
    }

    /**
     * An error wins over a result; with neither, the result is an empty object.
     */
    @SneakyThrows
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("jsonrpc", "2.0");
        object.put("id", id);
        if (error != null) {
            JSONObject errorObject = new JSONObject();
            errorObject.put("code", error.getCode());
            errorObject.put("message", error.getMessage());
            object.put("error", errorObject);
        } else {
            object.put("result", result == null ? new JSONObject() : result);
        }
        return object;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * Reads a rendered response back. An error wins over a result, as when rendering.
     */
    static RpcResponse valueOf(JSONObject object) {
        Object id = object.opt("id");
        JSONObject errorObject = object.optJSONObject("error");
        RpcError error = errorObject == null ? null
                : new RpcError(errorObject.optInt("code"), errorObject.optString("message", null));
        return new RpcResponse(id == JSONObject.NULL ? null : id,
                error == null ? object.optJSONObject("result") : null, error);
    }

    /**
     * Setters return the builder; with getResult and getError they also read as the Kotlin
     * properties result and error.
     */
    public static class Builder {
        private Object id;
        private JsonObject result;
        private RpcError error;

        public Builder setId(Object id) {
            this.id = id;
            return this;
        }

        public JsonObject getResult() {
            return result;
        }

        public Builder setResult(JsonObject result) {
            this.result = result;
            return this;
        }

        public RpcError getError() {
            return error;
        }

        public Builder setError(RpcError error) {
            this.error = error;
            return this;
        }

        public RpcResponse build() {
            return new RpcResponse(id, result == null ? null : result.toJsonObject(), error);
        }
    }
}

package com.belvomex.capture.jrpc;

/**
 * A JSON-RPC failure carrying the code and message the error response gets.
 */
public class JsonRpcException extends RuntimeException {
    private final int code;

    public JsonRpcException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static JsonRpcException methodNotFound() {
        return new JsonRpcException(-32601, "Method not found");
    }
}

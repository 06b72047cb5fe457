package com.belvomex.capture.jrpc;

/**
 * The error member of a JSON-RPC 2.0 response: a code and a message.
 */
public final class RpcError {
    private final int code;
    private final String message;

    /**
     * Takes the standard JSON-RPC message for the code; -32500 is the client's "service not
     * running" and any other code gets a generic message.
     */
    public RpcError(int code) {
        this(code, defaultMessage(code));
    }

    public RpcError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    private static String defaultMessage(int code) {
        switch (code) {
            case -32700: return "Parse error";
            case -32600: return "Invalid Request";
            case -32601: return "Method not found";
            case -32602: return "Invalid params";
            case -32603: return "Internal error";
            case -32500: return "Service not running";
            default: return "Error " + code;
        }
    }

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message=" + message + "}";
    }
}

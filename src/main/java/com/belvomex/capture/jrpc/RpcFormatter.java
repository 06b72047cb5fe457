package com.belvomex.capture.jrpc;

/**
 * Turns JSON-RPC requests and responses into text and back.
 */
public interface RpcFormatter {
    /**
     * Throws JsonRpcException when the text is not a valid request.
     */
    RpcRequest parseRpcRequest(String request);

    String renderRpcRequest(RpcRequest request);

    /**
     * Returns null when the text is not a JSON-RPC response.
     */
    RpcResponse parseRpcResponse(String response);

    String renderRpcResponse(RpcResponse response);
}

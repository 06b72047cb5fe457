/*
 * Converts JSON-RPC objects to and from plain JSON text by handing off to RpcRequest and
 * RpcResponse; a request that fails to parse throws, while a response that fails becomes null.
 */
package com.belvomex.capture.jrpc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain JSON text, one envelope per message.
 */
public class BasicRpcFormatter implements RpcFormatter {

    @Override
    public RpcRequest parseRpcRequest(String request) {
        return RpcRequest.createFromJsonString(request);
    }

    @Override
    public String renderRpcRequest(RpcRequest request) {
        return request.toJsonString();
    }

    @Override
    public RpcResponse parseRpcResponse(String response) {
        try {
            return RpcResponse.valueOf(new JSONObject(response));
        } catch (JSONException | NullPointerException ex) {
            return null;
        }
    }

    @Override
    public String renderRpcResponse(RpcResponse response) {
        return response.toJsonString();
    }
}

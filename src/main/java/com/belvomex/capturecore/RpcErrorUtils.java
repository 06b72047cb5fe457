package com.belvomex.capturecore;

import com.belvomex.capture.jrpc.RpcError;

/**
 * ScanAPI error codes go out as JSON-RPC error codes unchanged.
 */
public final class RpcErrorUtils
{
    private RpcErrorUtils() {}

    public static RpcError rpcErrorFromSktScanError( long error)
    {
        return new RpcError( (int) error);
    }
}

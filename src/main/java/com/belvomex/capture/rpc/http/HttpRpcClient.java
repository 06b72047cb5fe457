/*
 * Builds an RPC client that talks over HTTP. The nested builder collects an optional transport,
 * formatter and listener, fills in defaults for the first two, and passes all three to the base
 * client constructor.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class HttpRpcClient extends BaseRpcClient {

    private HttpRpcClient(HttpRpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
        super(transport, formatter, listener);
    }

    public static class Builder {

        private HttpRpcTransport transport;
        private RpcFormatter formatter;
        private RpcClient.Listener listener;

        /**
         * A missing formatter becomes a BasicRpcFormatter. A missing transport is built with the
         * transport builder's default endpoint. The listener is passed on as given, even when
         * null. The checked security exceptions can come from building that default transport.
         */
        public HttpRpcClient build() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
            if (formatter == null) {
                formatter = new BasicRpcFormatter();
            }
            if (transport == null) {
                transport = new HttpRpcTransport.Builder().build();
            }
            return new HttpRpcClient(transport, formatter, listener);
        }

        public Builder setFormatter(RpcFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder setListener(RpcClient.Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTransport(HttpRpcTransport transport) {
            this.transport = transport;
            return this;
        }
    }

}

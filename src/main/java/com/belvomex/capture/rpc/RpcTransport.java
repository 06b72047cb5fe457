package com.belvomex.capture.rpc;

/**
 * Carries rendered JSON-RPC requests to the service and hands back the raw answers. Events are
 * fetched by polling with the requests a {@link RpcPollingRequestGenerator} gives.
 */
public interface RpcTransport {

    void send(String requestData, Callback callback);

    /**
     * Starts polling: each poll sends {@code requestGenerator.getPollingRequest()} and passes the
     * answer to {@code listener}.
     */
    void subscribe(RpcPollingRequestGenerator requestGenerator, Listener listener);

    void unsubscribe();

    /**
     * Answer to one {@link #send}: exactly one of the two is called.
     */
    interface Callback {
        void onError();

        void onResponse(String body);
    }

    /**
     * Receives the answers to the polls.
     */
    interface Listener {
        void transportConnectionFailure();

        void transportReceivedNotification(String body);
    }
}

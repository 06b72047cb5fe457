package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;

import java.util.logging.Logger;

/**
 * Immutable value. Every transition builds a new instance, so a state handed to a listener never
 * changes afterwards.
 */
public final class ConnectionState {

    private final static Logger log = Logger.getLogger(ConnectionState.class.getName());

    /**
     * The numbers are not in lifecycle order (DISCONNECTING is 1, CONNECTING is 2), so compare
     * states by equality, never by range.
     */
    public static final int DISCONNECTED   = 0;
    public static final int CONNECTING     = 2;
    public static final int CONNECTED      = 3;
    public static final int DISCONNECTING  = 1;
    public static final int READY          = 4;

    public static final String INTENT_CAPTURE_CONNECTION_STATE = "com.belvomex.capture.android.INTENT_CAPTURE_CONNECTION_STATE";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_CLIENT_HANDLE = "EXTRA_CLIENT_HANDLE";

    private final int state;
    private final CaptureError error;

    public ConnectionState() {
        this(DISCONNECTED, null);
    }

    /**
     * Creates a copy of this ConnectionState, overriding the specified parameters.
     * 
     * @param error the reason for the disconnection
     */
    public ConnectionState copyWith( CaptureError error) {
        // Keeps the current state and replaces the error; a null error clears it.
        return transitionTo(state, error);
    }

    public CaptureError getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public int intValue() {
        return state;
    }

    /**
     * Indicates whether the client is connected to Capture service (CONNECTED or READY)
     */
    public boolean isConnected() {
        // This logs on every call, and CaptureClient calls it before each guarded request.
        log.fine("isConnected : state = " + state );
        return state == ConnectionState.CONNECTED || state == ConnectionState.READY;
    }

    /**
     * Indicates that the client is connecting to Capture
     */
    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    /**
     * Indicates that the client is being closed
     */
    public boolean isDisconnecting() {
        return state == DISCONNECTING;
    }
    /**
     * Indicates that the state is READY
     */
    public boolean isReady() { return state == READY; }

    /**
     * Any existing error is dropped by this overload.
     */
    public ConnectionState transitionTo( int state ) {
        return transitionTo(state, null);
    }

    private ConnectionState(int state, CaptureError error) {
        this.state = state;
        this.error = error;
    }

    /**
     * The target state is not checked against the current one, and any int is accepted. The
     * receiver serves only as a factory.
     */
    public ConnectionState transitionTo( int state, CaptureError error ) {
        return new ConnectionState( state, error );
    }

}

package com.belvomex.capture.client;

/**
 * State of a {@link DeviceClient}: 0 gone, 2 available (not open), 4 open without ownership,
 * 8 open and ready.
 */
public final class DeviceState {

    private final int state;

    DeviceState(int state) {
        this.state = state;
    }

    public int intValue() {
        return state;
    }

    @Override
    public String toString() {
        return "DeviceState{" + state + '}';
    }
}

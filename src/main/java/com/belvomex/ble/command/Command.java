package com.belvomex.ble.command;

/**
 * A BLE step run by CommandHandlerWrapper on its handler thread, one at a time.
 */
public interface Command {

    enum Type {
        CONNECT,
        DISCONNECT,
        DISCOVER,
        MANUAL_DISCOVERY,
        GATT_SERVICE,
        GATT_NOTIFICATION,
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC
    }

    void execute();

    Type getType();
}

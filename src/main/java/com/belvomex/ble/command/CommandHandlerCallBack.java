package com.belvomex.ble.command;

/**
 * Told by a command when it is done, so the queue runs the next one.
 */
public interface CommandHandlerCallBack {

    void onCommandExecuted();
}

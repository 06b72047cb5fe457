package com.belvomex.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a task and logs what it throws instead of letting it escape: a scheduled executor would
 * otherwise drop the exception without a trace and cancel every later run of the task.
 */
public final class LogExceptionRunnable implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(LogExceptionRunnable.class.getName());

    private final Runnable runnable;

    public LogExceptionRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException ex) {
            LOGGER.log(Level.SEVERE, "Task " + runnable + " failed", ex);
        }
    }
}

package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link CountingCallback} is a way to put one {@code delegate} callback behind multiple delegating
 * callbacks. {@link CountingCallback#onComplete} callback will not be called till the given
 * {@code times} of invocations are executed.
 *
 * The order of executions does not matter, and the {@code delegate} is only executed once with the
 * first executed call that has an error, and with the last executed call otherwise.
 */
class CountingCallback implements PropertyCallback {

    private final PropertyCallback delegate;
    /**
     * A concurrent queue so onComplete calls need no external locking while results are collected.
     */
    private final ConcurrentLinkedQueue<CallbackResult> results;
    private final int expected;

    /**
     * This constructor ensures that the {@code delegate} is executed when this callback is executed
     * for {@code count} times.
     *
     * @param count number of times this callback is invoked before the {@code delegate} is called
     * @param delegate callback to execute when this callback is executed {@code count} times
     */
    public CountingCallback(int count, PropertyCallback delegate) {
        // A count of zero or less could never reach the expected size, so it is rejected.
        if (count <= 0) {
            throw new IllegalArgumentException(
                getClass().getSimpleName() + ": count must be larger than 0");
        }
        this.expected = count;
        this.delegate = delegate;
        this.results = new ConcurrentLinkedQueue<CallbackResult>();
    }

    @Override
    public synchronized void onComplete(CaptureError error, Property property) {
        results.add(new CallbackResult(error, property));

        // The delegate fires only when the count reaches exactly expected. Calls beyond that are
        // recorded but never forwarded.
        if (results.size() == expected) {
            CallbackResult r = null;
            // This keeps the first error in arrival order, or the last result if none failed. For
            // count 2, an ok response followed by an error delivers the error.
            for (CallbackResult result : results) {
                r = result;
                if (result.hasError()) {
                    break;
                }
            }
            if (r != null) {
                delegate.onComplete(
                    CallbackResult.getError(r),
                    CallbackResult.getProperty(r)
                );
            }
        }
    }

    private static class CallbackResult {

        private final CaptureError error;
        private final Property property;

        CallbackResult(CaptureError error, Property property) {
            this.error = error;
            this.property = property;
        }

        static CaptureError getError(CallbackResult result) {
            return result.error;
        }

        static Property getProperty(CallbackResult result) {
            return result.property;
        }

        /**
         * Any non-null CaptureError counts as an error here.
         */
        boolean hasError() {
            return error != null;
        }
    }
}

/*
 * Stand-in for Flutter's io.flutter.plugin.common.MethodChannel, which no package registry serves:
 * only the members this project calls.
 */
package io.flutter.plugin.common;

public final class MethodChannel {

    private MethodChannel() {
    }

    /** The reply to one method call from the host. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}

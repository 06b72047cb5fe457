/*
 * Stand-in for Flutter's io.flutter.plugin.common.EventChannel, which no package registry serves:
 * only the members this project calls. The Flutter host (here a test or the README example) hands
 * in the sinks.
 */
package io.flutter.plugin.common;

public final class EventChannel {

    private EventChannel() {
    }

    /** Handles a stream's listen and cancel requests from the host. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Receives the events of one stream. */
    public interface EventSink {
        void success(Object event);
    }
}

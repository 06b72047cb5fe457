/*
 * Wraps one Event with the handle it belongs to and renders both as a single JSON object;
 * instances come only from create, and neither value changes afterward.
 */
package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * An event for the client or device named by handle. JSON: {"handle":..,"event":{..}}.
 */
public final class Notification implements JsonObject {
    public final int handle;
    public final Event event;

    private Notification(int handle, Event event) {
        this.handle = handle;
        this.event = event;
    }

    public static Notification create(int handle, Event event) {
        return new Notification(handle, event);
    }

    /**
     * SneakyThrows lets the checked JSONException from put escape unchecked; the event is nested
     * as its own JSON object.
     */
    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("handle", handle);
        object.put("event", event.toJsonObject());
        return object;
    }
}

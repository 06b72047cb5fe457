/*
 * Pairs a Capture handle with an optional Property and turns them into a JSON object. The property
 * key is written only when a property is present.
 */
package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureResult implements JsonObject
{

    public final int handle;
    public final Property property;

    public CaptureResult(final int handle, final Property property)
    {
        this.handle = handle;
        this.property = property;
    }

    @Override
    public JSONObject toJsonObject()
    {
        final JSONObject object = new JSONObject();
        // A JSONException is swallowed, so a partly filled object can be returned.
        try {
            object.put("handle", handle);
            if (property != null) {
                object.put("property", property.toJsonObject());
            }
        } catch (JSONException e) {
        }
        return object;
    }
}

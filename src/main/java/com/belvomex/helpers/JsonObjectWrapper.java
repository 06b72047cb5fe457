package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * Lets a plain JSONObject stand where a JsonObject is expected. The object is kept, not copied.
 */
public final class JsonObjectWrapper implements JsonObject {
    private final JSONObject jsonObject;

    public JsonObjectWrapper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public JSONObject toJsonObject() {
        return jsonObject;
    }
}

package com.belvomex.json;

import org.json.JSONObject;

/**
 * A value that can write itself as a JSON object.
 */
public interface JsonObject {
    JSONObject toJsonObject();
}

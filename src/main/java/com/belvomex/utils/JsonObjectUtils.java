/*
 * Wraps org.json's opt lookups in this package's Optional, returning an empty Optional for an
 * empty-string key without consulting the object.
 */
package com.belvomex.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectUtils {

    /**
     * optBoolean gives false for a missing or non-boolean entry, so the result is present even
     * when the key is absent; getDouble (NaN), getInt and getLong (0) behave alike.
     */
    public static Optional<Boolean> getBoolean (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optBoolean(key));
        return Optional.empty();
    }

    public static Optional<Double> getDouble (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optDouble(key));
        return Optional.empty();
    }

    public static Optional<Integer> getInt (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optInt(key));
        return Optional.empty();
    }

    /**
     * optJSONArray yields null for a missing or non-array entry, which gives an empty Optional;
     * getJSONObject works the same way.
     */
    public static Optional<JSONArray> getJSONArray (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optJSONArray(key));
        return Optional.empty();
    }

    public static Optional<JSONObject> getJSONObject (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optJSONObject(key));
        return Optional.empty();
    }

    public static Optional<Long> getLong (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optLong(key));
        return Optional.empty();
    }

    /**
     * optString returns an empty string for a missing key, so the result is present then.
     */
    public static Optional<String> getString (JSONObject object, String key) {
        if(!"".equals(key))
            return Optional.ofNullable(object.optString(key));
        return Optional.empty();
    }
}

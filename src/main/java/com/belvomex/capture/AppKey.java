package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * The key an application gets from the developer portal, with the application and developer ids
 * it was made for. Sent as the openclient params: {"appKey":..,"appId":..,"developerId":..}.
 */
public final class AppKey implements JsonObject {
    public static final AppKey EMPTY = new AppKey("", "", "");

    private final String appKey;
    private final String appId;
    private final String developerId;

    public AppKey(String appKey, String appId, String developerId) {
        this.appKey = appKey;
        this.appId = appId;
        this.developerId = developerId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * True when any of the three parts is null or empty.
     */
    public boolean isIncomplete() {
        return isEmpty(appKey) || isEmpty(appId) || isEmpty(developerId);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("appKey", appKey);
        object.put("appId", appId);
        object.put("developerId", developerId);
        return object;
    }
}

package com.belvomex.capture.troy;

import com.belvomex.capture.Property;
import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A property get or set relayed to a reverse client: {"handle":..,"appId":..,"property":{..}}.
 * The handle names the reverse client or its device; appId the client that asked.
 */
public final class PropertyRequest implements JsonObject {
    private final int handle;
    private final String appId;
    private final Property property;

    private PropertyRequest(int handle, String appId, Property property) {
        this.handle = handle;
        this.appId = appId;
        this.property = property;
    }

    /**
     * A null appId leaves the key out.
     */
    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("handle", handle);
        object.put("appId", appId);
        object.put("property", property.toJsonObject());
        return object;
    }

    public static class Builder {
        private int handle;
        private String appId;
        private Property property;

        public Builder setHandle(int handle) {
            this.handle = handle;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setProperty(Property property) {
            this.property = property;
            return this;
        }

        public PropertyRequest build() {
            return new PropertyRequest(handle, appId, property);
        }
    }
}

package com.belvomex.capture.types;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A BLE device found by discovery, as the device manager's discovered event describes it:
 * {"name":..,"identifierUUID":..,"serviceUUID":..}.
 */
public final class DiscoveredDevice implements Serializable {
    public final String name;
    public final String identifierUUID;
    public final String serviceUUID;

    private DiscoveredDevice(String name, String identifierUUID, String serviceUUID) {
        this.name = name;
        this.identifierUUID = identifierUUID;
        this.serviceUUID = serviceUUID;
    }

    /**
     * Missing keys read as empty strings.
     */
    public static DiscoveredDevice valueOf(JSONObject jsonObject) {
        return new DiscoveredDevice(jsonObject.optString("name"),
                jsonObject.optString("identifierUUID"), jsonObject.optString("serviceUUID"));
    }
}

/*
 * Holds a device's type, guid and name as public final fields, with JSON conversion and Java
 * serialization. valueOf reads the keys that toJsonObject writes. equals and hashCode compare all
 * three fields, so NONE equals any other Device built with type 0 and empty strings.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A device as events name it: its type, guid and name. JSON: {"type":..,"guid":..,"name":..}.
 */
public final class Device implements JsonObject, Serializable {
    /**
     * No device: type 0, empty guid and name.
     */
    public static final Device NONE = new Device(0, "", "");

    public final int type;
    public final String guid;
    public final String name;

    public Device(int type, String guid, String name) {
        this.type = type;
        this.guid = guid;
        this.name = name;
    }

    @SneakyThrows
    public static Device valueOf(JSONObject jsonObject) {
        // Type and guid are required, so getInt or getString throws when either is missing; only
        // the name falls back to empty.
        return new Device(jsonObject.getInt("type"), jsonObject.getString("guid"),
                jsonObject.optString("name", ""));
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("guid", guid);
        object.put("name", name);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device that = (Device) o;
        // guid and name go through Objects.equals, so null fields compare without throwing.
        return type == that.type && Objects.equals(guid, that.guid)
                && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, guid, name);
    }
}

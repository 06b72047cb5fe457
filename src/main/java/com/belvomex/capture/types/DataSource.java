/*
 * Holds a symbology or tag type as an immutable value and converts it to and from JSON. The three
 * create overloads all end in the private constructor, and the shorter ones fill in an empty name
 * and status 0. valueOf reads the same three keys that toJsonObject writes, and equals and
 * hashCode both cover all three fields.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A symbology or tag type: its id, its name and its status (1 enabled, 0 disabled). JSON:
 * {"id":..,"name":..,"status":..}.
 */
public final class DataSource implements JsonObject {
    private final int id;
    private final String name;
    private final int status;

    private DataSource(int id, String name, int status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    /**
     * For a status request: no name, status 0.
     */
    public static DataSource create(int id) {
        // Goes through the two-argument overload, which adds the empty name.
        return create(id, 0);
    }

    public static DataSource create(int id, int status) {
        return create(id, "", status);
    }

    public static DataSource create(int id, String name, int status) {
        return new DataSource(id, name, status);
    }

    /**
     * "id" is required; a missing name reads as empty and a missing status as 0.
     */
    @SneakyThrows
    public static DataSource valueOf(JSONObject jsonObject) {
        // getInt throws when "id" is missing or not a number, and @SneakyThrows lets a checked
        // exception pass undeclared.
        return new DataSource(jsonObject.getInt("id"), jsonObject.optString("name", ""),
                jsonObject.optInt("status"));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("status", status);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSource that = (DataSource) o;
        // Objects.equals lets a null name compare without throwing.
        return id == that.id && status == that.status && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, status);
    }
}

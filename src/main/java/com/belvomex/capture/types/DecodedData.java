/*
 * Holds one read result as an immutable value and converts it to and from JSON. Each data byte is
 * written as an unsigned number and narrowed back on reading, so byte 0xC8 goes out as 200 and
 * comes back as (byte) 200, the same -56. The dataSource key appears only when a source is set,
 * and valueOf reads its absence as null. getString turns the bytes into text, one char per byte.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of one read: result 0 with the data source and the data bytes, or a failure result
 * with no data. JSON: {"result":..,"dataSource":{..},"data":[0..255, ..]}.
 */
public final class DecodedData implements JsonObject {
    private final long result;
    private final DataSource dataSource;
    private final byte[] data;

    private DecodedData(long result, DataSource dataSource, byte[] data) {
        this.result = result;
        this.dataSource = dataSource;
        this.data = data;
    }

    public static DecodedData create(int dataSourceId, String dataSourceName, byte[] data) {
        // Clones the bytes so later writes to the caller's array do not reach this object; the
        // source's status is always 0 here.
        return new DecodedData(0L, DataSource.create(dataSourceId, dataSourceName, 0), data.clone());
    }

    /**
     * A failed read: no data source, empty data.
     */
    public static DecodedData create(long result) {
        // A fresh empty array instead of null keeps getString and toJsonObject free of null
        // checks.
        return new DecodedData(result, null, new byte[0]);
    }

    @SneakyThrows
    public static DecodedData valueOf(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("data");
        // A missing data key gives length 0, so the loop below never reads the null array.
        byte[] data = new byte[array == null ? 0 : array.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) array.getInt(i);
        }
        JSONObject dataSource = jsonObject.optJSONObject("dataSource");
        return new DecodedData(jsonObject.optLong("result"),
                dataSource == null ? null : DataSource.valueOf(dataSource), data);
    }

    public long getResult() {
        return result;
    }

    /**
     * Null for a failed read.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * One char per byte (ISO-8859-1), the inverse of the low-byte narrowing the data came from.
     */
    public String getString() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    @SneakyThrows
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        object.put("result", result);
        if (dataSource != null) {
            object.put("dataSource", dataSource.toJsonObject());
        }
        JSONArray array = new JSONArray();
        for (byte b : data) {
            // The & 0xff drops sign extension, so byte -1 is written as 255.
            array.put(b & 0xff);
        }
        object.put("data", array);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecodedData that = (DecodedData) o;
        return result == that.result && Objects.equals(dataSource, that.dataSource)
                && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the contents, which matches the Arrays.equals used in equals.
        return 31 * Objects.hash(result, dataSource) + Arrays.hashCode(data);
    }
}

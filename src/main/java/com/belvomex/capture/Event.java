/*
 * Immutable tagged value carried by Capture events: an event id, plus a type tag that says which
 * one of six value fields holds data while the others stay null. valueOf reads id, type and value
 * from JSON and routes to the matching create overload, which sets the tag. toJsonObject writes
 * the same id/type/value layout back. equals and hashCode cover every field, so events match only
 * when their id, tag and value agree.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.json.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Event implements JsonObject
{
    /**
     * Tags for the value slot. valueOf rejects TYPE_LAST_ID and any other tag it has no case for.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_ARRAY = 3;

    public static final int TYPE_STRING = 4;
    public static final int TYPE_DECODED_DATA = 5;
    public static final int TYPE_DEVICE = 6;
    public static final int TYPE_LAST_ID = 7;
    /**
     * Event ids share numbers with the type tags, but id and type are separate fields and nothing
     * here checks one against the other.
     */
    public static final int DEVICE_ARRIVAL = 1;
    public static final int DEVICE_REMOVAL = 2;
    public static final int TERMINATE = 3;
    public static final int ERROR = 4;
    public static final int DATA_DECODED = 5;
    public static final int POWER_STATE = 6;
    public static final int BUTTON = 7;
    public static final int BATTERY_LEVEL_CHANGE = 8;
    public static final int LISTENER_START = 9;
    public static final int DEVICE_OWNERSHIP = 10;
    public static final int DEVICE_MANAGER_ARRIVAL = 11;
    public static final int DEVICE_MANAGER_REMOVAL = 12;
    public static final int DEVICE_DISCOVERED = 13;
    public static final int DEVICE_DISCOVERY_END = 14;

    public static final int LAST_ID = 21;
    public static final int NOT_INITIALIZED = 0;

    public final int id;
    public final int type;

    // Value. one of
    public final Byte byteValue;             // TYPE_BYTE
    /**
     * The value is an int despite the TYPE_LONG tag, and valueOf reads it with getInt.
     */
    public final Integer intValue;           // TYPE_LONG
    public final ArrayList<Byte> arrayList; // TYPE_ARRAY
    public final String string;              // TYPE_STRING;
    public final DecodedData decodedData;      // TYPE_DECODED_DATA;
    public final Device device;                // TYPE_DEVICE;

    /**
     * Private so that only the create overloads build events, each setting the tag to match its
     * single non-null value field.
     */
    private Event(final int id,
                  final int type,
                  final Byte byteValue,
                  final Integer intValue,
                  final ArrayList<Byte> arrayList,
                  final String string,
                  final DecodedData decodedData,
                  final Device device)
    {
        this.id = id;
        this.type = type;
        this.byteValue = byteValue;
        this.intValue = intValue;
        this.arrayList = arrayList;
        this.string = string;
        this.decodedData = decodedData;
        this.device = device;
    }

    private static ArrayList<Byte> initListFromJsonArray(final JSONArray array)
            throws JSONException
    {
        final ArrayList<Byte> value;
        value = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            // Each element is read as an int and narrowed to a byte, keeping the low 8 bits: 255
            // becomes -1 and 256 becomes 0.
            value.add((byte)array.getInt(index));
        }
        return value;
    }

    @SneakyThrows
    public static Event valueOf(final JSONObject jsonObject)
    {
        int id = jsonObject.getInt("id");
        int type = jsonObject.getInt("type");

        switch(type) {
            case TYPE_BYTE:
                // Narrowing keeps the low 8 bits, so 300 becomes 44. Boxing the byte to Byte
                // selects the byte overload of create, and the int in the next case boxes to
                // Integer in the same way.
                return create(
                        id,
                        (byte) jsonObject.getInt("value")
                );
            case TYPE_LONG:
                return create(
                        id,
                        jsonObject.getInt("value")
                );
            case TYPE_ARRAY:
                return create(
                        id,
                        initListFromJsonArray(jsonObject.getJSONArray("value"))
                );
            case TYPE_STRING:
                return create(
                        id,
                        jsonObject.getString("value")
                );
            case TYPE_DECODED_DATA:
                return create(
                        id,
                        DecodedData.valueOf(
                                jsonObject.getJSONObject("value")
                        )
                );
            case TYPE_DEVICE:
                return create(
                        id,
                        Device.valueOf(
                                jsonObject.getJSONObject("value")
                        )
                );
            case TYPE_NONE:
                // No value key is read for TYPE_NONE, so its absence causes no error.
                return create(id);
            default:
                throw new IllegalArgumentException("Event contained a value " +
                        "with an unknown type. Expected value to be a string, a " +
                        "long, a byte, decoded data or a device");
        }
    }

    /**
     * Each overload fixes the tag from the parameter type of its value, so a null value passed
     * through a typed variable still gets that tag.
     */
    public static Event create(final int id)
    {
        return new Event(
                id,
                Event.TYPE_NONE,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    public static Event create(final int id, final Byte byteValue)
    {
        return new Event(
                id,
                Event.TYPE_BYTE,
                byteValue,
                null,
                null,
                null,
                null,
                null
        );
    }

    public static Event create(final int id, final Integer intValue)
    {
        return new Event(
                id,
                Event.TYPE_LONG,
                null,
                intValue,
                null,
                null,
                null,
                null
        );
    }

    public static Event create(final int id, final ArrayList<Byte> arrayList)
    {
        return new Event(
                id,
                Event.TYPE_ARRAY,
                null,
                null,
                arrayList,
                null,
                null,
                null
        );
    }

    public static Event create(final int id, final String string)
    {
        return new Event(
                id,
                Event.TYPE_STRING,
                null,
                null,
                null,
                string,
                null,
                null
        );
    }

    public static Event create(final int id, final DecodedData decodedData)
    {
        return new Event(
                id,
                Event.TYPE_DECODED_DATA,
                null,
                null,
                null,
                null,
                decodedData,
                null
        );
    }

    public static Event create(final int id, final Device device)
    {
        return new Event(
                id,
                Event.TYPE_DEVICE,
                null,
                null,
                null,
                null,
                null,
                device
        );
    }

    public int getId()
    {
        return this.id;
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Returns 0 when no byte is stored, so a 0 result cannot tell a real zero from an event of
     * another type. Check getType first. getInt behaves the same way.
     */
    public byte getByte()
    {
        if (this.byteValue != null) {
            return this.byteValue;
        }

        return 0;
    }

    public int getInt()
    {
        if (this.intValue != null) {
            return this.intValue;
        }

        return 0;
    }

    /**
     * This getter and those below return null when the event holds a different type.
     */
    public ArrayList<Byte> getArray()
    {
        return this.arrayList;
    }

    public String getString()
    { return this.string; }

    public DecodedData getDecodedData()
    { return this.decodedData; }

    public Device getDevice()
    { return this.device; }


    @SneakyThrows
    @Override
    public JSONObject toJsonObject()
    {
        final JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("type", this.type);

        // An unrecognised tag, like TYPE_NONE, writes only id and type.
        switch (this.type) {
            case Event.TYPE_BYTE:
                json.put("value", this.byteValue);
                break;
            case Event.TYPE_LONG:
                json.put("value", this.intValue);
                break;
            case Event.TYPE_ARRAY:
                // Byte elements become JSON numbers, which initListFromJsonArray reads back with
                // getInt.
                json.put("value", new JSONArray(this.arrayList));
                break;
            case Event.TYPE_STRING:
                json.put("value", this.string);
                break;
            case Event.TYPE_DECODED_DATA:
                json.put("value", this.decodedData.toJsonObject());
                break;
            case Event.TYPE_DEVICE:
                json.put("value", this.device.toJsonObject());
                break;
            case Event.TYPE_NONE:
            default:
                // Do nothing,
                break;
        }

        return json;
    }

    @Override
    public boolean equals(final Object target)
    {
        if (this == target) {
            return true;
        }

        // Event is final, so this exact class check matches what instanceof would accept.
        if (target == null || target.getClass() != Event.class) {
            return false;
        }

        final Event other = (Event) target;

        if (this.id != other.id) {
            return false;
        }

        if (this.type != other.type) {
            return false;
        }

        // Objects.equals treats two nulls as equal, so the unused value slots of two events of the
        // same type match.
        if (!Objects.equals(this.byteValue, other.byteValue)) {
            return false;
        }

        if (!Objects.equals(this.intValue, other.intValue)) {
            return false;
        }

        // ArrayList equality compares the elements in order.
        if (!Objects.equals(this.arrayList, other.arrayList)) {
            return false;
        }

        if (!Objects.equals(this.string, other.string)) {
            return false;
        }

        if (!Objects.equals(this.decodedData, other.decodedData)) {
            return false;
        }

        if (!Objects.equals(this.device, other.device)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Accumulates the usual multiply-by-31 hash in a long. Long.hashCode then XORs the upper
        // and lower 32 bits to give the int result.
        long result = this.id;
        result = 31 * result + this.type;
        result = 31 * result + (this.byteValue != null ? this.byteValue.hashCode() : 0);
        result = 31 * result + (this.intValue != null ? this.intValue.hashCode() : 0);
        result = 31 * result + (this.arrayList != null ? this.arrayList.hashCode() : 0);
        result = 31 * result + (this.string != null ? this.string.hashCode() : 0);
        result = 31 * result + (this.decodedData != null ? this.decodedData.hashCode() : 0);
        result = 31 * result + (this.device!= null ? this.device.hashCode() : 0);

        return Long.valueOf(result).hashCode();
    }
}

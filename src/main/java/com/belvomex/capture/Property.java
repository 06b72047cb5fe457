/*
 * Represents one typed value tagged with an integer id, and converts it to and from a JSON object
 * with the keys id, type and value. The create overloads choose the type code from the argument's
 * static Java type and fill at most the one matching field, leaving the rest null. valueOf reads
 * the type code from JSON and dispatches to those same overloads. toJsonObject writes back
 * whichever field the type code selects. All fields are final, and JSON failures surface as
 * unchecked rethrows of JSONException rather than declared exceptions.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.Version;
import com.belvomex.json.JsonObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class Property implements JsonObject {
    @SuppressWarnings("WeakerAccess")
    static final public int DEVICE_BATTERY_LEVEL = 0x1010B;

    final public static int DEVICE_VERSION =  0x10000;
    final public static int DEVICE_TYPE =  0x10002;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_STATISTIC_COUNTERS =  0x1010E;
        @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_BLUETOOTH_ADDRESS =  0x1010D;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_POWER_STATE =  0x10115;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_TIMERS =  0x40108;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_PROFILE_CONFIG =  0x40110;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_THEME_SELECTION =  0x4011D;
    final public static int DEVICE_THEME_SELECTION_MASK =  0x4011E;
    @SuppressWarnings("WeakerAccess")
    final public static int DEVICE_DATA_STORE =  0x440112;
    @SuppressWarnings("WeakerAccess")
    final public static int PC_SC_TAG_TRANSMIT =  0x44011B;
    @SuppressWarnings("WeakerAccess")
    final public static int PC_SC_COUPLER_CONTROL =  0x44011C;
    final public static int DATA_EDITING_TRIGGER_CONTAINS =  0x80550010;
    final public static int DATA_EDITING_TRIGGER_ENDS_WITH =  0x8055000F;
    final public static int DATA_EDITING_TRIGGER_STARTS_BY =  0x8055000E;
    final public static int DATA_EDITING_TRIGGER_MAX_LENGTH =  0x8055000D;
    final public static int DATA_EDITING_TRIGGER_MIN_LENGTH =  0x8055000C;
    final public static int DATA_EDITING_TRIGGER_SYMBOLOGIES =  0x8055000B;
    final public static int DATA_EDITING_OPERATION =  0x80550011;
    final public static int DATA_EDITING_IMPORT_EXPORT =  0x80550012;
    final public static int DATA_EDITING_CURRENT_PROFILE =  0x8005000A;
    final public static int DATA_EDITING_PROFILE =  0x80050009;
    @SuppressWarnings("WeakerAccess")
    final public static int SOCKETCAM_STATUS =  0x80020007;
    final public static int CAPTURE_VERSION =  0x80010001;
    final public static int INTERFACE_VERSION =  0x80010000;
    final public static int CONFIGURATION =  0x80550003;
    final public static int ABORT =  0x80100000;
    final public static int MONITOR_MODE =  0x80240006;

    static final public int DATA_CONFIRMATION_ACTION =  0x80030005;
    static final public int DATA_CONFIRMATION_MODE =  0x80020004;
    static final public int START_DISCOVERY =  0x130200;

    static final public int DEVICE_SPECIFIC =  0x440003;
    static final public int DEVICE_DATA_SOURCE =  0x770004;
    static public final int DEVICE_DISCONNECT =  0x120111;
    static public final int DEVICE_CHANGE_ID =  0x1000A;
    static public final int DEVICE_TRIGGER =  0x120005;
    static final public int DEVICE_LOCAL_ACKNOWLEDGMENT =  0x20109;
    static final public int DEVICE_SECURITY_MODE =  0x20101;
    static final public int DEVICE_LOCAL_DECODE_ACTION =  0x2010C;
    static final public int DEVICE_CONNECTION_BEEP_CONFIG =  0x20117;
    static final public int DEVICE_FLASH =  0x20118;
    static final public int DEVICE_SOUND_CONFIG =  0x240107;
    static final public int DEVICE_RUMBLE_CONFIG =  0x24010F;
    static final public int DEVICE_POSTAMBLE =  0x50008;
    static final public int DEVICE_PREAMBLE =  0x50007;
    static final public int DEVICE_START_UP_ROLE_S_P_P =  0x20116;
    static final public int DEVICE_DATA_CONFIRMATION =  0x13010A;
    static public final int DEVICE_FRIENDLY_NAME =  0x50100;
    static final public int DEVICE_NOTIFICATIONS =  0x30113;
        static final public int DEVICE_BUTTONS_STATUS =  0x10100;
        static final public int DEVICE_CONNECT_REASON =  0x10114;
        static final public int DEVICE_OVERLAY_VIEW =  0x90119;
    static final public int FAVORITE =  0x50201;
    static public final int DEVICE_STAND_CONFIG =  0x3011A;
    static public final int UNIQUE_DEVICE_IDENTIFIER =  0x510202;
        static final public int DEVICE_DATA_FORMAT =  0x2000B;
        static public  final int DEVICE_APPLY_CONFIG =  0x100006;
        static public  final int DEVICE_RESTORE_FACTORY_DEFAULTS =  0x100104;
        static public final int DEVICE_DELETE_PAIRING_BONDING =  0x120103;
        static final public int DEVICE_CAPABILITIES =  0x210009;
        static public final int DEVICE_PIN_CODE =  0x150102;
        static public final int DEVICE_SET_POWER_OFF =  0x100105;

    /**
     * Source-retention marker for int parameters that take a TYPE_ constant. It has no members and
     * is dropped at compile time, so nothing checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyType {
    }

    // Property Type
    public final static int TYPE_NONE = 0;
    /**
     * No factory produces this code, and valueOf falls to its default branch for it, returning
     * null.
     */
    public final static int TYPE_NOT_APPLICABLE = 1;
    public final static int TYPE_BYTE = 2;
    public final static int TYPE_LONG = 3;
    public final static int TYPE_ARRAY = 4;
    public final static int TYPE_STRING = 5;
    public final static int TYPE_VERSION = 6;
    public final static int TYPE_DATA_SOURCE = 7;
    public final static int TYPE_ENUM = 8;
    public final static int TYPE_OBJECT = 9;
    /**
     * Equals 10 (TYPE_OBJECT 9 + 1), one past the highest real code, so it works as an exclusive
     * bound. Neither switch handles it: valueOf returns null for it.
     */
    public final static int TYPE_LAST_TYPE = TYPE_OBJECT + 1;

    /**
     * Source-only marker for property-id parameters. It lists no allowed values, so any int is
     * accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PropertyId {
    }

    final public int id;
    final public int type;
    /**
     * Never null: the constructor turns a null argument into an empty list, so every non-array
     * property carries an empty, unmodifiable list.
     */
    final public List<Integer> array;
    /**
     * byte_ and int_ are boxed so that absence is null. Their getters map that null to 0.
     */
    final public Byte byte_;
    final public Integer int_;
    final public String string;
    final public DataSource dataSource;
    final public Version version;
    /**
     * Set only by the TYPE_OBJECT factory. It is left out of equals, hashCode and the JSON output.
     */
    final public Object object;

    /**
     * Every factory goes through this constructor, so the null-to-empty and copy rules below hold
     * for all instances.
     */
    private Property(int id,
                     @PropertyType int type,
                     List<Integer> array,
                     Byte byte_,
                     Integer int_,
                     String string,
                     DataSource dataSource,
                     Version version,
                     Object object)
    {
        if (array == null) {
            array = Collections.emptyList();
        }
        this.id = id;
        this.type = type;
        // Copying before wrapping means later changes to the caller's list are not seen here, and
        // callers of getArray cannot modify the stored list.
        this.array = Collections.unmodifiableList(new ArrayList<>(array));
        this.byte_ = byte_;
        this.int_ = int_;
        this.string = string;
        this.dataSource = dataSource;
        this.version = version;
        this.object = object;
    }

    /**
     * A plain int argument boxes to Integer and selects the TYPE_LONG overload, so a byte needs a
     * cast, as in (byte) 5, to reach this one. A bare null argument is ambiguous across the
     * reference-type overloads and does not compile.
     */
    static public Property create(@PropertyId int id, Byte byte_) {
        return new Property(id, Property.TYPE_BYTE, null, byte_, null,
                null, null, null, null);
    }

    /**
     * An Integer is tagged TYPE_LONG, but it is still read from and written to JSON as an int.
     */
    static public Property create(@PropertyId int id, Integer int_) {
        return new Property(id, Property.TYPE_LONG, null, null, int_,
                null, null, null, null);
    }

    static public Property create(@PropertyId int id, String string) {
        return new Property(id, Property.TYPE_STRING, null, null, null,
                string, null, null, null);
    }

    static public Property create(@PropertyId int id, DataSource dataSource) {
        return new Property(id, Property.TYPE_DATA_SOURCE, null, null, null,
                null, dataSource, null, null);
    }

    static public Property create(@PropertyId int id, Version version) {
        return new Property(id, Property.TYPE_VERSION, null, null, null,
                null, null, version, null);
    }

    /**
     * Any argument whose static type matches no more specific overload lands here, tagged
     * TYPE_OBJECT. toJsonObject accepts this type only for DEVICE_OVERLAY_VIEW and throws for
     * other ids.
     */
    @SuppressWarnings("unused")
    static public Property create(@PropertyId int id, Object object) {
        return new Property(id, Property.TYPE_OBJECT, null, null, null,
                null, null, null, object);
    }

    /**
     * A null array throws NullPointerException when array.length is read.
     */
    static public Property create(@PropertyId int id, byte[] array) {
        List<Integer> integerArray = new ArrayList<>(array.length);
        for(int i = 0;i < array.length;i++) {
            // Each byte is widened with its sign, so 0xFF is stored as -1, not 255.
            integerArray.add((int) array[i]);
        }
        return new Property(id, Property.TYPE_ARRAY, integerArray, null, null,
                null, null, null, null);
    }

    /**
     * The constructor copies the list and replaces null with an empty one, so the caller keeps
     * ownership of what it passed.
     */
    static public Property create(@PropertyId int id, List<Integer> integerArray) {
        return new Property(id, Property.TYPE_ARRAY, integerArray, null, null,
                null, null, null, null);
    }

    /**
     * A TYPE_NONE property carries no value, and its JSON has no value key.
     */
    static public Property create(@PropertyId int id) {
        return new Property(id, Property.TYPE_NONE, null, null, null,
                null, null, null, null);
    }

    /**
     * Reads id and type first, then reads value in the form the type code needs. A missing key or
     * a value of the wrong kind raises JSONException, which is rethrown unchecked. TYPE_ENUM, and
     * TYPE_OBJECT for any id but DEVICE_OVERLAY_VIEW, throw UnsupportedOperationException.
     * TYPE_NOT_APPLICABLE, TYPE_LAST_TYPE and any unknown code return null.
     */
    static public Property valueOf(JSONObject jsonObject) {
        try {
                int id = jsonObject.getInt("id");
                Property property = null;
                switch (jsonObject.getInt("type")) {
                    case Property.TYPE_NONE:
                        property = Property.create(id);
                        break;
                    case Property.TYPE_BYTE:
                        // An int outside -128..127 is cut to its low 8 bits instead of failing.
                        // For example, 200 becomes 200 - 256 = -56.
                        property = Property.create(id, ByteConverter.toByte(jsonObject.getInt("value")));
                        break;
                    case Property.TYPE_LONG:
                        property = Property.create(id, jsonObject.getInt("value"));
                        break;
                    case Property.TYPE_DATA_SOURCE:
                        property = Property.create(id, DataSource.valueOf(jsonObject.getJSONObject("value")));
                        break;
                    case Property.TYPE_VERSION:
                        property = Property.create(id, Version.valueOf(jsonObject.getJSONObject("value")));
                        break;
                    case Property.TYPE_ENUM:
                        throw new UnsupportedOperationException("Not supported in Capture");
                    case Property.TYPE_OBJECT:
                        switch (id) {
                            // Any JSON value is ignored and a new empty Object is stored.
                            // toJsonObject also writes no value for this id, and equals ignores
                            // the object field, so a write-then-read gives an equal property.
                            case Property.DEVICE_OVERLAY_VIEW:
                                Object object = new Object();
                                property = Property.create(id, object);
                                break;
                            default:
                                throw new UnsupportedOperationException("Not supported in Capture");
                        }
                        break;
                    case Property.TYPE_ARRAY:
                        // Each element is read with getInt, so a non-numeric element raises
                        // JSONException. An empty array gives an empty list.
                        property = Property.create(id, ByteConverter.readIntList(jsonObject.getJSONArray("value")));
                        break;
                    case Property.TYPE_STRING:
                        property = Property.create(id, jsonObject.getString("value"));
                        break;
                    default:
                        break;
                }
                return property;
        } catch (JSONException ex) {
            // The checked JSONException escapes even though this method declares no throws clause.
            throw sneakyThrow(ex);
        }
    }


    public List<Integer> getArray() { return array; }
    /**
     * Returns 0 both when no byte is stored and when the stored byte is 0. Only the type code
     * tells these cases apart.
     */
    public byte getByte() {
        byte byte_ = 0;
        if (this.byte_ != null) {
            byte_ = this.byte_;
        }
        return byte_;
    }
    /**
     * Returns 0 both when no Integer is stored and when it is 0, the same as getByte.
     */
    public int getInt() {
        int int_ = 0;
        if (this.int_ != null) {
            int_ = this.int_;
        }
        return int_;
    }
    public String getString() { return string; }
    public int getType() { return type; }
    public DataSource getDataSource() { return dataSource; }
    public Version getVersion() { return version; }
    public int getId() { return id; }

    /**
     * Compares id, type and every value field except object. Two TYPE_OBJECT properties with the
     * same id are therefore equal whatever objects they hold.
     */
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        final Property property = (Property) object;
        if (id != property.id) return false;
        if (type != property.type) return false;
        // array is never null after construction, so only the list comparison branch runs here.
        if (array != null ? !array.equals(property.array) : property.array != null) return false;
        if (byte_ != null ? !byte_.equals(property.byte_) : property.byte_ != null) return false;
        if (int_ != null ? !int_.equals(property.int_) : property.int_ != null) return false;
        if (string != null ? !string.equals(property.string) : property.string != null) return false;
        if (dataSource != null ? !dataSource.equals(property.dataSource) : property.dataSource != null)
            return false;
        if (version != null ? !version.equals(property.version) : property.version != null)
            return false;
        return true;
    }

    /**
     * Folds in the same fields that equals compares, using a 31-multiplier chain, so equal
     * properties hash equally. object is left out here as it is in equals.
     */
    public int hashCode() {
        int result;
        result = id;
        result = 31 * result + type;
        result = 31 * result + (array != null ? array.hashCode() : 0);
        result = 31 * result + (byte_ != null ? byte_.hashCode() : 0);
        result = 31 * result + (int_ != null ? int_.hashCode() : 0);
        result = 31 * result + (string != null ? string.hashCode() : 0);
        result = 31 * result + (dataSource != null ? dataSource.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    /**
     * Always writes id and type, and writes value only for types that carry one. A
     * TYPE_DATA_SOURCE or TYPE_VERSION property created with a null value throws
     * NullPointerException here.
     */
    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("type", type);
            switch (type) {
                case Property.TYPE_NONE:
                    break;
                case Property.TYPE_BYTE:
                    jsonObject.put("value", byte_);
                    break;
                case Property.TYPE_LONG:
                    jsonObject.put("value", int_);
                    break;
                case Property.TYPE_DATA_SOURCE:
                    jsonObject.put("value", dataSource.toJsonObject());
                    break;
                case Property.TYPE_VERSION:
                    jsonObject.put("value", version.toJsonObject());
                    break;
                case Property.TYPE_ENUM:
                    throw new UnsupportedOperationException("Not supported in Capture");
                case Property.TYPE_OBJECT:
                    switch (id) {
                        case Property.DEVICE_OVERLAY_VIEW:
                            break;
                        default:
                            throw new UnsupportedOperationException("Not supported in Capture");
                    }
                    break;
                case Property.TYPE_ARRAY:
                    // The list becomes a JSONArray of numbers, the same shape that valueOf parses
                    // back through readIntList.
                    jsonObject.put("value", new JSONArray(array));
                    break;
                case Property.TYPE_STRING:
                    jsonObject.put("value", string);
                    break;
                default:
                    break;
            }
            return jsonObject;
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original exception is thrown unchanged. At
        // each call site T is inferred as RuntimeException, so no throws clause is needed. The
        // RuntimeException return value is never produced: callers write throw sneakyThrow(ex)
        // only to satisfy the compiler's flow analysis.
        throw (T) thrown;
    }

    /**
     * Helpers used only by valueOf. toByte and readIntList just forward to the private methods
     * below.
     */
    static abstract private class ByteConverter {
        static private Byte castToByte(int integer) {
            return (byte) integer;
        }

        static private List<Integer> parseIntList(JSONArray value) throws JSONException {
            List<Integer> intList = new ArrayList<>(value.length());
            for (int i = 0; i < value.length(); i++) {
                intList.add(value.getInt(i));
            }
            return intList;
        }

        static Byte toByte(int integer) {
            return castToByte(integer);
        }

        static List<Integer> readIntList(JSONArray value) throws JSONException {
            return parseIntList(value);
        }
    }

}

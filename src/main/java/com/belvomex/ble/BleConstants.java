/*
 * Shared constants for the BLE layer: the favorite-list separator and wildcard strings, three
 * product values, GATT service and characteristic UUIDs (standard ones in short 16-bit text form,
 * vendor ones as full 128-bit UUIDs), the advertising data type codes, and a GET/SET enum.
 * BleHelper builds its scan filters from the advertisement ParcelUuids. BleUtils matches the
 * advertising type codes and looks for the D600 service among discovered GATT services.
 */
package com.belvomex.ble;

import android.os.ParcelUuid;

import java.util.UUID;

public class BleConstants {

    public static final String HANDLER_BLE_COMMANDS = "HANDLER_BLE_COMMANDS";
    /**
     * BleUtils.getFavoriteList passes this to String.split as a regex; ";" has no special regex
     * meaning, so "A;B" splits into "A" and "B".
     */
    public static final String FAVORITE_SEPARATOR = ";";
    public static final String FAVORITE_ANY = "*";
    public static final String FAVORITE_EMPTY = "";
    /**
     * Stored as char, so each holds an unsigned 16-bit value.
     */
    public static final char PNP_S550 = 0xC007;
    public static final char PNP_S370 = 0xF60B;
    public static final char PNP_S320 = 0xF90C;
    /**
     * The 128-bit form of the standard Device Information service, the same service that
     * DEVICE_INFO_SERVICE_UUID names in short form.
     */
    public static final String PNP_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String PNP_CHARACTERISTIC_UUID = "2a50";
    public static final String BATTERY_LEVEL_SERVICE_UUID = "180f";
    public static final String BATTERY_LEVEL_CHARACTERISTIC_UUID = "2a19";
    public static final String DEVICE_INFO_SERVICE_UUID = "180a";
    public static final String FIRMWARE_VERSION_CHARACTERISTIC_UUID = "2a28";
    /**
     * BleHelper uses this as a scan filter, and BleUtils checks for it among the services found on
     * a connected GATT.
     */
    public static final ParcelUuid D600_SERVICE_PARCEL_UUID =
            ParcelUuid.fromString("6CB501B7-96F6-4EEF-ACB1-D7535F153CF0");
    public static final UUID D600_CONFIG_SERVICE_UUID =
            UUID.fromString("7A4385C9-F7C7-4E22-9AFD-16D68FC588CA");
    public static final UUID D600_CONFIG_IO_CHARACTERISTIC_UUID =
            UUID.fromString("1254FC72-336E-4BB2-A0A8-71C7D28D73CE");
    public static final UUID D600_SCAN_CONTROL_CHARACTERISTIC_UUID =
            UUID.fromString("833A2364-BCA0-4647-8113-478E1FC449BA");
    public static final UUID D600_DATA_CHARACTERISTIC_UUID =
            UUID.fromString("CE3E81B8-D871-4613-BA78-5FFC0B1520A6");
    /**
     * Same UUID as D600_CONFIG_SERVICE_UUID, and each advertisement UUID below repeats the
     * matching service UUID.
     */
    public static final ParcelUuid MONOFUNCTION_OPEN_SERVICEUUID =
            ParcelUuid.fromString("7A4385C9-F7C7-4E22-9AFD-16D68FC588CA");
    public static final ParcelUuid MULTIFUNCTION_OPEN_SERVICEUUID =
            ParcelUuid.fromString("7a4385c9-f7c7-4e22-9afd-16d630373353");
    public static final ParcelUuid MONOFUNCTION_OPEN_ADVERTISEMENT_UUID =
            ParcelUuid.fromString("7A4385C9-F7C7-4E22-9AFD-16D68FC588CA");
    public static final ParcelUuid MULTIFUNCTION_OPEN_ADVERTISEMENT_UUID =
            ParcelUuid.fromString("7a4385c9-f7c7-4e22-9afd-16d630373353");
    //S550 service and characteristics UUIDs
    static final public UUID S550_DIRECT_COMMAND_CHARACTERISTIC = UUID.fromString("18227CA8-9574-4D92-850C-B55F84C6B577");
    static final public UUID S550_DIRECT_RESPONSE_CHARACTERISTIC = UUID.fromString("94382D3F-FD0F-4EE4-998C-046A6CDC67D6");
    static final public UUID S550_DIRECT_EVENT_CHARACTERISTIC = UUID.fromString("23D33996-E604-4F8B-BAF7-547944030552");
    /**
     * Bluetooth advertising data type codes, compared with the type byte of each advertising
     * structure in BleUtils.getAdvertisementUuid.
     */
    public static final byte ADV_DATA_16_BIT_UUID_COMPLETE = 0x03;
    public static final byte ADV_DATA_16_BIT_UUID_PARTIAL = 0x02;
    public static final byte ADV_DATA_128_BIT_UUID_COMPLETE = 0x07;
    public static final byte ADV_DATA_128_BIT_UUID_PARTIAL = 0x06;
    public static final int ADV_DATA_MANUFACTURER_SPECIFIC = 0xFF;

    public enum PropertyUpdateType {
        GET, SET
    }

}

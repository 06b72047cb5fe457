/*
 * Static helpers for the BLE layer: converting MAC text to numeric values, walking raw advertising
 * data to collect service UUIDs, splitting favorite strings, stripping brackets, dumping bytes to
 * the debug logs, and checking a connected GATT for the D600 service. getBleDeviceInfo and
 * isWriteConfigRequired both go through isServiceFound on gatt.getServices(), so their results
 * depend on service discovery having completed on that GATT.
 */
package com.belvomex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.util.Log;

import com.belvomex.scanapicore.SktDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleUtils {
    private static final String TAG = BleUtils.class.getSimpleName();

    /**
     * Each colon-separated part is parsed as hex into one char, so "AA:0B" gives {0xAA, 0x0B}. The
     * result has as many entries as there are parts, and a part that is not hex throws
     * NumberFormatException.
     */
    public static char[] convertMacAddress(String macAddress) {
        String[] macAddressParts = macAddress.split(":");
        char[] macAddressBytes = new char[macAddressParts.length];
        for (int i = 0; i < macAddressParts.length; i++) {
            int xx = Integer.parseInt(macAddressParts[i], 16);
            macAddressBytes[i] = (char) xx;
        }
        return macAddressBytes;
    }

    // Parse advertised data here
    public static ParcelUuid getAdvertisementUuid(byte[] advertisementData) {
        // The input is a run of advertising structures, each made of a length byte (counting the
        // type byte plus the payload), then the type byte, then the payload. UUIDs from every
        // structure are collected, and the first one is returned, or null if none was found.
        sktDbgDumpByte(advertisementData);
        byte[] bleAdvertisedData = Arrays.copyOf(advertisementData, advertisementData.length);
        int offset = 0;
        List<ParcelUuid> uuids = new ArrayList<>();
        // The loop stops when fewer than three bytes remain, or at a zero length byte, which marks
        // the padding at the end.
        while (offset < (bleAdvertisedData.length - 2)) {
            int len = bleAdvertisedData[offset++] & 0xFF;
            if (len == 0)
                break;

            byte type = bleAdvertisedData[offset++];
            if (offset + len - 1 > bleAdvertisedData.length)
                break;
            Log.d(TAG, "Advertised data : type : " + type + "  offset : " + offset);
            switch (type) {
                case BleConstants.ADV_DATA_16_BIT_UUID_COMPLETE:
                case BleConstants.ADV_DATA_16_BIT_UUID_PARTIAL:
                    // len still counts the type byte, so the payload is len-1 bytes. For len 5 (4
                    // payload bytes) the loop runs twice (5→3→1). Each value is little-endian, so
                    // bytes 0x0F 0x18 become 0x180F, which expands to
                    // "0000180f-0000-1000-8000-00805f9b34fb".
                    while (len > 2) {
                        int uuid16 = bleAdvertisedData[offset++] & 0xFF;
                        uuid16 |= ((bleAdvertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(ParcelUuid.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case BleConstants.ADV_DATA_128_BIT_UUID_PARTIAL:
                case BleConstants.ADV_DATA_128_BIT_UUID_COMPLETE:
                    // len 17 means a 16-byte payload, which is read as one UUID; len then drops to
                    // 1 and the loop ends.
                    while (len >= 16) {
                        try {
                            // Wrap the advData bytes to a byteBuffer for easy parsing.
                            ByteBuffer buffer = ByteBuffer.wrap(bleAdvertisedData, offset, 16)
                                    .order(ByteOrder.LITTLE_ENDIAN);

                            // Parse the uuid.
                            long msb = buffer.getLong();
                            long lsb = buffer.getLong();
                            // Advertising data carries the UUID little-endian, so the first long
                            // read holds the low half. Passing (lsb, msb) to UUID(mostSig,
                            // leastSig) puts each half in its right place despite the variable
                            // names.
                            UUID uuid = new UUID(lsb, msb);
                            uuids.add(new ParcelUuid(uuid));
                        } catch (IndexOutOfBoundsException e) {
                            // When the 16-byte window runs past the array, those bytes are skipped
                            // and the loop moves on to the next UUID.
                            Log.e(TAG, "Error while getting advertised uuid " + e.toString());
                            offset += 16;
                            len -= 16;
                            continue;
                        }
                        // Move the offset to read the next uuid.
                        offset += 16;
                        len -= 16;
                        Log.d(TAG, "uuids " + uuids);
                    }
                    break;
                default:
                    // type is a signed byte, so this comparison with 0xFF never matches
                    if (type == BleConstants.ADV_DATA_MANUFACTURER_SPECIFIC) {
                        int arrayIndex = 0;
                        byte[] manufacSpecifData = new byte[bleAdvertisedData.length];
                        while (len > 1) {
                            if (arrayIndex < 32) {
                                manufacSpecifData[arrayIndex] = bleAdvertisedData[offset++];
                                arrayIndex++;
                            }
                            len--;
                        }
                        Log.d(TAG, "Manufacturer Specific Data saved." + manufacSpecifData.toString());
                        break;
                    }
                    // offset already points past the type byte, so skipping len-1 bytes lands on
                    // the next length byte.
                    offset += (len - 1);
                    break;
            }
        }
        // Any UUIDs after the first are collected but dropped here.
        if (!uuids.isEmpty()) {
            return uuids.get(0);
        } else {
            return null;
        }
    }

    public static List<String> getFavoriteList(String favorite) {
        // split drops trailing empty strings, so "A;B;" gives [A, B]. The list from Arrays.asList
        // has a fixed size.
        return Arrays.asList(favorite.split(BleConstants.FAVORITE_SEPARATOR));
    }

    public static String getFirstFavorite(String favorite) {
        List<String> favoriteList = getFavoriteList(favorite);
        // The size check matters: ";" splits into zero elements, so that input returns "".
        if (favoriteList != null && favoriteList.size() > 0)
            return favoriteList.get(0);
        else
            return "";
    }

    public static String replace(String macAddress) {
        // Strips every square bracket, parenthesis and brace, so "[AA:BB]" becomes "AA:BB".
        return macAddress.replaceAll("[\\[\\](){}]", "");
    }

    public static void sktDbgDumpByte(byte[] buff) {
        if (buff == null)
            return;
        char[] data = new char[buff.length];
        for (int i = 0; i < buff.length; ++i) {
            // Each byte is widened to an unsigned char and logged with its hex form; the whole
            // array is then sent to SktDebug.
            data[i] = (char) (buff[i] & 0xff);
            Log.d(TAG, "Echo : sktDbgDumpByte :" + i + " = " + data[i] + " " + String.format("%02X ", (byte) data[i]));
        }
        SktDebug.DBGSKT_DUMPBYTE(128, "<-", data, data.length);
    }

    /**
     * This method is to get the information about the BLE device.
     *
     * @param mBluetoothGatt
     * @return device information as a bit set
     */

    public static int getBleDeviceInfo(BluetoothGatt mBluetoothGatt) {

        int deviceInfo = 0;

        List<BluetoothGattService> gattServiceList = mBluetoothGatt.getServices();

        if (isServiceFound(gattServiceList, BleConstants.D600_SERVICE_PARCEL_UUID)) {
            // Only the D600 service is checked; without it the result stays 0.
            deviceInfo = 327701;
        }
        return deviceInfo;
    }


    private static boolean isServiceFound(List<BluetoothGattService> gattServiceList,
                                          ParcelUuid serviceParcelUuid) {
        for (BluetoothGattService service : gattServiceList) {
            // Wrapping the UUID in a ParcelUuid makes this an equality test on the full 128-bit
            // UUID.
            if (new ParcelUuid(service.getUuid()).equals(serviceParcelUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method to find out for the given gatt connecting device, if an additional configuration write
     * procedure is required to initialize the device after a connection established.
     *
     * @param gatt Gatt of the connecting device
     * @return true if an additional write procedure on the socket D600 service is required,
     * otherwise false
     */
    public static boolean isWriteConfigRequired(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServiceList = gatt.getServices();
        if (isServiceFound(gattServiceList, BleConstants.D600_SERVICE_PARCEL_UUID)) {
            return true;
        }
        return false;
    }
}

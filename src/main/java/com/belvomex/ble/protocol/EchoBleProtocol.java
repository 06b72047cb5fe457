/*
 * Translates scan-framework property requests into short command frames written to the device over
 * Bluetooth LE, and turns the device's decoded-data notifications into scan events. GetProperty
 * and SetProperty switch on the property ID and either fill a response object from the cached
 * BleDeviceInfo or build a byte frame and pass it to writeDataToDevice. addDecodedData is stateful
 * across calls: mFirstPacket and mTlvParser carry a partly received TLV message from one packet to
 * the next. Once a message is complete, it picks the symbology or tag name and routes the event to
 * this transport's device interface or to its twin's.
 */
package com.belvomex.ble.protocol;

import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleTransport;
import com.belvomex.ble.TlvParser;
import com.belvomex.ble.device.BleDeviceInfo;
import com.belvomex.scanapicore.SktDeviceInterface;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;
import com.belvomex.scanapicore.TSktScanObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EchoBleProtocol extends BleProtocol {
    private static final String TAG = EchoBleProtocol.class.getSimpleName();

    /**
     * Compared with byte 1 of the C1 value after masking with 0xFF, so 0x81 matches even though a
     * Java byte holding it is negative.
     */
    private static final int INTERFACE_BARCODE = 0x81;
    private static final int INTERFACE_NFC_RFID_HF = 0x03;
    private static final int SET_THEME_LENGTH = 4;
    /**
     * Keys looked up in the map returned by TlvParser.getResult.
     */
    private static final String TAG_INFO = "C1";
    private static final String TAG_DATA = "C3";
    /**
     * Byte expected at index MSG_TYPE of a message's first packet; any other value there makes the
     * packet be dropped.
     */
    private static final byte TAG_DATA_EVENT = (byte) 0xB0;
    private static final Integer INT_HEADER_AND_EVENT_LEN = 5;
    private static final Integer MSG_TYPE = 4;
    /**
     * True while the next packet must begin a new message with a header; false while a TLV message
     * is still being gathered.
     */
    private boolean mFirstPacket = true;
    BleTransport mSktTransport;
    SktScanAPI mSktScanAPI;
    /**
     * Accumulates TLV data across packets and is replaced by a fresh parser after each complete
     * message, so a message never carries leftovers from the one before it.
     */
    TlvParser mTlvParser = new TlvParser();


    public EchoBleProtocol(BleTransport transport, SktScanAPI sktScanAPI) {
        super(transport);

        this.mSktTransport = transport;
        this.mSktScanAPI = sktScanAPI;
    }

    /**
     * Builds an 11-byte frame of four header bytes, three fixed bytes and the first four chars of
     * value, each cut to its low byte. Chars past the fourth are ignored. With fewer than four
     * chars it returns null, which SetProperty turns into -41.
     */
    private byte[] getArrayForSetTheme(char[] value) {
        Log.d(TAG, "Setting theme to : " + value);
        if (value.length < SET_THEME_LENGTH) {
            return null;
        }
        int i = 0;
        byte[] val = new byte[11];
        val[i++] = COMMAND_BYTE_PCB;
        val[i++] = COMMAND_BYTE_CONTROL;
        val[i++] = COMMAND_BYTE_LENGTH_FIRST;
        val[i++] = COMMAND_BYTE_LENGTH_SET_THEME;
        val[i++] = (byte) 0x88;
        val[i++] = (byte) 0x02;
        val[i++] = (byte) 0x00;
        val[i++] = (byte) value[0];
        val[i++] = (byte) value[1];
        val[i++] = (byte) value[2];
        val[i++] = (byte) value[3];

        return val;
    }

    /**
     * Only selector 0x00 maps to a characteristic; every other selector yields null and the direct
     * command is rejected.
     */
    private UUID getDeviceSpecificCharacteristic(byte value) {
        if (value == 0x00) {
            return BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC;
        }

        return null;
    }

    /**
     * Maps trigger values 1 and 6 to the same scan-until-read code, 2 to stop and 5 to continuous.
     * Device type 329243 gets the NFC set of codes and every other type gets the barcode set. Any
     * other value leaves the result null.
     */
    private byte[] getDeviceSpecificTrigger(int value, long deviceType) {

        byte[] trigger = null;
        Log.d(TAG, "AAA getDeviceSpecificTrigger : triggerType = " + value + " deviceType = " + deviceType);
        // this device type uses its own set of trigger command codes
        if (deviceType == 329243L) {
            switch (value) {
                case 2:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_NFC_STOP);
                    break;

                case 1:
                case 6:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_NFC_CONTINUOUS_SCAN_UNTIL_READ);
                    break;

                case 5:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_NFC_CONTINUOUS);
                    break;
            }

        } else {
            switch (value) {
                case 2:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_BARCODE_STOP);
                    break;

                case 1:
                case 6:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_BARCODE_CONTINUOUS_SCAN_UNTIL_READ);
                    break;

                case 5:
                    trigger = getTriggerArray(COMMAND_BYTE_TRIGGER_BARCODE_CONTINUOUS);
                    break;
            }
        }

        return trigger;
    }

    /**
     * Wraps one trigger code in the four shared header bytes, giving a 5-byte frame.
     */
    private byte[] getTriggerArray(byte value) {
        Log.d(TAG, "Setting trigger to : " + value);

        int i = 0;
        byte[] trigger = new byte[5];
        trigger[i++] = COMMAND_BYTE_PCB;
        trigger[i++] = COMMAND_BYTE_CONTROL;
        trigger[i++] = COMMAND_BYTE_LENGTH_FIRST;
        trigger[i++] = COMMAND_BYTE_LENGTH_TRIGGER;
        trigger[i++] = value;

        return trigger;
    }

    /**
     * Returns -19 when there is no transport and -15 for an unknown ID; every handled ID returns
     * 0.
     */
    @Override
    public long GetProperty(TSktScanObject obj, SktScanTypes.TSktScanBoolean moreAvailable, TSktScanObject[] propertyValues) {
        Log.d(TAG, "GetProperty : id = " + obj.Property.ID);

        BleTransport transport = (BleTransport) GetTransport();
        if (transport == null) {
            return -19L;
        }

        BleDeviceInfo deviceInfo = transport.getBleDeviceInfo();
        long deviceType = deviceInfo.getType();
        TSktScanObject responseObj = new TSktScanObject();

        switch (obj.Property.ID) {
            case 65536: // firmware version
                getPropertyIdFirmwareVersion(deviceInfo, obj.Property);
                break;

            case 65803: // device battery level
                getPropertyIdBatteryLevelDevice(deviceInfo, obj.Property);
                break;

            case 327936: // device friendly name
                getPropertyIdFriendlyNameDevice(deviceInfo, responseObj);
                // Values built into responseObj reach the caller only through propertyValues[0].
                propertyValues[0] = responseObj;
                moreAvailable.setValue(true);
                break;

            case 65538: // device type
                responseObj.Property.Type = 3;
                responseObj.Property.Ulong = deviceType;
                propertyValues[0] = responseObj;
                moreAvailable.setValue(true);
                break;

            case 65805: // bluetooth address
                getPropertyBluetoothAddress(deviceInfo, responseObj);
                propertyValues[0] = responseObj;
                moreAvailable.setValue(true);
                break;

            case 262429: // theme
                // The theme read fills in no result here: it writes a read-register command to the
                // direct-command characteristic and passes obj.Property and the GET type along
                // with it.
                byte[] directCommandValue = {
                        COMMAND_BYTE_PCB, COMMAND_BYTE_CONTROL, COMMAND_BYTE_LENGTH_FIRST, COMMAND_BYTE_LENGTH_GET_THEME,
                        COMMAND_BYTE_READ_REGISTER, COMMAND_BYTE_BANK, COMMAND_BYTE_THEME_SELECTION_REGISTER};
                writeDataToDevice(deviceInfo.getBluetoothGatt(), BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC, directCommandValue, obj.Property,
                        BleConstants.PropertyUpdateType.GET, deviceType);
                break;

            default:
                return -15L;
        }

        return 0L;
    }

    /**
     * Returns -19 without a transport, -15 for an unknown ID and -41 when a handled ID gets a
     * value it cannot turn into a frame.
     */
    @Override
    public long SetProperty(TSktScanObject obj, SktScanTypes.TSktScanBoolean moreAvailable, TSktScanObject[] propertyValues) {
        Log.d(TAG, "SetProperty : id = " + obj.Property.ID);

        BleTransport transport = (BleTransport) GetTransport();
        if (transport == null) {
            return -19L;
        }

        BleDeviceInfo deviceInfo = transport.getBleDeviceInfo();
        TSktScanObject responseObj = new TSktScanObject();

        byte[] bytes = null;
        UUID uuid;
        char[] values;

        long deviceType = deviceInfo.getType();

        switch (obj.Property.ID) {
            case 1179921: // disconnect device
                setPropertyIdDisconnectDevice(responseObj, deviceInfo.getBluetoothGatt(), obj.Property,
                        BleConstants.PropertyUpdateType.SET, deviceInfo.getType());
                propertyValues[0] = responseObj;
                moreAvailable.setValue(false);
                break;

            // Example: pData {0x00, 0x12, 0x34} picks the characteristic from 0x00 and writes the
            // bytes {0x12, 0x34}.
            case 4456451: // direct command, first byte selects the characteristic
                values = obj.Property.Array.pData;
                uuid = getDeviceSpecificCharacteristic((byte) values[0]);
                if (uuid == null) {
                    return -41L;
                }
                // Drops the selector char and keeps the low byte of each remaining char.
                bytes = new byte[values.length - 1];
                for (int i = 0; i < values.length - 1; i++) {
                    bytes[i] = (byte) values[i + 1];
                }
                writeDataToDevice(deviceInfo.getBluetoothGatt(), uuid, bytes, obj.Property, BleConstants.PropertyUpdateType.SET,
                        deviceInfo.getType());
                break;

            case 262429: // theme
                values = obj.Property.Array.pData;
                bytes = getArrayForSetTheme(values);
                if (bytes != null) {
                    writeDataToDevice(deviceInfo.getBluetoothGatt(), BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC, bytes, obj.Property,
                            BleConstants.PropertyUpdateType.SET, deviceType);
                } else {
                    return -41L;
                }
                break;

            case 1179653: // trigger
                // The property's byte value is the trigger value, for example 5 for continuous.
                int value = obj.Property.getByte();
                bytes = getDeviceSpecificTrigger(value, deviceType);
                if (bytes != null) {
                    writeDataToDevice(deviceInfo.getBluetoothGatt(), BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC, bytes, obj.Property,
                            BleConstants.PropertyUpdateType.SET, deviceType);
                } else {
                    return -41L;
                }
                break;

            default:
                return -15L;
        }

        return 0L;
    }

    /**
     * Packets from one message must arrive in order. The first one needs a 5-byte header with
     * TAG_DATA_EVENT at index 4; later ones go straight to the parser. An event is raised only on
     * the call that completes the message, and only if that message holds C1 with at least 3 bytes
     * and C3.
     */
    @Override
    public void addDecodedData(byte[] data) {

        if (data == null || data.length == 0) {
            return;
        }

        Map<String, byte[]> tagData = new HashMap<>();

        if (mFirstPacket) {
            // copyOfRange pads with zeros when data is shorter than 5 bytes, so index 4 reads 0
            // and such a packet is dropped rather than throwing.
            byte[] byteHeader = Arrays.copyOfRange(data, 0, INT_HEADER_AND_EVENT_LEN);
            if (byteHeader[MSG_TYPE] == TAG_DATA_EVENT) {
                data = Arrays.copyOfRange(data, INT_HEADER_AND_EVENT_LEN, data.length);
                // The header is stripped, and the packets that follow are treated as continuations
                // until the message completes.
                mFirstPacket = !mFirstPacket;
            } else {
                return;
            }
        }

        boolean isComplete = mTlvParser.isParseDataCompleteForTLVFormat(data);
        Log.d(TAG, "isComplete = " + isComplete);

        // Only a complete message replaces the empty map; otherwise both lookups below are null
        // and the method returns after buffering the packet.
        if (isComplete) {
            tagData = mTlvParser.getResult();
            mTlvParser = new TlvParser();
            // Resets to true, so the next packet must carry a header again.
            mFirstPacket = !mFirstPacket;
        }

        byte[] tagBytesTagId = tagData.get(TAG_INFO);
        byte[] tagBytesTagData = tagData.get(TAG_DATA);

        Log.d(TAG, "tagData = " + tagBytesTagData + " tagInfo = " + tagBytesTagId);

        if ((tagBytesTagId == null) || (tagBytesTagData == null) || (tagBytesTagId.length < 3)) {
            return;
        }

        TSktScanObject sktScanObject = new TSktScanObject();

        sktScanObject.Msg.MsgID = 6;
        sktScanObject.Msg.Event.ID = 1;
        sktScanObject.Msg.Event.Data.Type = 5;

        // Byte 1 of the C1 value selects the interface and byte 2 the symbology or tag type.
        int interfaceNumber = tagBytesTagId[1] & 0xFF;
        byte tagType = tagBytesTagId[2];
        String tagName = null;
        int symbId = 0;
        Log.d(TAG, "interfaceType = " + interfaceNumber);
        switch (interfaceNumber) {
            case INTERFACE_BARCODE:
                // The byte is sign-extended, so type values of 0x80 and above become negative,
                // fail the range check and leave no name.
                symbId = tagType;
                if (symbId >= 0 && symbId < SktScanAPI.SktScanSymbologyNames.length) {
                    tagName = SktScanAPI.SktScanSymbologyNames[symbId];
                }
                break;

            case INTERFACE_NFC_RFID_HF:
                // For NFC the event's SymbologyID is the enum's data-source value, for example
                // 0x0100 for ISO14443TypeA, not the raw tag type byte.
                SktScanDataSourceID tagId = getTagIdFromTagType(tagType);
                symbId = tagId.getDataSource();
                tagName = getTagNameFromTagId(tagId);
                break;
        }


        sktScanObject.Msg.Event.Data.DecodedData.SymbologyID = symbId;
        if (tagName != null) {
            sktScanObject.Msg.Event.Data.DecodedData.SymbologyName.nLength = tagName.length();
        }

        sktScanObject.Msg.Event.Data.DecodedData.SymbologyName.m_Value = tagName;
        sktScanObject.Msg.Event.Data.DecodedData.String.nLength = tagBytesTagData.length;
        // The C3 bytes become the event string using the platform default charset.
        sktScanObject.Msg.Event.Data.DecodedData.String.m_Value = new String(tagBytesTagData);

        SktDeviceInterface sktDeviceInterface = null;

        // A barcode event goes to the barcode-type reader and an NFC event to the NFC-type reader,
        // which is either this transport or its twin.
        switch (interfaceNumber) {
            case INTERFACE_BARCODE:
                if (mSktTransport.getBleDeviceInfo().getReaderType() == BleDeviceInfo.ReaderType.BARCODE) {
                    sktDeviceInterface = mSktTransport.getSktDeviceInterface();
                } else if (mSktTransport.getTwinBleTransport() != null) {
                    sktDeviceInterface = mSktTransport.getTwinBleTransport().getSktDeviceInterface();
                }

                break;

            case INTERFACE_NFC_RFID_HF:
                if (mSktTransport.getBleDeviceInfo().getReaderType() == BleDeviceInfo.ReaderType.NFC) {
                    sktDeviceInterface = mSktTransport.getSktDeviceInterface();
                } else if (mSktTransport.getTwinBleTransport() != null) {
                    sktDeviceInterface = mSktTransport.getTwinBleTransport().getSktDeviceInterface();
                }
                break;
        }

        // For an unknown interface, or a missing twin, the event falls back to this transport's
        // own device interface.
        if (sktDeviceInterface == null) {
            sktDeviceInterface = mSktTransport.getSktDeviceInterface();
        }


        mSktScanAPI.notifyBleData(sktDeviceInterface, sktScanObject);
    }
}

/*
 * Base BLE protocol that fills SktProtocolInterface with no-op overrides and supplies helpers for
 * device-specific subclasses. Static helpers map an NFC tag-type byte to a data source ID, map
 * that ID to a display name, and log byte arrays in hex. Protected helpers either fill a result
 * scan object straight from BleDeviceInfo (name, Bluetooth address) or hand a GATT read, write or
 * disconnect to the shared CommandHandlerWrapper named HANDLER_BLE_COMMANDS. D600BleProtocol
 * overrides GetProperty, SetProperty and addDecodedData, and it relies on writeDataToDevice and
 * both tag helpers.
 */
package com.belvomex.ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleUtils;
import com.belvomex.ble.command.CommandHandlerWrapper;
import com.belvomex.ble.device.BleDeviceInfo;
import com.belvomex.scanapicore.SktPlatform;
import com.belvomex.scanapicore.SktProtocolInterface;
import com.belvomex.scanapicore.SktScanTypes;
import com.belvomex.scanapicore.SktTransport;
import com.belvomex.scanapicore.TSktScanObject;

import java.util.UUID;

/**
 * Class that interacts directly with the device - by querying for GET/SET properties, as well as doing basic
 * reads/writes to a specific characteristic.
 * For D600 see {@link D600BleProtocol}
 */
public class BleProtocol extends SktProtocolInterface
{
	// helper to decode the incoming data for debugging purposes only
	public static void printIncomingData(String logLabel, byte[] data)
	{
		// A null array is logged as the word null rather than as an empty hex string.
		if (data == null) {
			Log.d(logLabel, "data <= : null");
		} else {
			StringBuilder dataString = new StringBuilder();
			for (byte b : data) {
				// With a Byte argument, %02x prints the unsigned value as two lowercase digits, so
				// {0x0A, (byte)0xFF} logs as 0aff.
				dataString.append(String.format("%02x", b));
			}
			Log.d(logLabel, "data <= " + dataString.toString());
		}
	}

    // Defines to support commands for vendor specific characteristic,8 bit PCB byte
    public static final byte COMMAND_BYTE_VENDOR_SPECIFIC = (byte)0x88;

    public static final byte COMMAND_BYTE_PCB = (byte)0;

    /**********************************************************************************************
     * D600 Custom Command support start
     *
     * Defines for Trigger support for NFC and Barcode.
     *     All have a 0 length parameter
     */
    public static final byte COMMAND_BYTE_LENGTH_TRIGGER = (byte)0x00;

    // Defines for NFC Trigger commands
    public static final byte COMMAND_BYTE_TRIGGER_NFC_CONTINUOUS = (byte)0xA3;
    public static final byte COMMAND_BYTE_TRIGGER_NFC_STOP = (byte)0xA0;
    public static final byte COMMAND_BYTE_TRIGGER_NFC_CONTINUOUS_SCAN_UNTIL_READ = (byte)0xA2;

    // Defines for Barcode Trigger commands
    public static final byte COMMAND_BYTE_TRIGGER_BARCODE_CONTINUOUS = (byte)0xB3;
    public static final byte COMMAND_BYTE_TRIGGER_BARCODE_CONTINUOUS_SCAN_UNTIL_READ = (byte)0xB2;
    public static final byte COMMAND_BYTE_TRIGGER_BARCODE_STOP = (byte)0xB0;

    // Defines for Theme command support
    public static final byte COMMAND_BYTE_READ_REGISTER = (byte)0x81;
    public static final byte COMMAND_BYTE_LENGTH_FIRST = (byte)0;
    public static final byte COMMAND_BYTE_BANK = (byte)2;
    public static final byte COMMAND_BYTE_CONTROL = (byte)0x58;

    public static final byte COMMAND_BYTE_LENGTH_GET_THEME = (byte)0x02;
    public static final byte COMMAND_BYTE_THEME_SELECTION_REGISTER = (byte)0xDA;
    public static final byte COMMAND_BYTE_THEME_SELECTION = (byte)0x0;
    public static final byte COMMAND_BYTE_THEME_CUSTOM_CONFIG = (byte)0x2;

    public static final byte COMMAND_BYTE_LENGTH_SET_THEME = (byte)0x06;


    /**
	 * Map a tag type to a data source id
	 *
	 * @param tagId - byte representing the tag type
     *              The tag type which provides information about the protocols supported by the card.
	 *             Thinfilm NFC Barcode, ST MicroElectronics SR family have a value respectively of 24 and 32 (Dec).
	 * @return data source id representing the tag type
	 */
	public static SktScanDataSourceID getTagIdFromTagType(byte tagId) {
		// Only the listed exact byte values are mapped; anything else, such as 0x05 or 0x00, falls
		// to kSktCaptureNotSpecified. D600BleProtocol passes in the third byte of a reassembled
		// capture. On kSktCaptureNotSpecified it keeps the whole capture as data instead of
		// dropping its first two bytes.
		SktScanDataSourceID id;
		switch (tagId) {
			case 0x01:
				id = SktScanDataSourceID.kSktCaptureTagTypeISO14443TypeA;
				break;
			case 0x02:
				id = SktScanDataSourceID.kSktCaptureTagTypeISO14443TypeB;
				break;
			case 0x03:
				id = SktScanDataSourceID.kSktCaptureTagTypeFelica;
				break;
			case 0x04:
				id = SktScanDataSourceID.kSktCaptureTagTypeISO15693;
				break;
			case 0x08:
				id = SktScanDataSourceID.kSktCaptureTagTypeNXPICODE1;
				break;
			case 0x10:
				id = SktScanDataSourceID.kSktCaptureTagTypeInsideSecurePicoTag;
				break;
			case 0x11:
				id = SktScanDataSourceID.kSktCaptureTagTypeInnovisionTopazJewel;
				break;
			case 0x18:
				id = SktScanDataSourceID.kSktCaptureTagTypeThinfilmNFCBarcode;
				break;
			case 0x20:
				id = SktScanDataSourceID.kSktCaptureTagTypeSTMicroElectronicsSR;
				break;
			case 0x40:
				id = SktScanDataSourceID.kSktCaptureTagTypeASKCTS256BOrCTS512B;
				break;
			case 0x4F:
				id = SktScanDataSourceID.kSktCaptureTagTypeNFCForum;
				break;
			default:
				id = SktScanDataSourceID.kSktCaptureNotSpecified;
				break;
		}
		return id;
	}

    public static String getTagNameFromTagId(SktScanDataSourceID tagId) {
        String tagName;

        // D600BleProtocol stores the returned name and its length as the symbology name, so every
        // ID, known or not, yields a non-empty string.
        switch (tagId) {
            case kSktCaptureTagTypeISO14443TypeA:
                tagName = "ISO 14443 type A (at least level 3)";
                break;
            case kSktCaptureTagTypeISO14443TypeB:
                tagName = "ISO 14443 type B (at least level 3)";
                break;
            case kSktCaptureTagTypeFelica:
                tagName = "Felica";
                break;
            case kSktCaptureTagTypeISO15693:
                tagName = "ISO 15693";
                break;
            case kSktCaptureTagTypeNXPICODE1:
                tagName = "NXP ICODE1";
                break;
            case kSktCaptureTagTypeInsideSecurePicoTag:
                tagName = "Inside Secure PicoTag";
                break;
            case kSktCaptureTagTypeInnovisionTopazJewel:
                tagName = "Innovision Topaz/Jewel";
                break;
            case kSktCaptureTagTypeThinfilmNFCBarcode:
                tagName = "Thinfilm NFC Barcode";
                break;
            case kSktCaptureTagTypeSTMicroElectronicsSR:
                tagName = "ST MicroElectronics SR family";
                break;
            case kSktCaptureTagTypeASKCTS256BOrCTS512B:
                tagName = "ASK CTS256B or CTS512B";
                break;
            case kSktCaptureTagTypeNFCForum:
                tagName = "NFC Forum";
                break;
            case kSktCaptureTagTypeInnovatronRadioProtocol:
                tagName = "Innovatron Radio Protocol";
                break;
            default:
                tagName = "Unknown Tag Type";
                break;
        }
        return tagName;
    }


	/**
	 * Shared by the instance helpers below; printIncomingData is static and logs under whatever
	 * label its caller passes.
	 */
	private static final String TAG = "BleProtocol";

    public BleProtocol(SktTransport sktTransport) {
        super(sktTransport);
    }

	/*
	 * implement base class with dummy methods
	 */

	@Override
	public long CheckIfInitialized(SktScanTypes.TSktScanInteger pResult) {
		// Returning 0 here and in the other no-op overrides reports success while leaving every
		// out parameter untouched. A subclass that must answer a request has to override the
		// method, as D600BleProtocol does for GetProperty and SetProperty.
		return 0;
	}

	@Override
	public long ContinueInitializing() {
		return 0;
	}

	@Override
	public long DoIoOperation(SktScanTypes.TSktScanBoolean pbXmtEmpty,
			SktPlatform.SktEvent[] xmtEventOut,
			SktPlatform.SktEvent[] rcvEventOut,
			SktPlatform.SktEvent[] rcvScanEvent) {
		return 0;
	}

	@Override
	public long GetProperty(TSktScanObject pPropScanObject,
			SktScanTypes.TSktScanBoolean pbComplete, TSktScanObject[] pScanObjectRet) {
		return 0;
	}

	@Override
	public int GetProtocolId() {
		return 0;
	}

	@Override
	public long RetrieveScanObject(TSktScanObject[] pScanObjectRet) {
		return 0;
	}

	@Override
	public long SetProperty(TSktScanObject pPropScanObject,
			SktScanTypes.TSktScanBoolean pbComplete,
			TSktScanObject[] pScanObjectRet) {
		return 0;
	}

	@Override
	public long StartInitializing() {
		return 0;
	}

	/**
	 * Empty here; D600BleProtocol overrides it to buffer incoming packets and emit one
	 * decoded-data event per capture.
	 */
	public void addDecodedData(byte[] aData)
	{

	}

	protected void getPropertyIdFriendlyNameDevice(BleDeviceInfo bleDeviceInfo, TSktScanObject resultScanObject)
	{
		Log.d(TAG, "getPropertyIdFriendlyNameDevice");
		// The result is filled in place and nothing is sent to the device. The name comes from the
		// cached device info, set by initializeWithGatt or setDeviceName.
		resultScanObject.Msg.MsgID = 5;
		resultScanObject.Msg.Result = 0L;
		resultScanObject.Property.ID = 327936;
		resultScanObject.Property.Type = 5;
		resultScanObject.Property.String.m_Value = bleDeviceInfo.getDeviceName();
		// The length is the name's count of UTF-16 chars, as String.length gives it.
		resultScanObject.Property.String.nLength = bleDeviceInfo.getDeviceName().length();
	}

	protected void getPropertyIdBatteryLevelDevice(BleDeviceInfo bleDeviceInfo, SktScanTypes.TSktScanProperty batteryProperty)
	{
		// read the battery level characteristic of the battery service
		CommandHandlerWrapper commandHandlerWrapper = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
		// The property object is passed to the handler to fill, along with the device type. This
		// method stores nothing in it itself and returns no status.
		commandHandlerWrapper.readCharacteristic(bleDeviceInfo.getBluetoothGatt(), BleConstants.BATTERY_LEVEL_SERVICE_UUID, BleConstants.BATTERY_LEVEL_CHARACTERISTIC_UUID,
				batteryProperty, BleConstants.PropertyUpdateType.GET, bleDeviceInfo.getType());
	}

	protected void getPropertyIdFirmwareVersion(BleDeviceInfo bleDeviceInfo, SktScanTypes.TSktScanProperty firmWareProp)
	{
		// read the firmware revision characteristic of the device information service
		CommandHandlerWrapper commandHandlerWrapper = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
		// Same pattern as the battery read, using the device information service and firmware
		// characteristic; translateFirmwareVersion can turn raw firmware text into version
		// numbers.
		commandHandlerWrapper.readCharacteristic(bleDeviceInfo.getBluetoothGatt(), BleConstants.DEVICE_INFO_SERVICE_UUID, BleConstants.FIRMWARE_VERSION_CHARACTERISTIC_UUID,
				firmWareProp, BleConstants.PropertyUpdateType.GET, bleDeviceInfo.getType());
	}

    protected void getPropertyBluetoothAddress(BleDeviceInfo bleDeviceInfo, TSktScanObject resultScanObject)
    {
        Log.d(TAG, "getPropertyBluetoothAddress");
        resultScanObject.Msg.MsgID = 5;
        resultScanObject.Msg.Result = 0L;
        resultScanObject.Property.ID = 65805;
        resultScanObject.Property.Type = 4;
        // Conversion is left to BleUtils; Array.Size follows whatever length it returns rather
        // than a fixed count.
        char[] macAddress = BleUtils.convertMacAddress(bleDeviceInfo.getDeviceAddress());
        resultScanObject.Property.Array.pData = macAddress;
        resultScanObject.Property.Array.Size = macAddress.length;
    }

    protected void setPropertyIdDisconnectDevice(TSktScanObject resultScanObject, BluetoothGatt aBluetoothGatt,
												 SktScanTypes.TSktScanProperty aProp, BleConstants.PropertyUpdateType aPropertyUpdateType, long deviceType)
    {
        // The result object is filled before the disconnect is requested, so it is complete
        // whatever the handler does afterwards.
        resultScanObject.Msg.MsgID = 4;
        resultScanObject.Msg.Result = 0L;
        resultScanObject.Property.ID = 1179921;
        resultScanObject.Property.Type = 0;

		CommandHandlerWrapper commandHandlerWrapper = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
		commandHandlerWrapper.disconnectDevice(aBluetoothGatt, aProp, aPropertyUpdateType, deviceType);
    }

	protected void writeDataToDevice(BluetoothGatt aBluetoothGatt, UUID aUUID, byte[] aValue,
									   SktScanTypes.TSktScanProperty aProp, BleConstants.PropertyUpdateType aPropertyUpdateType, long deviceType)
	{
		Log.d(TAG, "setDeviceSpecific : uuid = " + aUUID + " : value = "+aValue);
        // debugging purposes
        printOutgoingData(aValue);
		// The outgoing bytes are logged before this check, so a write skipped for a null UUID
		// still appears in the log.
		if (aUUID ==null) {
			return;
		}
		// Services are searched in the order the GATT returns them, and the first one holding a
		// characteristic with this UUID gets the write. If none has it, nothing is written and no
		// error is reported.
		for (BluetoothGattService nextService: aBluetoothGatt.getServices()) {
			if (nextService == null)
				continue;

			BluetoothGattCharacteristic bluetoothGattChar = nextService.getCharacteristic(aUUID);
			if (bluetoothGattChar != null) {
				// The value must be stored on the characteristic object before it is handed over,
				// because the handler receives the characteristic, not the bytes.
				bluetoothGattChar.setValue(aValue);
				CommandHandlerWrapper commandHandlerWrapper = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
				commandHandlerWrapper.writeCharacteristic(aBluetoothGatt, bluetoothGattChar, aProp, aPropertyUpdateType, deviceType);
				break;
			}
		}
	}

	/*
	 * convert ASCII digits to their values, other characters to separators,
	 * and pack the digits of each section in hex notation
	 */
	public void translateFirmwareVersion(byte[] valuesReceived, TSktScanObject resultScanObject)
	{
		// First pass: ASCII '0' to '9' (48 to 57) become their values 0 to 9. The caller's array
		// is changed in place.
		for (int i=0; i<valuesReceived.length;i++){
			int j = valuesReceived[i];
			if (j>=48 && j<=57){
				valuesReceived[i] = (byte) (j-48);
			}
		}

		// Second pass: every byte above 9 becomes '.' (46), so any non-digit acts as a separator.
		// In a run of separators, each one closes a section.
		for (int i=0; i<valuesReceived.length;i++){
			if (valuesReceived[i] > 9){
				valuesReceived[i] = 46;
			}	
		}
		int section = 0;
		int sectionValue =0;
		// Third pass: the digits of a section are packed four bits each, so '1.23.' gives wMajor 1
		// and wMiddle 0x23 (35). Each separator stores the current value into the next field and
		// resets it.
		for (int i=0; i<valuesReceived.length; i++){
			byte b = valuesReceived[i];
			if (b <= 9) {
				sectionValue = (sectionValue << 4) + b;
			}else{
				// Sections after the fourth are counted but stored nowhere. A final section with
				// no separator after it is never stored, so '1.2.3' leaves wMinor as it was.
				switch(section){
				case 0:
					resultScanObject.Property.Version.wMajor = sectionValue;
					break;
				case 1:
					resultScanObject.Property.Version.wMiddle = sectionValue;
					break;
				case 2:
					resultScanObject.Property.Version.wMinor = sectionValue;
					break;
				case 3:
					resultScanObject.Property.Version.dwBuild = sectionValue;
					break;
				}
				sectionValue = 0;
				section++;
			}
		}
	}

	/**
	 * Same hex format as printIncomingData, but marked => for outgoing data and logged under this
	 * class's tag.
	 */
	private void printOutgoingData(byte[] data) {
		if (data == null) {
			Log.d(TAG, "data => : null");
		} else {
			StringBuilder dataString = new StringBuilder();
			for (byte b : data) {
				dataString.append(String.format("%02x", b));
			}
			Log.d(TAG, "data => " + dataString.toString());
		}
	}
}

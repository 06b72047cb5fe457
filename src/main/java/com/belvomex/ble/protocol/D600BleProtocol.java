package com.belvomex.ble.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleTransport;
import com.belvomex.ble.device.BleDeviceInfo;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktDeviceInterface;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;
import com.belvomex.scanapicore.TSktScanObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * Class that interacts directly with the device - by querying for GET property as well as also
 * doing basic reads/writes to a specific characteristic.
 * For D600 we have function to decode response data from device.
 */
public class D600BleProtocol extends BleProtocol {

    /** Maximum gap between two packets for them to be reassembled, in seconds */
    private static final double MAX_TIME_FOR_FIRSTPACKET = .2;

    /** Packet data length from which a following packet is expected */
    private static final int MAX_PACKET_DATA_LENGTH = 120;

    private static final String TAG = "D600BleProtocol";

    private Timestamp mPacketTime = null;
    /** Set to true if we are waiting for next packet */
    private boolean mReassemblePending = false;
    private boolean mFirstPacket = true;
    private ByteArrayOutputStream mFinalDataStream = new ByteArrayOutputStream();

    private BleTransport mSktTransport;
    private SktScanAPI mSktScanAPI;

    /** Ends a capture whose last packet was full when no packet follows it within the gap. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEndCapture = new Runnable() {
        @Override
        public void run() {
            addDecodedData(new byte[0]);
        }
    };

    public D600BleProtocol(BleTransport aBleTransport, SktScanAPI sktScanApi) {
        super(aBleTransport);
        mSktTransport = aBleTransport;
        mSktScanAPI = sktScanApi;
    }

    /*
     * Helpers
     */

    private void handleDataNotificationFromDeviceInterface() {
        // Tells Scan API that the device interface has data. Relies on the transport's device
        // manager object being non-null.
        BleTransport bleTransport = (BleTransport)GetTransport();

        // should always exists
        SktBleDeviceManagerObject deviceMgrObject = bleTransport.getSktDeviceManagerObject();

        //notify device interface exists
        SktDeviceInterface dev = bleTransport.getSktDeviceInterface();

        // normal case
        SktScanAPI scanApi = deviceMgrObject.getSktScanAPI();

        // notify Scan API data from incoming device
        scanApi.NotifyDataFromDeviceInterface(dev);
    }


    /**
     * Get Specific characteristic for the device, based on the byte
     * @param aChar - the characteristic byte to look for
     */
    private UUID getDeviceSpecificCharacteristic(byte aChar) {
        UUID uuid = null;
        // Selector 0 picks the config IO characteristic and 1 picks the scan control one. Any
        // other value returns null, which SetProperty rejects.
        if (0 == aChar) {
            uuid = BleConstants.D600_CONFIG_IO_CHARACTERISTIC_UUID;
        } else if (1 == aChar) {
            uuid = BleConstants.D600_SCAN_CONTROL_CHARACTERISTIC_UUID;
        }
        return uuid;
    }

    /**
     * Clears all reassembly state. Called after each delivered capture and after a write failure,
     * so the next packet starts a new capture.
     */
    private void initialize() {
        // initialize everything
        mReassemblePending = false;
        mFinalDataStream = new ByteArrayOutputStream();
        mFirstPacket = true;
        mPacketTime = null;
    }

    /*
     * override base class
     */

    @Override
    public long GetProperty(TSktScanObject pPropScanObject,
                            SktScanTypes.TSktScanBoolean pbComplete, TSktScanObject[] pScanObjectRet)
    {

        BleTransport bleTransport = (BleTransport)GetTransport();
        if (bleTransport == null) {
            return -19L;
        }

        // should always exists
        BleDeviceInfo bleDeviceInfo = bleTransport.getBleDeviceInfo();
        TSktScanObject resultScanObject = new TSktScanObject();

        int propertyId = pPropScanObject.Property.ID;

        // Only these two property IDs are handled. Any other ID is not supported (-15).
        switch (propertyId) {
            // friendly name
            case 327936: {
                // This case returns 0 without notifying Scan API.
                resultScanObject.Property.Type = 5;
                resultScanObject.Property.String.m_Value = bleDeviceInfo.getDeviceName();
                pScanObjectRet[0] = resultScanObject;
                pbComplete.setValue(true);
                return 0;
            }

            // device type
            case 65538: {
                resultScanObject.Property.Type = 3;
                resultScanObject.Property.Ulong = 327701L;
                pScanObjectRet[0] = resultScanObject;
                pbComplete.setValue(true);
                break;
            }

            default:
                return -15L;
        }

        handleDataNotificationFromDeviceInterface();

        return 0;
    }

    @Override
    public long SetProperty(TSktScanObject pPropScanObject,
                            SktScanTypes.TSktScanBoolean pbComplete, TSktScanObject[] pScanObjectRet) {
        BleTransport bleTransport = (BleTransport)GetTransport();
        if (bleTransport == null) {
            return -19L;
        }

        // should always exists
        BleDeviceInfo bleDeviceInfo = bleTransport.getBleDeviceInfo();
        TSktScanObject resultScanObject = new TSktScanObject();

        // only the device specific property is supported
        if (pPropScanObject.Property.ID != 4456451) {
            return -15L;
        }
        // The first char selects the characteristic, and the rest is truncated to bytes and
        // written. For example, {1, 0x41, 0x42} writes {0x41, 0x42} to the scan control
        // characteristic.
        char[] value = pPropScanObject.Property.Array.pData;

        UUID uuid = getDeviceSpecificCharacteristic((byte)value[0]);

        if (uuid == null) {
            return -41L;
        }

        byte[] commandValue = new byte[value.length-1];
        for (int i=1; i<value.length; i++) {
            commandValue[i-1] = (byte)value[i];
        }

        writeDataToDevice(bleDeviceInfo.getBluetoothGatt(), uuid, commandValue, pPropScanObject.Property,
                BleConstants.PropertyUpdateType.SET, bleDeviceInfo.getType());

        return 0L;
    }

    /*
     * implement protocol
     */

    @Override
    public synchronized void addDecodedData(byte[] aData)
    {
        Log.d(TAG, "addDecodedData : " + aData);

        // An empty packet only ends a capture that is waiting for its next packet.
        if ((aData == null) || (aData.length == 0 && !mReassemblePending)) {
            return;
        }

        int dataSize = aData.length;
        Log.d(TAG, "data size " + dataSize);
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());

        // The gap since the previous packet is measured in seconds and compared with
        // MAX_TIME_FOR_FIRSTPACKET. A full packet within it keeps reassembly pending; otherwise
        // pending is cleared before this packet is judged, so a shorter packet ends the capture.
        if (mPacketTime != null) {

            double timeSinceLastPacket = (currentTime.getTime() - mPacketTime.getTime()) / 1000.0;

            mReassemblePending = false;

            Log.d(TAG, "timeSinceLastPacket = " + timeSinceLastPacket);
            if (timeSinceLastPacket <= MAX_TIME_FOR_FIRSTPACKET && aData.length >= MAX_PACKET_DATA_LENGTH) {
                mReassemblePending = true;
            }
        }
        mPacketTime = currentTime;

        if (dataSize > 0) {

            try {
                mFinalDataStream.write(aData);
            } catch (IOException e) {
                e.printStackTrace();
                // reset
                initialize();
                mSktScanAPI.notifyError(-94L);
                return;
            }

            // if it is first packet, which is beginning of data capture
            if( mFirstPacket) {

                // Only the first packet of a capture can start a reassembly by its size alone.
                // Later full packets extend it through the timing check above.
                mFirstPacket = false;

                //only 120 bytes would be sent , then we need to wait for the second packet
                //to get more data
                if(aData.length >= MAX_PACKET_DATA_LENGTH) {
                    mReassemblePending = true;
                }
            }
        }

        // While reassembly is pending the bytes stay buffered until the next packet, or until the
        // gap passes with none, which ends the capture.
        mHandler.removeCallbacks(mEndCapture);
        if (mReassemblePending) {
            mHandler.postDelayed(mEndCapture, (long) (MAX_TIME_FOR_FIRSTPACKET * 1000));
        }
        byte[]finalDataArray = mFinalDataStream.toByteArray();
        Log.d(TAG, "reassemblePending : " + mReassemblePending + " finalDataStream size : " + mFinalDataStream.size());
        // run only if it is not waiting for the second packet
        if (!mReassemblePending) {

            //create an event to return to application
            TSktScanObject decodedDataScanObject = new TSktScanObject();
            decodedDataScanObject.Msg.MsgID = 6;

            decodedDataScanObject.Msg.Event.ID = 1;
            decodedDataScanObject.Msg.Event.Data.Type = 5;

            //get the tag type from the array and create string
            char typeOfTag = (char)finalDataArray[2];
            SktScanDataSourceID sourceID = BleProtocol.getTagIdFromTagType((byte)typeOfTag);
            String tagName = BleProtocol.getTagNameFromTagId(sourceID);

            int decodedDataStartOffset = 2;
            decodedDataScanObject.Msg.Event.Data.DecodedData.SymbologyID = sourceID.getDataSource();
            decodedDataScanObject.Msg.Event.Data.DecodedData.SymbologyName.nLength = tagName.length();
            decodedDataScanObject.Msg.Event.Data.DecodedData.SymbologyName.m_Value = tagName;

            // For a recognised tag type, the first two bytes are left out, e.g. 10 bytes give
            // nLength 8 and m_Value the last 8 bytes. For an unspecified type all bytes count. One
            // char per byte (ISO-8859-1), as the decoded data is read back.
            if (decodedDataScanObject.Msg.Event.Data.DecodedData.SymbologyID == SktScanDataSourceID.kSktCaptureNotSpecified.getDataSource()) {
                decodedDataStartOffset = 0;
            }

            decodedDataScanObject.Msg.Event.Data.DecodedData.String.nLength = finalDataArray.length - decodedDataStartOffset;


            decodedDataScanObject.Msg.Event.Data.DecodedData.String.m_Value = new String(finalDataArray,
                    decodedDataStartOffset, finalDataArray.length - decodedDataStartOffset, StandardCharsets.ISO_8859_1);

            // reset
            initialize();
            mSktScanAPI.notifyBleData(mSktTransport.getSktDeviceInterface(), decodedDataScanObject);
        }
    }
}

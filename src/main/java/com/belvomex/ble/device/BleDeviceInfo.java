/*
 * Holds the state of one BLE reader. initializeWithGatt stores the GATT connection and copies the
 * name and address from its device. A numeric device type is fixed at construction or by
 * setDeviceType, and the object can also keep a link to a twin device and which chip, NFC or
 * barcode, is attached. BleDeviceInterface checks the type when picking a protocol, and the
 * protocol helpers read the GATT, name, address and type from here. close and initialize do
 * nothing in this class.
 */
package com.belvomex.ble.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

public class BleDeviceInfo {
    /**
     * Chip attached to the reader (NFC or Barcode).
     */
    public enum ReaderType {
        NFC,
        BARCODE
    }

    protected BluetoothGatt mBluetoothGatt;

    protected String mDeviceAddress;

    protected String mDeviceName;

    protected long mDeviceType;
    // reference to the twin device info (in case it exists)
    private BleDeviceInfo mTwinDeviceInfo;

    protected ReaderType mReaderType; //which chip is attached to the reader - NFC or Barcode

    /**
     * Kept private so that every instance is created with a device type.
     */
    private BleDeviceInfo() {}

    public BleDeviceInfo(long deviceType) {
        mDeviceType = deviceType;
    }

    public void close() {
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public BleDeviceInfo getTwinDeviceInfo() {
        return mTwinDeviceInfo;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public long getType() {
        return mDeviceType;
    }

    public void initialize() {
        // no op
    }

    @SuppressLint("MissingPermission")
    public void initializeWithGatt(BluetoothGatt bluetoothGatt) {
        mBluetoothGatt = bluetoothGatt;
        // Overwrites any name given earlier through setDeviceName.
        mDeviceName = bluetoothGatt.getDevice().getName();
        mDeviceAddress = bluetoothGatt.getDevice().getAddress();
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceType(long deviceType) {
        mDeviceType = deviceType;
    }

    public void setTwinDeviceInfo(BleDeviceInfo twinDeviceInfo) {
        this.mTwinDeviceInfo = twinDeviceInfo;
    }

    public void setReaderType(ReaderType readerType) {
        this.mReaderType = readerType;
    }
}

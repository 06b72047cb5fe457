/*
 * Device interface for a BLE reader that picks the protocol object for its device and keeps it.
 * instantiateProtocol stores the transport and scan API, then builds a D600BleProtocol when the
 * transport's device info reports type 327701 and an EchoBleProtocol otherwise.
 * getBluetoothAddress reads through the stored transport, so instantiateProtocol must have run
 * first. The GATT handle and GUID are set only through their setters.
 */
package com.belvomex.ble.device;

import android.bluetooth.BluetoothGatt;

import com.belvomex.ble.BleTransport;
import com.belvomex.ble.protocol.BleProtocol;
import com.belvomex.ble.protocol.D600BleProtocol;
import com.belvomex.ble.protocol.EchoBleProtocol;
import com.belvomex.scanapicore.SktDeviceInterface;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktTransport;

public class BleDeviceInterface extends SktDeviceInterface {
	/**
	 * Separate from the GATT held by the device info; only setBluetoothGatt assigns it.
	 */
	BluetoothGatt bluetoothGatt;
	String mGuid;
	SktScanAPI mSktScanAPI;
	BleProtocol mBleProtocol;
	private BleTransport mBleTransport;

	public BleDeviceInterface(int nProtocolId, SktTransport sktTransport) {
		super(nProtocolId, sktTransport);
		StartInitializing (true);
    }


	public String getBluetoothAddress() {
		BleDeviceInfo deviceInfo = mBleTransport.getBleDeviceInfo();
		return deviceInfo.getDeviceAddress();
	}


	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}
   
    public String getGuid() {
		return mGuid;
	}
	/*
	 * instantiate protocol class, base on the device type
	 */
	public BleProtocol instantiateProtocol(BleTransport sktTransport, SktScanAPI sktScanApi) {
		
		long deviceType = sktTransport.getBleDeviceInfo().getType();
		
		mBleTransport = sktTransport;
		mSktScanAPI = sktScanApi;
		
		// D600 device type
		if (deviceType == 327701L) {
			mBleProtocol = new D600BleProtocol(sktTransport, mSktScanAPI);
		} else {
			// For all other devices we instantiate
			// the default echo protocol.
			mBleProtocol = new EchoBleProtocol(sktTransport, mSktScanAPI);
		}
		
		return mBleProtocol;
	}
	
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		this.bluetoothGatt = bluetoothGatt;
	}
	public void setGuid(String mGuid) {
		this.mGuid = mGuid;
	}
}

/*
 * A transport object that holds the links between a BLE device and the scan API core: its
 * BleDeviceInfo, device interface, device manager object and a twin transport. Every SktTransport
 * I/O override ignores its arguments and returns 0, so no data passes through this class. It works
 * as a holder that other code fills and reads through its accessors.
 */
package com.belvomex.ble;

import com.belvomex.ble.device.BleDeviceInfo;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktDeviceInterface;
import com.belvomex.scanapicore.SktTransport;

public class BleTransport extends SktTransport {
    private SktBleDeviceManagerObject mSktBleDeviceManagerObject;
    private BleDeviceInfo mBleDeviceInfo;
    /**
     * Set only through setTwinBleTransport. Setting it does not set the twin's link back to this
     * object.
     */
    private BleTransport mTwinBleTransport;
    private SktDeviceInterface mSktDeviceInterface;

    public BleDeviceInfo getBleDeviceInfo() {
        return mBleDeviceInfo;
    }

    public SktDeviceInterface getSktDeviceInterface() {
        return mSktDeviceInterface;
    }

    public SktBleDeviceManagerObject getSktDeviceManagerObject() {
        return mSktBleDeviceManagerObject;
    }

    public BleTransport getTwinBleTransport() {
        return this.mTwinBleTransport;
    }

    public void setBleDeviceInfo(BleDeviceInfo bleDeviceInfo) {
        this.mBleDeviceInfo = bleDeviceInfo;
    }

    public void setSktDeviceInterface(SktDeviceInterface sktDeviceInterface) {
        this.mSktDeviceInterface = sktDeviceInterface;
    }

    public void setSktDeviceManagerObject(SktBleDeviceManagerObject sktDeviceManagerObject) {
        this.mSktBleDeviceManagerObject = sktDeviceManagerObject;
    }

    public void setTwinBleTransport(BleTransport sktBleTransport) {
        this.mTwinBleTransport = sktBleTransport;
    }

    /**
     * The overrides write nothing into output arrays such as pNbRead or pNbWritten, so callers see
     * whatever those arrays already held.
     */
    @Override
    public long Open(String pName, boolean pIsToDisableWrite) {
        return 0;
    }

    @Override
    public long Close() {
        return 0;
    }

    @Override
    public long ReadBlock(char[] data, int dataSize, int[] pNbRead) {
        return 0;
    }

    @Override
    public long WriteBlock(char[] data, int dataSize, int[] pNbWritten) {
        return 0;
    }

    @Override
    public long IoControl(int ioctl_code, Object InBuff, int InBuffSize, Object OutBuff, int[] OutBuffSize) {
        return 0;
    }

    @Override
    public long ConfigureTimeouts(TSktTransportTimeouts pTimeouts) {
        return 0;
    }
}

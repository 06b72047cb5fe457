package com.belvomex.ble.command.gattCallback;

import android.bluetooth.BluetoothGatt;

/**
 * Gets the bytes a device notifies on its data characteristics.
 */
public interface DataCallback {

    void onDataReceived(BluetoothGatt gatt, byte[] data);
}

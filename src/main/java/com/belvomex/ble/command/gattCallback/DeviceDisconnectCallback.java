package com.belvomex.ble.command.gattCallback;

import android.bluetooth.BluetoothGatt;

/**
 * Told when a device's connection goes down.
 */
public interface DeviceDisconnectCallback {

    void onDeviceDisconnected(BluetoothGatt gatt);
}

package com.belvomex.ble.command.gattCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The running command's answer slot: connection, service discovery and descriptor writes come in
 * onBluetoothGattExecuted, characteristic reads, replies and writes in onCharacteristicChanged.
 */
public interface GattCommandCallback {

    void onBluetoothGattExecuted(BluetoothGatt gatt);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}

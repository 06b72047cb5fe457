/*
 * Routes Android BLE GATT events either to the command now running or to data listeners.
 * Connection changes, service discovery and descriptor writes go through gattExecuted to the
 * command callback's onBluetoothGattExecuted. Reads, writes other than the direct command, and
 * notifications on the two response characteristics go through characteristicExecuted to its
 * onCharacteristicChanged. One command callback is held at a time, so a command must set it before
 * starting its GATT operation and reset it when finished. Other notifications are logged and
 * handed to every registered DataCallback.
 */
package com.belvomex.ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleUtils;
import com.belvomex.ble.command.gattCallback.DataCallback;
import com.belvomex.ble.command.gattCallback.DeviceDisconnectCallback;
import com.belvomex.ble.command.gattCallback.GattCommandCallback;
import com.belvomex.ble.protocol.BleProtocol;

import java.util.ArrayList;

public class SktBluetoothGattCallback extends BluetoothGattCallback {

    private static final String TAG = SktBluetoothGattCallback.class.getSimpleName();
    /**
     * A disconnect reported with this status does not notify the disconnect callback, but it still
     * completes the running command.
     */
    private static final int INITIATED_BY_SERVICE = -1;

    /**
     * Shared instance, created on the first call to getSktBluetoothGattCallback and returned on
     * every later call.
     */
    private static SktBluetoothGattCallback mSktBluetoothGattCallback;
    /**
     * Callback of the command in progress; while it is null, completion events are only logged and
     * then dropped.
     */
    private GattCommandCallback mGattCommandCallback;

    /**
     * Holds the last state reported by onConnectionStateChange, either connected or disconnected.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Only one disconnect listener is kept, and registering a new one replaces the old one.
     */
    private DeviceDisconnectCallback mDeviceDisconnectCallback;
    /**
     * A listener added twice is called twice for each notification, and one unregister call
     * removes only one of its entries.
     */
    private ArrayList<DataCallback> mDataCallbackList = new ArrayList<>();

    public static SktBluetoothGattCallback getSktBluetoothGattCallback() {
        if (mSktBluetoothGattCallback == null) {
            mSktBluetoothGattCallback = new SktBluetoothGattCallback();
        }
        return mSktBluetoothGattCallback;
    }

    public void registerDataCallback(DataCallback dataCallback) {
        mDataCallbackList.add(dataCallback);
    }

    public void unRegisterDataCallback(DataCallback dataCallback) {
        mDataCallbackList.remove(dataCallback);
    }

    public void registerDisconnectCallBack(DeviceDisconnectCallback deviceDisconnectCallback) {
        mDeviceDisconnectCallback = deviceDisconnectCallback;
    }

    public void setGattCommandCallback(GattCommandCallback gattCommandCallback) {
        mGattCommandCallback = gattCommandCallback;
    }

    public void resetGattCommandCallback() {
        mGattCommandCallback = null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A connect completes the running command through gattExecuted; the status is not checked
        // on this path.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");
            connectionState = BluetoothProfile.STATE_CONNECTED;
            gattExecuted(gatt);

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            Log.i(TAG, "Disconnected from GATT server : status : " + status);
            // The disconnect listener is told first, and only then is the pending command
            // completed, whatever the status.
            if (status != INITIATED_BY_SERVICE) {
                if (mDeviceDisconnectCallback != null) {
                    mDeviceDisconnectCallback.onDeviceDisconnected(gatt);
                }
            }
            gattExecuted(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.d(TAG, "onServicesDiscovered  " + status);
        // The discovery status is not checked, so a failed discovery completes the command just as
        // a successful one does.
        gattExecuted(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.d(TAG, "onCharacteristicChanged : uuid = " + characteristic.getUuid() + " value = " + characteristic.getValue());
        // Notifications on either response characteristic are taken as the running command's reply
        // and are not passed to the data listeners.
        if (characteristic.getUuid().equals(BleConstants.S550_DIRECT_RESPONSE_CHARACTERISTIC)
                || characteristic.getUuid().equals(BleConstants.D600_CONFIG_IO_CHARACTERISTIC_UUID)) {
            characteristicExecuted(gatt, characteristic);
        } else {
            BleProtocol.printIncomingData(TAG, characteristic.getValue());
            BleUtils.sktDbgDumpByte(characteristic.getValue());
            // The loop walks the live list, so a listener must not register or unregister itself
            // from within onDataReceived.
            for (DataCallback dataCallback : mDataCallbackList) {
                dataCallback.onDataReceived(gatt, characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.d(TAG, "onCharacteristicRead : uuid = " + characteristic.getUuid() + " value = " + characteristic.getValue());
        BleProtocol.printIncomingData(TAG, characteristic.getValue());
        // Every read completes the current command, whatever the characteristic or status; a
        // failed read passes no characteristic, so its stale or missing value is not the reply.
        characteristicExecuted(gatt, status == BluetoothGatt.GATT_SUCCESS ? characteristic : null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i(TAG, "onCharacteristicWrite  " + characteristic.getUuid() + " status = " + status);

        // A write completes its command, the status is not checked; a direct command is completed
        // by its reply on the response characteristic instead.
        if (!characteristic.getUuid().equals(BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC)) {
            characteristicExecuted(gatt, characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // A descriptor write completes the running command whatever its status.
        gattExecuted(gatt);
    }

    private void gattExecuted(BluetoothGatt gatt) {
        Log.d(TAG, "gattExecuted");
        if (mGattCommandCallback == null) {
            Log.i(TAG, "gattExecuted : mGattCallback is null");
            return;
        }
        mGattCommandCallback.onBluetoothGattExecuted(gatt);
    }

    /**
     * The characteristic passed on can be null when a read failed, so the command callback must
     * accept null.
     */
    private void characteristicExecuted(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mGattCommandCallback == null) {
            Log.i(TAG, "characteristicExecuted : mGattCallback is null");
            return;
        }
        mGattCommandCallback.onCharacteristicChanged(gatt, characteristic);
    }

}

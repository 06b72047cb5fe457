package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleUtils;
import com.belvomex.ble.command.gattCallback.GattCommandCallback;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;

/**
 * Command to write characteristic
 */

public class WriteCharacteristicCommand extends BaseCommand {

    private String TAG = WriteCharacteristicCommand.class.getSimpleName();
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;

    private SktScanTypes.TSktScanProperty mSktScanProperty;
    private BleConstants.PropertyUpdateType mPropertyUpdateType;
    private long mDeviceType;

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<WriteCharacteristicCommand> build() {
            return new WriteCharacteristicCommand(mBluetoothDevice, mSktBluetoothGattCallback,
                    mType, mCommandHandlerCallBack, mHandler, mBluetoothGatt, mScanRecord,
                    mBluetoothGattCharacteristic, mSktScanProperty, mPropertyUpdateType,
                    mDeviceType);
        }
    }

    /**
     * Constructor for write characteristic command
     *
     * @param bluetoothDevice       {@link BluetoothDevice}
     * @param sktBluetoothGattCallback {@link SktBluetoothGattCallback}
     * @param type                  {@link com.belvomex.ble.command.Command.Type}
     * @param handler               {@link Handler}
     */
    @SuppressLint("NewApi")
    public WriteCharacteristicCommand(BluetoothDevice bluetoothDevice,
                                      SktBluetoothGattCallback sktBluetoothGattCallback,
                                      Command.Type type, CommandHandlerCallBack callBack,
                                      Handler handler,
                                      BluetoothGatt bluetoothGatt,
                                      ScanRecord scanRecord,
                                      BluetoothGattCharacteristic characteristic,
                                      SktScanTypes.TSktScanProperty sktScanProperty,
                                      BleConstants.PropertyUpdateType propertyUpdateType,
                                      long deviceType
                                      ) {
        super(bluetoothDevice, sktBluetoothGattCallback, type, callBack, handler, bluetoothGatt,
                scanRecord);
        this.mBluetoothGattCharacteristic = characteristic;
        this.mSktScanProperty = sktScanProperty;
        this.mPropertyUpdateType = propertyUpdateType;
        this.mDeviceType = deviceType;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void execute() {
        super.execute();
        if (mSktBluetoothGattCallback != null) {
            // The command callback is registered when the command runs.
            mSktBluetoothGattCallback.setGattCommandCallback(mGattCommandCallback);
        }
        // With nothing to write, no GATT callback follows, so the command completes here.
        if (mBluetoothGattCharacteristic == null) {
            Log.e(TAG, "Nothing to write");
            mSktBluetoothGattCallback.resetGattCommandCallback();
            mCommandHandlerCallBack.onCommandExecuted();
            return;
        }
        // The result only says whether the write was started. A write that was not started gets
        // no GATT callback, so the command completes here; otherwise completion depends on the
        // GATT callback.
        boolean writeSucess = mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristic);
        Log.d(TAG, "Is writeSuccess : " + writeSucess);
        if (!writeSucess) {
            mSktBluetoothGattCallback.resetGattCommandCallback();
            mCommandHandlerCallBack.onCommandExecuted();
        }
    }

    /**
     * Completion comes through onCharacteristicChanged, which the shared callback calls for writes
     * (a direct command's by its reply) or notifications on the two response characteristics.
     */
    GattCommandCallback mGattCommandCallback = new GattCommandCallback() {

        @Override
        public void onBluetoothGattExecuted(BluetoothGatt bluetoothGatt) {
            // Connection, discovery and descriptor events do not finish this command.
            Log.d(TAG, "onBluetoothGattExecuted for write command");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            Log.d(TAG, "onCharacteristicChanged for write command");
            SktBleDeviceManagerObject sktDeviceManagerObjectInstance = SktScanAPI.getSktDeviceManagerObjectInstance();

            // Cleared before dispatching, so any GATT event after this point finds no command
            // callback and cannot re-enter this finished command.
            mSktBluetoothGattCallback.resetGattCommandCallback();
            switch (mType) {
                case WRITE_CHARACTERISTIC:
                    // The connect-time config write carries no property and continues connection
                    // setup; a property write reports its result to the manager.
                    if (mSktScanProperty == null && BleUtils.isWriteConfigRequired(bluetoothGatt)) {
                        sktDeviceManagerObjectInstance.bleDeviceDidConnect(bluetoothGatt);
                    } else {
                        sktDeviceManagerObjectInstance.notifyGetSetProperty(bluetoothGatt, bluetoothGattCharacteristic, mSktScanProperty, mPropertyUpdateType, mDeviceType);
                    }
                    break;
                default:
                    break;
            }
            // Reached for every command type, including those the switch ignores.
            mCommandHandlerCallBack.onCommandExecuted();
        }
    };

}

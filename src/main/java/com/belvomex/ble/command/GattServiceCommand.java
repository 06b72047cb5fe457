/*
 * Starts GATT service discovery on a connected device as one step of the command queue; its
 * builder passes only the base fields.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;

public class GattServiceCommand extends BaseCommand {

    public GattServiceCommand(BluetoothDevice bluetoothDevice,
                              SktBluetoothGattCallback sktBluetoothGattCallback,
                              Command.Type type,
                              CommandHandlerCallBack commandHandlerCallBack,
                              Handler handler, BluetoothGatt bluetoothGatt,
                              ScanRecord scanRecord) {
        super(bluetoothDevice,
                sktBluetoothGattCallback,
                type,
                commandHandlerCallBack,
                handler,
                bluetoothGatt,
                scanRecord);
    }

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<GattServiceCommand> build() {

            return new GattServiceCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {

        super.execute();
        // Discovery is asynchronous and the returned flag is not checked; this class calls no
        // completion, so the command ends only when something outside execute reports it done.
        mBluetoothGatt.discoverServices();
    }
}

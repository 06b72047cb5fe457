/*
 * Starts a BLE connection for a scanned device and, through the inherited callback, hands off to
 * service discovery once the connection is reported.
 */
package com.belvomex.ble.command;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;

import com.belvomex.ble.BleHelper;
import com.belvomex.ble.BleUtils;
import com.belvomex.scanapicore.SktScanAPI;

public class ConnectCommand extends BaseCommand {

    public ConnectCommand(BluetoothDevice bluetoothDevice, SktBluetoothGattCallback callback, Type type, CommandHandlerCallBack commandHandlerCallBack, Handler handler, BluetoothGatt bluetoothPeripheral, ScanRecord scanRecord) {
        super(bluetoothDevice, callback, type, commandHandlerCallBack, handler, bluetoothPeripheral, scanRecord);
    }

    @Override
    public void execute() {
        // Registers this command's callback before connecting, so the connection report reaches it
        // and queues service discovery; the scan record read below must be non-null.
        super.execute();
        // set the advertisement UUID inside the device manager
        SktScanAPI.getSktDeviceManagerObjectInstance().setAdvertisementUuid(mBluetoothDevice.getAddress(),
                BleUtils.getAdvertisementUuid(mScanRecord.getBytes()));
        new BleHelper().connectDevice(mBluetoothDevice, mSktBluetoothGattCallback);
    }

    public static class Builder extends BaseCommand.Builder {

        /**
         * Overriding build is what makes the cast in connectToDevice hold.
         */
        @Override
        public BaseCommand<ConnectCommand> build() {
            return new ConnectCommand(mBluetoothDevice, mSktBluetoothGattCallback, mType, mCommandHandlerCallBack, mHandler, mBluetoothGatt, mScanRecord);
        }
    }
}

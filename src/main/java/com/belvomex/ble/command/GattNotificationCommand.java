/*
 * Turns on indications for one data characteristic of a connected device, and tells the base
 * command whether that characteristic is the last in the device manager's list. execute enables
 * local delivery first, then walks the characteristic's descriptors and writes only the
 * configuration one. A write that starts leaves completion to the GATT callback path, while a
 * write that cannot start clears the shared callback registration and completes the command at
 * once.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.util.Log;

import com.belvomex.scanapicore.SktScanAPI;

import java.util.List;
import java.util.UUID;

/**
 * Enables indications on one characteristic by turning on local delivery and writing the enable
 * value to its client characteristic configuration descriptor.
 */
public class GattNotificationCommand extends BaseCommand {

    /**
     * Standard Bluetooth UUID of the client characteristic configuration descriptor, compared with
     * each descriptor's UUID in execute.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String TAG = GattNotificationCommand.class.getSimpleName();

    /**
     * May be null; execute then only logs an error and writes nothing.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;

    public GattNotificationCommand(BluetoothDevice bluetoothDevice,
                                   SktBluetoothGattCallback sktBluetoothGattCallback,
                                   Command.Type type,
                                   CommandHandlerCallBack commandHandlerCallBack,
                                   Handler handler,
                                   BluetoothGatt bluetoothGatt,
                                   ScanRecord scanRecord,
                                   BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super(bluetoothDevice,
                sktBluetoothGattCallback,
                type,
                commandHandlerCallBack,
                handler,
                bluetoothGatt,
                scanRecord);

        this.mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
    }

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<GattNotificationCommand> build() {

            return new GattNotificationCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord,
                    mBluetoothGattCharacteristic);
        }
    }

    /**
     * Compares by reference, not by UUID: with the device manager's list [A, B, C], a command for
     * C returns true and one for B returns false. An empty list also returns true.
     */
    @Override
    protected boolean isLastNotification(BluetoothGatt gatt) {
        List<BluetoothGattCharacteristic> characteristics = SktScanAPI.getSktDeviceManagerObjectInstance().getDataCharacteristic(gatt);
        return characteristics.isEmpty() || characteristics.get(characteristics.size() - 1) == mBluetoothGattCharacteristic;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {

        super.execute();

        if(mBluetoothGattCharacteristic != null) {
            // Local delivery is switched on before the descriptor write; the write asks the device
            // to send indications, and this call lets them reach the app.
            mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
            for (BluetoothGattDescriptor dataDescriptor : mBluetoothGattCharacteristic.getDescriptors()){

                Log.d(TAG, "Descriptor for data deviceSpecificCharacteristic : " + dataDescriptor.getUuid());
                // Only the configuration descriptor takes the enable value; its one write is the
                // one the completion waits for.
                if (!CLIENT_CHARACTERISTIC_CONFIG.equals(dataDescriptor.getUuid())) {
                    continue;
                }

                // Indication, not notification, is requested; the value is set on the descriptor
                // object and then sent by the write below.
                dataDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // The result only says whether the write was started. A write that was not
                // started gets no callback, so the command completes here.
                boolean success = mBluetoothGatt.writeDescriptor(dataDescriptor);
                Log.d(TAG, "ENABLE_INDICATION_VALUE = " + success);
                if (!success) {
                    mSktBluetoothGattCallback.resetGattCommandCallback();
                    mCommandHandlerCallBack.onCommandExecuted();
                }
            }
        } else {
            Log.e(TAG, "BluetoothGattCharacteristic is null");
        }
    }
}

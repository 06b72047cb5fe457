/*
 * Disconnects the GATT connection and, once the GATT layer reports the operation done, optionally
 * reports a property result before the command queue moves on. execute registers this command's
 * callback with the shared GATT callback and then calls disconnect. The command completes only
 * through that callback's onBluetoothGattExecuted, which clears the registration, notifies the
 * device manager when a property was supplied, and then calls onCommandExecuted.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.command.gattCallback.GattCommandCallback;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;

public class DisconnectCommand extends BaseCommand {

    private String TAG = DisconnectCommand.class.getSimpleName();

    /**
     * Optional: when null, a disconnect reports no property and only completes the command.
     */
    private SktScanTypes.TSktScanProperty mSktScanProperty;
    /**
     * Passed unchanged to notifyGetSetProperty along with the property and the device type.
     */
    private BleConstants.PropertyUpdateType mPropertyUpdateType;
    private long mDeviceType;

    public DisconnectCommand(BluetoothDevice bluetoothDevice,
                             SktBluetoothGattCallback sktBluetoothGattCallback,
                             Command.Type type,
                             CommandHandlerCallBack commandHandlerCallBack,
                             Handler handler,
                             BluetoothGatt bluetoothGatt,
                             ScanRecord scanRecord,
                             SktScanTypes.TSktScanProperty sktScanProperty,
                             BleConstants.PropertyUpdateType propertyUpdateType,
                             long deviceType) {
        super(bluetoothDevice,
                sktBluetoothGattCallback,
                type,
                commandHandlerCallBack,
                handler,
                bluetoothGatt,
                scanRecord);

        this.mSktScanProperty = sktScanProperty;
        this.mPropertyUpdateType = propertyUpdateType;
        this.mDeviceType = deviceType;
    }

    /**
     * build reads the inherited builder fields, so the property, update type and device type must
     * be set on the builder before build is called.
     */
    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<DisconnectCommand> build() {

            return new DisconnectCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord,
                    mSktScanProperty,
                    mPropertyUpdateType,
                    mDeviceType);
        }
    }
    /**
     * Characteristic changes are ignored here; only the executed notice ends a disconnect.
     */
    GattCommandCallback mGattCommandCallback = new GattCommandCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        }

        @Override
        public void onBluetoothGattExecuted(BluetoothGatt bluetoothGatt) {

            Log.d(TAG, "onBluetoothGattExecuted for disconnect command");

            SktBleDeviceManagerObject sktDeviceManagerObject = SktScanAPI.getSktDeviceManagerObjectInstance();

            // The registration made in execute is cleared before anything is reported, ahead of
            // the next command in the queue.
            mSktBluetoothGattCallback.resetGattCommandCallback();

            if (mSktScanProperty != null) {
                // The characteristic argument is null because a disconnect reads nothing; the
                // report rests on the property, update type and device type alone.
                sktDeviceManagerObject.notifyGetSetProperty(bluetoothGatt,
                        null,
                        mSktScanProperty,
                        mPropertyUpdateType,
                        mDeviceType);
            }
            // Called whether or not a property was reported, so the queue advances after every
            // disconnect that reaches this callback.
            mCommandHandlerCallBack.onCommandExecuted();

        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {

        super.execute();
        // This command's own callback takes the slot (the field hides the base one).
        mSktBluetoothGattCallback.setGattCommandCallback(mGattCommandCallback);
        // Only starts the disconnect; execute completes nothing itself, so the command stays open
        // until the callback reports it executed.
        mBluetoothGatt.disconnect();
    }
}

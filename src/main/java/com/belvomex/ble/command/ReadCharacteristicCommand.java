/*
 * Reads one characteristic chosen by partial UUID matches and hands the value it gets back to the
 * device manager, either as a property get or set result or as the read made on connecting.
 * execute registers this command's callback on the shared GATT callback, finds the first service
 * and then the first characteristic in it whose UUID string contains the given text, and starts
 * the read. The value returns through onCharacteristicChanged, which clears the registration,
 * reports it and completes the command; a read that cannot start completes it at once.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.os.Handler;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.command.gattCallback.GattCommandCallback;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;

import java.util.Iterator;

public class ReadCharacteristicCommand extends BaseCommand {

    private String TAG = ReadCharacteristicCommand.class.getSimpleName();

    /**
     * Service and characteristic are text fragments matched with contains against UUID.toString,
     * which gives lower-case hex; for example "abcd" matches 0000abcd-0000-1000-8000-00805f9b34fb,
     * but "ABCD" does not.
     */
    private String mService;
    private String mCharacteristic;
    /**
     * Used only for GET and SET updates; any other update type treats the value as the read made
     * on connecting.
     */
    private SktScanTypes.TSktScanProperty mSktScanProperty;
    private BleConstants.PropertyUpdateType mPropertyUpdateType;
    private long mDeviceType;

    @SuppressLint("NewApi")
    public ReadCharacteristicCommand(BluetoothDevice bluetoothDevice,
                                     SktBluetoothGattCallback sktBluetoothGattCallback,
                                     Command.Type type,
                                     CommandHandlerCallBack commandHandlerCallBack,
                                     Handler handler,
                                     BluetoothGatt bluetoothGatt,
                                     ScanRecord scanRecord,
                                     String characteristic,
                                     String service,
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

        this.mCharacteristic = characteristic;
        this.mService = service;
        this.mSktScanProperty = sktScanProperty;
        this.mPropertyUpdateType = propertyUpdateType;
        this.mDeviceType = deviceType;
    }

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<ReadCharacteristicCommand> build() {

            return new ReadCharacteristicCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord,
                    mCharacteristic,
                    mService,
                    mSktScanProperty,
                    mPropertyUpdateType,
                    mDeviceType);
        }
    }

    /**
     * Only onCharacteristicChanged acts; the executed notice is ignored, so a read ends only when
     * a value is delivered or when the read cannot start.
     */
    GattCommandCallback mGattCommandCallback = new GattCommandCallback() {

        @Override
        public void onBluetoothGattExecuted(BluetoothGatt bluetoothGatt) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic bluetoothGattCharacteristic) {


            Log.d(TAG, "onCharacteristicChanged for read command");

            // The registration is dropped before the value is reported, ahead of the next queued
            // command.
            mSktBluetoothGattCallback.resetGattCommandCallback();

            // Only READ_CHARACTERISTIC reports the value; for any other type the value is
            // discarded, but the command still completes below.
            switch (mType) {

                case READ_CHARACTERISTIC: {

                    final SktBleDeviceManagerObject sktDeviceManagerObject = SktScanAPI.getSktDeviceManagerObjectInstance();

                    // GET and SET go to the property path with the stored property and device
                    // type; any other update type, null included, is passed on as the device
                    // having connected.
                    if ( mPropertyUpdateType == BleConstants.PropertyUpdateType.GET
                            || mPropertyUpdateType == BleConstants.PropertyUpdateType.SET) {
                        sktDeviceManagerObject.notifyGetSetProperty(bluetoothGatt,
                                bluetoothGattCharacteristic,
                                mSktScanProperty,
                                mPropertyUpdateType,
                                mDeviceType);
                    } else {
                        sktDeviceManagerObject.bleDeviceDidConnect(bluetoothGatt, bluetoothGattCharacteristic);
                    }
                }
            }

            mCommandHandlerCallBack.onCommandExecuted();

        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {

        super.execute();
        // The callback is registered when the command runs, so it is in place before the read.
        if(this.mSktBluetoothGattCallback != null) {
            this.mSktBluetoothGattCallback.setGattCommandCallback(mGattCommandCallback);
        }

        BluetoothGattService bluetoothGattService = null;

        // getServices lists what service discovery found, so services must have been discovered on
        // this connection before the command runs.
        Iterator<BluetoothGattService> bleIterator = mBluetoothGatt.getServices().iterator();
        while(bleIterator.hasNext()) {
            BluetoothGattService candidateService = bleIterator.next();
            if (candidateService != null) {
                // The first match wins, in the order getServices returns; null entries are
                // skipped.
                if (candidateService.getUuid().toString().contains(mService)) {
                    bluetoothGattService = candidateService;
                    Log.d(TAG, "found service " + bluetoothGattService.getUuid());
                    break;
                }
            }
        }


        // If no service or characteristic matches, no read starts and execute returns without
        // completing the command.
        if(bluetoothGattService != null) {

            Iterator<BluetoothGattCharacteristic> characteristicIterator = bluetoothGattService.getCharacteristics().iterator();
            while(characteristicIterator.hasNext()) {
                BluetoothGattCharacteristic characteristic = characteristicIterator.next();
                if (characteristic.getUuid().toString().contains(mCharacteristic)) {
                    Log.d(TAG, "found characteristic " + characteristic.getUuid());
                    // Asynchronous: the value arrives later through the GATT callback, and only
                    // the first matching characteristic is read. A read that was not started gets
                    // no callback, so the command completes here.
                    if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                        mSktBluetoothGattCallback.resetGattCommandCallback();
                        mCommandHandlerCallBack.onCommandExecuted();
                    }
                    break;
                }
            }

        }
    }
}

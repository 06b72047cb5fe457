/*
 * Defines the shared behavior of a queued BLE command. execute puts the command's
 * GattCommandCallback into the shared SktBluetoothGattCallback slot. When the GATT layer reports
 * the operation done, the callback clears the slot, queues the next step on the command-handler
 * singleton according to the command type, and reports completion so the queue can start its next
 * command. The steps chain CONNECT into service discovery, service discovery into one notification
 * command per data characteristic, and the last notification into a config write, a device-type
 * read or the connected report. The nested Builder gathers fields for all command kinds, and
 * subclasses override build to create their own type.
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
import com.belvomex.ble.BleUtils;
import com.belvomex.ble.command.gattCallback.GattCommandCallback;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.SktScanTypes;

import java.util.Iterator;
import java.util.List;

public class BaseCommand<T> implements Command {
    private String TAG = BaseCommand.class.getSimpleName();
    /**
     * Selects which follow-up step onBluetoothGattExecuted takes; a type with no case there only
     * reports completion.
     */
    protected Type mType;
    protected BluetoothDevice mBluetoothDevice;
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Callback slot shared between commands: execute puts this command's callback in it, and each
     * completion path below resets it.
     */
    protected SktBluetoothGattCallback mSktBluetoothGattCallback;
    /**
     * Told when the command finishes; for commands built by CommandHandlerWrapper this is the
     * wrapper, whose onCommandExecuted frees the queue.
     */
    protected CommandHandlerCallBack mCommandHandlerCallBack;
    protected Handler mHandler;
    /**
     * Passed unchanged to each follow-up command, so later steps of the same connection keep the
     * scan data.
     */
    protected ScanRecord mScanRecord;

    /**
     * Both methods end with onCommandExecuted, which is what lets the queue move on; a path that
     * skipped it would hold every later command.
     */
    GattCommandCallback mGattCommandCallback = new GattCommandCallback() {
        @Override
        public void onBluetoothGattExecuted(BluetoothGatt gatt) {
            Log.d(TAG, "onBluetoothGattExecuted");
            // Reset first; the follow-up commands below take this same shared slot when they
            // run.
            mSktBluetoothGattCallback.resetGattCommandCallback();
            SktBleDeviceManagerObject sktBleDeviceManagerObject = SktScanAPI.getSktDeviceManagerObjectInstance();
            // Follow-ups are added before onCommandExecuted runs, while the queue still counts as
            // RUNNING, so addCommand stores them in order and the call at the end starts the
            // first. For example, two data characteristics give two notification commands that run
            // one after the other.
            switch (mType) {
                case CONNECT:
                    CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").discoverServices(gatt, mScanRecord);
                    break;
                case GATT_SERVICE:
                    // An empty list queues nothing, so the chain ends here without a connected
                    // report.
                    List<BluetoothGattCharacteristic> characteristics = sktBleDeviceManagerObject.getDataCharacteristic(gatt);
                    Iterator<BluetoothGattCharacteristic> iterator = characteristics.iterator();
                    while(iterator.hasNext()) {
                        CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").setGattNotification(gatt, mScanRecord, iterator.next());
                    }
                    break;
                // Runs when the last data characteristic's notification is on, so the decision below
                // is made once per connection.
                case GATT_NOTIFICATION:
                if (isLastNotification(gatt)) {
                    // A device needing a config write gets it first; otherwise it is checked for a
                    // device-type characteristic, and only when neither applies is the connection
                    // reported here.
                    boolean configRequired = BleUtils.isWriteConfigRequired(gatt);
                    if(configRequired) {
                        // May be null when the config service or its IO characteristic is absent;
                        // it is passed to writeCharacteristic as is.
                        BluetoothGattCharacteristic characteristic = getD600IOCharacteristic();
                        CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").writeCharacteristic(gatt, characteristic, mScanRecord);
                    } else {
                        boolean readDeviceType = doReadDeviceType(gatt);
                        if (readDeviceType) {
                            // Reads by the UUID constants, not by the characteristic that
                            // doReadDeviceType matched.
                            CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").readCharacteristic(gatt, BleConstants.PNP_SERVICE_UUID, BleConstants.PNP_CHARACTERISTIC_UUID);
                        } else {
                            sktBleDeviceManagerObject.bleDeviceDidConnect(gatt);
                        }
                    }
                }
                break;
            }
            mCommandHandlerCallBack.onCommandExecuted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "onCharacteristicChanged : "  + characteristic);
            // A notification arriving during this command is taken as its completion: the slot is
            // cleared and the queue moves on.
            mSktBluetoothGattCallback.resetGattCommandCallback();
            mCommandHandlerCallBack.onCommandExecuted();
        }
    };

    private BaseCommand() {
    }

    /**
     * Searches the connection stored at build time, not the gatt given to the callback. The first
     * config service ends the search even if it lacks the IO characteristic. The value is set here
     * so the write command sends these bytes, and null comes back when there is no match.
     */
    private BluetoothGattCharacteristic getD600IOCharacteristic() {
        BluetoothGattCharacteristic characteristic = null;
        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        Iterator<BluetoothGattService> iterator = services.iterator();
        while(iterator.hasNext()) {
            BluetoothGattService service = iterator.next();
            if(service == null) {
                continue;
            }
            if(BleConstants.D600_CONFIG_SERVICE_UUID.equals(service.getUuid())) {
                characteristic = service.getCharacteristic(BleConstants.D600_CONFIG_IO_CHARACTERISTIC_UUID);
                if(characteristic != null) {
                    characteristic.setValue(new byte[] {0x02, (byte)0xae, 0x07});
                }
                break;
            }
        }
        return characteristic;
    }

    /**
     * True when any characteristic's UUID text contains the substring checked below. Services are
     * scanned in order, and the scan stops after the service where a match was found; the matched
     * characteristic is only logged.
     */
    public boolean doReadDeviceType(BluetoothGatt gatt) {
        BluetoothGattCharacteristic pnpCharacteristic = null;
        boolean isC239 = false;
        List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
        Iterator<BluetoothGattService> iterator = bluetoothGattServices.iterator();
        while(iterator.hasNext()) {
            BluetoothGattService bluetoothGattService = iterator.next();
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            Log.d(TAG, "Echo : doReadDeviceType : service " + bluetoothGattService.getUuid());
            Iterator<BluetoothGattCharacteristic> iterator1 = characteristics.iterator();
            while(iterator1.hasNext()) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = iterator1.next();
                // UUID.toString gives lowercase hex, matching the lowercase literal, and the match
                // may sit anywhere in the text.
                if(bluetoothGattCharacteristic.getUuid().toString().contains("2a50")) {
                    Log.d(TAG, "Echo : doReadDeviceType : pnpCharacteristic " + bluetoothGattCharacteristic.getUuid());
                    pnpCharacteristic = bluetoothGattCharacteristic;
                    isC239 = true;
                }
            }
            if(isC239) {
                break;
            }
        }
        return isC239;
    }

    /**
     * A command takes the shared callback slot when it runs, so replies reach the running command.
     */
    @Override
    public void execute() {
        Log.d(TAG, "execute : mType = " + mType);
        if (mSktBluetoothGattCallback != null) {
            mSktBluetoothGattCallback.setGattCommandCallback(mGattCommandCallback);
        }
    }

    /**
     * Building a command only records its fields; its callback is registered by execute. A null
     * callback skips registration.
     */
    @SuppressLint("NewApi")
    public BaseCommand(BluetoothDevice bluetoothDevice, SktBluetoothGattCallback callback, Type type, CommandHandlerCallBack commandHandlerCallBack, Handler handler, BluetoothGatt bluetoothGatt, ScanRecord scanRecord) {
        mBluetoothDevice = bluetoothDevice;
        mSktBluetoothGattCallback = callback;
        mType = type;
        mCommandHandlerCallBack = commandHandlerCallBack;
        mHandler = handler;
        mBluetoothGatt = bluetoothGatt;
        mScanRecord = scanRecord;
    }

    /**
     * Whether this step enables the last data characteristic's notification; a step of no
     * characteristic counts as the last.
     */
    protected boolean isLastNotification(BluetoothGatt gatt) {
        // The base version returns true, so a command of this class makes the final decision on
        // every notification step.
        return true;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Holds fields for every command kind. The base build uses only device, callback, type,
     * completion callback, handler, gatt and scan record; the rest serve subclass builders that
     * override build, and unset fields stay null or zero.
     */
    public static class Builder {
        protected BluetoothDevice mBluetoothDevice;
        protected BluetoothGatt mBluetoothGatt;
        protected SktBluetoothGattCallback mSktBluetoothGattCallback;
        protected Type mType;
        protected CommandHandlerCallBack mCommandHandlerCallBack;
        protected Handler mHandler;
        protected String mService;
        protected String mCharacteristic;
        protected SktScanTypes.TSktScanProperty mSktScanProperty;
        protected BleConstants.PropertyUpdateType mPropertyUpdateType;
        protected long mDeviceType;
        protected BluetoothGattCharacteristic mBluetoothGattCharacteristic;
        protected long mTimeout;
        protected String mFavorite;
        protected ScanRecord mScanRecord;

        public Builder setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            mBluetoothDevice = bluetoothDevice;
            return this;
        }

        public Builder setSktBluetoothGattCallback(SktBluetoothGattCallback callback) {
            mSktBluetoothGattCallback = callback;
            return this;
        }

        public Builder setType(Type type) {
            mType = type;
            return this;
        }

        public Builder setCommandCallBack(CommandHandlerCallBack commandHandlerCallBack) {
            mCommandHandlerCallBack = commandHandlerCallBack;
            return this;
        }

        public Builder setHandler(Handler handler) {
            mHandler = handler;
            return this;
        }

        public Builder setBluetoothGatt(BluetoothGatt bluetoothGatt) {
            mBluetoothGatt = bluetoothGatt;
            return this;
        }

        public Builder setService(String service) {
            mService = service;
            return this;
        }

        public Builder setCharacteristic(String characteristic) {
            mCharacteristic = characteristic;
            return this;
        }

        public Builder setSktScanProperty(SktScanTypes.TSktScanProperty sktScanProperty) {
            mSktScanProperty = sktScanProperty;
            return this;
        }

        public Builder setDeviceType(long deviceType) {
            mDeviceType = deviceType;
            return this;
        }

        public Builder setBluetoothGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
            return this;
        }

        public Builder setTimeout(long timeout) {
            mTimeout = timeout;
            return this;
        }

        public Builder setPropertyUpdateType(BleConstants.PropertyUpdateType type) {
            mPropertyUpdateType = type;
            return this;
        }

        public Builder setFavorite(String favorite) {
            mFavorite = favorite;
            return this;
        }

        public Builder setScanRecord(ScanRecord scanRecord) {
            mScanRecord = scanRecord;
            return this;
        }

        public BaseCommand build() {
            return new BaseCommand(mBluetoothDevice, mSktBluetoothGattCallback, mType, mCommandHandlerCallBack, mHandler, mBluetoothGatt, mScanRecord);
        }
    }
}

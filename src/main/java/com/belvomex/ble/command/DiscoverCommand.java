/*
 * Scans for BLE devices for a fixed period and hands the first acceptable one to the command
 * handler for connection. An advertisement is acceptable when its scan record lists service UUIDs
 * and, unless the favorite is the empty or the any marker, when the unique id generated from the
 * device address equals the favorite. Choosing a device, a scan failure and the timeout posted in
 * execute each call release, which lets only the first of them through in a run. The timeout also
 * stops the scan through the same helper that started it.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleHelper;
import com.belvomex.scanapicore.SktScanAPI;

import java.util.ArrayList;
import java.util.List;

public class DiscoverCommand extends BaseCommand {

    private String TAG = DiscoverCommand.class.getSimpleName();

    public DiscoverCommand(BluetoothDevice bluetoothDevice,
                           SktBluetoothGattCallback sktBluetoothGattCallback,
                           Command.Type type,
                           CommandHandlerCallBack commandHandlerCallBack,
                           Handler handler,
                           BluetoothGatt bluetoothGatt,
                           ScanRecord scanRecord,
                           String favorite) {
        super(bluetoothDevice,
                sktBluetoothGattCallback,
                type,
                commandHandlerCallBack,
                handler,
                bluetoothGatt,
                scanRecord);

        mFavorite = favorite;
    }

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<DiscoverCommand> build() {

            return new DiscoverCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord,
                    mFavorite);
        }
    }

    /**
     * Milliseconds the scan runs before the posted timeout stops it and releases the queue; 5000
     * is five seconds.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * Once one address is recorded here, every later scan result returns at the first check, so at
     * most one connection is requested.
     */
    private List<String> mAlreadyConnectedDevices = new ArrayList<String>();

    public BleHelper mBleHelper;
    @SuppressLint("MissingPermission")
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            if(mAlreadyConnectedDevices.size() > 0){
                return;
            }

            // Devices advertising no service UUIDs are skipped without being recorded, so their
            // later advertisements are checked again.
            if(result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null){
                return;
            }

            Log.d(TAG, "Service bytes : " + result.getScanRecord().getBytes());
            Log.d(TAG, "Service name : " + result.getScanRecord().getDeviceName());

            final BluetoothDevice bluetoothDevice = result.getDevice();

            if(mAlreadyConnectedDevices.contains(bluetoothDevice.getAddress())){
                return;
            }

            ScanRecord scanRecord = result.getScanRecord();

            // Any favorite other than the empty and any markers names one device; for example,
            // with such a favorite set, a device whose generated unique id differs returns below
            // and the scan keeps looking.
            boolean checkFavorite = false;
            if(!BleConstants.FAVORITE_EMPTY.equals(mFavorite) && !BleConstants.FAVORITE_ANY.equals(mFavorite)){
                checkFavorite = true;
            }

            Log.d(TAG, "Found Socket Ble device : checkFavorite = " + checkFavorite + " favorite  " + mFavorite);

            // connect only if Device unique id == Favorite unique ID or favorite not used
            if(checkFavorite && !mFavorite.equals(SktScanAPI.generateDeviceUniqueId(bluetoothDevice.getAddress())))
                // connects only to the Favorite Device
                return ;

            Log.d(TAG, "Connecting to device : " + bluetoothDevice.getName());
            // Recorded before the handler calls, so results delivered afterwards are dropped by
            // the size check at the top.
            mAlreadyConnectedDevices.add(result.getDevice().getAddress());
            // The discover task is stopped before the connect request goes to the same named
            // handler instance.
            CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").stopDiscoverTask();
            CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").connectToDevice(bluetoothDevice, scanRecord);

            release();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.d(TAG, "onScanFailed: " + errorCode);
            // A failed scan releases the queue at once instead of waiting for the scan period; the
            // timeout's later release then does nothing.
            CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").stopDiscoverTask();
            release();
        }
    };

    /**
     * Guard for release; cleared at the start of each execute and set by the first release of that
     * run.
     */
    private boolean mReleased;

    /**
     * The queue is released once per run, by the first of: a device chosen, a failed scan, the
     * end of the scan period.
     */
    private synchronized void release() {
        if (!mReleased) {
            mReleased = true;
            mCommandHandlerCallBack.onCommandExecuted();
        }
    }

    private String mFavorite;

    @Override
    public void execute() {

        super.execute();
        mReleased = false;

        try {

            mBleHelper = new BleHelper();
            mBleHelper.scanLeDevice(scanCallback);
        } finally {

            // Posted in finally, so the stop and the release still happen after SCAN_PERIOD even
            // when starting the scan throws.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Stops the scan whether or not a device was already chosen; release below has
                    // no effect if it already ran.
                    mBleHelper.stopScanning(scanCallback);
                    release();
                }
            }, SCAN_PERIOD);
        }
    }
}

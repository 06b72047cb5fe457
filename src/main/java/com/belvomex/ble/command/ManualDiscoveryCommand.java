/*
 * Runs a BLE scan for a set timeout and reports to the device manager each device whose
 * advertisement bytes yield a UUID, once per address. No device is connected here; every
 * qualifying device is reported as soon as it is seen, while the scan lasts. When the timeout
 * posted in execute fires, the scan is stopped, the device manager is told that discovery has
 * ended, and the queue is released unless a scan failure has already released it.
 */
package com.belvomex.ble.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.belvomex.ble.BleHelper;
import com.belvomex.ble.BleUtils;
import com.belvomex.scanapicore.SktBleDeviceManagerObject;
import com.belvomex.scanapicore.SktScanAPI;

import java.util.ArrayList;
import java.util.List;

public class ManualDiscoveryCommand extends BaseCommand {

    private String TAG = ManualDiscoveryCommand.class.getSimpleName();
    public BleHelper mBleHelper;
    /**
     * Scan length in milliseconds; the 5000 default is always replaced by the constructor
     * argument, so the builder's timeout decides it. A timeout of 0 lets the stop run as soon as
     * the handler reaches it.
     */
    private long mTimeout = 5000;

    public ManualDiscoveryCommand(BluetoothDevice bluetoothDevice,
                           SktBluetoothGattCallback sktBluetoothGattCallback,
                           Command.Type type,
                           CommandHandlerCallBack commandHandlerCallBack,
                           Handler handler,
                           BluetoothGatt bluetoothGatt,
                           ScanRecord scanRecord,
                           long timeout) {
        super(bluetoothDevice,
                sktBluetoothGattCallback,
                type,
                commandHandlerCallBack,
                handler,
                bluetoothGatt,
                scanRecord);
        mTimeout = timeout;
        alreadyDiscoveredDevices = new ArrayList<>();
    }

    public static class Builder extends BaseCommand.Builder {

        @Override
        public BaseCommand<ManualDiscoveryCommand> build() {

            return new ManualDiscoveryCommand(mBluetoothDevice,
                    mSktBluetoothGattCallback,
                    mType,
                    mCommandHandlerCallBack,
                    mHandler,
                    mBluetoothGatt,
                    mScanRecord,
                    mTimeout);
        }
    }


    /**
     * Addresses already reported by this instance; only devices whose UUID was found are added.
     */
    private List<String> alreadyDiscoveredDevices;

    @SuppressLint("MissingPermission")
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            Log.d(TAG, "onScanResult:  device = " + result.getDevice() + " name = " + result.getDevice().getName());

            if(alreadyDiscoveredDevices.contains(result.getDevice().getAddress())) {
                // already discovered - no need to add it again. Just wait for the scan to finish.
                return;
            }

            // A missing scan record yields a null UUID instead of reading bytes from it.
            ParcelUuid advertisementUuid = result.getScanRecord() == null ? null
                    : BleUtils.getAdvertisementUuid(result.getScanRecord().getBytes());
            // A device whose advertisement gives no UUID (or that has no scan record) is not
            // recorded, so its later advertisements are checked again.
            if (advertisementUuid != null) {

                alreadyDiscoveredDevices.add(result.getDevice().getAddress());

                final SktBleDeviceManagerObject sktDeviceManagerObject = SktScanAPI.getSktDeviceManagerObjectInstance();
                // Each device is reported when found, before the scan ends; the end itself is
                // signalled only from the timeout.
                sktDeviceManagerObject.notifyDeviceDiscovered(result.getDevice(), advertisementUuid);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.d(TAG, "onScanFailed: " + errorCode);
            CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS").stopDiscoverTask();
            // Set before completing, so the timeout, which fires later, sees it and does not
            // complete the command a second time.
            mFailed = true;
            mCommandHandlerCallBack.onCommandExecuted();
        }
    };

    /**
     * A failed scan has released the queue already; the timeout then does not release it again.
     */
    private volatile boolean mFailed;


    @Override
    public void execute() {
        super.execute();
        try {
            mBleHelper = new BleHelper();
            mBleHelper.scanLeDevice(scanCallback);
        } finally {
            // Posted in finally, so the stop, the end notice and the release still run after
            // mTimeout even when starting the scan throws.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBleHelper.stopScanning(scanCallback);
                    SktBleDeviceManagerObject sktDeviceManagerObject = SktScanAPI.getSktDeviceManagerObjectInstance();
                    // Sent even after a scan failure, so listeners get a discovery end whenever
                    // the timeout runs.
                    sktDeviceManagerObject.notifyDiscoveryEnd();
                    if (!mFailed) {
                        mCommandHandlerCallBack.onCommandExecuted();
                    }
                }
            }, mTimeout);
        }
    }
}

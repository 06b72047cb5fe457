/*
 * Wraps the Android BLE calls used here: a low-latency scan filtered to three advertised service
 * UUIDs, stopping that scan, opening a GATT connection with a caller-supplied callback, and
 * closing a GATT. The scanner fetched in scanLeDevice is kept in a field so that stopScanning can
 * reuse it, so scanLeDevice has to run first. Permission lint warnings are suppressed, which
 * leaves the runtime Bluetooth permission checks to the callers.
 */
package com.belvomex.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.belvomex.BluetoothHelperApplication;

import java.util.ArrayList;
import java.util.List;

public class BleHelper {
    private String TAG = BleHelper.class.getSimpleName();
    /**
     * Replaced on each scanLeDevice call; it is null before the first scan and whenever the
     * adapter returns no scanner.
     */
    private BluetoothLeScanner bluetoothLeScanner;


    public BleHelper() {
    }

    @SuppressLint("MissingPermission")
    public void connectDevice(BluetoothDevice bluetoothDevice,
                              BluetoothGattCallback bluetoothGattCallback) {
        // autoConnect false makes one direct connection attempt. The returned BluetoothGatt is
        // discarded, so callers get the gatt from the callback's arguments.
        bluetoothDevice.connectGatt(BluetoothHelperApplication.getAppContext(),
                false, bluetoothGattCallback
        );
    }

    @SuppressLint("MissingPermission")
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) return;
        // Releases the GATT client; a null gatt is ignored.
        gatt.close();
    }

    @SuppressLint("MissingPermission")
    public void scanLeDevice(ScanCallback scanCallback) {
        // Android reports a device that matches any one of the filters in the list, so an
        // advertisement carrying any of the three service UUIDs is delivered.
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter monofunctionOpenScanFilter = new ScanFilter.Builder().
                setServiceUuid(BleConstants.MONOFUNCTION_OPEN_ADVERTISEMENT_UUID).build();
        ScanFilter multifunctionOpenScanFilter = new ScanFilter.Builder().
                setServiceUuid(BleConstants.MULTIFUNCTION_OPEN_ADVERTISEMENT_UUID).build();
        ScanFilter D600ScanFilter = new ScanFilter.Builder().
                setServiceUuid(BleConstants.D600_SERVICE_PARCEL_UUID).build();


        scanFilters.add(monofunctionOpenScanFilter);
        scanFilters.add(multifunctionOpenScanFilter);
        scanFilters.add(D600ScanFilter);
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // With Bluetooth off there is no scanner: the scan fails as the stack reports it.
        if (bluetoothLeScanner == null) {
            scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Results keep arriving on scanCallback until stopScanning is called with this same
        // callback.
        bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    @SuppressLint("MissingPermission")
    public void stopScanning(ScanCallback scannerCallBack) {
        // This works only after scanLeDevice has set bluetoothLeScanner, and a scan that never
        // started has nothing to stop. Pass the same callback that started the scan.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scannerCallBack);
        }
    }
}

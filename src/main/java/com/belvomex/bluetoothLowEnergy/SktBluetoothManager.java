/*
 * Answers three questions about the device environment for Bluetooth LE use, all through the
 * stored Android Context: whether the LE system feature exists, whether location services are on,
 * and whether fine location permission is held. The public constructor stores that context, and
 * the private no-argument constructor leaves it null.
 */
package com.belvomex.bluetoothLowEnergy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

public class SktBluetoothManager {
    private Context mContext;
    private static final String TAG = "SktBluetoothManager";

    /**
     * Returns false instead of throwing when the context or its package manager is null, and logs
     * the result at error level either way.
     */
    public boolean isBluetoothLeSupported() {
        boolean doesSupport = false;
        if (mContext != null) {
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                doesSupport = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        } else {
            Log.e(TAG, "Unable to check if Bluetooth is Supported. context is null");
        }
        Log.e(TAG, "isBluetoothLeSupported : " + doesSupport);
        return doesSupport;
    }

    public boolean isLocationEnabled() {
        boolean isLocationEnabled = false;
        try {
            int locationMode = Settings.Secure.getInt(mContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            // Any location mode other than off counts as enabled. If the setting cannot be read,
            // the exception is printed and false is returned.
            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isLocationEnabled;
    }

    public boolean isLocationPermissionGranted() {
        // This passes when either the calling process or this app holds the fine location
        // permission.
        int permissionCheck = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Create an instance of SktBluetoothManager
     */
    private SktBluetoothManager() { }

    /**
     * Create an instance of SktBluetoothManager
     * @param context - the context used for system queries
     */
    public SktBluetoothManager(Context context) {
        mContext = context;
    }
}

package com.belvomex;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (the manifest names it); it keeps itself so that code without a context
 * (the BLE helper) can reach the app's context.
 */
public class BluetoothHelperApplication extends Application {
    private static BluetoothHelperApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getAppContext() {
        return sInstance;
    }
}

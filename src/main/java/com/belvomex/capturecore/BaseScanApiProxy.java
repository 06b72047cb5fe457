/*
 * Shared base for proxies that carry a handle and a weakly held scan device, so a proxy does not
 * keep the device alive; getScanApi returns null, after the subclass logs it, once the device is
 * collected.
 */
package com.belvomex.capturecore;

import android.util.Log;

import com.belvomex.scanapi.ISktScanDevice;

import java.lang.ref.WeakReference;

public abstract class BaseScanApiProxy implements ScanApiProxy {

    public static final String TAG = BaseScanApiProxy.class.getName();
    public static final int ALIVE_TIMEOUT = 45000;
    protected final WeakReference<ISktScanDevice> apiRef;
    protected final int handle;
    protected long aliveTime;

    protected BaseScanApiProxy(int handle, ISktScanDevice api) {
        this.handle = handle;
        this.apiRef = new WeakReference<>(api);
        // set the alive time to 0 as not responsive yet
        aliveTime = 0;
    }

    public boolean checkIfAlive() {
        if (aliveTime == 0) // if we never received a ping it's alive
        {
            return true;
        }
        // Alive only while the last setAlive is at most ALIVE_TIMEOUT ms old: a ping at 1000 keeps
        // it alive until 46000, and at 46001 this is false.
        if (System.currentTimeMillis() > (aliveTime + ALIVE_TIMEOUT)) {
            Log.w(TAG, "Still Alive handle: " + handle + " is false " + System.currentTimeMillis() + ">" + (aliveTime + ALIVE_TIMEOUT));
            return false;
        }
        return true;
    }

    public int getHandle() {
        return handle;
    }

    @Override
    public ISktScanDevice getScanApi() {

        ISktScanDevice scanApi = apiRef.get();
        if (scanApi == null) {
            logApiRefIsNull();
        }
        return scanApi;
    }

    abstract protected void logApiRefIsNull();

    public void setAlive() {
        aliveTime = System.currentTimeMillis();
    }
}

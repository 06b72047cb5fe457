/*
 * Starts and stops the local HTTP capture server together with the ScanAPI manager and its device
 * manager, and resumes the manager. start() does nothing when the server is already running, and
 * stop() tears down in the reverse order.
 */
package com.belvomex.capture.service

import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.belvomex.capture.service.httpd.CaptureServer
import com.belvomex.capturecore.ScanApiManager
import com.belvomex.utils.SktLogger
import java.io.IOException
import javax.inject.Inject

/**
 * Dagger adaptator for ScanApiManager.
 */
@ServiceScope
class CaptureService @Inject constructor(
        val manager: ScanApiManager,
        val httpServer: CaptureServer)
    :  SktLogger {

    companion object {
        private val TAG = ScanApiManager::class.java.simpleName
    }

    private val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


    fun resume() {
        Log.d(TAG, "resume")

        manager.resume()
        // The device manager is only started when Bluetooth is on; resume passes false where start
        // passes true.
        if (mBluetoothAdapter.isEnabled) {
            startDeviceManager(false)
        }
    }


    fun start(): Boolean {

        var success = true

        if (logger.isLoggable(VERBOSE)) {
            logger.log(VERBOSE, "start() called")
        }


        try {

            // A running server means start has already happened, so the work is skipped and start
            // still reports success.
            if (!httpServer.isAlive) {

                // If binding throws IOException, ScanAPI and the device manager are never started
                // and start returns false.
                httpServer.start()
                manager.StartScanAPI(false)
                if (mBluetoothAdapter.isEnabled) {
                    startDeviceManager(true)
                }
            }
        }
        catch (e: IOException) {
            success = false
            if (logger.isLoggable(WARN)) {
                logger.log(WARN, "Unable to start Capture server, because the port is " +
                                "already in use. Service may not have permission to bind ports or " +
                                "another instance of Capture may already running.")
            }
        }

        return success
    }


    fun startDeviceManager(isSync: Boolean) {

        manager.startDeviceManager(isSync)
    }

    fun stop() {

        if (logger.isLoggable(VERBOSE)) {

            logger.log(VERBOSE, "stop() called")
        }

        this.stopDeviceManager()
        httpServer.stop()
        manager.StopScanAPI()
    }

    fun stopDeviceManager() {

        manager.stopDeviceManager()
    }


}

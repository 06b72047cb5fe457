/*
 * Runs a one-shot background sequence that switches ScanAPI into a client configuration, hands a
 * remote Bluetooth scanner the host address, waits for the scanner to drop off, and then restores
 * the saved SerialPorts setting. createIntent builds the request, and onHandleIntent drives a
 * strict chain of steps. In that chain each GetProperty or SetProperty is followed by
 * waitForScanObject for the expected reply type, and the caller releases the returned object. Each
 * step is reported to a PairingProgressNotification. Any ScanApiException ends the run with
 * notification.error(), and the shared scanApi field is closed in finally whatever the outcome.
 */
package com.belvomex.capture.pairing

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent

import com.belvomex.HexUtils
import com.belvomex.android.BackgroundIntentService
import com.belvomex.scanapi.ISktScanApi
import com.belvomex.scanapi.ISktScanDevice
import com.belvomex.scanapi.ISktScanObject
import com.belvomex.scanapi.SktClassFactory
import com.belvomex.scanapi.SktScanErrors
import com.belvomex.scanapicore.ScanApiException
import com.belvomex.toCharArray
import com.belvomex.utils.SktLogger

class ConnectBackService : BackgroundIntentService("ConnectBackService"), SktLogger {

    companion object : SktLogger {
        val EXTRA_HOST_BDADDRESS = "host_bluetooth_address"
        val EXTRA_REMOTE_DEVICE = "remote_bluetooth_device"

        /**
         * Each wait lasts 500 ms and the loop continues while tries <= 20, so up to 21
         * non-delivering waits (about 10.5 s) happen before giving up.
         */
        private val MAX_WAIT_TIMEOUTS = 20

        /**
         * Removes every character that is not a hex digit, e.g. "AA:BB:CC:11:22:33" becomes
         * "AABBCC112233"; a null input stays null.
         */
        private fun clean(string: String?): String? {
            return string?.replace("[^a-fA-F0-9]+".toRegex(), "")
        }

        /**
         * Turns any non-success code into a ScanApiException carrying that code, so onHandleIntent
         * can chain calls and rely on its single catch block.
         */
        fun checkResult(result: Long) {
            if (!SktScanErrors.SKTSUCCESS(result)) {
                throw ScanApiException(result)
            }
        }

        /**
         * Polls ScanAPI until an object whose message id equals type arrives, and returns it; the
         * caller owns that object and must release it.
         */
        fun waitForScanObject(
            scanApi: ISktScanApi,
            type: Byte): ISktScanObject {

            if (logger.isLoggable(VERBOSE)) {
                logger.log(VERBOSE, "waitForScanObject called with: [type=$type]")
            }

            val scanObject: Array<ISktScanObject?> = arrayOfNulls(1)

            var keepWaiting: Boolean
            var tries = 0
            var result: Long
            do {
                result = scanApi.WaitForScanObject(scanObject, 500)
                tries++
                if (SktScanErrors.SKTSUCCESS(result) && result != 1L) {
                    if (logger.isLoggable(VERBOSE)) {
                        logger.log(VERBOSE, "ScanObject received: ${scanObject[0]}")
                    }
                    // Objects of another type are released, dropped and waiting goes on
                    keepWaiting = scanObject[0]?.message!!.id != type
                    if (keepWaiting) {
                        scanApi.ReleaseScanObject(scanObject[0])
                        scanObject[0] = null
                    }
                } else {
                    // Timeouts and errors are retried until the wait limit is passed
                    keepWaiting = tries <= MAX_WAIT_TIMEOUTS
                    if (!keepWaiting && logger.isLoggable(ERROR)) {
                        logger.log(ERROR, "Expected response was not received after $MAX_WAIT_TIMEOUTS waits")
                    }
                }
            } while (keepWaiting)

            // If the limit ends the loop with a failing code, this throws that code. If the last
            // result was 1, it passes, scanObject[0] is still null, and the next line throws -902.
            checkResult(result)

            return scanObject[0] ?: throw ScanApiException(-902L)
        }

        /**
         * Builds a fresh scan object whose string is "SerialPorts=" plus value, using the same id
         * and type as the read in onHandleIntent; callers pass it to SetProperty and then wait for
         * reply type 4.
         */
        private fun createSerialPortsConfigProperty(value: String): ISktScanObject {
            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Setting ScanAPI config property SerialPorts to $value")
            }
            return SktClassFactory.createScanObject()
                    .also {
                        it.property.id = -2141913085
                        it.property.type = 5
                        it.property.string.value = "SerialPorts=$value"
                    }
        }

        /**
         * Sets exactly the two extras onHandleIntent requires; if either is missing, the handler
         * returns without doing anything.
         */
        fun createIntent(
            context: Context,
            hostAddress: String,
            remoteDevice: BluetoothDevice): Intent {
            return Intent(context, ConnectBackService::class.java)
                    .apply {
                        putExtra(EXTRA_HOST_BDADDRESS, hostAddress)
                        putExtra(EXTRA_REMOTE_DEVICE, remoteDevice)
                    }
        }
    }

    /**
     * Assigned at the start of the try block and shared with the finally block, which closes it.
     */
    private lateinit var scanApi: ISktScanApi

    override fun onHandleIntent(intent: Intent?) {
        if (logger.isLoggable(DEBUG)) {
            logger.log(DEBUG, "onHandleIntent [intent=$intent]")
        }

        // Null intents and intents missing either extra return quietly, before any notification is
        // shown.
        if (null == intent) {
            return
        }

        if (!intent.hasExtra(EXTRA_REMOTE_DEVICE)) {
            return
        }

        if (!intent.hasExtra(EXTRA_HOST_BDADDRESS)) {
            return
        }

        val remoteDevice = intent.getParcelableExtra<BluetoothDevice>(EXTRA_REMOTE_DEVICE)
        // The address is stripped to hex digits here because it is later hex-encoded into the
        // device profile.
        val hostBluetoothAddress = clean(intent.getStringExtra(EXTRA_HOST_BDADDRESS))

        val notification = PairingProgressNotification(applicationContext, remoteDevice?.name)

        if (logger.isLoggable(INFO)) {
            logger.log(INFO, "${remoteDevice?.name} paired? ${remoteDevice!!.bondState == BluetoothDevice.BOND_BONDED}")
        }

        notification.start()

        var device: ISktScanDevice? = null
        try {
            if (logger.isLoggable(INFO)) {
                logger.log(INFO, "Starting ScanAPI")
            }
            scanApi = SktClassFactory.createScanApiInstance(applicationContext)

            // The first Open uses a fixed identifier; the notification labels this step as config
            // mode.
            checkResult(scanApi.Open("{11D47F36-BE62-4d28-9177-89F1BF3DDD4B}"))
            notification.did("OpenInConfigMode")

            // Reads the current SerialPorts value, with reply type 5, so the last configuration
            // step can restore it.
            val getProperty = SktClassFactory.createScanObject()
                    .apply {
                        property.id = -2141913085
                        property.type = 5
                        property.string.value = "SerialPorts"
                    }

            scanApi.GetProperty(getProperty)

            val result = waitForScanObject(scanApi, 5)
            val originalSerialPortsConfigValue = result.property.string.value
            scanApi.ReleaseScanObject(result)

            notification.did("SaveCurrentConfig")

            scanApi.SetProperty(createSerialPortsConfigProperty("Server:ScanAPI-1"))

            scanApi.ReleaseScanObject(waitForScanObject(scanApi, 4))

            notification.did("SetServerConfig")

            // ScanAPI is closed and reopened without an identifier. The first type-6 object after
            // reopening must carry event id 5; any other event aborts with -901.
            scanApi.Close()

            notification.did("Close")

            checkResult(scanApi.Open(null))

            val sScanObject = waitForScanObject(scanApi, 6)

            when (sScanObject.message.event.id.toInt()) {
                5 -> {
                }
                else -> {
                    if (logger.isLoggable(ERROR)) {
                        logger.log(ERROR, "Listener not started")
                    }
                    throw ScanApiException(-901L)
                }
            }
            scanApi.ReleaseScanObject(sScanObject)

            notification.did("Open")

            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Configuring ScanAPI as a client")
            }

            // Switches to "client:" plus the remote device name, then expects the same type-4
            // reply and type-6 event check as after the reopen.
            scanApi.SetProperty(createSerialPortsConfigProperty("client:${remoteDevice?.name}"))

            scanApi.ReleaseScanObject(waitForScanObject(scanApi, 4))

            val sConfigScanObject = waitForScanObject(scanApi, 6)

            when (sConfigScanObject.message.event.id.toInt()) {
                5 -> {
                }
                else -> {
                    if (logger.isLoggable(ERROR)) {
                        logger.log(ERROR, "Listener not started")
                    }
                    throw ScanApiException(-901L)
                }
            }
            scanApi.ReleaseScanObject(sConfigScanObject)

            notification.did("SetClientConfig")

            var onArrivalScanObject: ISktScanObject
            // Waits for type-1 objects and skips those whose deviceInterface equals 3; the first
            // other one supplies the GUID used to open the device.
            do {
                onArrivalScanObject = waitForScanObject(scanApi, 1)

            } while (3.equals(onArrivalScanObject.message?.deviceInterface))

            notification.did("AwaitDeviceArrival")

            device = SktClassFactory.createDeviceInstance(scanApi)

            checkResult(device.Open(onArrivalScanObject.message.deviceGuid))

            // The arrival object is released only after device.Open has read its deviceGuid.
            scanApi.ReleaseScanObject(onArrivalScanObject)

            notification.did("OpenDevice")

            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Setting profile config on the selected device")
            }

            // Provide device with host address
            val deviceProfileConfig = SktClassFactory.createScanObject()
                    .apply {
                        property.id = 262416
                        property.type = 4
                    }

            var profileConfigArray = CharArray(4)
            profileConfigArray[0] = 0x0.toChar()
            profileConfigArray[1] = 0x1.toChar()
            profileConfigArray[2] = 0x0.toChar()
            profileConfigArray[3] = 0x2.toChar()

            profileConfigArray += HexUtils.encodeHex(hostBluetoothAddress).toCharArray(Charsets.ISO_8859_1)

            profileConfigArray += charArrayOf(0x0.toChar(), 0x1F.toChar(), 0x0.toChar(), 0x0.toChar())

            deviceProfileConfig.property.array.setValue(profileConfigArray, profileConfigArray.size)

            device.SetProperty(deviceProfileConfig)
            // Device property replies are awaited through scanApi, not through the device, using
            // reply type 4.
            val deviceProfileSetScanObject = waitForScanObject(scanApi, 4)

            scanApi.ReleaseScanObject(deviceProfileSetScanObject)

            notification.did("SetDeviceProfile")

            // Instruct device to disconnect
            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Instructing device to disconnect")
            }

            // Instruct device to disconnect
            val deviceProfileDisconnectConfig = SktClassFactory.createScanObject()
                    .apply {
                        property.id = 1179921
                        property.type = 2
                        property.byte = 0.toByte()
                    }

            device.SetProperty(deviceProfileDisconnectConfig)
            val deviceSetScanObject = waitForScanObject(scanApi, 4)

            scanApi.ReleaseScanObject(deviceSetScanObject)

            notification.did("SetDisconnect")

            // Wait for disconnect event
            var onRemoveScanObject: ISktScanObject
            // Type-2 objects are taken until one names this device as its deviceInterface; only
            // then is the device closed and that object released.
            do {
                if (logger.isLoggable(DEBUG)) {
                    logger.log(DEBUG, "Waiting for device removal event")
                }

                onRemoveScanObject = waitForScanObject(scanApi, 2)
            } while (device != onRemoveScanObject.message.deviceInterface)

            notification.did("AwaitDeviceRemoval")

            device.Close()

            scanApi.ReleaseScanObject(onRemoveScanObject)

            // Put ScanAPI back into server mode
            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Putting ScanAPI back into server mode")
            }

            // Puts back the SerialPorts value read at the start, so ScanAPI returns to the
            // configuration it had before pairing.
            scanApi.SetProperty(createSerialPortsConfigProperty(originalSerialPortsConfigValue))
            val scanSetScanObject = waitForScanObject(scanApi, 4)

            scanApi.ReleaseScanObject(scanSetScanObject)

            notification.did("RestoreSerialPortsConfig")

            // Send abort
            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Sending abort")
            }

            // A final property with type 0 is set, and its reply is awaited as type 3 rather than
            // 4.
            val abortPropertyScanObject = SktClassFactory.createScanObject()
                    .apply {
                        property.id = -2146435072
                        property.type = 0
                    }

            scanApi.SetProperty(abortPropertyScanObject)
            val abortScanObject = waitForScanObject(scanApi, 3)

            scanApi.ReleaseScanObject(abortScanObject)

            if (logger.isLoggable(DEBUG)) {
                logger.log(DEBUG, "Abort complete")
            }

            notification.did("SetAbort")

            // Reached only when every step above succeeded; any ScanApiException skips straight to
            // the catch block.
            notification.finish()
        } catch (ex: ScanApiException) {
            // A device opened before the failure is closed as well.
            device?.Close()
            // Marks the notification as failed; the exception is only printed, not rethrown.
            notification.error()
            ex.printStackTrace()
        } finally {
            if (logger.isLoggable(INFO)) {
                logger.log(INFO, "Closing ScanAPI")
            }

            // Runs on success and on ScanApiException alike; a failed Close is only logged.
            if (!SktScanErrors.SKTSUCCESS(scanApi.Close()) && logger.isLoggable(ERROR)) {
                logger.log(ERROR, "Failed to close ScanAPI")
            }
        }
    }
}

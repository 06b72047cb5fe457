package com.belvomex.companion

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belvomex.capture.CaptureError
import com.belvomex.capture.client.CaptureClient
import com.belvomex.capture.client.DataEvent
import com.belvomex.capture.client.DeviceClient
import com.belvomex.capture.client.DeviceDiscoveryCompleteEvent
import com.belvomex.capture.client.DeviceDiscoveryEvent
import com.belvomex.capture.client.DeviceManagerStateEvent
import com.belvomex.capture.client.DeviceState
import com.belvomex.capture.client.DeviceStateEvent
import com.belvomex.capture.types.DecodedData
import com.belvomex.capture.types.DeviceType

/**
 * The plug-in's start. The Flutter host attaches its event sinks to the stream handlers, calls
 * [start] on the main thread, and runs device operations through [sdk] on the scanners of
 * [scannerList] and on [deviceManager]. Devices and the device manager are opened as they
 * arrive; a device is listed once it is open and owned (state 8). BLE devices found by discovery
 * go to [blePeripherals], classic ones found by Android's discovery to [btPeripherals]; both
 * lists empty when Bluetooth turns off.
 */
class CompanionPlugin(private val context: Context, val client: CaptureClient) : ISdkBridge {
    val scannerList = ScannerListStreamHandler()
    val blePeripherals = BLEListStreamHandler(context)
    val btPeripherals = BTListStreamHandler(context)
    val bluetoothState = BTStateStreamHandler()
    val decodedData = DecodedDataStreamHandler()
    val barcodeData = BarcodeDataStreamHandler()
    val nfcData = NFCDataStreamHandler()
    val sdk = SdkIntegrator()
    var deviceManager: DeviceClient? = null
        private set
    private val main = Handler(Looper.getMainLooper())

    fun start() {
        client.setListener(object : CaptureClient.Listener {
            override fun onError(captureError: CaptureError) {
                Log.d("App", "CompanionPlugin.onError: ${captureError.code}")
            }

            override fun onData(dataEvent: DataEvent) {
                main.post { onData(dataEvent.device, dataEvent.data) }
            }

            override fun onDeviceStateEvent(event: DeviceStateEvent) {
                main.post { follow(event.device, event.state, ::onDeviceConnected, ::onDeviceDisconnected) }
            }

            override fun onDeviceManagerStateEvent(event: DeviceManagerStateEvent) =
                follow(event.device, event.state, ::setDeviceManager) { deviceManager = null }
        })
        client.setDiscoveryListener(object : CaptureClient.DiscoveryListener {
            override fun onDeviceDiscovered(event: DeviceDiscoveryEvent) {
                val found = event.device.discoveredDevice ?: return
                main.post { blePeripherals.onDeviceFound(found.identifierUUID, found.name) }
            }

            override fun onDiscoveryCompleted(event: DeviceDiscoveryCompleteEvent) {}
        })
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        bluetoothState.onBluetoothStateChanged(adapter?.isEnabled == true)
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        context.registerReceiver(getBroadcastReceiver { _, _, intent -> onBluetooth(intent) }, filter)
        client.connect { state -> Log.d("App", "CompanionPlugin: connection state $state") }
    }

    /** Opens what arrives (state 2) and reports it when ready (8) and when gone (0). */
    private fun follow(device: DeviceClient, state: DeviceState, ready: (DeviceClient) -> Unit, gone: (DeviceClient) -> Unit) {
        when (state.intValue()) {
            2 -> device.open()
            8 -> ready(device)
            0 -> gone(device)
        }
    }

    private fun onBluetooth(intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_FOUND) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            btPeripherals.onDeviceFound(device.address, device.name ?: device.address)
            return
        }
        val isOn = when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_ON -> true
            BluetoothAdapter.STATE_OFF -> false
            else -> return
        }
        if (!isOn) {
            blePeripherals.removeAllDevices()
            btPeripherals.removeAllDevices()
        }
        bluetoothState.onBluetoothStateChanged(isOn)
    }

    override fun setDeviceManager(newDevice: DeviceClient) {
        deviceManager = newDevice
    }

    /**
     * Lists the scanner under its Bluetooth address, then fills in its firmware and battery level.
     * Answers come on the client's threads; the scanner list is kept on the main thread.
     */
    override fun onDeviceConnected(newDevice: DeviceClient) {
        val guid = newDevice.deviceGuid
        val type = newDevice.deviceType.toLong()
        sdk.getBluetoothAddress(newDevice) { address -> main.post {
            scannerList.onDeviceConnected(newDevice, guid, guid, newDevice.deviceName, address as String? ?: "", "-",
                if (DeviceType.isNfcScanner(type)) ScannerType.NFC else ScannerType.Barcode,
                if (DeviceType.isBleDevice(type)) ScannerConnectionType.BluetoothLE else ScannerConnectionType.BluetoothClassic)
            sdk.getFirmwareVersion(newDevice) { main.post { scannerList.setFirmware(guid, it as String?) } }
            sdk.getBatteryLevel(newDevice) { main.post { scannerList.onBatteryLevelChanged(guid, it as Int) } }
        } }
    }

    override fun onDeviceDisconnected(removedDevice: DeviceClient) {
        scannerList.onDeviceDisconnected(removedDevice.deviceGuid)
    }

    override fun onData(sourceDevice: DeviceClient, data: DecodedData) {
        val scanner = scannerList.findScannerByGuid(sourceDevice.deviceGuid) ?: return
        val source = data.dataSource?.name ?: ""
        decodedData.onData(scanner, source, data.string)
        if (scanner.type == ScannerType.NFC) {
            nfcData.onData(scanner, source, data.string)
        } else {
            barcodeData.onData(scanner, source, data.string)
        }
    }
}

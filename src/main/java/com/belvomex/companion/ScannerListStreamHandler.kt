/*
 * Keeps an in-memory list of scanners and pushes it to Flutter event-channel listeners. Device
 * callbacks change the list and then call notifyListeners. That method snapshots the list as maps
 * and posts delivery through the handler. A listener registers with an Int listen argument and at
 * once receives the current list. Most lookups go by guid; address is used only for finding and
 * removing entries.
 */
package com.belvomex.companion

import android.os.Handler
import android.util.Log
import com.belvomex.capture.client.DeviceClient
import io.flutter.plugin.common.EventChannel

class ScannerListStreamHandler : EventChannel.StreamHandler {
    private val scanners = arrayListOf<Scanner>()
    /**
     * Keyed by the Int passed when listening, so listening again with the same identifier replaces
     * the earlier sink.
     */
    private val sinks = hashMapOf<Int, EventChannel.EventSink>()
    /**
     * Bound to the looper of the thread that constructs this object, so sink calls run on that
     * thread.
     */
    private val handler = Handler()

    //
    // EventChannel.StreamHandler
    //

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        // A null sink is ignored. A non-Int argument is ignored too, and such a listener never
        // registers.
        if (sink == null) {
            return
        }

        (arguments as? Int)?.let { identifier ->
            // Register new sink
            sinks[identifier] = sink
            // Notify status
            notifyListeners(sink)
        }
    }

    override fun onCancel(arguments: Any?) {
        (arguments as? Int)?.let { identifier ->
            // Remove provided sink
            sinks.remove(identifier)
        }
    }

    //
    // Utils
    //

    private fun notifyListeners(sink: EventChannel.EventSink? = null) {
        // Built before posting, so listeners get the values as they were at call time.
        val dict = scanners.map { it.toDict() }
        handler.post {
            // A given sink alone receives the list; otherwise every registered sink does.
            for (provider in sink?.let{ listOf(it) } ?: sinks.values) {
                provider.success(dict)
            }
        }
    }

    //
    // Scanner management
    //

    fun listAllScanners(): ArrayList<Scanner> {
        // Returns the backing list itself; changes made through it notify nobody.
        return scanners
    }

    fun findScannerByAddress(address: String): Scanner? {
        return scanners.find { it.address == address }
    }

    fun findScannerByGuid(guid: String): Scanner? {
        return scanners.find { it.guid == guid }
    }

    fun removeByAddress(address: String) {
        Log.d("App", "removeByAddress: Removing $address...")
        // Listeners are notified even when no entry matched.
        if (scanners.removeAll { it.address == address }) {
            Log.d("App", "removeByAddress: $address removed")
        } else {
            Log.d("App", "removeByAddress: $address not found")
        }
        notifyListeners()
    }

    fun onDeviceConnected(device: DeviceClient, identifier: String, guid: String, name: String, address: String, firmware: String, type: ScannerType, connectionType: ScannerConnectionType) {
        // For an existing guid, only connected is set; the new name, firmware and device are not
        // stored.
        val scanner = scanners.find { it.guid == guid }
        if (scanner == null) {
            // Battery is -1 and the settings are null until their callbacks report values.
            scanners.add(Scanner(
                device = device,
                identifier = identifier,
                guid = guid,
                address = address,
                connected = true,
                name = name,
                firmware = firmware,
                type = type,
                connectionType = connectionType,
                battery = -1,
                charging = false,
                beep = null,
                vibrate = null,
                flash = null
            ))
        } else {
            scanner.connected = true
        }
        notifyListeners()
    }

    fun onDeviceDisconnected(guid: String) {
        // Drops the entry rather than clearing connected; listeners are notified even for an
        // unknown guid.
        scanners.removeAll { it.guid == guid }
        notifyListeners()
    }

    fun onBatteryLevelChanged(guid: String, battery: Int) {
        // An unknown guid changes nothing and sends no notification.
        scanners.find { it.guid == guid }?.apply {
            this.battery = battery
            notifyListeners()
        }
    }

    fun onBeepChanged(guid: String, beep: Boolean?) {
        scanners.find { it.guid == guid }?.apply {
            this.beep = beep
            notifyListeners()
        }
    }

    fun onFlashChanged(guid: String, flash: Boolean?) {
        scanners.find { it.guid == guid }?.apply {
            this.flash = flash
            notifyListeners()
        }
    }

    fun onVibrateChanged(guid: String, vibrate: Boolean?) {
        scanners.find { it.guid == guid }?.apply {
            this.vibrate = vibrate
            notifyListeners()
        }
    }

    fun setFirmware(guid: String, firmware: String?) {
        // A null firmware is stored as "-"; for example, setFirmware(g, null) on a scanner already
        // at "-" returns without notifying.
        val value = firmware ?: "-"
        scanners.find { it.guid == guid }?.apply {
            if (this.firmware == value) {
                // A non-local return from the inline apply, so it leaves setFirmware entirely.
                return
            }
            this.firmware = value
            notifyListeners()
        }
    }
}

/*
 * Keeps a list of discovered BLE peripherals and fans connect and disconnect events out to every
 * Flutter listener subscribed on an EventChannel. Listeners are keyed by the Int passed as the
 * stream argument; a new listener is first replayed a connect event for each peripheral already
 * known. Device discovery code calls onDeviceFound, and removeAllDevices announces a disconnect
 * for each peripheral and then empties the list.
 */
package com.belvomex.companion

import android.content.Context
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class BLEListStreamHandler(private val context: Context) : EventChannel.StreamHandler {
    private val peripherals: ArrayList<BLEPeripheral> = ArrayList()
    private val sinks: HashMap<Int, EventSink> = hashMapOf()

    override fun onCancel(arguments: Any?) {
        val listener = arguments as? Int ?: return
        sinks.remove(listener)
    }

    override fun onListen(arguments: Any?, sink: EventSink?) {
        if (sink == null) return
        // A listen call whose argument is not an Int is dropped, so that sink never receives
        // events.
        val listener = arguments as? Int ?: return
        sinks[listener] = sink
        peripherals.forEach {
            sink.success(
                hashMapOf(
                    "event" to "connect",
                    "identifier" to it.identifier,
                    "name" to it.name
                )
            )
        }
    }

    fun onDeviceFound(identifier: String, name: String) {
        // Deduplicates by identifier only, so a device seen again under a new name keeps its first
        // name.
        if (peripherals.any { it.identifier == identifier }) return

        peripherals.add(BLEPeripheral(identifier, name))

        val event =
            hashMapOf("event" to "connect", "identifier" to identifier, "name" to name)
        sinks.forEach { it.value.success(event) }
    }

    fun removeAllDevices() {
        peripherals.forEach {
            val event =
                hashMapOf("event" to "disconnect", "identifier" to it.identifier, "name" to it.name)
            sinks.forEach { it.value.success(event) }
        }
        // Clearing after the loop means every listener hears a disconnect for every peripheral
        // before the list is emptied.
        peripherals.clear()
    }
}

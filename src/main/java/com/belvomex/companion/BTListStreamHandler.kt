/*
 * Keeps a list of discovered Bluetooth peripherals and sends connect and disconnect events to
 * every Flutter listener on an EventChannel. Listeners are stored under their Int stream argument,
 * and each new listener is replayed a connect event for every known peripheral. onDeviceFound adds
 * a device and announces it. removeAllDevices sends a disconnect per device, then clears the list.
 */
package com.belvomex.companion

import android.content.Context
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class BTListStreamHandler(private val context: Context) : EventChannel.StreamHandler {
    private val peripherals: ArrayList<BTPeripheral> = ArrayList()
    private val sinks: HashMap<Int, EventSink> = hashMapOf()

    override fun onCancel(arguments: Any?) {
        val listener = arguments as? Int ?: return
        sinks.remove(listener)
    }

    override fun onListen(arguments: Any?, sink: EventSink?) {
        if (sink == null) return
        // Without an Int argument there is no key to store the sink under, so the subscription is
        // ignored.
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
        // A repeat identifier is skipped, so listeners see one connect per device.
        if (peripherals.any { it.identifier == identifier }) return

        peripherals.add(BTPeripheral(identifier, name))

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
        peripherals.clear()
    }
}

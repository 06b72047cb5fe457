/*
 * Tracks whether Bluetooth is on and pushes each change to every subscribed Flutter listener,
 * keyed by its Int stream argument.
 */
package com.belvomex.companion

import android.os.Handler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class BTStateStreamHandler : EventChannel.StreamHandler {
    private val sinks: HashMap<Int, EventSink> = hashMapOf()
    private var isOn = false
    private val handler = Handler()

    override fun onListen(arguments: Any?, sink: EventSink?) {
        val listener = arguments as? Int ?: return
        sink ?: return
        sinks[listener] = sink
        // A new listener gets the last known state at once, which is false until
        // onBluetoothStateChanged has run.
        sink.success(isOn)
    }

    override fun onCancel(arguments: Any?) {
        val listener = arguments as? Int ?: return
        sinks.remove(listener)
    }

    fun onBluetoothStateChanged(isOn: Boolean) {
        this.isOn = isOn
        // Handler() binds to the Looper of the thread that built this object, so listeners are
        // notified on that thread.
        handler.post { sinks.forEach { it.value.success(isOn) } }
    }
}

/*
 * Turns decoded scanner reads into map events and broadcasts them to every Flutter listener
 * subscribed through an EventChannel, keyed by the Int stream argument. Unlike the state stream,
 * nothing is replayed on subscribe, so a listener only sees reads that arrive after it joins.
 */
package com.belvomex.companion

import android.os.Handler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

class DecodedDataStreamHandler() : EventChannel.StreamHandler {
    private val sinks: HashMap<Int, EventSink> = hashMapOf()
    private val handler = Handler()

    override fun onListen(arguments: Any?, sink: EventSink?) {
        val listener = arguments as? Int ?: return
        sink ?: return
        sinks[listener] = sink
    }

    override fun onCancel(arguments: Any?) {
        val listener = arguments as? Int ?: return
        sinks.remove(listener)
    }

    fun onData(scanner: Scanner, source: String, data: String) {
        // Only ScannerType.NFC is labelled "nfc"; every other scanner type is reported as
        // "barcode".
        val type = when (scanner.type) {
            ScannerType.NFC -> "nfc"
            else -> "barcode"
        }

        val event = hashMapOf(
            "type" to type,
            "address" to scanner.address,
            "source" to source,
            "data" to data
        )
        // Posting through the Handler created with this object delivers events on that object's
        // construction thread.
        handler.post { sinks.forEach { it.value.success(event) } }
    }
}

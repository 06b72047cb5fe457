/*
 * Fans each scanner read out to every listening Flutter event sink. onListen and onCancel add and
 * remove sinks by integer id, and onData posts its delivery to the handler's thread, where the
 * loop reads the same shared sink table.
 */
package com.belvomex.companion

import android.os.Handler
import io.flutter.plugin.common.EventChannel

class BarcodeDataStreamHandler: EventChannel.StreamHandler {
    // Event sinks keyed by the listener id passed in as the stream arguments
    private val sinks: HashMap<Int, EventChannel.EventSink> = HashMap()
    private val handler = Handler()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // A non-Int argument or a null sink registers nothing, and a repeated id replaces the
        // earlier sink.
        val id = (arguments as? Int) ?: return
        events ?: return
        sinks[id] = events
    }

    fun onData(scanner: Scanner, source: String, data: String) {
        // Only NFC maps to "nfc"; every other scanner type is reported as "barcode".
        val type = when (scanner.type) {
            ScannerType.NFC -> "nfc"
            else -> "barcode"
        }
        val map = hashMapOf<String, Any?>(
            "type" to type,
            "address" to scanner.address,
            "source" to source,
            "data" to data
        )
        handler.post {
            for ((_, events) in sinks) {
                events.success(map)
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        val id = (arguments as? Int) ?: return
        sinks.remove(id)
    }
}

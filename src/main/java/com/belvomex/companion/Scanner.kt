/*
 * Holds one scanner's identity, connection state and settings, and turns them into a string-keyed
 * map for sending to listeners. The mutable fields are changed in place by the list handler.
 * toDict reads them fresh on each call, so every map shows the current values. The guid and device
 * are not put in the map.
 */
package com.belvomex.companion

import com.belvomex.capture.client.DeviceClient

data class Scanner(
    val device: DeviceClient,
    val identifier: String,
    val guid: String,
    val address: String,
    var firmware: String,
    val name: String,
    val type: ScannerType,
    val connectionType: ScannerConnectionType,
    var connected: Boolean,
    var battery: Int,
    var charging: Boolean,
    var beep: Boolean?, // null = N/A
    var vibrate: Boolean?, // null = N/A
    var flash: Boolean?, // null = N/A
) {
    fun toDict(): HashMap<String, Any?> {
        // Any type other than NFC becomes "barcode"; null settings stay null, meaning not
        // available.
        return hashMapOf(
            "identifier" to this.identifier,
            "address" to this.address,
            "firmware" to this.firmware,
            "name" to this.name,
            "type" to if(this.type == ScannerType.NFC) "nfc" else "barcode",
            "connectionType" to when(this.connectionType) {
                // Any connection type besides the two Bluetooth kinds is reported as "bt".
                ScannerConnectionType.BluetoothClassic -> "bluetoothClassic"
                ScannerConnectionType.BluetoothLE -> "bluetoothLE"
                else -> "bt"
            },
            "connected" to this.connected,
            "battery" to this.battery,
            "charging" to this.charging,
            "beep" to this.beep,
            "vibrate" to this.vibrate,
            "flash" to this.flash,
        )
    }
}

/*
 * Handles Bluetooth discovery broadcasts and forwards matching devices to the picker adapter.
 */
package com.belvomex.companion

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DeviceFoundReceiver(private val adapter: EAAccessoryPickerAdapter) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (device == null) return
        // Requires the name to start with "Socket " including the space; devices with no name are
        // ignored.
        if (device.name?.startsWith("Socket ") == true) {
            adapter.set(device, false)
        }
    }
}

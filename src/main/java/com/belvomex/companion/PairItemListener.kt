/*
 * Runs when a device is tapped in the picker, tearing down discovery and starting to pair with the
 * chosen device.
 */
package com.belvomex.companion

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter

class PairItemListener(
    private val bluetoothAdapter: BluetoothAdapter,
    private val activity: Activity,
    private val receiver: DeviceFoundReceiver,
    private val dialog: Dialog,
    private val picker: EAAccessoryPicker
) : (EAAccessoryPickerAdapter.Item) -> Unit {
    override fun invoke(it: EAAccessoryPickerAdapter.Item) {
        // Discovery is stopped first because an ongoing scan can slow down the bonding that
        // follows.
        bluetoothAdapter.cancelDiscovery()
        activity.unregisterReceiver(receiver)
        // createBond only starts pairing and returns at once, so onPaired runs right after the
        // request is made, not when bonding finishes.
        it.device.createBond()
        dialog.dismiss()
        picker.onPaired?.invoke()
    }
}

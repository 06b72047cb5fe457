/*
 * Shows a dialog listing nearby Bluetooth devices and lets the user pick one to pair. show builds
 * the list, registers a DeviceFoundReceiver feeding the adapter, and starts discovery. The dialog
 * ends one of two ways: cancelling it stops discovery, unregisters the receiver and calls
 * onCancelled; tapping an item hands off to PairItemListener, which does the same cleanup, starts
 * bonding and calls onPaired.
 */
package com.belvomex.companion

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EAAccessoryPicker {
    var onPaired: (() -> Unit)? = null
    var onCancelled: (() -> Unit)? = null

    fun show(activity: Activity) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.eaaccessory_picker)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(dialog.context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        val accessoryPickerAdapter = EAAccessoryPickerAdapter()
        recyclerView.adapter = accessoryPickerAdapter
        val deviceFoundReceiver = DeviceFoundReceiver(accessoryPickerAdapter)
        val deviceFoundIntentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The receiver is registered before discovery starts so that no ACTION_FOUND broadcast is
        // missed; it must be unregistered exactly once, by either the cancel listener or
        // PairItemListener.
        activity.registerReceiver(deviceFoundReceiver, deviceFoundIntentFilter)
        val bluetoothManager =
            activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        bluetoothAdapter.startDiscovery()
        // The listener gets the receiver and dialog so it can undo this setup itself when an item
        // is tapped.
        accessoryPickerAdapter.onItemClicked =
            PairItemListener(bluetoothAdapter, activity, deviceFoundReceiver, dialog, this)
        // dismiss does not fire this listener, so after a pick the receiver is not unregistered a
        // second time.
        dialog.setOnCancelListener {
            bluetoothAdapter.cancelDiscovery()
            activity.unregisterReceiver(deviceFoundReceiver)
            onCancelled?.invoke()
        }
        // Sizes the dialog to 90% by 75% of the screen, e.g. 1080x2400 pixels gives 972x1800.
        val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
        val height = (activity.resources.displayMetrics.heightPixels * 0.75).toInt()
        dialog.window?.setLayout(width, height)
        dialog.show()
    }
}

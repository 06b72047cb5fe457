/*
 * Shows a title-less dialog saying a Bluetooth address is needed for the device passed in the
 * intent, then acts on the user's answer. onCreate reads the device extra, or finishes at once if
 * it is absent, and shows BdAddressRequiredDialog. The dialog calls back into cancel or next
 * through its Listener interface. next hands the same device to BdAddressWizard and closes this
 * activity, so callers must launch it through createIntent.
 */
package com.belvomex.capture.pairing

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import com.belvomex.capture.R

class BdAddressRequiredActivity : Activity(), BdAddressRequiredDialog.Listener {
    private lateinit var device: BluetoothDevice

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_bd_address_required_dialog)
        // Without the extra, device would stay uninitialized and next would fail, so the activity
        // closes before showing anything.
        if (intent == null || !intent.hasExtra(EXTRA_DEVICE)) {
            Log.e(TAG, "$localClassName requires an EXTRA_DEVICE. Use createInstance to create an intent with the required extras")
            finish()
            return
        }
        device = intent.getParcelableExtra(EXTRA_DEVICE)

        with(fragmentManager.beginTransaction()) {
            val dialogTag = "dialog"
            (fragmentManager.findFragmentByTag(dialogTag))?.let(this::remove)
            addToBackStack(null)
            val df = BdAddressRequiredDialog()
            df.show(this, dialogTag)
        }
    }

    override fun cancel() {
        finish()
    }

    override fun next() {
        startActivity(BdAddressWizard.createIntent(this, device))
        finish()
    }

    companion object {
        val EXTRA_DEVICE = "extra_device"
        private val TAG = BdAddressRequiredActivity::class.java.name
        fun createIntent(context: Context, device: BluetoothDevice): Intent {
            return Intent(context, BdAddressRequiredActivity::class.java).apply {
                putExtra(EXTRA_DEVICE, device)
            }
        }
    }
}

/*
 * Lets the user look up, enter and save a Bluetooth address, then optionally resume pairing with
 * the device passed in the intent. The settings button opens a system status screen, and returning
 * from it expands the bottom sheet that holds the input field. Save checks the text with
 * BdAddress.validate and stores it. It then collapses the sheet and either finishes, when there is
 * no device, or shows ResumePairingAlertDialog. That dialog's resumePairing callback starts
 * ConnectBackService with the stored address and the device. onResume refills the field from a
 * fresh BdAddress.
 */
package com.belvomex.capture.pairing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import androidx.appcompat.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import com.belvomex.android.bluetooth.BdAddress
import com.belvomex.android.utils.CompoundDrawableClickListener
import com.belvomex.capture.R

class BdAddressWizard : AppCompatActivity(), ResumePairingAlertDialog.Listener {

    /**
     * Holds the address that Save writes and resumePairing reads back.
     */
    private lateinit var bluetoothAddress: BdAddress
    private lateinit var bottomSheet: BottomSheetBehavior<View>
    private lateinit var bdAddressInput: TextInputLayout
    /**
     * Null when launched without a device; Save then only finishes instead of offering to resume
     * pairing.
     */
    private var device: BluetoothDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bd_address_wizard)
        device = intent.getParcelableExtra<BluetoothDevice>(BdAddressWizard.EXTRA_DEVICE)
        bluetoothAddress = BdAddress(this)
        findViewById<Button>(R.id.btn_goto_settings).setOnClickListener { v -> launchSettings(v) }
        bottomSheet = BottomSheetBehavior.from(findViewById<View>(R.id.wizard_bottom_sheet)).also { bsb ->
            bsb.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // The overlay's opacity follows how far the sheet has slid open.
                    findViewById<View>(R.id.overlay).alpha = slideOffset
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // The overlay is visible in every state except collapsed, including while
                    // dragging or settling.
                    findViewById<View>(R.id.overlay).visibility = if (newState != BottomSheetBehavior.STATE_COLLAPSED) View.VISIBLE else View.GONE
                }
            })
        }

        // Tapping the title toggles between collapsed and expanded; in any other state the current
        // state is reassigned unchanged.
        findViewById<View>(R.id.bottom_sheet_title).setOnClickListener { _ ->
            bottomSheet.state = when (bottomSheet.state) {
                BottomSheetBehavior.STATE_COLLAPSED -> BottomSheetBehavior.STATE_EXPANDED
                BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_COLLAPSED
                else -> bottomSheet.state
            }
        }

        bdAddressInput = (findViewById<View>(R.id.input_address) as TextInputLayout).also { til ->
            til.editText?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
            til.editText?.setOnTouchListener(object : CompoundDrawableClickListener() {
                override fun onDrawableClick(v: TextView, drawableIndex: Int) {
                    // Only drawable index 2 pastes; the first clipboard item is coerced to text
                    // and replaces the whole field content.
                    if (drawableIndex == 2) {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        if (clipboard.hasPrimaryClip()) {
                            val item = clipboard.getPrimaryClip().getItemAt(0)
                            v.text = item.coerceToText(applicationContext)
                        }
                    }
                }
            })
        }

        findViewById<View>(R.id.btn_save).setOnClickListener {
            val address = bdAddressInput.editText?.text.toString()
            // Clears any earlier error before validating, so a valid entry removes the old
            // message.
            bdAddressInput.error = null
            if (BdAddress.validate(address)) {
                bluetoothAddress
                        .set(address)
                        .save()
                bdAddressInput.editText?.clearFocus()
                bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
                if (device == null) finish()
                else beforeResumePairing()
            } else {
                bdAddressInput.error = getString(R.string.bdawiz_not_a_valid_bluetooth_address);
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh BdAddress is read here; a null or blank result leaves whatever is already in the
        // field.
        val address = BdAddress(this).get()
        if (address != null && !address.isBlank()) {
            bdAddressInput.editText?.text = SpannableStringBuilder(address)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any return from the settings screen, whatever its result code, expands the sheet so
            // the address can be typed in.
            REQ_SETTINGS -> bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun launchSettings(v: View) {
        try {
            // Tries to turn the adapter on first; a SecurityException is swallowed so the settings
            // launch still goes ahead.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter?.enable()
        } catch (ex: SecurityException) {
            // do nothing
        }
        // Candidate status screens, tried in this order.
        val components = arrayOf(
                ComponentName("com.android.settings", "com.android.settings.deviceinfo.Status"),
                ComponentName("com.android.settings", "com.android.settings.Settings\$StatusActivity"),
                ComponentName("com.android.settings", "com.android.settings.Settings\$SystemDashboardActivity")
        )
        val intents = ArrayList<Intent>(components.size).apply {
            for (component in components) {
                add(Intent("android.intent.action.MAIN").apply { this.component = component })
            }
        };
        val existingIntents = ArrayList<Intent>().apply {
            for (i in intents) {
                // Keeps only intents that resolve to at least one activity, so absent screens are
                // never started.
                if (packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size > 0) {
                    add(i)
                }
            }
        }
        // The first screen that launches ends the method; a SecurityException moves on to the next
        // candidate.
        for (i in existingIntents) {
            try {
                startActivityForResult(i, REQ_SETTINGS)
                return
            } catch (e: SecurityException) {
                Log.e(TAG, "Unable to launch settings activity. Permission denied.")
                continue // keep trying
            }
        }
        // Reached when no candidate resolved or every launch threw.
        Log.e(TAG, "Unable to launch settings activity")
        val snackBar = Snackbar.make(findViewById(R.id.bdawiz_root), R.string.bdawiz_nothing_to_paste, Snackbar.LENGTH_SHORT)
        snackBar.show();
    }

    private fun beforeResumePairing() {
        ResumePairingAlertDialog().show(supportFragmentManager, "before_resume_pairing")
    }

    override fun resumePairing() {
        // Both the stored address and the device must be present; otherwise a snackbar is shown
        // and the wizard stays open.
        val bdAddress = bluetoothAddress.get()
        val device = this.device
        if (bdAddress == null || device == null) {
            unableToResumePairing()
        } else {
            val intent = ConnectBackService.createIntent(this, bdAddress, device)
            startService(intent)
            finish()
        }
    }

    private fun unableToResumePairing() {
        val snackBar = Snackbar.make(findViewById(R.id.bdawiz_root), R.string.bdawiz_unable_to_finish_pairing, Snackbar.LENGTH_LONG)
        snackBar.show()
    }


    companion object {
        private const val TAG = "BdAddressWizard"
        private const val REQ_SETTINGS = 1

        private const val EXTRA_DEVICE = "extra_device"

        /**
         * The device may be null, which turns the wizard into a plain address editor that finishes
         * after saving.
         */
        fun createIntent(context: Context, device: BluetoothDevice?): Intent {
            return Intent(context, BdAddressWizard::class.java).apply {
                putExtra(EXTRA_DEVICE, device)
            }
        }
    }
}

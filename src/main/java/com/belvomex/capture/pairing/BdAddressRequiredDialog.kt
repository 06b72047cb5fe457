/*
 * Builds an alert dialog with continue and cancel buttons and reports the choice to its host
 * activity. Both buttons share one click handler, which dismisses the dialog and casts the
 * activity to Listener, so the dialog can only be hosted by an activity that implements Listener.
 */
package com.belvomex.capture.pairing

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import com.belvomex.capture.R

class BdAddressRequiredDialog : DialogFragment() {
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(this@BdAddressRequiredDialog.getString(R.string.bdarequired_dialog_title))
                .setMessage(this@BdAddressRequiredDialog.getString(R.string.bdarequired_dialog_message))
                .setPositiveButton(R.string.abc_continue, DialogInterface.OnClickListener(onButtonClick))
                .setNegativeButton(this@BdAddressRequiredDialog.getString(R.string.bdarequired_dialog_cancel), DialogInterface.OnClickListener(onButtonClick))
                .create()

    }

    /**
     * Positive maps to next and negative to cancel; any other button code only dismisses the
     * dialog.
     */
    private val onButtonClick = { dialog: DialogInterface, whichButton: Int ->
        dialog.dismiss()
        val listener = activity as Listener
        when (whichButton) {
            DialogInterface.BUTTON_POSITIVE -> listener.next()
            DialogInterface.BUTTON_NEGATIVE -> listener.cancel()
        }
    }

    interface Listener {
        fun cancel()
        fun next()
    }
}

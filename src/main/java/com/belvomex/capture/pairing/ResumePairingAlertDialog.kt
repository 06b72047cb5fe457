package com.belvomex.capture.pairing

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.belvomex.capture.R

/**
 * Asks before pairing resumes. The host activity must implement Listener; Continue calls it,
 * and cancel only closes the dialog.
 */
class ResumePairingAlertDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.bdawiz_resume_pairing_dialog_title)
                .setMessage(R.string.bdawiz_resume_pairing_dialog_message)
                .setPositiveButton(R.string.abc_continue) { _, _ -> (activity as Listener).resumePairing() }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    interface Listener {
        fun resumePairing()
    }
}

/*
 * Shows and updates a single high-priority progress notification while a device is being paired,
 * using one fixed ID so each update replaces the previous one. Callers call start() to show an
 * indeterminate bar, then did() once per stage in exactly the order of STAGES, which advances a
 * shared stage counter and the bar. error() turns it into a dismissable error notice and finish()
 * removes it.
 */
package com.belvomex.capture.pairing

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import com.belvomex.android.NotificationsManager
import com.belvomex.capture.R

class PairingProgressNotification(val context: Context, deviceName: String?) {

    private val notifyMgr = NotificationsManager(context)
    /**
     * Falls back to a localized placeholder when no device name is given; the name is shown in the
     * title.
     */
    val name = deviceName ?: context.getString(R.string.abc_natural_pairing_notification_unnamed_device)
    private var currentStage = 0

    /**
     * One builder is kept and mutated by every method, so settings such as the error text persist
     * until start() resets them.
     */
    private var notification: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notifyMgr.pairingChannel)
                    .setSmallIcon(R.drawable.ic_bluetooth_searching_24dp)
                    .setContentTitle(context.getString(R.string.abc_natural_pairing_notification_title, name))
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setProgress(STAGES.size, 0, false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(LongArray(0))
                    .setSound(null)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)

    private fun clear() {
        notifyMgr.cancel(ID)
    }

    private fun update() {
        notifyMgr.notify(ID, notification.build())
    }

    /**
     * Checks that name is the next expected stage; for example, the first call must be
     * "OpenInConfigMode" and moves the bar to 1 of 13. A call after the last stage indexes past
     * the array and throws.
     */
    fun did(name: String) {
        if (STAGES[currentStage].name != name) {
            throw RuntimeException("Unexpected stage: $name")
        }
        currentStage++
        notification.setProgress(STAGES.size, currentStage, false)
        update()
    }

    /**
     * A zero maximum with indeterminate false removes the bar, and not being ongoing lets the user
     * dismiss the notification.
     */
    fun error() {
        notification.setContentText(context.getString(R.string.abc_natural_pairing_notification_error_text))
                .setProgress(0, 0, false)
                .setOngoing(false)
        update()
    }

    fun finish() {
        clear()
    }

    fun start() {
        currentStage = 0
        // The bar stays indeterminate until the first did() call makes it determinate. An error
        // text of an earlier attempt is cleared, and the notification is ongoing again.
        notification.setContentText(null)
                .setProgress(0, 0, true)
                .setOngoing(true)
        update()
    }

    data class Stage(val name: String)

    companion object {

        private const val ID: Int = 0xAF48

        private val STAGES = arrayOf(
                Stage("OpenInConfigMode"),
                Stage("SaveCurrentConfig"),
                Stage("SetServerConfig"),
                Stage("Close"),
                Stage("Open"),
                Stage("SetClientConfig"),
                Stage("AwaitDeviceArrival"),
                Stage("OpenDevice"),
                Stage("SetDeviceProfile"),
                Stage("SetDisconnect"),
                Stage("AwaitDeviceRemoval"),
                Stage("RestoreSerialPortsConfig"),
                Stage("SetAbort")
        )
    }
}

package com.belvomex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.belvomex.capture.R

/**
 * Posts and cancels the app's notifications. A channel is created the first time it is asked for
 * (from Android O on, where channels exist).
 */
class NotificationsManager(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    val pairingChannel: String by lazy {
        createChannel(PAIRING_CHANNEL, R.string.pairing_channel_name, NotificationManager.IMPORTANCE_HIGH)
    }

    fun notify(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    fun cancel(id: Int) {
        manager.cancel(id)
    }

    private fun createChannel(id: String, nameRes: Int, importance: Int): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(id, context.getString(nameRes), importance)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return id
    }

    companion object {
        private const val PAIRING_CHANNEL = "pairing"
    }
}

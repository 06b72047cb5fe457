/*
 * Wraps a lambda as a BroadcastReceiver, passing the receiver itself, the context and the intent
 * to it on each broadcast.
 */
package com.belvomex.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

fun getBroadcastReceiver(handler: (broadcastReceiver: BroadcastReceiver, context: Context, intent: Intent) -> Unit): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handler(this, context, intent)
        }
    }
}

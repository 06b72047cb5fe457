package com.belvomex.utils

import android.content.BroadcastReceiver
import android.content.Context

/**
 * Can be called whether or not this context still has the receiver registered.
 */
fun Context.tryUnregisterReceiver(receiver: BroadcastReceiver) {
    try {
        unregisterReceiver(receiver)
    } catch (e: IllegalArgumentException) {
        // Exception is thrown if receiver was not registered by this context
        // or was already unregistered. Ignore it.
    }
}

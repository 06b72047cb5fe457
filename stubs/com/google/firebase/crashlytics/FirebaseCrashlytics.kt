/*
 * Stand-in for Firebase Crashlytics, the crash-reporting service the companion calls (it is not
 * served): log logs a line and recordException records an exception, both to the Android log.
 */
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase

private const val TAG = "CrashReport"
private val INSTANCE = FirebaseCrashlytics()

class FirebaseCrashlytics internal constructor() {
    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recorded exception", throwable)
    }
}

/** The one reporter, as `Firebase.crashlytics`. */
val Firebase.crashlytics: FirebaseCrashlytics
    get() = INSTANCE

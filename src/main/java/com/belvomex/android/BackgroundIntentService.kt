package com.belvomex.android

import android.app.IntentService

/**
 * Runs each started intent's onHandleIntent in turn on one worker thread, away from the main
 * thread, and stops once the last one is handled.
 */
@Suppress("DEPRECATION")
abstract class BackgroundIntentService(name: String) : IntentService(name)

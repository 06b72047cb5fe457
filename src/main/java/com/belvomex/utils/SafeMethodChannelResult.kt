package com.belvomex.utils

import android.util.Log

import io.flutter.plugin.common.MethodChannel

/**
 * Allows only one use of the wrapped [channelResult]; any further reply is
 * dropped with a warning.
 */
class SafeMethodChannelResult(private val channelResult: MethodChannel.Result) : MethodChannel.Result {

  private var replySent: Boolean = false

  override fun success(result: Any?) {
    sendSafeResult(
        replyDescription = "success: result = $result"
    ) { channelResult.success(result) }
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    sendSafeResult(
        replyDescription = "error: code = $errorCode, message = $errorMessage, details = $errorDetails"
    ) { channelResult.error(errorCode, errorMessage, errorDetails) }
  }

  override fun notImplemented() {
    sendSafeResult(
        replyDescription = "notImplemented"
    ) { channelResult.notImplemented() }
  }

  /**
   * Runs [callback] for the first reply only and prints a warning for any later one
   *
   * @param replyDescription a description of the reply, used in the warning
   * @param callback sends the reply through the wrapped result
   */
  private fun sendSafeResult(
      replyDescription: String,
      callback: () -> Unit
  ) {

    // A repeated reply is only logged, never thrown, so a second success or error call cannot
    // crash the caller.
    if (replySent) {
      Log.w(
          "SafeMethodChannelResult",
          "Reply already sent. Dropping $replyDescription"
      )
    } else {
      // The flag is set before the callback runs, so a reply made from inside the callback, or
      // after it throws, is still dropped.
      replySent = true
      callback()
    }
  }
}

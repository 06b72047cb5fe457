package com.belvomex.capturecore

import android.util.Log
import com.belvomex.capture.Event
import com.belvomex.capture.Notification
import com.belvomex.scanapi.ISktScanDevice
import com.belvomex.scanapicore.Convert
import com.belvomex.scanapicore.TSktScanObject
import com.belvomex.utils.ErrorOrResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * This class is an abstraction for the client.
 * Events and notifications for the client are posted to the [listener] when one is set,
 * otherwise they are queued until a listener is set or they are picked up by
 * [waitForScanObject].
 */
class ClientProxy(
    handle: Int,
    api: ISktScanDevice,
    clientAppId: String,
    private val scopeChecker: ProxyScopeChecker
) : BaseScanApiProxy(handle, api) {
    interface Listener {
        fun postNotification(response: ErrorOrResponse<Long, Notification>)
    }

    /**
     * Setting null does not flush anything; later events are queued again until another listener
     * is set.
     */
    var listener: Listener? = null
        @Synchronized set(value) {
            if (value != null) {
                val pendingNotification = pendingNotifications
                Log.i(
                    TAG, String.format(
                        "Draining %d pending notifications to the listener",
                        pendingNotification.size
                    )
                )
                for (response in pendingNotification) {
                    value.postNotification(response)
                }
            }
            // The field is assigned only after the queued notifications are delivered. Until then
            // enqueueEvent waits on this proxy's lock, so nothing is queued after the drain.
            field = value
            if (notifications.isNotEmpty()) {
                // inform the listener that there are notification waiting to be sent
            }
        }

    val appId: String
    private var favorite: String? = null
    /**
     * Each read drains the queue, so a second read returns an empty list. Read it once and keep
     * the result.
     */
    private val pendingNotifications: Collection<ErrorOrResponse<Long, Notification>>
        get() {
            val found = ArrayList<ErrorOrResponse<Long, Notification>>()
            notifications.drainTo(found)
            return found
        }

    fun hasFavorite(): Boolean {
        return (!favorite.isNullOrEmpty())
    }

    fun isInTheScope(scope: String?): Boolean {
        return scopeChecker.isInScope(appId, scope, handle)
    }

    init {
        appId = clientAppId
    }

    @JvmOverloads
    @Synchronized
    fun enqueueEvent(event: ErrorOrResponse<Long, Event>, notificationHandle: Int = handle) {
        // Error codes pass through unchanged. Responses are wrapped with notificationHandle, which
        // defaults to this proxy's handle.
        val response: ErrorOrResponse<Long, Notification> = when (event) {
            is ErrorOrResponse.Response -> {
                ErrorOrResponse.Response(Notification.create(notificationHandle, event.response))
            }
            is ErrorOrResponse.Error -> {
                ErrorOrResponse.Error(event.error)
            }
        }

        // if there is a listener send the event and be done
        listener?.let {
            it.postNotification(response)
            return
        }

        // there isn't a listener transport yet
        // enqueue the event until it is sent
        notifications.offer(response)
    }

    /**
     * Returns 0 whether or not anything was queued. A null object is dropped.
     */
    fun enqueueScanObject(`object`: TSktScanObject?): Long {
        Log.d(TAG, "Enqueuing a notification")
        if (`object` == null) {
            Log.v(TAG, "Null notification not enqueued")
            return 0
        }
        val result = Convert.toCaptureEventFromSktScan(`object`)
        enqueueEvent(result)
        return 0
    }

    fun setFavorite(favorite: String?) {
        this.favorite = favorite
    }

    private val notifications = LinkedBlockingQueue<ErrorOrResponse<Long, Notification>>()

    /**
     * Blocks up to WAIT_TIMEOUT seconds. A timeout and an interrupt both come back as Error(1L).
     */
    fun waitForScanObject(): ErrorOrResponse<Long, Notification> {
        return try {
            notifications.poll(WAIT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        } catch (ex: InterruptedException) {
            null
        } ?: ErrorOrResponse.Error(1L)
    }

    override fun logApiRefIsNull() {
        Log.e(TAG, "ScanAPI has disappeared")
    }

    companion object {
        private val TAG = ClientProxy::class.java.simpleName
        private const val WAIT_TIMEOUT = 20 // in seconds
    }
}

package com.belvomex.capturecore

import android.util.Log
import com.belvomex.capture.CaptureError
import com.belvomex.capture.TroyNotification
import com.belvomex.capture.jrpc.RpcRequest
import com.belvomex.capture.troy.ExtensionScope
import com.belvomex.capture.troy.PropertyRequest
import com.belvomex.helpers.JsonObjectWrapper
import com.belvomex.scanapi.ISktScanDevice
import com.belvomex.scanapi.ISktScanObject
import com.belvomex.scanapicore.Convert
import com.belvomex.scanapicore.TSktScanObject
import com.belvomex.utils.ErrorOrResponse
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * This class is an abstraction for a reverse client.
 * Property requests made through the ScanAPI interface returned by [scanApi] are turned
 * into JSON-RPC requests, which are posted to the [listener] when one is set, otherwise
 * they are queued until a listener is set or they are picked up by [waitForScanObject].
 */
class ReverseClientProxy(
    handle: Int, api: ISktScanDevice, clientAppId: String,
    /**
     * Capture handle used by the reverse client to refer to the main client.
     */
    val captureHandle: Int,
    val scope: ExtensionScope,
    val propertyIds: ArrayList<Int>
) : BaseScanApiProxy(handle, api) {
    interface Listener {
        fun postProperty(response: ErrorOrResponse<Long, RpcRequest>)
    }

    var listener: Listener? = null
        @Synchronized set(value) {
            if (value != null) {
                val pendingPropertyOrNotification = pendingPropertyOrNotifications
                Log.i(
                    TAG, String.format(
                        "Draining %d pending notifications to the listener",
                        pendingPropertyOrNotification.size
                    )
                )
                for (response in pendingPropertyOrNotification) {
                    value.postProperty(response)
                }
            }
            // Same order as in ClientProxy: the backlog is delivered before the field is set, and
            // requests arriving meanwhile wait on this proxy's lock.
            field = value
            if (propertiesOrNotificationToSend.isNotEmpty()) {
                // inform the listener that there are notification waiting to be sent
            }
        }

    /**
     * One-shot override of appId, consumed by the next enqueueTroyProperty.
     */
    private var clientAppId: String? = null
    private var commandQueue: CommandQueueInterface? = null
    val appId: String

    fun setClientAppId(appId: String) {
        clientAppId = appId
    }

    fun setCommandQueueInterface(commandQueue: CommandQueueInterface) {
        this.commandQueue = commandQueue
    }

    fun addResponse(scanObject: ISktScanObject): Long {
        // The object must be a TSktScanObject or the cast throws. Without a command queue the
        // response is dropped, and 0 is still returned.
        commandQueue?.receivePropertyResponse(scanObject as TSktScanObject)
        return 0
    }

    /**
     * Reading this drains the queue, so it yields its contents only once.
     */
    private val pendingPropertyOrNotifications: Collection<ErrorOrResponse<Long, RpcRequest>>
        get() {
            val found = ArrayList<ErrorOrResponse<Long, RpcRequest>>()
            propertiesOrNotificationToSend.drainTo(found)
            return found
        }

    init {
        // Here clientAppId is the constructor parameter, not the nullable property, so appId gets
        // the constructor string.
        appId = clientAppId
    }

    @Synchronized
    fun enqueueRequest(request: RpcRequest) {
        // Only Response entries are produced here. Error entries seen by waitForScanObject come
        // from its timeout.
        val response: ErrorOrResponse<Long, RpcRequest> = ErrorOrResponse.Response(request)
        val currentListener = listener
        Log.d(TAG, "enqueueEvent : listener = $currentListener")

        // if there is a listener send the event and be done
        currentListener?.let {
            it.postProperty(response)
            return
        }

        // there isn't a listener yet
        // enqueue the event until it is sent
        Log.d(TAG, "properties to send size = ${propertiesOrNotificationToSend.size}")
        propertiesOrNotificationToSend.offer(response)
    }

    fun enqueueTroyEvent(event: TroyNotification) {
        enqueueRequest(event.createRpcRequest())
    }

    private var jsonRpcId = 0

    fun enqueueProperty(isGetRequest: Boolean, request: PropertyRequest) {
        // the JSON-RPC id wraps around after 999
        if (jsonRpcId > 999) jsonRpcId = 0
        // Ids run 1 to 1000: after id 1000 the counter resets to 0 and the next id is 1.
        val r = RpcRequest.Builder()
                .setId(++jsonRpcId)
                .setMethod(if (isGetRequest) "troygetpropertyrequest" else "troysetpropertyrequest")
                .setParams(JsonObjectWrapper(request.toJsonObject()))
                .build()
        enqueueRequest(r)
    }

    fun enqueueTroyProperty(isGetRequest: Boolean,
                            notificationHandle: Int,
                            `object`: TSktScanObject?): Long {
        Log.d(TAG, "Enqueuing a property")
        if (`object` == null) {
            Log.v(TAG, "Null notification not enqueued")
            return 0
        }

        // Handle 0 means "this proxy"; ReRouteRequest always passes 0.
        val handle = if (notificationHandle == 0) this.handle else notificationHandle
        // Falls back to appId when no one-shot app id was set.
        val localAppId = if (clientAppId != null) clientAppId else appId
        // the client app id only applies to the next property request
        clientAppId = null
        val payload = Convert.toCaptureFromSktScan(`object`.Property)

        val request = PropertyRequest.Builder()
                .setProperty(payload)
                .setAppId(localAppId)
                .setHandle(handle)
                .build()
        enqueueProperty(isGetRequest, request)
        return 0
    }

    private val reRouteRequest: ReRouteRequest = ReRouteRequest(this)

    /**
     * Stands in for a device. Open and Close do nothing and return 0. GetProperty and SetProperty
     * become troy JSON-RPC property requests queued on the reverse client.
     */
    internal class ReRouteRequest(var reverseClient: ReverseClientProxy) : ISktScanDevice {
        override fun Close(): Long { // nothing to close
            return 0
        }

        override fun Open(deviceName: String?): Long {
            return 0
        }

        override fun GetProperty(`object`: ISktScanObject): Long {
            // Throws ClassCastException for any other ISktScanObject implementation.
            val scanObject = `object` as TSktScanObject
            return reverseClient.enqueueTroyProperty(true, 0, scanObject)
        }

        override fun SetProperty(`object`: ISktScanObject): Long {
            val scanObject = `object` as TSktScanObject
            return reverseClient.enqueueTroyProperty(false, 0, scanObject)
        }
    }

    /**
     * Callers of scanApi reach ReRouteRequest, not the api passed to the constructor.
     */
    override fun getScanApi(): ISktScanDevice = reRouteRequest

    private val propertiesOrNotificationToSend =
        LinkedBlockingQueue<ErrorOrResponse<Long, RpcRequest>>()

    /**
     * expectedResponseId is ignored; the result is always Error(ESKT_NOTAVAILABLE).
     */
    fun waitForPropertyResponse(expectedResponseId: Int): ErrorOrResponse<Long, ISktScanObject> {
        // waiting for a property response is not supported, an error is always returned
        return ErrorOrResponse.Error(CaptureError.ESKT_NOTAVAILABLE)
    }

    /**
     * Blocks up to WAIT_TIMEOUT seconds. A timeout or an interrupt yields Error(1L).
     */
    fun waitForScanObject(): ErrorOrResponse<Long, RpcRequest> {
        return try {
            propertiesOrNotificationToSend.poll(WAIT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        } catch (ex: InterruptedException) {
            null
        } ?: ErrorOrResponse.Error(1L)
    }

    override fun logApiRefIsNull() {
        Log.e(TAG, "ScanAPI has disappeared")
    }

    companion object {
        private val TAG = ReverseClientProxy::class.java.simpleName
        private const val WAIT_TIMEOUT = 20 // in seconds
    }
}

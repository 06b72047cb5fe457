/*
 * Turns JSON-RPC request strings into calls on ScanApiManager and renders the outcome as a
 * JSON-RPC response string. route() parses the request, reads parameters with case-insensitive key
 * lookup, dispatches on the method name and copies the call's result or error into the response.
 * Bad parameters and unknown methods become error responses rather than exceptions. Two listener
 * adapters convert pushed notifications and reverse-client property requests into JSON strings for
 * a subclass to deliver; they are registered through route() and removed through unsetListener().
 */
package com.belvomex.capture.service

import com.belvomex.capture.Event
import com.belvomex.capture.Notification
import com.belvomex.capture.Property
import com.belvomex.capture.jrpc.JsonRpcException
import com.belvomex.capture.jrpc.RpcError
import com.belvomex.capture.jrpc.RpcFormatter
import com.belvomex.capture.jrpc.RpcRequest
import com.belvomex.capture.jrpc.RpcResponse
import com.belvomex.capture.troy.PropertyError
import com.belvomex.capturecore.ClientProxy
import com.belvomex.capturecore.ReverseClientProxy
import com.belvomex.capturecore.RpcErrorUtils
import com.belvomex.capturecore.ScanApiManager
import com.belvomex.utils.ErrorOrResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import javax.inject.Inject

@ServiceScope
class RpcRouter @Inject constructor(val api: ScanApiManager,
                                    val formatter: RpcFormatter) {
    /**
     * Subclasses decide how to deliver the JSON; the response built here carries a result or an
     * error but no request id.
     */
    abstract class NotificationListener : ClientProxy.Listener {
        override fun postNotification(notification: ErrorOrResponse<Long, Notification>) {

            val builder = RpcResponse.Builder()
            when (notification) {
                is ErrorOrResponse.Response -> {
                    builder.result = notification.response
                }
                is ErrorOrResponse.Error -> {
                    // Scan errors are converted to RPC errors so clients see a single error
                    // format.
                    builder.error = RpcErrorUtils.rpcErrorFromSktScanError(notification.error)
                }
            }

            val json = builder.build().toJsonString()
            onNotification(json)
        }

        abstract fun onNotification(json: String)
    }

    abstract class NotificationTroyListener : ReverseClientProxy.Listener {
        override fun postProperty(property: ErrorOrResponse<Long, RpcRequest>) {
            val json = when (property) {
                is ErrorOrResponse.Response -> {
                    // The request is serialized and parsed again to produce a fresh RpcRequest,
                    // whose JSON is what onProperty receives.
                    RpcRequest.createFromJsonString(property.response.toJsonObject().toString()).toJsonString()
                }
                is ErrorOrResponse.Error -> {
                    RpcResponse.Builder().setError(RpcErrorUtils.rpcErrorFromSktScanError(property.error)).build().toJsonString()
                }
            }
            onProperty(json)
        }

        abstract fun onProperty(json: String)
    }

    companion object {
        private val TAG = RpcRouter::class.java.simpleName
    }

    /**
     * Returns the key as stored in the object that matches name ignoring case, or null. The
     * lowercase form is tried directly first; otherwise the keys are scanned and the first match
     * wins, so "appKey" finds a stored "AppKey".
     */
    private fun JSONObject.getKey(name: String): String? {
        val nameLower = name.toLowerCase()
        if (has(nameLower)) return nameLower
        val keys = keys()
        var key: String? = null
        while (key == null && keys.hasNext()) {
            val currentKeyLower = keys.next()
            if (nameLower == currentKeyLower.toLowerCase())
                key = currentKeyLower
        }
        return key
    }

    private fun JSONObject.optCaseInsensitiveEvent(name: String): Event? {
        getKey(name)?.let {
            optJSONObject(it)?.let {
                return Event.valueOf(it)
            }
        }
        return null
    }
    /**
     * A missing key yields 0, the same as a stored 0, so callers cannot tell the two apart.
     */
    private fun JSONObject.optCaseInsensitiveInt(name: String): Int {

        val key = getKey(name)
        if (key != null) {
            return optInt(key)
        }
        return 0
    }
    private fun JSONObject.optCaseInsensitiveIntArray(name: String): ArrayList<Int>? {
        getKey(name)?.let {
            // getJSONArray throws JSONException when the value is not an array, and getInt throws
            // for a non-numeric element; route turns both into an invalid-params error.
            val jsonArray: JSONArray = getJSONArray(it)
            val arrayList = ArrayList<Int>()
            for (i in 0 until jsonArray.length()) {
                arrayList.add(jsonArray.getInt(i))
            }
            return arrayList
        }
        return null
    }
    private fun JSONObject.optCaseInsensitiveProperty(name: String): Property? {
        getKey(name)?.let {
            optJSONObject(it)?.let {
                return Property.valueOf(it)
            }
        }
        return null
    }
    private fun JSONObject.optCaseInsensitivePropertyError(name: String): PropertyError? {
        getKey(name)?.let {
            optJSONObject(it)?.let {
                return PropertyError.valueOf(it)
            }
        }
        return null
    }

    /**
     * Null means the key is absent, as distinct from a key that is present.
     */
    private fun JSONObject.optCaseInsensitiveString(name: String): String? {
        getKey(name)?.let {
            return optString(it)
        }
        return null
    }

    fun unsetListener(listener: NotificationListener, troyListener: NotificationTroyListener) {
        api.unsetClientListener(listener)
        api.unsetReverseClientListener(troyListener)
    }

    /**
     * JvmOverloads lets Java callers pass only the request, or the request and a listener.
     */
    @JvmOverloads
    fun route(request: String,
              listener: ClientProxy.Listener? = null,
              troyListener: ReverseClientProxy.Listener? = null): String {

        val builder = RpcResponse.Builder()

        try {
            with(formatter.parseRpcRequest(request)) {

                // The id is set before dispatch so error responses after a successful parse still
                // echo it; when parsing itself fails, the response has no id.
                builder.setId(id)
                val params = paramsObject

                // Every method reads handle, which defaults to 0 when absent.
                val handle = params.optCaseInsensitiveInt("handle")
                // Method names are matched exactly in lowercase; any other name throws
                // method-not-found, which the catch below renders as an error response.
                val result = when (method) {
                    "opendevice" -> {
                        val guid = params.optCaseInsensitiveString("guid")
                        api.openDevice(handle, guid)
                    }
                    "close" -> api.close(handle)
                    "getproperty" -> {
                        val property = params.optCaseInsensitiveProperty("property")
                        api.getProperty(handle, property)
                    }
                    "setproperty" -> {
                        val property = params.optCaseInsensitiveProperty("property")
                        api.setProperty(handle, property)
                    }
                    "openclient" -> {
                        val appkey = params.optCaseInsensitiveString("appkey")
                        val appid = params.optCaseInsensitiveString("appid")
                        val developerid = params.optCaseInsensitiveString("developerid")
                        api.openClient(appkey, appid, developerid)
                    }
                    "waitforcaptureevent" -> {
                        // Without a listener the wait goes through waitForEvent; with one, the
                        // listener is registered for the handle and notifications arrive through
                        // it.
                        if (listener == null) {
                            api.waitForEvent(handle)
                        }
                        else {
                            api.setClientListener(handle, listener)
                        }
                    }
                    "troygetpropertyresponse" -> {
                        val property = params.optCaseInsensitiveProperty("property")
                        val error = params.optCaseInsensitivePropertyError("error")
                        // Get and set property responses share one call; the first argument is
                        // true for get and false for set.
                        api.receiveTroyPropertyResponse(true, handle, property, error)
                    }
                    "troywaitforrequest" -> {
                        if (troyListener == null) {
                            api.waitForTroyRequest(handle)
                        }
                        else {
                            api.setReverseClientListener(handle, troyListener)
                        }
                    }
                    "troynotifyevent" -> {
                        val event = params.optCaseInsensitiveEvent("event")
                        api.receiveTroyEvent(handle, event)
                    }
                    "troysetpropertyresponse" -> {
                        val property = params.optCaseInsensitiveProperty("property")
                        val error = params.optCaseInsensitivePropertyError("error")
                        api.receiveTroyPropertyResponse(false, handle, property, error)
                    }
                    "troyopenreverseclient" -> {
                        val appKey = params.optCaseInsensitiveString("appKey")
                        val appId = params.optCaseInsensitiveString("appId")
                        val developerId = params.optCaseInsensitiveString("developerId")
                        val sdkVersion = params.optCaseInsensitiveString("sdkVersion")
                        val sdkToken = params.optCaseInsensitiveString("sdkToken")
                        val captureHandle = params.optCaseInsensitiveInt("captureHandle")
                        val scope = params.optCaseInsensitiveString("scope")
                        // Lookup ignores case, so these camelCase names match the same keys as the
                        // lowercase names used by other methods.
                        val propertiesIDs = params.optCaseInsensitiveIntArray("propertyIDs")
                        api.openReverseClient(appKey, appId, developerId, sdkVersion,
                                sdkToken, captureHandle, scope, propertiesIDs)
                    }
                    "troyclose" -> api.troyClose(handle)
                    "troyopendevice" -> {
                        val type = params.optCaseInsensitiveInt("type")
                        val guid = params.optCaseInsensitiveString("guid")
                        val name = params.optCaseInsensitiveString("name")
                        api.troyOpenDevice(handle, guid, type, name)
                    }
                    else -> throw JsonRpcException.methodNotFound()
                }

                // Each branch yields an object exposing success, result and error, and only one of
                // result or error is copied into the response.
                if (result.isSuccessful) {
                    builder.result = result.result
                } else {
                    builder.error = result.error
                }
            }
        } catch (e: IllegalArgumentException) {
            // -32602 is the JSON-RPC invalid-params code, used here for malformed arguments and
            // malformed JSON. Exception types not caught here propagate out of route.
            builder.error = RpcError(-32602)
        } catch (e: JSONException) {
            builder.error = RpcError(-32602)
        } catch (e: JsonRpcException) {
            builder.error = RpcError(e.code, e.message)
        }

        return formatter.renderRpcResponse(builder.build())
    }
}

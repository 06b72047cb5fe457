/*
 * Connects client apps to the ScanAPI engine and tracks the devices the engine reports.
 * StartScanAPI opens the engine and a CommandQueue, and the queue calls back into onNotification,
 * onError and onTimeout. Notifications update a synchronized device list and are passed on to
 * client proxies held by a ProxyManager that maps integer handles to clients, devices, reverse
 * clients and reverse-client devices. Client property gets and sets are submitted to that same
 * queue, and the calling thread blocks on a callback until they finish. StartScanAPI must succeed
 * before any open or property call, because api and commandQ are created only there.
 */
package com.belvomex.capturecore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.belvomex.ble.BleUtils;
import com.belvomex.bluetoothLowEnergy.SktBluetoothManager;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.CaptureResult;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.TroyNotification;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capturecore.appkey.MicroEccAppKeyVerifier;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.scanapi.SktScanErrors;
import com.belvomex.scanapicore.Convert;
import com.belvomex.scanapicore.SktDebug;
import com.belvomex.scanapicore.SktScanCore;
import com.belvomex.scanapicore.SktScanTypes;
import com.belvomex.scanapicore.TSktScanObject;
import com.belvomex.socketcam.License;
import com.belvomex.socketcam.LicenseServer;
import com.belvomex.utils.ErrorOrResponse;
import com.belvomex.utils.SktPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScanApiManager implements CommandQueue.Listener
{
    private static final String TAG = ScanApiManager.class.getSimpleName();

    /**
     * Owns every client, device and reverse-client proxy and resolves handles to them; every
     * handle lookup in this class goes through it.
     */
    private final ProxyManager proxyManager;
    /**
     * Devices the engine has reported. The synchronized wrapper guards single calls only, so each
     * loop over the list runs while holding the list's own monitor, either in the method itself or
     * in its only caller.
     */
    private final List<ScanApiDevice> deviceList;
    /**
     * Null until StartScanAPI opens the engine, and set back to null by onTerminate or by a failed
     * open; while it is non-null, StartScanAPI does nothing.
     */
    private ISktScanApi api;
    /**
     * Created only after a successful open; property commands and the ABORT sent by StopScanAPI
     * all pass through it.
     */
    private CommandQueue commandQ;
    private Context context;
    private SktBluetoothManager mSktBluetoothManager;
    /**
     * Taken from StartScanAPI's argument and cleared on stop; while true, onTimeout skips the
     * liveness check, and the value is also passed to the app-key verifier.
     */
    private Boolean embeddedCapture;
    private long mTwentyFourHours = 86400000L;

    /**
     * The last error or status event from the engine; createClient puts it first in each new
     * client's queue, so a client that connects late still sees the current status.
     */
    private TSktScanObject mListenerThreadLastStatus;

    /**
     * Keeps the application context rather than the caller's; the engine itself is not opened here
     * but in StartScanAPI.
     */
    public ScanApiManager(Context context)
    {
        proxyManager = new ProxyManager();
        this.context = context.getApplicationContext();
        deviceList = Collections.synchronizedList(new ArrayList<>());
        embeddedCapture = false;
        mSktBluetoothManager = new SktBluetoothManager(context);
        Log.v(TAG, "Create ScanApiManager: " + this);
    }

    /**
     * Holds either an error or a result, because each factory passes null for the other.
     * isSuccessful tests only the error, which is why success() carries an empty JSON object
     * instead of null.
     */
    public static class Result
    {
        public final RpcError error;
        public final JsonObject result;

        /**
         * Takes whichever side of the ErrorOrResponse is set, either the long error code or the
         * CaptureResult.
         */
        static Result create(ErrorOrResponse<Long, CaptureResult> version)
        {
            if (version.isError()) {
                return new Result(version.takeError(), null);
            } else {
                return new Result(null, version.takeResponse());
            }
        }

        public static Result error(long error)
        {
            return new Result(error, null);
        }

        public static Result success()
        {
            return new Result(null, new JsonObjectWrapper(new JSONObject()));
        }

        static Result notification(ErrorOrResponse<Long, Notification> notification)
        {
            if (notification.isError()) {
                return new Result(notification.takeError(), null);
            } else {
                return new Result(null, notification.takeResponse());
            }
        }

        public static Result success(Notification notification)
        {
            return new Result(null, notification);
        }

        static Result success(CaptureResult result)
        {
            return new Result(null, result);
        }

        /**
         * The RPC request is serialized with toJsonObject and wrapped, so a reverse client
         * receives it as the result payload.
         */
        static Result sendRequest(ErrorOrResponse<Long, RpcRequest> request)
        {
            if (request.isError()) {
                return new Result(request.takeError(), null);
            } else {
                RpcRequest rpcRequest = request.takeResponse();
                JsonObjectWrapper wrapper = new JsonObjectWrapper(rpcRequest.toJsonObject());
                return new Result(null, wrapper);
            }

        }
        /**
         * Error codes arrive as long ScanAPI codes and are translated into RPC errors here; a null
         * code stays null.
         */
        private Result(Long error, JsonObject result)
        {
            this.result = result;
            this.error = error == null ? null : RpcErrorUtils.rpcErrorFromSktScanError(error);
        }

        public boolean isSuccessful()
        {
            return error == null;
        }
    }

    /**
     * Handed to the engine in troyOpenDevice so it can reach a reverse-client device by GUID,
     * either to collect queued responses or events or to forward a property get or set. A GUID
     * with no proxy yields null or ESKT_NOTFOUND.
     */
    private ISktScanApi.TroyDeviceObjectListener troyDeviceObjectListener = new ISktScanApi.TroyDeviceObjectListener() {
        @Override
        public ISktScanObject RetrieveResponseOrEvent(String guid) {
            TroyDeviceProxy troyDeviceProxy = proxyManager.getTroyDeviceProxyFromGuid(guid);
            if (troyDeviceProxy == null) {
                return null;
            }
            return troyDeviceProxy.retrieveResponseOrEvent();
        }

        @Override
        public long SetOrGetProperty(String guid, boolean isGet, ISktScanObject sktScanObject) {
            TroyDeviceProxy troyDeviceProxy = proxyManager.getTroyDeviceProxyFromGuid(guid);
            if (troyDeviceProxy == null) {
                return CaptureError.ESKT_NOTFOUND;
            }
            return troyDeviceProxy.sendProperty(isGet, sktScanObject);
        }
    };

    /**
     * Does nothing while api is set and returns 0 in that case. If the open fails, api is cleared
     * before StopScanAPI runs, so no ABORT is queued without an open engine; the failing code is
     * then returned to the caller.
     */
    public long StartScanAPI(boolean embedded)
    {
        Log.v(TAG,"StartScanAPI " + this + " with api: " + api);
        long scanApiResult = 0;
        if (api == null) {
            // create the instance of the interface class of ScanAPI
            api = SktClassFactory.createScanApiInstance(context);
            // Open ScanAPI
            scanApiResult = api.Open(null);
            if (SktScanErrors.SKTSUCCESS(scanApiResult)) {
                embeddedCapture = embedded;
                // create the command queue and start processing it
                commandQ = new CommandQueue(api, this);
                commandQ.startProcessing();
            } else {
                SktDebug.DBGSKT_MSG(20, "Initialization failed. Error: " + scanApiResult);
                api = null;
                StopScanAPI();
            }
        }
        return scanApiResult;
    }

    /**
     * Shutdown does not happen here: only an ABORT property is queued. The actual teardown comes
     * later in onTerminate, which is reached from onNotification message 3 or from onError. This
     * method returns 0 in every case.
     */
    public long StopScanAPI(){
        Log.v(TAG,"StopScanAPI");
        embeddedCapture = false;
        if(api != null)
        {
            TSktScanObject obj = new TSktScanObject();
            obj.getProperty().setID(Property.ABORT);
            obj.getProperty().setType(Property.TYPE_NONE);
            commandQ.submit(new ServiceCommand(api, Command.TYPE_SET, obj, null));
        }

        return 0;
    }

    /**
     * Closes the engine before stopping the queue, and clears api so that a later StartScanAPI can
     * open the engine again.
     */
    private void onTerminate(){
        Log.v(TAG, "onTerminate() called");

        if(api != null)
        {
            api.Close();
            api = null;
        }

        // Stop command queue
        if (commandQ != null) {
            commandQ.stopProcessing();
        }
    }

    /**
     * Any error reported by the queue tears down both the engine and the queue.
     */
    @Override
    public boolean onError(long result) {
        Log.v(TAG, "onError() called with: result = [" + result + "]");
        onTerminate();
        return true;
    }

    /**
     * Dispatches on the message ID: 1 and 2 are device arrival and removal, 3 terminates, 6
     * carries a device event, and 7 and 8 are device-manager arrival and removal; any other ID is
     * ignored. Only ID 3 returns true, and every other path returns false.
     */
    @Override
    public boolean onNotification(TSktScanObject notification)
    {
        boolean handled = false;

        // Replaces a null name with "null" for the log line only.
        String deviceName = notification.getMessage().getDeviceName() == null ? "null" : notification.getMessage().getDeviceName();
        Log.d(TAG, "ScanAPI onNotification : id = " + notification.getMessage().getID() + " deviceName = " + deviceName);
        
        switch (notification.getMessage().getID()) {
            case 1: // device arrival
                HandleDeviceArrival(notification);
            break;
            case 2: // device removal
                HandleDeviceRemoval(notification);
            break;
            case 3:
                onTerminate();
                handled = true;
            break;
            case 6: // device event
                try {
                    // Event IDs 0 and 5 are stored as the last status and sent to all clients. IDs
                    // 1 and 3 go only to the client that owns the device, IDs 2 and 4 go through
                    // the device's broadcast, and any other ID goes to all clients.
                    switch (notification.getMessage().getEvent().getID()) {
                        case 0: // error event
                            SktDebug.DBGSKT_MSG(20, "Receive an error: " + notification.getMessage().getResult());
                            mListenerThreadLastStatus = notification;
                            proxyManager.notifyAllClients(this.mListenerThreadLastStatus);
                            handled = false;
                            break;
                        case 5: // status event
                            mListenerThreadLastStatus = notification;
                            proxyManager.notifyAllClients(this.mListenerThreadLastStatus);
                            handled = false;
                            break;
                        case 1:
                        case 3:
                            notifyDeviceOwnerOfEvent(notification);
                            handled = false;
                            break;
                        case 2:
                        case 4:
                            broadcastDeviceEvent(notification);
                            handled = false;
                            break;
                        default:
                            Log.v(TAG, "Unhandled event");
                            proxyManager.notifyAllClients(notification);
                            handled = false;
                            break;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception e : " + e.getMessage());
                    TSktScanObject obj = new TSktScanObject();
                    obj.Msg.Device.hDevice = notification.getMessage().getDeviceInterface();
                    obj.Msg.MsgID = 6;
                    obj.Msg.Event.ID = 0;
                    obj.Msg.Event.Data.Type = 0;
                    obj.Msg.Result = CaptureError.ESKT_UNABLETOCOMPLETEOPERATION;
                    notifyDeviceOwnerOfEvent(obj);
                }
            break;
            case 7: // device manager arrival
                handleDeviceManagerArrival(notification);
                break;
            case 8: // device manager removal
                handleDeviceManagerRemoval(notification);
                break;
        }

        return handled;
    }

    /**
     * notifyDeviceOwnerOfEvent
     *
     * Notify device owner of device async event
     */
    private void notifyDeviceOwnerOfEvent(TSktScanObject notification) {

        // The device is found by matching the engine's device interface; an interface that matches
        // no device drops the event without notice.
        ScanApiDevice d = getDeviceByInterface(notification.getMessage().getDeviceInterface());
        Log.v(TAG, "notifyDeviceOwnerOfEvent d = " + d);
        if (d != null) {
            d.notifyOwner(notification);
        }

    }

    /**
     * broadcastDeviceEvent
     *
     * Broadcast device async event
     */
    private void broadcastDeviceEvent(TSktScanObject notification) {

        // Same interface lookup as notifyDeviceOwnerOfEvent; an event for an unknown device is
        // dropped.
        ScanApiDevice d = getDeviceByInterface(notification.getMessage().getDeviceInterface());
        if (d != null) {
            d.broadcast(notification);
        }

    }

    /**
     * Called by the queue on timeout. checkClientStillAlive returns a single stale proxy, so
     * several stale proxies are closed over successive timeouts. A stale client has its reverse
     * clients closed before itself; any other stale proxy is closed through troyClose.
     */
    @Override
    public void onTimeout() {
        if (embeddedCapture) return;
        BaseScanApiProxy scanApiProxy = proxyManager.checkClientStillAlive(0);

        if (scanApiProxy != null) {
            if (scanApiProxy instanceof ClientProxy) {
                Log.v(TAG,"Closing a Client that is no longer alive (long polling)");
                int clientHandle = scanApiProxy.getHandle();
                closeReverseClientsFromClient(clientHandle);
                this.close(clientHandle);
            } else {
                Log.v(TAG,"Closing a Reverse Client that is no longer alive (long polling)");
                troyClose(scanApiProxy.getHandle());
            }
        }
    }

    /**
     * Releases each device proxy the client opened. For the device-manager type, the engine's
     * state for this app ID is reset first.
     */
    private void closeDevicesOfClient(ScanApiProxy p, int clientHandle, String appID) {
        Map<Integer, DeviceProxy> deviceList = proxyManager.getDevicesFromClientHandle(clientHandle);
        Log.v(TAG, "closing a client, number of devices: " +  deviceList.size());

        for (Map.Entry<Integer, DeviceProxy> e : deviceList.entrySet()) {
            if(e.getValue().getDeviceType() == 17104897L)
            {
                SktScanCore core = (SktScanCore)p.getScanApi();
                core.resetApp(appID);
            }

            Log.v(TAG, "releasing device : " +  e.getValue().getDeviceGuid());
            e.getValue().releaseDevice();
        }
    }

    /**
     * The lookup is repeated after each close because a successful troyClose removes that proxy,
     * so the next lookup returns the next reverse client. If a close fails, the same proxy comes
     * back, and the prev check ends the loop.
     */
    private void closeReverseClientsFromClient(int clientHandle) {
        BaseScanApiProxy prev = null;
        BaseScanApiProxy p = proxyManager.getTroyReverseClientFromClientHandle(clientHandle);
        while (prev != p && p != null) {
            troyClose(p.getHandle());
            prev = p;
            p = proxyManager.getTroyReverseClientFromClientHandle(clientHandle);
        }
    }

    /**
     * The device-manager type also closes the engine's device manager. The reverse-client device
     * sharing this GUID is told about the close before the proxy releases its device.
     */
    void closeDeviceProxy(DeviceProxy proxy) {
        if(proxy.getDeviceType() == 17104897L) {
            SktScanCore core = (SktScanCore) proxy.getScanApi();
            core.closeDeviceManager();
        }
        // generate a troy notification for troy Connector here.
        notifyTroyDeviceOpenState(proxy.getDeviceGuid(), TroyNotification.Type.DEVICE_CLOSED, proxy.getClientProxy());
        proxy.releaseDevice();
    }

    /**
     * close
     *
     * Closes the client, device or reverse client associated with the handle.
     * Closing a client also closes its devices and its reverse clients.
     *
     * @param handle: handle of the proxy to close
     * @return the result of the operation
     */
    public Result close(int handle) {

        // A zero handle is treated as a caller bug and thrown, not returned as an error Result.
        if (handle == 0) {
            throw new IllegalArgumentException("Parameter `handle` is required and must not be empty or null");
        }

        ScanApiProxy p = proxyManager.getProxyByHandle(handle);

        if (p == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        if (p instanceof DeviceProxy) {
            closeDeviceProxy((DeviceProxy)p);
        } else if (p instanceof ClientProxy) {
            ClientProxy cp = (ClientProxy)p;
            closeDevicesOfClient(p, cp.getHandle(), cp.getAppId());
            closeReverseClientsFromClient(cp.getHandle());
        } else {
            // Any proxy that is neither a device nor a client is cast to a reverse client and has
            // its devices closed.
            closeTroyDevicesOfClient((ReverseClientProxy)p);
        }
        // The proxy is removed from the manager only after the close steps for its kind have run.
        proxyManager.removeProxy(handle);
        return Result.success();
    }

    /**
     * Builds an engine scan object from the Capture property and may hand the request to a reverse
     * client that serves this property ID. It then submits a GET and blocks until the callback
     * completes. If await returns false, no answer came in time, so the command is taken back out
     * of the queue and ESKT_REQUESTTIMEDOUT is returned. An interrupt returns -999, and a zero
     * handle returns -32602 instead of throwing.
     */
    public Result getProperty(int handle, Property property) {
        Log.d(TAG, "getProperty property : " + property + " id = " + property.id);
        if (handle == 0) {
            return Result.error(-32602L);
        }

        TSktScanObject scanObject = (TSktScanObject)SktClassFactory.createScanObject();
        scanObject.setProperty(Convert.toSktScanFromCapture(property));

        ScanApiProxy p = proxyManager.getProxyByHandle(handle);
        if (p == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        // Must run after the null check, because the proxy it returns in the usual case is the one
        // looked up above.
        p = checkProxyToUseWithProperty(p, handle, property.id);

        AwaitableCommandCallback callback = new AwaitableCommandCallback();
        ClientCommand cmd = new ClientCommand(p,
                Command.TYPE_GET,
                scanObject, callback,
                proxyManager.getClientProxyByDeviceHandle(handle));

        commandQ.submit(cmd);

        try {
            boolean commandSucceeded = callback.await();
            if (commandSucceeded) {
                if (callback.hasError()) {
                    return Result.error(callback.getError());
                } else {
                    ISktScanObject result = callback.getResult();
                    return Result.success(createResult(handle, result));
                }
            } else {

                commandQ.removeCommand(cmd);
                return Result.error(CaptureError.ESKT_REQUESTTIMEDOUT);
            }
        } catch(InterruptedException e) {
            // fallthrough
        }

        return Result.error(-999L);
    }

    /**
     * Converts a reverse client's event into a scan object and queues it on the reverse-client
     * device proxy; the engine collects it through RetrieveResponseOrEvent in
     * troyDeviceObjectListener. A handle that is not such a device is accepted, and success is
     * returned with nothing queued.
     */
    public Result receiveTroyEvent(int handle, Event troyEvent) {

        ISktScanObject scanObject;
        long sktResult;

        ScanApiProxy proxy = proxyManager.getTroyProxyByHandle(handle);
        if (proxy instanceof TroyDeviceProxy) {
            TroyDeviceProxy troyDeviceProxy = (TroyDeviceProxy) proxy;

            //set troy event to TSkt
            scanObject = Convert.setEventToScanObject(SktClassFactory.createScanObject(), troyEvent);

            sktResult = troyDeviceProxy.addResponseOrEvent(scanObject);
            if (!SktScanErrors.SKTSUCCESS(sktResult)) {
                return Result.error(sktResult);
            }
        }
        return Result.success();
    }


    /**
     * Turns a reverse client's answer into a get-complete or set-complete scan object that holds
     * the property, with its result replaced by the supplied error code when one is given. A
     * device proxy queues it for the engine, a reverse client takes it through addResponse, and
     * any other handle returns success without delivering it.
     */
    public Result receiveTroyPropertyResponse(boolean createGetProperty, int handle, Property property, PropertyError propertyError) {
        ISktScanObject scanObject = SktClassFactory.createScanObject();
        long sktResult;

        //set as ScanObject
        if (createGetProperty) {
            Convert.toGetComplete(scanObject);
        } else {
            Convert.toSetComplete(scanObject);
        }

        //set troy property to TSkt
        scanObject = Convert.setPropertyToScanObject(scanObject, property);

        //overwrite error in TSkt
        if (propertyError != null) {
            ((SktScanTypes.TSktScanMsg)scanObject.getMessage()).Result = propertyError.mErrorCode;
        }

        ScanApiProxy proxy = proxyManager.getTroyProxyByHandle(handle);

        if (proxy instanceof TroyDeviceProxy) {
            TroyDeviceProxy troyDeviceProxy = (TroyDeviceProxy) proxy;
            sktResult = troyDeviceProxy.addResponseOrEvent(scanObject);
            // Property ID 1179653 answered through a device proxy also records today's date under
            // a key chosen by that device's type.
            if (property.id == 1179653) {
                Log.d(TAG, "C860License : tigger property");
                setSocketCamOpeningDate(troyDeviceProxy.type);
            }
        } else if (proxy instanceof ReverseClientProxy) {
            ReverseClientProxy reverseClientProxy = (ReverseClientProxy)proxy;
            sktResult = reverseClientProxy.addResponse(scanObject);
        } else {
            sktResult = 0;
        }

        if (!SktScanErrors.SKTSUCCESS(sktResult)) {
            return Result.error(sktResult);
        }
        return Result.success();
    }

    /**
     * Setting a listener moves the client to push delivery; waitForEvent then refuses this client
     * with -999.
     */
    public Result setClientListener(int handle, ClientProxy.Listener listener) {
        if (handle == 0) {
            throw new IllegalArgumentException("Parameter `handle` is required and must not be empty or null");
        }

        ClientProxy clientProxy = proxyManager.getClientProxyByHandle(handle);
        if (clientProxy == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        clientProxy.setListener(listener);
        return Result.success();
    }

    public Result setReverseClientListener(int handle, ReverseClientProxy.Listener listener) {
        if (handle == 0) {
            throw new IllegalArgumentException("Parameter `handle` is required and must not be empty or null");
        }

        ReverseClientProxy reverseClientProxy = proxyManager.getReverseClientProxyByHandle(handle);
        if (reverseClientProxy == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        reverseClientProxy.setListener(listener);
        return Result.success();
    }

    /**
     * Finds the client by its listener and clears the listener; the client stays open, unlike in
     * unsetReverseClientListener. Returns false when no client holds this listener.
     */
    public boolean unsetClientListener(ClientProxy.Listener listener) {
        ClientProxy clientProxy = proxyManager.getClientProxyByListener(listener);

        if (clientProxy != null) {
            clientProxy.setListener(null);
            return true;
        }
        return false;
    }

    /**
     * Besides clearing the listener, this closes the reverse client and its devices through
     * troyClose.
     */
    public boolean unsetReverseClientListener(ReverseClientProxy.Listener listener) {
        ReverseClientProxy reverseClientProxy = proxyManager.getReverseClientProxyByListener(listener);
        if (reverseClientProxy != null) {
            reverseClientProxy.setListener(null);
            troyClose(reverseClientProxy.getHandle());
            return true;
        }
        return false;
    }

    /**
     * Requires a started engine, because the device instance is created from api. When
     * keepEmbeddedApi is false, the manager-arrival state is initialized before the arrival is
     * raised.
     */
    public void startDeviceManager(boolean keepEmbeddedApi) {
        SktScanCore core = (SktScanCore)SktClassFactory.createDeviceInstance(api);
        if (!keepEmbeddedApi) {
            core.initializeManagerArrival();
        }
        core.deviceManagerArrival();
    }

    /**
     * Does nothing before StartScanAPI or after onTerminate, when api is null.
     */
    public void stopDeviceManager() {
        Log.d(TAG, "stopDeviceManager : api = " + api);
        if (api == null) {
            return;
        }
        SktScanCore core = (SktScanCore)SktClassFactory.createDeviceInstance(api);
        core.deviceManagerRemoval();
    }

    /**
     * openClient
     *
     * Verifies the app key and creates a client interface to the ScanAPI for the app.
     *
     * @param appId - ID of the app
     * @return handle assigned to the client, or an error.
     */
    public Result openClient(String appKey, String appId, String developerId) {

        // BLUETOOTH_CONNECT is a runtime permission only from Android API 31 on, so the check
        // applies above SDK 30; without the permission, -99 is returned before the app key is
        // examined.
        boolean isPermissionRequired = Build.VERSION.SDK_INT > 30;
        if(isPermissionRequired && context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED )
        {
            return Result.error(-99L);
        }
        long verifyResult = verifyAppKey(appKey, appId, developerId);
        if (!SktScanErrors.SKTSUCCESS(verifyResult)) {
            return Result.error(verifyResult);
        }
        ClientProxy client = createClient(appId);
        return Result.success(new CaptureResult(client.getHandle(), null));
    }

    /**
     * A missing or empty parameter throws. Otherwise the verifier decides, given the current
     * embedded mode, and the result is 0 when valid or -93 when not.
     */
    long verifyAppKey(String appKey, String appId, String developerId) {

        if (isEmptyOrNull(appKey) || isEmptyOrNull(appId) || isEmptyOrNull(developerId)) {
            throw new IllegalArgumentException("Parameters `appkey`, `appid`, and `developerid` are required and must not be empty or null");
        }

        long result;
        MicroEccAppKeyVerifier verifier = new MicroEccAppKeyVerifier();
        if (verifier.isValid(embeddedCapture, appKey, appId, developerId)) {
            result = 0L;
        } else {
            result = -93L;
        }
        return result;
    }

    /**
     * The new client's queue gets the last engine status first and then the arrivals for devices
     * already known.
     */
    private ClientProxy createClient(String appId) {
        Log.v(TAG, "createClientProxy api: " + api + " ScanApiManager: " + this);
        ClientProxy client = proxyManager.createClientProxy(api, appId);
        client.enqueueScanObject(mListenerThreadLastStatus);
        enqueueDeviceArrivalsForClient(client);
        return client;
    }

    /**
     * openDevice
     *
     * Opens a device for the client
     *
     * @param clientHandle: handle of the Client created with createClient()
     * @param guid: device GUID
     * @return handle assigned to the device
     */
    public Result openDevice(int clientHandle, String guid) {

        if (clientHandle == 0 || isEmptyOrNull(guid)) {
            throw new IllegalArgumentException("Parameters `handle` and `guid` are required and must not be empty or null");
        }
        ClientProxy clientProxy = proxyManager.getClientProxyByHandle(clientHandle);
        if (clientProxy == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        // The device must already be in deviceList, which means the engine has reported its
        // arrival.
        DeviceProxy device = createDevice(clientProxy, guid);
        Log.v(TAG, "device.getHandle() : " + device.getHandle());
        return Result.success(new CaptureResult(device.getHandle(), null));
    }

    /**
     * Returns null when the GUID is not in deviceList. The open notification for the
     * reverse-client device goes out before the proxy is created. For the device-manager type, the
     * client's app ID is passed to the engine, and if preferences hold a favorite for this client,
     * it is stored on the client and discovery starts for the first favorite.
     */
    private DeviceProxy createDevice(ClientProxy clientProxy, String guid) {
        Log.v(TAG, "createDevice");

        ScanApiDevice d = getDeviceByGuid(guid);

        DeviceProxy dp = null;
        if (d != null) {
            notifyTroyDeviceOpenState(guid, TroyNotification.Type.DEVICE_OPENED, clientProxy);
            dp = proxyManager.createDeviceProxy(clientProxy, d);
            if(dp.getDeviceType() == 17104897L)
            {
                String clientFavorite = proxyManager.getClientFavorite(context, clientProxy);
                Log.v(TAG, "favorite : " + clientFavorite);
                SktScanCore core = (SktScanCore) dp.getScanApi();
                core.setAppId(clientProxy.getAppId());
                if (clientFavorite != null) {
                    clientProxy.setFavorite(clientFavorite);
                    core.doDiscover(BleUtils.getFirstFavorite(clientFavorite));
                }
            }
        }

        return dp;
    }

    /**
     * Acts only when a reverse-client device shares the GUID. The event carries the requesting
     * client's app ID and the handle of the reverse-client device, and it is queued on that
     * device's reverse client.
     */
    private void notifyTroyDeviceOpenState(String guid, TroyNotification.Type type, ClientProxy clientProxy) {
        TroyDeviceProxy troyDeviceProxy = proxyManager.getTroyDeviceProxyFromGuid(guid);
        if (troyDeviceProxy != null) {
            TroyNotification notification = new TroyNotification.Builder().setType(type)
                    .setAppId(clientProxy.getAppId())
                    .setHandle(troyDeviceProxy.getHandle())
                    .build();
            troyDeviceProxy.getReverseClientProxy().enqueueTroyEvent(notification);
        }
    }

    /**
     * waitForEvent
     *
     * Waits for an event to occur for the client.
     */
    public Result waitForEvent(int handle)  {
        if (handle == 0) {
            throw new IllegalArgumentException("Parameter `handle` is required and must not be empty or null");
        }

        ClientProxy client = proxyManager.getClientProxyByHandle(handle);
        if (client == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        // Long polling and a registered listener cannot both be used; a client with a listener
        // gets -999.
        if (client.getListener() != null) {
            return Result.error(-999L);
        }

        // Marks the client alive so that onTimeout's liveness check keeps it, then blocks until a
        // scan object or an error is available.
        client.setAlive();
        return Result.notification(client.waitForScanObject());
    }

    /**
     * Unlike the other reverse-client calls, a zero handle here returns ESKT_INVALIDPARAMETER
     * instead of throwing. The alive mark and blocking wait work as in waitForEvent.
     */
    public Result waitForTroyRequest(int handle) {
        if (handle == 0) {
            return Result.error(CaptureError.ESKT_INVALIDPARAMETER);
        }

        ReverseClientProxy reverseClient = proxyManager.getReverseClientProxyByHandle(handle);
        if (reverseClient == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        reverseClient.setAlive();
        ErrorOrResponse<Long, RpcRequest> request = reverseClient.waitForScanObject();
        Log.v(TAG, "troywaitforrequest: done waiting for ScanObject");
        return Result.sendRequest(request);
    }

    /**
     * Sends the configuration string straight to the engine, bypassing the command queue, and does
     * nothing when the engine is not open.
     */
    public void resume() {
        if(api != null)
        {
            ISktScanObject obj = SktClassFactory.createScanObject();
            obj.getProperty().setID(Property.CONFIGURATION);
            obj.getProperty().setType(Property.TYPE_STRING);
            obj.getProperty().getString().setValue("SerialPorts=Server:ScanAPI-1");
            api.SetProperty(obj);
        }
    }

    // Enqueues arrival notifications for the devices already known, as far as the client may see them
    private long enqueueDeviceArrivalsForClient(ClientProxy client) {
        long result = 0;
        Log.v(TAG, "enqueueDeviceArrivalsForClient");
        int cnt = 0;
        synchronized (deviceList) {

            for (ScanApiDevice d : deviceList) {
                // A BLE device is announced only when the client has a favorite, read from
                // preferences and cached on the client the first time it is needed, and when a
                // device-manager entry is present in the list.
                if (DeviceType.isBleDevice(d.getType())) {

                    if (!client.hasFavorite()) {
                        String clientBleFavorite = proxyManager.getClientFavorite(context, client);

                        if (clientBleFavorite == null || clientBleFavorite.isEmpty()) {
                            Log.d(TAG, "Ble device arrival *not* notified");
                            continue; //*** Skip if device is not favorited
                        }
                        client.setFavorite(clientBleFavorite);
                    }

                    if (!isDeviceManagerOpen()) {
                        continue;
                    }
                }

                // Every device, BLE or not, must also be within the client's scope.
                if (!client.isInTheScope(d.getGuid())) {
                    Log.d(TAG, "device " + d.getGuid() + " " + d.getName() + " arrival *not* notified");
                    continue;
                }

                TSktScanObject so = new TSktScanObject();
                SktScanTypes.TSktScanMsg msg = so.getMessage();

                // The device-manager type is announced with message ID 7, and every other type
                // with 1, as the engine itself would send them.
                msg.setMsgID(getScanMsgId(d.getType()));
                msg.setResult(0L);
                msg.setDeviceGuid(d.getGuid());
                msg.setDeviceType(d.getType());
                msg.setDeviceName(d.getName());

                result = client.enqueueScanObject(so);
                cnt += 1;
            }
        }
        Log.v(TAG,String.format("Notified client about the presence %d devices", cnt));
        // Returns only the result of the last enqueue, or 0 when no device was announced.
        return result;
    }

    private boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }

    // device manager arrival for the device manager type, device arrival otherwise
    private byte getScanMsgId(long type) {
        if (type == 17104897L) {
            return 7;
        } else {
            return 1;
        }
    }

    /**
     * Reuses an existing entry for the GUID, such as one created earlier by createTroyDevice, and
     * then opens the engine device by GUID. Clients are notified only when that open succeeds;
     * otherwise the open's error code is returned.
     */
    private long HandleDeviceArrival(TSktScanObject notification) {

        Log.d(TAG, "HandleDeviceArrival");

        long result = 0L;
        String guid = notification.getMessage().getDeviceGuid();
        long deviceType = notification.getMessage().getDeviceType();
        String name = notification.getMessage().getDeviceName();

        ScanApiDevice d = getOrCreateApiDevice(guid, deviceType, name);
        result = d.getApi().Open(guid);

        if (!SktScanErrors.SKTSUCCESS(result)) {
            return result;
        }

        proxyManager.notifyAllClients(notification);

        return result;
    }

    /**
     * Clients are notified before the entry is removed. A GUID not in the list gives a null entry,
     * and removing null leaves the list unchanged.
     */
    private long HandleDeviceRemoval(TSktScanObject notification) {
        Log.v(TAG, "HandleDeviceRemoval : " + notification.getMessage().getDeviceGuid());
        String guid = notification.getMessage().getDeviceGuid();

        proxyManager.notifyAllClients(notification);

        ScanApiDevice d = getDeviceByGuid(guid);

        deviceList.remove(d);

        return 0L;
    }

    /**
     * Unlike device arrival, this always appends a new entry without looking for one with the same
     * GUID, and the result of Open is not checked. The ScanApiDeviceManager object only carries
     * the GUID, type and name into the ScanApiDevice.
     */
    private long handleDeviceManagerArrival(TSktScanObject notification) {

        Log.e(TAG, "HandleDeviceManagerArrival " + notification);
        ISktScanDevice deviceInterface = SktClassFactory.createDeviceInstance(this.api);

        ScanApiDeviceManager deviceManager = new ScanApiDeviceManager(null, notification.getMessage().getDeviceGuid(), notification.getMessage().getDeviceType(), notification.getMessage().getDeviceName());

        deviceInterface.Open(deviceManager.getGuid());
        ScanApiDevice device = new ScanApiDevice(deviceInterface, deviceManager.getGuid(), deviceManager.getType(), deviceManager.getName());

        deviceList.add(device);

        proxyManager.notifyAllClients(notification);

        return 0L;
    }

    /**
     * Same order as device removal: clients are notified first, then the entry is dropped.
     */
    private long handleDeviceManagerRemoval(TSktScanObject notification) {

        Log.v(TAG, "HandleDeviceManagerRemoval : " + notification.getMessage().getDeviceGuid());
        String guid = notification.getMessage().getDeviceGuid();

        proxyManager.notifyAllClients(notification);

        ScanApiDevice d = getDeviceByGuid(guid);
        deviceList.remove(d);

        return 0L;
    }


    /**
     * Linear scan under the list's monitor; the first match wins, and null is returned when
     * nothing matches.
     */
    private ScanApiDevice getDeviceByGuid(String guid) {
        synchronized (deviceList) {
            for (ScanApiDevice d : deviceList) {
                if (d.getGuid().equals(guid)) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized on the manager, so two callers creating the same GUID through this method
     * cannot both add an entry.
     */
    private synchronized ScanApiDevice getOrCreateApiDevice(String guid, long deviceType, String name) {

        ScanApiDevice d = getDeviceByGuid(guid);
        if (d == null) {
            ISktScanDevice deviceInterface = SktClassFactory.createDeviceInstance(api);
            d = new ScanApiDevice(deviceInterface, guid, deviceType, name);
            deviceList.add(d);
        }
        return d;
    }

    /**
     * Matches devices by equals on the engine device interface carried in the notification.
     */
    private ScanApiDevice getDeviceByInterface(ISktScanDevice device) {
        synchronized (deviceList) {
            for (ScanApiDevice d : deviceList) {
                if (d.getApi().equals(device)) {
                    Log.d(TAG, "Found device " + d.getName());
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Finds the device manager by its type value in the list; its only caller already holds the
     * list's monitor while this loop runs.
     */
    private boolean isDeviceManagerOpen() {
        for (ScanApiDevice d : deviceList) {
            if (d.getType() == 17104897L) {
                Log.d(TAG, "Device Manager is present in the deviceList");
                return true;
            }
        }
        return false;
    }

    /**
     * checkProxyToUseWithProperty
     *
     * Returns the reverse client providing the property when it is in scope for the handle,
     * otherwise the given proxy.
     */
    private ScanApiProxy checkProxyToUseWithProperty(ScanApiProxy scanApiProxy, int handle, int propertyID) {
        ClientProxy clientProxy = proxyManager.getClientProxyByHandle(handle);
        if (clientProxy == null) {
            return scanApiProxy;
        }
        // A client whose app ID equals this fixed string may use any reverse client that lists the
        // property, whatever its scope. Other clients need one bound to this handle or one with
        // GLOBAL scope. For example, a request for property 5 on handle 12 picks a reverse client
        // bound to 12 that lists 5, but skips a LOCAL one bound to handle 7. The first match in
        // the manager's order wins, and the requester's app ID is recorded on it.
        boolean allScopification = clientProxy.getAppId().equalsIgnoreCase("web:bench.vendor.example");

        Collection<ReverseClientProxy> reverseClientProxyList = proxyManager.getAllTroyReverseClients();
        for (ReverseClientProxy reverseClientProxy : reverseClientProxyList) {
            List<Integer> propertyIds = reverseClientProxy.getPropertyIds();
            if (propertyIds.contains(propertyID)) {
                if (reverseClientProxy.getCaptureHandle() == handle
                        || reverseClientProxy.getScope() == ExtensionScope.GLOBAL) {
                    allScopification = true;
                }
                if (allScopification) {
                    reverseClientProxy.setClientAppId(clientProxy.getAppId());
                    return reverseClientProxy;
                }
            }
        }
        return scanApiProxy;
    }

    /**
     * Mirrors getProperty with a SET command, including the rerouting, the timeout removal and the
     * -999 result on interrupt. A zero handle or a null property returns -32602.
     */
    public Result setProperty(int handle, Property property) {
        if (handle == 0) {
            return Result.error(-32602L);
        }

        if (property == null) {
            return Result.error(-32602L);
        }

        TSktScanObject scanObject = (TSktScanObject)SktClassFactory.createScanObject();
        scanObject.setProperty(Convert.toSktScanFromCapture(property));

        ScanApiProxy p = proxyManager.getProxyByHandle(handle);
        if (p == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        p = checkProxyToUseWithProperty(p, handle, property.id);

        AwaitableCommandCallback callback = new AwaitableCommandCallback();
        ClientCommand cmd = new ClientCommand(p,
                Command.TYPE_SET,
                scanObject, callback,
                proxyManager.getClientProxyByDeviceHandle(handle));
        commandQ.submit(cmd);

        try {
            boolean commandSucceeded = callback.await();
            if (commandSucceeded) {
                if (callback.hasError()) {
                    return Result.error(callback.getError());
                } else {
                    ISktScanObject result = callback.getResult();
                    // the favorite set through the device manager is the one the client's BLE
                    // arrivals go by
                    ClientProxy owner = proxyManager.getClientProxyByDeviceHandle(handle);
                    if (property.id == Property.FAVORITE && owner != null) {
                        owner.setFavorite(property.getString());
                    }
                    return Result.success(createResult(handle, result));
                }
            } else {
                commandQ.removeCommand(cmd);
                return Result.error(CaptureError.ESKT_REQUESTTIMEDOUT);
            }
        } catch(InterruptedException e) {
            // fallthrough
        }

        return Result.error(-999L);
    }

    /**
     * The converted property is tagged with the caller's handle, even when the command ran on a
     * reverse client.
     */
    private CaptureResult createResult(int handle, ISktScanObject sktScanObject) {
        Property property = Convert.toCaptureFromSktScan(sktScanObject.getProperty());

        return new CaptureResult(handle, property);
    }

    /**
     * The key is verified first and a missing argument throws. A valid key still fails with -11
     * when captureClient is not an open client, unless the app ID contains the fixed substring. On
     * success, the saved device type decides whether a license query runs, and then the reverse
     * client is created and given the command queue.
     */
    public Result openReverseClient(String appKey, String appId, String developerId, String clientId,
                                    String orgId, int captureClient, String scope, ArrayList<Integer> propertyIds) {
        long result = verifyAppKey(appKey, appId, developerId);
        Log.d(TAG, "C860License : openReverseClient");
        if (SktScanErrors.SKTSUCCESS(result)
                && proxyManager.getClientProxyByHandle(captureClient) == null
                && !appId.toLowerCase().contains("vendor.example")) {
            result = -11L;
        }
        Log.d(TAG, "C860License : openReverseClient result " + result);
        String tag = TAG;

        if (SktScanErrors.SKTSUCCESS(result)) {
            int deviceTypePreference = getSocketCamType();
            Log.d(tag, "C860License : openReverseClient savedDeviceType " + deviceTypePreference);
            // For example, a saved type of 29 whose stored date is before now is reset to 0, so
            // checkLicense runs again in this same call.
            if (deviceTypePreference == 29) {
                if (isLicenseExpired()) {
                    resetSocketCamValues();
                    deviceTypePreference = 0;
                }
            }
            Log.d(tag, "C860License : openReverseClient savedDeviceType " + deviceTypePreference);
            if (deviceTypePreference == 0) {
                checkLicense(appId, clientId, orgId);
            }

            ReverseClientProxy clientProxy = createReverseClient(appId, captureClient, scope, propertyIds);
            clientProxy.setCommandQueueInterface(commandQ);
            return Result.success(new CaptureResult(clientProxy.getHandle(), null));
        }

        return Result.error(result);
    }

    /**
     * An active subscription stores type 29 together with its expiration date; otherwise nothing
     * is written and the saved type stays 0.
     */
    private void checkLicense(String appId, String clientId, String orgId) {
        Log.i(TAG, "C860License : Checking for active license");
        SktPreferences sktPreferences  = new SktPreferences(context , "CaptureCoreSharedPreference");
        LicenseServer server = new LicenseServer(context);
        License subscription = server.getSubscription(appId, clientId, orgId);
        if (subscription != null && subscription.getActive()) {
            Log.i(TAG, "C860License : License is active. Use C860");
            setSocketCamValues(29, subscription.getExpiration_date());
        } else {
            Log.i(TAG, "C860License : License is NOT active. Continue to use C820");
        }
    }

    /**
     * Scope strings are compared without regard to case; only "global" yields GLOBAL, and any
     * other value, unknown ones included, stays LOCAL.
     */
    private ReverseClientProxy createReverseClient(String appId, int captureClient, String scope, ArrayList<Integer> propertyIds) {
        Log.v(TAG, "createClientProxy api: " + api + " ScanApiManager: " + this);
        ExtensionScope extensionScope = ExtensionScope.LOCAL;
        if (scope.compareToIgnoreCase("local") == 0) {
            // local is the default scope
        } else if (scope.compareToIgnoreCase("global") == 0) {
            extensionScope = ExtensionScope.GLOBAL;
        }

        ReverseClientProxy client = proxyManager.createReverseClientProxy(api, appId, captureClient, extensionScope, propertyIds);
        client.setCommandQueueInterface(commandQ);
        return client;
    }

    /**
     * For a device, a failed engine-side close returns its error and the proxy stays registered.
     * For a reverse client, its devices are closed first. In both successful cases the handle is
     * then removed.
     */
    public Result troyClose(int handle) {

        if (handle == 0) {
            throw new IllegalArgumentException("Parameter `handle` is required and must not be empty or null");
        }

        ScanApiProxy p = proxyManager.getTroyProxyByHandle(handle);

        if (p == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        if (p instanceof TroyDeviceProxy) {
            long result = closeTroyDeviceProxy((TroyDeviceProxy)p);
            if (!SktScanErrors.SKTSUCCESS(result)) {
                return Result.error(result);
            }
        } else {
            closeTroyDevicesOfClient((ReverseClientProxy)p);
        }
        proxyManager.removeProxy(handle);
        return Result.success();
    }

    /**
     * Fails with ESKT_INVALIDHANDLE when the proxy has no engine. Otherwise the proxy is detached
     * from its reverse client before the engine is told that the device was removed.
     */
    private long closeTroyDeviceProxy(TroyDeviceProxy p) {
        SktScanCore api = (SktScanCore) p.getScanApi();
        if (api == null) {
            return CaptureError.ESKT_INVALIDHANDLE;
        }
        p.removeReverseClient();
        api.troyDeviceRemoval(p.getScanApi());
        return 0L;
    }

    /**
     * Closes the engine side of each device the reverse client opened; errors from individual
     * closes are not checked.
     */
    private void closeTroyDevicesOfClient(ReverseClientProxy proxy) {
        int reverseClientHandle = proxy.getHandle();
        Map<Integer, TroyDeviceProxy> deviceList = proxyManager.getTroyDevicesFromReverseClientHandle(reverseClientHandle);
        Log.v(TAG, "closing a Reverse client, number of devices: " +  deviceList.size());

        for (Map.Entry<Integer, TroyDeviceProxy> e : deviceList.entrySet()) {
            Log.v(TAG, "generate a device removal for troy device : " +  e.getValue().getGuid());
            closeTroyDeviceProxy(e.getValue());
        }
    }

    /**
     * The requested type must equal the saved type, where an unset type of 0 counts as 5. With no
     * saved type, opening type 29 returns -32; once 29 has been saved, opening type 5 returns -32.
     * The engine arrival must succeed before any proxy is created.
     */
    public Result troyOpenDevice(int handle, String guid, int type, String name) {
        if (handle == 0 || isEmptyOrNull(guid) || isEmptyOrNull(name) || type == 0) {
            throw new IllegalArgumentException("Parameters `handle`, `guid`, `type` and `name` are required and must not be empty or null");
        }
        ReverseClientProxy clientProxy = proxyManager.getReverseClientProxyByHandle(handle);
        if (clientProxy == null) {
            return Result.error(CaptureError.ESKT_INVALIDHANDLE);
        }

        int savedDeviceType = getSocketCamType();
        Log.d(TAG, "troyOpenDevice : savedDeviceType : " + savedDeviceType);
        if (savedDeviceType == 0) {
            savedDeviceType = 5;
        }
        if (savedDeviceType != type) {
            return Result.error(-32L);
        }

        SktScanCore api = (SktScanCore) this.api;
        long result = api.troyDeviceArrival(guid, type, name, troyDeviceObjectListener);

        if (!SktScanErrors.SKTSUCCESS(result)) {
            return Result.error(result);
        }

        BaseScanApiProxy device = createTroyDevice(clientProxy, guid, type, name);
        Log.v(TAG, "device.getHandle() : " + device.getHandle());
        return Result.success(new CaptureResult(device.getHandle(), null));
    }

    /**
     * Creating the entry here means a later engine arrival for the same GUID reuses it in
     * HandleDeviceArrival.
     */
    private TroyDeviceProxy createTroyDevice(ReverseClientProxy reverseClientProxy, String guid, long deviceType, String deviceName) {
        Log.v(TAG, "createTroyDevice");

        ScanApiDevice device = getOrCreateApiDevice(guid, deviceType, deviceName);

        TroyDeviceProxy dp = null;
        if (device != null) {
            dp = proxyManager.createTroyDeviceProxy(reverseClientProxy, device);
        }

        return dp;
    }

    /**
     * Parses the stored date with no time zone in the pattern, so it is read as local time. The
     * license counts as expired when that date is strictly before now. An empty or malformed value
     * raises ParseException and also counts as expired.
     */
    private boolean isLicenseExpired() {
        SktPreferences sktPreferences = new SktPreferences(context, "CaptureCoreSharedPreference");
        String date = sktPreferences.getString("troy_date", "");
        DateFormat readFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date license = readFormat.parse(date);
            Date today = new Date();
            if (license.before(today)) {
                Log.w(TAG, "License expired : switch back to C820");
                return true;
            }
        } catch (ParseException e) {
            Log.e(TAG, "License expired : parse exception :", e);
            return true;
        }
        return false;
    }

    private void setSocketCamValues(int type, String date) {
        SktPreferences sktPreferences  = new SktPreferences(context , "CaptureCoreSharedPreference");
        sktPreferences.put("troy_type", type, false);
        sktPreferences.put("troy_date", date, false);
    }

    /**
     * Type 0 makes openReverseClient query the license again, and the empty date reads as expired
     * in isLicenseExpired.
     */
    private void resetSocketCamValues() {
        SktPreferences sktPreferences = new SktPreferences(context, "CaptureCoreSharedPreference");
        sktPreferences.put("troy_type", 0, false);
        sktPreferences.put("troy_date", "", false);
    }

    /**
     * Returns 0 when the type has never been written or was reset.
     */
    private int getSocketCamType() {
        SktPreferences sktPreferences = new SktPreferences(context, "CaptureCoreSharedPreference");
        int deviceType = sktPreferences.getInt("troy_type", 0);
        Log.d(TAG, "getSocketCamType : deviceType = " + deviceType);

        return deviceType;
    }

    /**
     * Stores today's date, to the day, under a key that depends on whether the type is 5 or 29;
     * any other type writes nothing.
     */
    private void setSocketCamOpeningDate(long type) {
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Log.d(TAG, "C860License : setSocketCamOpeningDate " + type);
        if (type == 5L) {
            SktPreferences sktPreferences = new SktPreferences(context, "CaptureCoreSharedPreference");
            sktPreferences.put("05_time", currentDateandTime, false);
        } else if (type == 29L) {
            SktPreferences sktPreferences = new SktPreferences(context, "CaptureCoreSharedPreference");
            sktPreferences.put("1D_time", currentDateandTime, false);
        }
    }
}

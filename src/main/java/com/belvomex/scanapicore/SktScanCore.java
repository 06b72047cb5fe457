package com.belvomex.scanapicore;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvomex.capture.CaptureError;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktScanErrors;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ScanAPI. One instance is the API (SktClassFactory.createScanApiInstance); the device
 * handles made from it (SktClassFactory.createDeviceInstance) share its state and each opens one
 * device by guid. Every answer, arrival, removal and event reaches the owner of the API as a scan
 * object through WaitForScanObject.
 */
public class SktScanCore implements ISktScanApi
{
    static final int PROPERTY_VERSION = -2147418111;
    static final int PROPERTY_SOCKETCAM_STATUS = -2147352569;
    static final int PROPERTY_CONFIGURATION = -2141913085;
    static final int PROPERTY_ABORT = -2146435072;
    static final long DEVICE_MANAGER_TYPE = 17104897L;
    private static final String PREFERENCES = "SktScanApiConfiguration";
    private static final String KEY_SOCKETCAM_STATUS = "SocketCamStatus";

    /**
     * A device the API knows: its object, and the handle that opened it (null until opened).
     */
    static final class Device
    {
        final String guid;
        final long type;
        final String name;
        final SktDeviceObjectInterface object;
        volatile SktScanCore opener;
        boolean announced;

        Device( String guid, long type, String name, SktDeviceObjectInterface object)
        {
            this.guid = guid;
            this.type = type;
            this.name = name;
            this.object = object;
        }
    }

    /**
     * What a device manager (the BLE one) offers besides being a device object.
     */
    public interface DeviceManager
    {
        void setAppId( String appId);

        void resetApp( String appId);

        void closeDeviceManager();

        long doDiscover( String favoriteId);
    }

    private final SktScanCore api;
    final Context context;
    private final LinkedBlockingQueue<TSktScanObject> queue;
    final Map<String, Device> devices;
    private final String deviceManagerGuid;
    private volatile boolean open;
    private boolean configMode;
    Device deviceManager;
    private volatile Device device;

    public SktScanCore( Context context)
    {
        this.api = this;
        this.context = context;
        this.queue = new LinkedBlockingQueue<>();
        this.devices = new ConcurrentHashMap<>();
        this.deviceManagerGuid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * A device handle on the given API.
     */
    public SktScanCore( SktScanCore api)
    {
        this.api = api.api;
        this.context = api.context;
        this.queue = null;
        this.devices = null;
        this.deviceManagerGuid = null;
    }

    private SharedPreferences preferences()
    {
        return context == null ? null : context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The API opens with null (the listener starts and says so with a status event) or with the
     * configurator guid (configuration only); a device handle opens the device of that guid.
     */
    @Override
    public long Open( String deviceName)
    {
        if( api != this)
            return openDevice( deviceName);
        if( open)
            return CaptureError.ESKT_ALREADYDONE;
        if( deviceName != null && !deviceName.equalsIgnoreCase( SKTSCANAPI_CONFIGURATOR_GUID))
            return CaptureError.ESKT_INVALIDPARAMETER;
        if( preferences() == null)
            return CaptureError.ESKT_UNABLEINITIALIZE;
        configMode = deviceName != null;
        open = true;
        if( !configMode)
            postListenerStarted();
        return 0;
    }

    private long openDevice( String guid)
    {
        if( !api.open)
            return CaptureError.ESKT_NOTINITIALIZED;
        Device d = guid == null ? null : api.devices.get( guid);
        if( d == null)
            return CaptureError.ESKT_NOTFOUND;
        device = d;
        d.opener = this;
        return 0;
    }

    /**
     * Closing the API ends every device it knows and drops what was not read.
     */
    @Override
    public long Close()
    {
        if( api != this) {
            Device d = device;
            if( d == null)
                return CaptureError.ESKT_DEVICENOTOPEN;
            if( d.opener == this)
                d.opener = null;
            device = null;
            return 0;
        }
        if( !open)
            return CaptureError.ESKT_NOTINITIALIZED;
        open = false;
        for( Device d : devices.values())
            d.object.Deinitialize();
        devices.clear();
        deviceManager = null;
        queue.clear();
        return 0;
    }

    @Override
    public long GetProperty( ISktScanObject scanObject)
    {
        return request( true, scanObject);
    }

    @Override
    public long SetProperty( ISktScanObject scanObject)
    {
        return request( false, scanObject);
    }

    private long request( boolean get, ISktScanObject scanObject)
    {
        if( !api.open)
            return CaptureError.ESKT_NOTINITIALIZED;
        if( !( scanObject instanceof TSktScanObject))
            return CaptureError.ESKT_INVALIDPARAMETER;
        TSktScanObject object = (TSktScanObject) scanObject;
        if( api != this) {
            Device d = device;
            if( d == null)
                return CaptureError.ESKT_DEVICENOTOPEN;
            SktScanTypes.TSktScanBoolean sent = new SktScanTypes.TSktScanBoolean( false);
            TSktScanObject[] returned = new TSktScanObject[1];
            long result = get ? d.object.GetProperty( object, sent, returned)
                    : d.object.SetProperty( object, sent, returned);
            if( SktScanErrors.SKTSUCCESS( result) && sent.getValue() && returned[0] != null)
                api.post( d, returned[0]);
            return result;
        }
        return apiProperty( get, object);
    }

    /**
     * The API's own properties: version (get), SocketCam status (byte), configuration (get with
     * the key, set with "key=value") and abort (set, followed by the terminate message).
     */
    private long apiProperty( boolean get, TSktScanObject request)
    {
        TSktScanObject answer = new TSktScanObject();
        answer.Msg.MsgID = get ? 5 : 4;
        answer.Property.ID = request.Property.ID;
        answer.Property.Context = request.Property.Context;
        SharedPreferences preferences = preferences();
        boolean restartListener = false;
        switch( request.Property.ID) {
            case PROPERTY_VERSION:
                if( !get)
                    return CaptureError.ESKT_INVALIDOPERATION;
                answer.Property.Type = 6;
                setVersion( answer.Property.Version);
                break;
            case PROPERTY_SOCKETCAM_STATUS:
                answer.Property.Type = 2;
                if( get) {
                    answer.Property.Byte = (char) preferences.getInt( KEY_SOCKETCAM_STATUS, 1);
                } else {
                    // only ENABLE (0) and DISABLE (1) can be set
                    if( request.Property.Type != 2 || request.Property.Byte > 1)
                        return CaptureError.ESKT_INVALIDPARAMETER;
                    preferences.edit().putInt( KEY_SOCKETCAM_STATUS, request.Property.Byte).apply();
                    answer.Property.Byte = request.Property.Byte;
                }
                break;
            case PROPERTY_CONFIGURATION:
                if( request.Property.Type != 5)
                    return CaptureError.ESKT_INVALIDPARAMETER;
                String value = request.Property.String.getValue();
                answer.Property.Type = 5;
                if( get) {
                    answer.Property.String.setValue( preferences.getString( value, ""));
                } else {
                    int equal = value.indexOf( '=');
                    if( equal <= 0)
                        return CaptureError.ESKT_INVALIDFORMAT;
                    String key = value.substring( 0, equal);
                    preferences.edit().putString( key, value.substring( equal + 1)).apply();
                    answer.Property.String.setValue( value);
                    // the listener restarts on its new serial ports
                    restartListener = !configMode && key.equalsIgnoreCase( "SerialPorts");
                }
                break;
            case PROPERTY_ABORT:
                if( get)
                    return CaptureError.ESKT_INVALIDOPERATION;
                answer.Property.Type = 0;
                post( null, answer);
                TSktScanObject terminate = new TSktScanObject();
                terminate.Msg.MsgID = 3;
                post( null, terminate);
                return 0;
            default:
                return CaptureError.ESKT_NOTSUPPORTED;
        }
        post( null, answer);
        if( restartListener)
            postListenerStarted();
        return 0;
    }

    /**
     * The service version in hex digits: 1.8.12 is 0x1, 0x8, 0x12.
     */
    private static void setVersion( SktScanTypes.TSktScanVersion version)
    {
        String[] service = BuildConfig.CAPTURE_SERVICE_VERSION.split( "\\.");
        version.wMajor = hexDigits( Integer.parseInt( service[0]));
        version.wMiddle = hexDigits( Integer.parseInt( service[1]));
        version.wMinor = hexDigits( Integer.parseInt( BuildConfig.CAPTURE_SERVICE_REVISION));
        version.dwBuild = BuildConfig.BUILD_NUMBER;
        // "yyyy-MM-dd HH:mm..."
        String date = BuildConfig.BUILD_DATE;
        version.wYear = hexDigits( Integer.parseInt( date.substring( 0, 4)));
        version.wMonth = hexDigits( Integer.parseInt( date.substring( 5, 7)));
        version.wDay = hexDigits( Integer.parseInt( date.substring( 8, 10)));
        version.wHour = hexDigits( Integer.parseInt( date.substring( 11, 13)));
        version.wMinute = hexDigits( Integer.parseInt( date.substring( 14, 16)));
    }

    private static int hexDigits( int value)
    {
        return Integer.parseInt( Integer.toString( value), 16);
    }

    private void postListenerStarted()
    {
        TSktScanObject status = new TSktScanObject();
        status.Msg.MsgID = 6;
        status.Msg.Event.ID = 5;
        post( null, status);
    }

    /**
     * Queues a scan object on the API, stamped with the device it comes from.
     */
    void post( Device d, TSktScanObject object)
    {
        if( d != null) {
            object.Msg.Device.hDevice = d.opener;
            object.Msg.Device.Guid = d.guid;
            object.Msg.Device.DeviceType = d.type;
            object.Msg.Device.szDeviceName = d.name;
        }
        queue.offer( object);
    }

    /**
     * Waits up to timeoutInMS for a scan object; 1 (ESKT_WAITTIMEOUT) when none came. The devices'
     * later answers and events are collected while waiting.
     */
    @Override
    public long WaitForScanObject( ISktScanObject[] scanObjects, long timeoutInMS)
    {
        if( api != this)
            return api.WaitForScanObject( scanObjects, timeoutInMS);
        if( !open)
            return CaptureError.ESKT_NOTINITIALIZED;
        if( scanObjects == null || scanObjects.length == 0)
            return CaptureError.ESKT_INVALIDPARAMETER;
        long deadline = System.currentTimeMillis() + timeoutInMS;
        try {
            do {
                for( Device d : devices.values()) {
                    ISktScanObject object;
                    while( ( object = d.object.RetrieveResponseOrEvent()) != null)
                        post( d, (TSktScanObject) object);
                }
                long wait = Math.max( 0, Math.min( 10, deadline - System.currentTimeMillis()));
                TSktScanObject object = queue.poll( wait, TimeUnit.MILLISECONDS);
                if( object != null) {
                    scanObjects[0] = object;
                    return 0;
                }
            } while( System.currentTimeMillis() < deadline);
        } catch( InterruptedException e) {
            Thread.currentThread().interrupt();
            return CaptureError.ESKT_WAITFAILED;
        }
        return CaptureError.ESKT_WAITTIMEOUT;
    }

    /**
     * Scan objects are not pooled, so there is nothing to give back.
     */
    @Override
    public long ReleaseScanObject( ISktScanObject scanObject)
    {
        return scanObject == null ? CaptureError.ESKT_INVALIDPARAMETER : 0;
    }

    /**
     * A troy device comes: its requests go to the listener. Its arrival is queued.
     */
    public long troyDeviceArrival( String guid, long type, String name, TroyDeviceObjectListener listener)
    {
        if( !api.open)
            return CaptureError.ESKT_NOTINITIALIZED;
        if( guid == null || listener == null)
            return CaptureError.ESKT_INVALIDPARAMETER;
        return api.deviceArrival( guid, type, name, new SktTroyDeviceObject( guid, listener));
    }

    /**
     * A device comes with the object it runs through; its arrival is queued. Devices of other
     * kinds (BLE readers) come in here too.
     */
    long deviceArrival( String guid, long type, String name, SktDeviceObjectInterface object)
    {
        Device d = new Device( guid, type, name, object);
        if( devices.putIfAbsent( guid, d) != null)
            return CaptureError.ESKT_ALREADYEXISTING;
        object.Initialize( null, 0);
        postDeviceMessage( 1, d);
        return 0;
    }

    /**
     * The troy device opened by the given handle goes; its removal is queued.
     */
    public long troyDeviceRemoval( ISktScanDevice deviceHandle)
    {
        Device d = deviceHandle instanceof SktScanCore ? ( (SktScanCore) deviceHandle).device : null;
        if( d == null || !( d.object instanceof SktTroyDeviceObject))
            return CaptureError.ESKT_NOTFOUND;
        return api.removeDevice( d, 2);
    }

    long removeDevice( Device d, int msgId)
    {
        if( !devices.remove( d.guid, d))
            return CaptureError.ESKT_NOTFOUND;
        postDeviceMessage( msgId, d);
        d.object.Deinitialize();
        SktScanCore opener = d.opener;
        if( opener != null)
            opener.device = null;
        return 0;
    }

    void postDeviceMessage( int msgId, Device d)
    {
        TSktScanObject message = new TSktScanObject();
        message.Msg.MsgID = msgId;
        post( d, message);
    }

    /**
     * The device manager object: the BLE device manager (SktBleDeviceManagerObject, which offers
     * DeviceManager) of the API; none for an API that is not the scan API.
     */
    private SktDeviceObjectInterface newDeviceManager()
    {
        return api instanceof SktScanAPI ? ( (SktScanAPI) api).newBleDeviceManager() : null;
    }

    /**
     * Makes the device manager anew; the one there was goes with its removal. The new one is
     * announced by deviceManagerArrival.
     */
    public long initializeManagerArrival()
    {
        SktScanCore core = api;
        if( !core.open)
            return CaptureError.ESKT_NOTINITIALIZED;
        synchronized( core) {
            if( core.deviceManager != null) {
                core.removeDevice( core.deviceManager, 8);
                core.deviceManager = null;
            }
            SktDeviceObjectInterface object = newDeviceManager();
            if( object == null)
                return CaptureError.ESKT_NOTSUPPORTED;
            long result = object.Initialize( null, 0);
            if( !SktScanErrors.SKTSUCCESS( result))
                return result;
            core.deviceManager = new Device( core.deviceManagerGuid, DEVICE_MANAGER_TYPE, "Device Manager", object);
            core.devices.put( core.deviceManagerGuid, core.deviceManager);
            return 0;
        }
    }

    /**
     * Queues the arrival of the device manager once, making it first when there is none.
     */
    public long deviceManagerArrival()
    {
        if( !api.open)
            return CaptureError.ESKT_NOTINITIALIZED;
        synchronized( api) {
            if( api.deviceManager == null) {
                long result = initializeManagerArrival();
                if( !SktScanErrors.SKTSUCCESS( result))
                    return result;
            }
            if( !api.deviceManager.announced)
                api.postDeviceMessage( 7, api.deviceManager);
            api.deviceManager.announced = true;
            return 0;
        }
    }

    public long deviceManagerRemoval()
    {
        synchronized( api) {
            Device d = api.deviceManager;
            if( d == null)
                return CaptureError.ESKT_NOTFOUND;
            api.deviceManager = null;
            return api.removeDevice( d, 8);
        }
    }

    private DeviceManager manager()
    {
        Device d = api.deviceManager;
        return d != null && d.object instanceof DeviceManager ? (DeviceManager) d.object : null;
    }

    public void closeDeviceManager()
    {
        DeviceManager manager = manager();
        if( manager != null)
            manager.closeDeviceManager();
    }

    public void setAppId( String appId)
    {
        DeviceManager manager = manager();
        if( manager != null)
            manager.setAppId( appId);
    }

    public void resetApp( String appId)
    {
        DeviceManager manager = manager();
        if( manager != null)
            manager.resetApp( appId);
    }

    public long doDiscover( String favoriteId)
    {
        DeviceManager manager = manager();
        return manager == null ? CaptureError.ESKT_NOTSUPPORTED : manager.doDiscover( favoriteId);
    }
}

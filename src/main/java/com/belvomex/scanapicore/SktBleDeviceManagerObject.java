/*
 * Manages Bluetooth LE readers for one app id and reports them to SktScanAPI. The constructor
 * registers data and disconnect callbacks on the shared gatt callback. Each new gatt connection
 * becomes one device interface, or a linked twin pair, which is added to the shared collection and
 * the per-app address list and then announced. Favorites stored through SktScanAPI drive
 * discovery: after every connect or disconnect, computeNextFavorite picks the favorite whose index
 * equals the app's address count, and doDiscover either hands back an already connected reader or
 * starts a scan on the command handler. Initialize must run before use because it creates that
 * handler, and setAppId must run before any per-app lookup. Property answers from the gatt come
 * back through notifyGetSetProperty.
 */
package com.belvomex.scanapicore;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.belvomex.ble.BleConstants;
import com.belvomex.ble.BleHelper;
import com.belvomex.ble.BleTransport;
import com.belvomex.ble.BleUtils;
import com.belvomex.ble.command.CommandHandlerWrapper;
import com.belvomex.ble.command.DiscoverCommand;
import com.belvomex.ble.command.SktBluetoothGattCallback;
import com.belvomex.ble.command.gattCallback.DataCallback;
import com.belvomex.ble.command.gattCallback.DeviceDisconnectCallback;
import com.belvomex.ble.data.Favorite;
import com.belvomex.ble.device.BleDeviceInfo;
import com.belvomex.ble.device.BleDeviceInterface;
import com.belvomex.ble.protocol.BleProtocol;
import com.belvomex.capture.CaptureError;
import com.belvomex.utils.CastUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SktBleDeviceManagerObject extends SktDeviceObjectInterface implements SktScanCore.DeviceManager {
    private final static String TAG = SktBleDeviceManagerObject.class.getSimpleName();
    /**
     * Keys of the JSON object built by notifyDeviceDiscovered: the reader's name, the unique id
     * generated from its Bluetooth address, and the advertised service UUID as text.
     */
    private final static String DEVICE_DISCOVERED_KEY_NAME = "name";
    private final static String DEVICE_DISCOVERED_KEY_IDENTIFIER_UUID = "identifierUUID";
    private final static String DEVICE_DISCOVERED_KEY_SERVICE_UUID = "serviceUUID";
    /**
     * Position of the status byte in a theme read reply; the theme bytes start right after it, at
     * index 5.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final static int GET_THEME_RESPONSE_STATUS_BYTE = 4;
    /**
     * Status byte value that marks a theme read as successful; any other value leaves the event
     * without theme data.
     */
    private final static byte GET_THEME_RESPONSE_STATUS_SUCCESS = 0;
    /**
     * A theme reply must be exactly this long. With the status at index 4, only bytes 5, 6 and 7
     * remain, so the copy loop fills an array of THEME_COUNT (3) entries exactly.
     */
    private final static int GET_THEME_RESPONSE_LENGTH = 8;
    private final static int THEME_COUNT = 3;

    /**
     * Advertised service UUID per Bluetooth address, written through setAdvertisementUuid and read
     * when a reader connects or when its data characteristics are chosen; an address never set
     * yields null.
     */
    private Map<String, ParcelUuid> mAdvertisementMap = new HashMap<>();

    /**
     * Holds every interface created here, both halves of a twin pair included. The synchronized
     * wrapper covers single calls; the loops below iterate over a copy taken under its lock.
     */
    private Collection<BleDeviceInterface> mConnectedBleDevices;
    /**
     * The single app id used for every per-app lookup here. setAppId must run before any connect,
     * disconnect or discovery, because those fetch mClientDevicesMap with this key and use the
     * list without a null check.
     */
    private String mAppId;
    private SktScanAPI mSktScanAPI;
    /**
     * Given an empty list per app in setAppId.
     */
    private Map<String,ArrayList<String>> mClientFavoritesMap; //key is AppId
    /**
     * Maps an app id to the Bluetooth addresses of the interfaces added for it. A twin pair shares
     * one gatt, so its address appears twice and counts twice in computeNextFavorite.
     */
    private Map<String,ArrayList<String>> mClientDevicesMap; // key is AppId
    /**
     * Null until Initialize, so Deinitialize, SetProperty and doDiscover depend on Initialize
     * having run first.
     */
    private CommandHandlerWrapper mCommandHandlerWrapper ;

    /**
     * Registered with the shared gatt callback in the constructor; every disconnect it reports
     * goes to bleDeviceDisconnected.
     */
    DeviceDisconnectCallback mDeviceDisconnectCallback = new DeviceDisconnectCallback() {
        @Override
        public void onDeviceDisconnected(BluetoothGatt gatt) {
            bleDeviceDisconnected(gatt);
        }
    };

    /**
     * Finds the device object by the gatt device's name, locks it, passes the bytes to its
     * protocol and unlocks it. When no object carries that name, the data is dropped.
     */
    DataCallback mDataCallback = new DataCallback() {
        @Override
        public void onDataReceived(BluetoothGatt gatt, byte[] data) {
            SktDeviceObjectInterface[] pDeviceObjectArray = new SktDeviceObjectInterface[1];
            long lError = getSktScanAPI().retrieveAndLockDeviceObjectFromName(gatt.getDevice().getName(), pDeviceObjectArray);
            if (CaptureError.SKTSUCCESS(lError)) {
                BleDeviceInterface bdi = (BleDeviceInterface) pDeviceObjectArray[0].m_pDeviceInterface;
                ((BleProtocol) bdi.m_pProtocol).addDecodedData(data);
                pDeviceObjectArray[0].Unlock();
            }
        }
    };

    /**
     * The collections are synchronized and both callbacks are registered here, so gatt events
     * reach this object even before Initialize runs.
     */
    public SktBleDeviceManagerObject(SktScanAPI sktScanAPI){
        super();
        mSktScanAPI = sktScanAPI;
        mConnectedBleDevices = Collections.synchronizedCollection(new ArrayList<BleDeviceInterface>());
        mClientFavoritesMap = Collections.synchronizedMap(new HashMap<String,ArrayList<String>>());
        mClientDevicesMap = Collections.synchronizedMap(new HashMap<String,ArrayList<String>>());
        SktBluetoothGattCallback.getSktBluetoothGattCallback().registerDataCallback(mDataCallback);
        SktBluetoothGattCallback.getSktBluetoothGattCallback().registerDisconnectCallBack(mDeviceDisconnectCallback);
    }

    @Override
    public long Initialize(String appId, long lPollingPeriod) {
        long lError = super.Initialize(appId, lPollingPeriod);

        // The handler is fetched and started before the error check because Deinitialize calls
        // stopDiscoverTask on it; if the field were still null, the cleanup after a failed base
        // Initialize would throw.
        mCommandHandlerWrapper = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
        mCommandHandlerWrapper.startHandler();

        if(!CaptureError.SKTSUCCESS(lError)){
            Deinitialize();
        }

        return lError;
    }

    @Override
    public long SetProperty(TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent, TSktScanObject[] pReturnedScanObjectArray) {
        Log.d(TAG, "DeviceManager : SetProperty propId : " + pScanObject.getProperty().getID());
        int propId = pScanObject.Property.ID;
        long lError = 0;
        // favorite property
        if(propId == 328193) {
            // The property string holds the favorite value; an empty string clears it.
            String deviceMac = pScanObject.Property.String.m_Value;

            // Location access is checked only when a favorite is set, so clearing the favorite
            // works without that permission.
            if(!"".equals(deviceMac)) {
                lError = getSktScanAPI().canAccessLocation();
                if (!CaptureError.SKTSUCCESS(lError)) {
                    return lError;
                }
            }

            // The record is stored for the current app id, and the reply below is built only when
            // storing succeeds.
            Favorite favorite = new Favorite(0, mAppId, deviceMac);
            lError = mSktScanAPI.updateFavorite(favorite);

            if(CaptureError.SKTSUCCESS(lError)){

                // The reply uses message id 4, the same id notifyGetSetProperty gives SET answers,
                // and it echoes the caller's context and the favorite string.
                pReturnedScanObjectArray[0] = new TSktScanObject();
                pReturnedScanObjectArray[0].Msg.MsgID = 4;
                pReturnedScanObjectArray[0].Msg.Result = 0;
                pReturnedScanObjectArray[0].Property.Context = pScanObject.Property.Context;
                pReturnedScanObjectArray[0].Property.ID = 328193;
                pReturnedScanObjectArray[0].Property.Type = 0;
                pReturnedScanObjectArray[0].Property.String.m_Value = deviceMac;

                bSent.setValue(true);

                // A non-empty favorite starts discovery for it (or reuses a connected reader)
                // right away; an empty one stops any running discover task.
                if(!"".equals(deviceMac)) {
                    doDiscover(deviceMac);

                } else {
                    mCommandHandlerWrapper.stopDiscoverTask();
                }
            }
        } else if (propId == 1245696) {
            // manual discovery command
            if(mCommandHandlerWrapper.isAutoDiscoveryInProgress()) {
                // While automatic discovery runs, a manual request is refused with -95 and no
                // reply object is filled in.
                return -95;
            }
            // The property's Ulong value is passed to the handler as given.
            mCommandHandlerWrapper.manualDiscoveryCommand(pScanObject.Property.Ulong);

            if(CaptureError.SKTSUCCESS(0)){
                // The reply carries message id 4, the caller's context and property id 1245696
                // with type 0; lError stays 0 on this path.
                pReturnedScanObjectArray[0] = new TSktScanObject();
                pReturnedScanObjectArray[0].Msg.MsgID = 4;
                pReturnedScanObjectArray[0].Msg.Result = 0;
                pReturnedScanObjectArray[0].Property.Context = pScanObject.Property.Context;
                pReturnedScanObjectArray[0].Property.ID = 1245696;
                pReturnedScanObjectArray[0].Property.Type = 0;
                bSent.setValue(true);
            }
        }

        // Any other property id falls through with 0 and no reply, and bSent is left unchanged.
        return lError;
    }

    @Override
    public long GetProperty(TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent, TSktScanObject[] pReturnedScanObjectArray) {
        Log.d(TAG, "GetProperty pScanObj propId : " + pScanObject.getProperty().getID());
        long lError = 0;
        // favorite property
        if (pScanObject.Property.ID == 328193) {
            // The stored favorite string is sent back with message id 5, which matches the GET
            // answers built in notifyGetSetProperty.
            String favoriteIdentifier = getFavorite(mAppId);

            pReturnedScanObjectArray[0] = new TSktScanObject();
            pReturnedScanObjectArray[0].Property.Context = pScanObject.Property.Context;

            pReturnedScanObjectArray[0].Msg.MsgID = 5;
            pReturnedScanObjectArray[0].Msg.Result = 0;

            pReturnedScanObjectArray[0].Property.ID = 328193;
            pReturnedScanObjectArray[0].Property.Type = 5;

            pReturnedScanObjectArray[0].Property.String.m_Value = favoriteIdentifier;

            bSent.setValue(true);

            Log.d(TAG, ":: favorite : " + favoriteIdentifier);
        } else if (pScanObject.Property.ID == 5308930) {
            // device unique id property

            String guid = pScanObject.Property.String.m_Value;

            SktDeviceObjectInterface[] lpDeviceObjectArray = new SktDeviceObjectInterface[1];

            // The property string carries the device guid. The object found is locked, and it is
            // unlocked only after the reply has been built.
            lError = getSktScanAPI().RetrieveAndLockDeviceObjectFromDeviceGuid(guid, lpDeviceObjectArray);

            if(!CaptureError.SKTSUCCESS(lError)) {
                Log.d(TAG, "GetProperty : device not found");
                // Any lookup failure is reported as ESKT_NOTFOUND instead of the original error.
                lError = CaptureError.ESKT_NOTFOUND;
            } else {
                // The interface is found again by name among the connected interfaces, and its
                // Bluetooth address feeds generateDeviceUniqueId for the reply.
                BleDeviceInterface bleDeviceInterface =
                        getConnectedDeviceByName(lpDeviceObjectArray[0].GetDeviceInterface().GetDeviceName());

                pReturnedScanObjectArray[0] = new TSktScanObject();
                pReturnedScanObjectArray[0].Property.Context = pScanObject.Property.Context;
                pReturnedScanObjectArray[0].Msg.MsgID = 5;
                pReturnedScanObjectArray[0].Msg.Result = 0;
                pReturnedScanObjectArray[0].Property.ID = 5308930;
                pReturnedScanObjectArray[0].Property.Type = 5;

                pReturnedScanObjectArray[0].Property.String.m_Value = SktScanAPI.generateDeviceUniqueId(bleDeviceInterface.getBluetoothAddress());

                bSent.setValue(true);
                lpDeviceObjectArray[0].Unlock();
            }
        }
        return lError;
    }

    @Override
    public long Deinitialize() {
        mCommandHandlerWrapper.stopDiscoverTask();
        // The disconnect requests go through the handler. The list bookkeeping happens later, in
        // bleDeviceDisconnected, when the shared callback reports each disconnect.
        disconnectDevice();
        SktBluetoothGattCallback.getSktBluetoothGattCallback().unRegisterDataCallback(mDataCallback);

        return super.Deinitialize();
    }

    public long Close(){
        return super.Close();
    }

    /**
     * This overload has no echo characteristic, so the reader is classified through
     * BleUtils.getBleDeviceInfo. It returns 0 even when the other overload rejects a null gatt.
     */
    public long bleDeviceDidConnect(final BluetoothGatt gatt){
        bleDeviceDidConnect(gatt, null);
        return 0;
    }

    /**
     * Classifies the connected reader, creates its interface or twin pair, lists and announces it,
     * then chains discovery to the next favorite. It returns ESKT_BLEGATT only for a null gatt and
     * 0 otherwise.
     */
    public long bleDeviceDidConnect(final BluetoothGatt gatt, final BluetoothGattCharacteristic echoChar){

        Log.d(TAG, "bleDeviceDidConnect " + gatt);

        if(gatt == null) {
            return CaptureError.ESKT_BLEGATT;
        }

        if(echoChar != null) {
            byte[] echoValue = echoChar.getValue();
            BleProtocol.printIncomingData("Echo : ", echoValue );

            // Bytes 3 and 4 of the echo value form a 16-bit code with byte 3 high: bytes 0x12 and
            // 0x34 give 0x1234. Reading index 4 requires at least five bytes.
            char echoCode = (char) (((char) echoValue[ 3 ] << 8) | (char) echoValue[ 4 ]);

            // The branch depends on the UUID recorded for this address. When that UUID is null or
            // matches neither open service, no interface is created, but the next favorite is
            // still looked up below.
            ParcelUuid uuid = getAdvertisementUuid(gatt.getDevice().getAddress());

            Log.d(TAG, "bleDeviceDidConnect  uuid = " + uuid);
            if( BleConstants.MONOFUNCTION_OPEN_SERVICEUUID.equals(uuid) ) {
                // NFC or Barcode Reader
                BleDeviceInfo deviceInfo;

                // An unrecognized code still yields an NFC reader with type 329761, so the
                // connection is announced rather than dropped.
                switch (echoCode) {
                    case '\uc007':
                        Log.d(TAG, "Echo : bleDeviceDidConnect : found S550 ");
                        deviceInfo = new BleDeviceInfo(327702L);
                        deviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                        break;
                    case '\uf90c':
                        Log.d(TAG, "Echo : bleDeviceDidConnect : found S320 ");
                        deviceInfo = new BleDeviceInfo(327964L);
                        deviceInfo.setReaderType(BleDeviceInfo.ReaderType.BARCODE);
                        break;
                    default:
                        Log.d(TAG, "Echo : bleDeviceDidConnect : unknown mono ble device ");
                        deviceInfo = new BleDeviceInfo(329761L);
                        deviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                }

                notifyNewDevice(deviceInfo, gatt);
            } else if( BleConstants.MULTIFUNCTION_OPEN_SERVICEUUID.equals(uuid) ) {
                BleDeviceInfo deviceInfo;
                BleDeviceInfo twinDeviceInfo;

                // Both infos point at each other before notifyNewTwinDevice builds the pair; an
                // unknown code gets the same NFC and barcode split.
                switch (echoCode) {
                    case '\uf60b':
                        Log.d(TAG, "Echo : bleDeviceDidConnect : found S370 ");
                        deviceInfo = new BleDeviceInfo(329243L);
                        deviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                        twinDeviceInfo = new BleDeviceInfo(327963L);
                        twinDeviceInfo.setReaderType(BleDeviceInfo.ReaderType.BARCODE);
                        deviceInfo.setTwinDeviceInfo(twinDeviceInfo);
                        twinDeviceInfo.setTwinDeviceInfo(deviceInfo);
                        break;

                    default:
                        Log.d(TAG, "Echo : bleDeviceDidConnect : unknown multi ble device ");
                        deviceInfo = new BleDeviceInfo(329761L);
                        deviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                        twinDeviceInfo = new BleDeviceInfo(329761L);
                        twinDeviceInfo.setReaderType(BleDeviceInfo.ReaderType.BARCODE);
                        deviceInfo.setTwinDeviceInfo(twinDeviceInfo);
                        twinDeviceInfo.setTwinDeviceInfo(deviceInfo);
                }
                notifyNewTwinDevice(deviceInfo, twinDeviceInfo, gatt);
            }
        } else {
            // Without an echo value, the reader is identified from the gatt itself. Type 327701
            // gets its own info, and anything else falls back to 329761; both are set up as NFC.
            if (BleUtils.getBleDeviceInfo(gatt) == 327701) {
                BleDeviceInfo bleDeviceInfo = new BleDeviceInfo(327701L);
                bleDeviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                notifyNewDevice(bleDeviceInfo, gatt);
            } else {
                Log.d(TAG, "Echo : bleDeviceDidConnect : unknown socket ble device ");
                BleDeviceInfo bleDeviceInfo = new BleDeviceInfo(329761L);
                bleDeviceInfo.setReaderType(BleDeviceInfo.ReaderType.NFC);
                notifyNewDevice(bleDeviceInfo, gatt);
            }
        }

        // Discovery chains from here: after each connection, the favorite whose index equals the
        // app's address count is searched next, until that count reaches the number of favorites.
        String favoriteIdentifier = computeNextFavorite();

        if(favoriteIdentifier != null) {
            doDiscover(favoriteIdentifier);
        }

        return 0;
    }

    @SuppressLint("MissingPermission")
    public long bleDeviceDisconnected(BluetoothGatt gatt){
        Log.d(TAG, "bleDeviceDisconnected " + gatt);

        long error;
        SktDeviceObjectInterface[] pDeviceObjectArray = new SktDeviceObjectInterface[1];
        // The device object is found by the gatt device's name. If none is registered, only the
        // gatt is closed and discovery continues.
        error = getSktScanAPI().retrieveAndLockDeviceObjectFromName(gatt.getDevice().getName(), pDeviceObjectArray);

        if (CaptureError.SKTSUCCESS(error)) {
            BleDeviceInterface bdi = (BleDeviceInterface) pDeviceObjectArray[0].m_pDeviceInterface;
            // Removal is announced for the interface and, through the transport link, for its
            // twin. Both are taken off the lists, which removes the pair's two address entries
            // together.
            getSktScanAPI().NotifyDeviceRemoval(bdi);
            removeDeviceFromList(bdi);

            BleTransport transport = (BleTransport) bdi.GetTransport();
            if (transport.getTwinBleTransport() != null) {
                Log.d(TAG, "remove twin");
                BleDeviceInterface twinBdi = (BleDeviceInterface) transport.getTwinBleTransport().getSktDeviceInterface();
                getSktScanAPI().NotifyDeviceRemoval(twinBdi);
                removeDeviceFromList(twinBdi);
            } else {
                Log.d(TAG, "No twin");
            }
            pDeviceObjectArray[0].Unlock();
        }

        // The gatt is disconnected on every path, whether or not a device object was found.
        new BleHelper().disconnectGatt(gatt);

        // With fewer addresses, an earlier index is chosen: with three favorites and one address
        // left, favorites.get(1) is searched next.
        String favoriteId = computeNextFavorite();

        if (favoriteId != null) {
            doDiscover(favoriteId);
        }

        // Returns the lookup error, so a reader with no registered object is reported as not found
        // even though its gatt was closed.
        return error;
    }


    /**
     * Makes this app current and gives it empty address and favorite lists, replacing any lists
     * already held for that id.
     */
    public void setAppId(String appId){
        mAppId = appId;
        mClientDevicesMap.put(appId, new ArrayList<String>());
        mClientFavoritesMap.put(appId, new ArrayList<String>());
    }

    /**
     * Clears only the app's address list. Favorites and connected interfaces stay, so doDiscover
     * can later hand those interfaces back without a new scan.
     */
    public void resetApp(String appId) {
        mClientDevicesMap.put(appId, new ArrayList<String>());
    }

    /**
     * Announces removal of each connected interface, iterating a copy. It neither disconnects the
     * gatt nor changes the lists.
     */
    public void closeDeviceManager(){
        //send device notify closed
        if(mConnectedBleDevices.size() > 0){
            for(BleDeviceInterface bdi : new ArrayList<>(mConnectedBleDevices)){
                getSktScanAPI().NotifyDeviceRemoval(bdi);
            }
        }
    }

    public long doDiscover(String favoriteId) {
        Log.d(TAG, "doDiscover : " + favoriteId);
        long errorCode = 0;

        // SDK 21 and below stop here with ESKT_NOTSUPPORTED, which is reported through notifyError
        // at the end.
        if(Build.VERSION.SDK_INT <= 21) {
            Log.e(TAG, "***** Android version is less than 21. BLE not supported *****");
            errorCode = CaptureError.ESKT_NOTSUPPORTED;
        }

        if(CaptureError.SKTSUCCESS(errorCode)) {
            errorCode = getSktScanAPI().canAccessLocation();
            if (!CaptureError.SKTSUCCESS(errorCode)) {
                Log.e(TAG, "***** Location permission is not granted. Do not start auto-discovery *****");
            }
        }

        if(CaptureError.SKTSUCCESS(errorCode)) {
            // A null or empty favorite returns success quietly, without notifyError.
            if( favoriteId == null || favoriteId.isEmpty() || "".equalsIgnoreCase(favoriteId) ){
                Log.e(TAG, "***** Favorite is set to empty. Do not start auto-discovery *****");
                return errorCode;
            }

            // The app's stored favorite string is split by BleUtils.getFavoriteList. Its size and
            // the address count decide between reusing a reader and scanning.
            List<String> favorites = BleUtils.getFavoriteList(getFavorite(mAppId));
            ArrayList<String> connectedDevices = mClientDevicesMap.get(mAppId);

            Log.d(TAG, "connectedDevicesList : "  + connectedDevices);
            Log.d(TAG, "favoritesList : " + favorites);
            Log.d(TAG, "connectedDevicesList : "  + connectedDevices.size());
            Log.d(TAG, "favoritesList : " + favorites.size());

            // A specific id forces the reuse check below. With "*", discovery stops once the app
            // has as many addresses as favorites, for example two favorites and two addresses.
            boolean bCheckForConnectedDevices = !( "".equals(favoriteId) || "*".equals(favoriteId));
            if (bCheckForConnectedDevices) {
                Log.d(TAG, "Look for the unique id in connected devices before scanning for it");
            }
            else if (connectedDevices.size() == favorites.size()) {
                Log.d(TAG, "All favorites are served. Do not start auto discovery");
                return errorCode;
            }

            Log.d(TAG, "mConnectedBleDevices : " + mConnectedBleDevices.size());
            // Reuse applies only when some connected interface is missing from the app's list, for
            // example after resetApp emptied the list while readers stayed connected.
            if (connectedDevices.size() < mConnectedBleDevices.size()) {
                Iterator<BleDeviceInterface> it = new ArrayList<>(mConnectedBleDevices).iterator();
                while (it.hasNext()) {
                    BleDeviceInterface bdi = it.next();
                    // Interfaces already in the app's list are skipped. With a specific favorite,
                    // only the interface whose generated unique id equals it qualifies; "*" takes
                    // the first unlisted one.
                    String address = bdi.getBluetoothGatt().getDevice().getAddress();
                    if (!connectedDevices.contains(address)) {
                        if (bCheckForConnectedDevices) {
                            String BLEUniqueID = SktScanAPI.generateDeviceUniqueId(address);
                            if (!favoriteId.equals(BLEUniqueID)) {
                                continue;
                            }
                        }

                    /*
                    FIXME : We will need to know what connected device belong to which API so we won't send same connected device to multiple apps.
                     */
                        Log.d(TAG, "Returning a already connected device. Do not start autodiscovery");
                        // The reused interface and its twin are announced again and scanning is
                        // skipped; the app's address list is not updated here.
                        getSktScanAPI().notifyNewBleDeviceArrival(bdi);
                        BleTransport bleTransport = (BleTransport) bdi.m_pProtocol.m_pTransport;
                        if (bleTransport.getTwinBleTransport() != null) {
                            BleDeviceInterface twinBdi = (BleDeviceInterface) bleTransport.getTwinBleTransport().getSktDeviceInterface();
                            getSktScanAPI().notifyNewBleDeviceArrival(twinBdi);
                        }
                        return errorCode;
                    }
                }
            }
            Log.d(TAG, "Discover device for favorite = " + favoriteId);
            // No connected reader matched, so a discover command for this favorite is built and
            // started on the handler.
            DiscoverCommand discoverCommand = mCommandHandlerWrapper.discoverCommand(favoriteId);
            mCommandHandlerWrapper.startDiscoverTask(discoverCommand);
        }

        // Failures from the version or location checks are both returned and pushed to the app
        // through notifyError.
        if(!CaptureError.SKTSUCCESS(errorCode)) {
            Log.e(TAG, "Error starting discovery : errorCode = " + errorCode);
            getSktScanAPI().notifyError(errorCode);
        }

        return errorCode;
    }


    /**
     * Chooses data characteristics by the address's advertised UUID: a read characteristic for the
     * D600 service, or a read and a write characteristic for either open service. The list holds
     * the read one first, then the write one, skipping nulls; an unknown UUID gives an empty list.
     */
    public List<BluetoothGattCharacteristic> getDataCharacteristic(BluetoothGatt gatt){
        List <BluetoothGattService> serviceList = gatt.getServices();
        BluetoothGattCharacteristic readChar = null;
        BluetoothGattCharacteristic writeChar = null;
        List <BluetoothGattCharacteristic> dataCharList = new ArrayList<>();
        Iterator <BluetoothGattService> it = serviceList.iterator();

        // The branch depends only on the address's UUID, and the lookup searches every service
        // itself. The loop breaks at the first non-null service once the UUID matches; otherwise
        // it just runs through the list.
        while(it.hasNext()){
            BluetoothGattService service = it.next();

            if(service == null){
                continue;
            }

            ParcelUuid advertisementUuid = getAdvertisementUuid(gatt.getDevice().getAddress());

            if( BleConstants.D600_SERVICE_PARCEL_UUID.equals(advertisementUuid) ) {
                readChar = findBluetoothGattCharacteristic(gatt, BleConstants.D600_DATA_CHARACTERISTIC_UUID);
                break;
            } else if(BleConstants.MONOFUNCTION_OPEN_SERVICEUUID.equals(advertisementUuid) || BleConstants.MULTIFUNCTION_OPEN_SERVICEUUID.equals(advertisementUuid) ){
                readChar = findBluetoothGattCharacteristic(gatt, BleConstants.S550_DIRECT_EVENT_CHARACTERISTIC);
                writeChar = findBluetoothGattCharacteristic(gatt, BleConstants.S550_DIRECT_RESPONSE_CHARACTERISTIC);
                break;
            }
        }

        if(readChar != null){
            dataCharList.add(readChar);
        }

        if(writeChar != null){
            dataCharList.add(writeChar);
        }

        return dataCharList;
    }

    @SuppressLint("MissingPermission")
    public long notifyDeviceDiscovered(BluetoothDevice device, ParcelUuid uuid) {
        Log.d(TAG, "notifyDeviceDiscovered");
        TSktScanObject event = new TSktScanObject();
        event.Msg.MsgID = 6;
        event.Msg.Event.ID = 7;

        Map<String,String> map = new HashMap<>();
        map.put(DEVICE_DISCOVERED_KEY_NAME, device.getName());
        map.put(DEVICE_DISCOVERED_KEY_IDENTIFIER_UUID, SktScanAPI.generateDeviceUniqueId(device.getAddress()));
        map.put(DEVICE_DISCOVERED_KEY_SERVICE_UUID, uuid.toString());
        Log.d(TAG, "notifyDeviceDiscovered : name = " + device.getName());
        event.Msg.Event.Data.String.m_Value = new JSONObject(map).toString();

        getSktScanAPI().AddIntoQueue(event);

        return 0;
    }

    /**
     * Queues event 8 under message 6 to mark the end of a discovery run.
     */
    public long notifyDiscoveryEnd() {
        Log.d(TAG,"notifyDiscoveryEnd");
        TSktScanObject event = new TSktScanObject();

        event.Msg.MsgID = 6;
        event.Msg.Event.ID = 8;

        getSktScanAPI().AddIntoQueue(event);

        return 0;
    }

    @SuppressLint("MissingPermission")
    public long notifyGetSetProperty(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final SktScanTypes.TSktScanProperty property, final BleConstants.PropertyUpdateType updateType, long sentDeviceType) {
        Log.d(TAG, "notifyGetSetProperty");
        long error;
        int propId = property.getID();

        byte[] value = null;
        if(characteristic != null) {
            value = characteristic.getValue();
        }
        BleProtocol.printIncomingData(TAG, value);

        TSktScanObject event = new TSktScanObject();

        // GET answers use message id 5 and SET answers use 4, matching the replies built in
        // GetProperty and SetProperty.
        switch (updateType) {
            case GET:
                event.Msg.MsgID = 5;
                break;
            case SET:
                event.Msg.MsgID = 4;
                break;
        }
        // A read that failed comes without its characteristic and is answered with the GATT error.
        event.Msg.Result = characteristic == null && updateType == BleConstants.PropertyUpdateType.GET ? CaptureError.ESKT_BLEGATT : 0;

        event.Property.Context = property.getContext();
        event.Property.ID = propId;

        SktDeviceObjectInterface[] lpDeviceObjectArray = new SktDeviceObjectInterface[1];
        error = getSktScanAPI().retrieveAndLockDeviceObjectFromName(gatt.getDevice().getName(), lpDeviceObjectArray);
        // A reader removed already (a disconnect) is not found; its answer still goes out.
        BleDeviceInterface bleDeviceInterface = CaptureError.SKTSUCCESS(error) ? (BleDeviceInterface) lpDeviceObjectArray[0].m_pDeviceInterface : null;
        switch ( propId ){
            case 1179653:
            case 4456451:
                // For these two ids, the caller's property object is sent back whole, replacing
                // the context and id set above.
                event.Property = property;
                break;
            case 65536:
                // firmware version
                event.Property.Type = 6;
                if(CaptureError.SKTSUCCESS(error) && value != null) {
                    ((BleProtocol) bleDeviceInterface.m_pProtocol).translateFirmwareVersion(value, event);
                }
                break;
            case 65803:
                // The characteristic bytes are converted to one long through CastUtils.byteToLong.
                event.Property.Type = 3;
                event.Property.Ulong = CastUtils.byteToLong(value);
                break;
            case 262429: {
                // theme
                if (updateType == BleConstants.PropertyUpdateType.GET && value != null
                        && value.length == GET_THEME_RESPONSE_LENGTH
                        && value[GET_THEME_RESPONSE_STATUS_BYTE] == GET_THEME_RESPONSE_STATUS_SUCCESS) {
                    event.Property.Type = 4;
                    char themes[] = new char[THEME_COUNT];
                    int j = 0;
                    for (int i = GET_THEME_RESPONSE_STATUS_BYTE + 1; i < value.length; i++) {
                        themes[j++] = (char) value[i];
                    }
                    event.Property.Array.pData = themes;
                    event.Property.Array.Size = THEME_COUNT;
                }
                break;
            }
            default:
                Log.d(TAG, "Unknown property id");
                break;
        }

        if(CaptureError.SKTSUCCESS(error)){
            // One pending property is removed. lbFound starts as true for GET and false for SET.
            SktScanTypes.TSktScanInteger lCount = new SktScanTypes.TSktScanInteger(1);
            SktScanTypes.TSktScanBoolean lbFound = new SktScanTypes.TSktScanBoolean(updateType == BleConstants.PropertyUpdateType.GET);

            Log.d(TAG, "bleDeviceInterface device type : " + bleDeviceInterface.GetDeviceType() + " : sent device type : " + sentDeviceType);
            // Both halves of a twin pair share the gatt whose name was looked up, so the device
            // type sent with the request decides whether this interface or its twin holds the
            // pending property.
            if(bleDeviceInterface.GetDeviceType() == sentDeviceType) {
                bleDeviceInterface.RemoveLastPropertySent(property, lCount, lbFound);
            } else {
                BleTransport bleTransport = (BleTransport)  bleDeviceInterface.GetTransport();
                if(bleTransport.getTwinBleTransport() != null) {
                    BleDeviceInterface twinDevice = (BleDeviceInterface) bleTransport.getTwinBleTransport().getSktDeviceInterface();
                    twinDevice.RemoveLastPropertySent(property, lCount, lbFound);
                }
            }
            lpDeviceObjectArray[0].Unlock();
        }

        // The event is delivered even when the device was not found, so the app still gets an
        // answer.
        getSktScanAPI().notifyGetProperty(event);
        return error;
    }

    /**
     * Stored per address; a later call for the same address replaces the value.
     */
    public void setAdvertisementUuid(String address, ParcelUuid uuid) {
        mAdvertisementMap.put(address, uuid);
    }

    public ParcelUuid getAdvertisementUuid(String address) {
        return mAdvertisementMap.get(address);
    }

    /**
     * Searches every service. The break leaves only the inner loop, so when several services hold
     * the UUID the last match is returned; the result is null when none does.
     */
    private BluetoothGattCharacteristic findBluetoothGattCharacteristic(BluetoothGatt gatt, UUID uuid) {
        BluetoothGattCharacteristic found = null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (uuid.equals(characteristic.getUuid())) {
                    found = characteristic;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Asks the handler to disconnect the gatt of each interface, iterating a copy. A twin pair's
     * shared gatt is requested twice.
     */
    private void disconnectDevice() {
        Log.d(TAG, "disconnectDevice " + mConnectedBleDevices.size());

        Iterator<BleDeviceInterface> iterator = new ArrayList<>(mConnectedBleDevices).iterator();
        while(iterator.hasNext()) {
            BleDeviceInterface bdi = iterator.next();
            mCommandHandlerWrapper.disconnectDevice(bdi.getBluetoothGatt());
        }
    }

    /**
     * Each half of a twin pair gets its own interface on its own transport, but both hold the same
     * gatt.
     */
    private BleDeviceInterface getDeviceInterface(BleDeviceInfo bleDeviceInfo, BleTransport bleTransport, BluetoothGatt gatt) {
        BleDeviceInterface bleDeviceInterface = new BleDeviceInterface(3, bleTransport);
        //on trouve un protocol pour gérer la data.
        bleDeviceInterface.WriteDeviceName(bleDeviceInfo.getDeviceName(), bleDeviceInfo.getDeviceName().length());
        bleDeviceInterface.SetDeviceType(bleDeviceInfo.getType());
        bleDeviceInterface.m_pProtocol = bleDeviceInterface.instantiateProtocol(bleTransport, getSktScanAPI());
        bleDeviceInterface.setBluetoothGatt(gatt);

        return bleDeviceInterface;
    }

    /**
     * Updates the global collection and the app's address list together, because doDiscover and
     * computeNextFavorite compare their sizes.
     */
    private void addDeviceToList(BleDeviceInterface bdi) {
        mConnectedBleDevices.add(bdi);
        mClientDevicesMap.get(mAppId).add(bdi.getBluetoothGatt().getDevice().getAddress());
    }

    /**
     * ArrayList.remove drops a single matching address, so a twin pair needs two calls to clear
     * both of its entries.
     */
    private void removeDeviceFromList(BleDeviceInterface bdi) {
        mConnectedBleDevices.remove(bdi);
        String address = bdi.getBluetoothGatt().getDevice().getAddress();
        mClientDevicesMap.get(mAppId).remove(address);
    }

    private String getFavorite(String appId) {
        return getSktScanAPI().retrieveFavoriteForApp(appId);
    }

    /**
     * For favorites [A, B, C] and one address, the result is B; with three or more addresses it is
     * null, which ends the chain.
     */
    private String computeNextFavorite() {
        List<String> favorites = BleUtils.getFavoriteList(getFavorite(mAppId));
        List<String> connectedDevices = mClientDevicesMap.get(mAppId);

        int idx= connectedDevices.size() ;
        String favorite = null;
        if ( idx < favorites.size() ) {
            favorite = favorites.get(idx);
        }

        Log.d(TAG, "computeNextFavorite : nextFavorite = " + favorite);
        return favorite;
    }

    /**
     * The transport gets its info and this manager, the interface is built on it, and then the
     * transport is pointed back at the interface. Only after that is the interface listed and
     * announced.
     */
    private void notifyNewDevice(BleDeviceInfo bleDeviceInfo, BluetoothGatt gatt) {
        Log.d(TAG, "notifyNewDevice " +  bleDeviceInfo.getDeviceName());
        bleDeviceInfo.initializeWithGatt(gatt);

        BleTransport bleTransport = new BleTransport();
        bleTransport.setBleDeviceInfo(bleDeviceInfo);
        bleTransport.setSktDeviceManagerObject(this);

        BleDeviceInterface bleDeviceInterface = getDeviceInterface(bleDeviceInfo, bleTransport, gatt);
        bleTransport.setSktDeviceInterface(bleDeviceInterface);

        addDeviceToList(bleDeviceInterface);
        getSktScanAPI().notifyNewBleDeviceArrival(bleDeviceInterface);
    }

    /**
     * Device types are set after initializeWithGatt, the same way for known and unknown echo
     * codes. The two transports are linked to each other before either interface is built.
     */
    private void notifyNewTwinDevice(BleDeviceInfo bleDeviceInfo, BleDeviceInfo twinBleDeviceInfo, BluetoothGatt gatt) {
        bleDeviceInfo.initializeWithGatt(gatt);
        bleDeviceInfo.setDeviceType(329243L);
        BleTransport bleTransport = new BleTransport();
        bleTransport.setBleDeviceInfo(bleDeviceInfo);
        bleTransport.setSktDeviceManagerObject(this);

        twinBleDeviceInfo.initializeWithGatt(gatt);
        twinBleDeviceInfo.setDeviceType(327963L);
        BleTransport twinBleTransport = new BleTransport();
        twinBleTransport.setBleDeviceInfo(twinBleDeviceInfo);
        twinBleTransport.setSktDeviceManagerObject(this);

        bleTransport.setTwinBleTransport(twinBleTransport);
        twinBleTransport.setTwinBleTransport(bleTransport);

        BleDeviceInterface bleDeviceInterface = getDeviceInterface(bleDeviceInfo, bleTransport, gatt);
        bleTransport.setSktDeviceInterface(bleDeviceInterface);

        BleDeviceInterface twinBleDeviceInterface = getDeviceInterface(twinBleDeviceInfo, twinBleTransport, gatt);
        twinBleTransport.setSktDeviceInterface(twinBleDeviceInterface);

        // The main interface is listed and announced before its twin.
        addDeviceToList(bleDeviceInterface);
        getSktScanAPI().notifyNewBleDeviceArrival(bleDeviceInterface);

        addDeviceToList(twinBleDeviceInterface);
        getSktScanAPI().notifyNewBleDeviceArrival(twinBleDeviceInterface);
    }

    /**
     * Matches names without regard to case and returns the first match in insertion order over a
     * copy, or null when no name matches.
     */
    private BleDeviceInterface getConnectedDeviceByName(String name)
    {
        Iterator<BleDeviceInterface> iterator = new ArrayList<>(mConnectedBleDevices).iterator();
        while(iterator.hasNext()) {
            BleDeviceInterface bdi = iterator.next();

            if (bdi.GetDeviceName().equalsIgnoreCase(name)) {
                return bdi;
            }
        }
        return null;
    }

    public SktScanAPI getSktScanAPI(){ return mSktScanAPI; }
}

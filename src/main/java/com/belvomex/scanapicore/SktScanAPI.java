package com.belvomex.scanapicore;

import android.content.Context;

import com.belvomex.ble.data.CaptureDatabase;
import com.belvomex.ble.data.Favorite;
import com.belvomex.ble.data.FavoriteDaoWrapper;
import com.belvomex.ble.device.BleDeviceInterface;
import com.belvomex.ble.protocol.SktScanDataSourceID;
import com.belvomex.bluetoothLowEnergy.SktBluetoothManager;
import com.belvomex.capture.CaptureError;
import com.belvomex.scanapi.SktScanErrors;

import java.util.UUID;

/**
 * The scan API with its BLE side: it makes the BLE device manager, runs each BLE reader the
 * manager finds as a device of the API, and queues what the readers and the manager send.
 */
public class SktScanAPI extends SktScanCore
{
    /**
     * Symbology names by symbology id (null where no symbology has the id).
     */
    public static final String[] SktScanSymbologyNames = symbologyNames();

    private static volatile SktBleDeviceManagerObject sDeviceManagerObject;

    /**
     * A BLE reader as a device of the API: property requests go to the reader's protocol; an
     * answer that does not come at once is awaited as a property sent to the device.
     */
    private static final class BleDeviceObject extends SktDeviceObjectInterface
    {
        BleDeviceObject( SktDeviceInterface deviceInterface)
        {
            m_pDeviceInterface = deviceInterface;
        }

        @Override
        public long GetProperty( TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent,
                                 TSktScanObject[] pReturnedScanObjectArray)
        {
            return relay( true, pScanObject, bSent, pReturnedScanObjectArray);
        }

        @Override
        public long SetProperty( TSktScanObject pScanObject, SktScanTypes.TSktScanBoolean bSent,
                                 TSktScanObject[] pReturnedScanObjectArray)
        {
            return relay( false, pScanObject, bSent, pReturnedScanObjectArray);
        }

        private long relay( boolean get, TSktScanObject request, SktScanTypes.TSktScanBoolean bSent,
                            TSktScanObject[] returned)
        {
            SktProtocolInterface protocol = m_pDeviceInterface.m_pProtocol;
            long result = get ? protocol.GetProperty( request, bSent, returned)
                    : protocol.SetProperty( request, bSent, returned);
            if( !SktScanErrors.SKTSUCCESS( result))
                return result;
            if( bSent.getValue() && returned[0] != null) {
                // an answer at once is the completion of this request
                returned[0].Msg.MsgID = get ? 5 : 4;
                returned[0].Property.ID = request.Property.ID;
                returned[0].Property.Context = request.Property.Context;
            } else {
                m_pDeviceInterface.AddPropertySent( request.Property);
            }
            return result;
        }
    }

    public SktScanAPI( Context context)
    {
        super( context);
    }

    private static String[] symbologyNames()
    {
        String[] names = new String[SktScanDataSourceID.kSktCaptureLastSymbologyID.getDataSource()];
        for( SktScanDataSourceID id : SktScanDataSourceID.values()) {
            if( id.getDataSource() < names.length)
                names[id.getDataSource()] = id.name().replaceFirst( "^kSktCapture(Symbology)?", "");
        }
        return names;
    }

    SktDeviceObjectInterface newBleDeviceManager()
    {
        sDeviceManagerObject = new SktBleDeviceManagerObject( this);
        return sDeviceManagerObject;
    }

    /**
     * The BLE device manager made last (null before any).
     */
    public static SktBleDeviceManagerObject getSktDeviceManagerObjectInstance()
    {
        return sDeviceManagerObject;
    }

    /**
     * The same Bluetooth address always gives the same id.
     */
    public static String generateDeviceUniqueId( String bluetoothAddress)
    {
        return UUID.nameUUIDFromBytes( bluetoothAddress.toUpperCase().getBytes()).toString().toUpperCase();
    }

    /**
     * 0 when BLE discovery may run: location permission granted (-96) and location on (-98).
     */
    public long canAccessLocation()
    {
        SktBluetoothManager manager = new SktBluetoothManager( context);
        if( !manager.isLocationPermissionGranted())
            return CaptureError.ESKT_LOCATIONPERMISSIONMISSING;
        return manager.isLocationEnabled() ? 0 : CaptureError.ESKT_LOCATIONSERVICEDISABLED;
    }

    /**
     * Stores the app's favorite (one per app) before returning.
     */
    public long updateFavorite( Favorite favorite)
    {
        try {
            CaptureDatabase.Companion.getCaptureDatabase( context).favoriteDao().addFavorite( favorite);
            return 0;
        } catch( RuntimeException e) {
            SktDebug.DBGSKT_MSG( 20, "updateFavorite failed: " + e);
            return CaptureError.ESKT_UNABLETOCOMPLETEOPERATION;
        }
    }

    /**
     * The app's favorite, "" when it has none.
     */
    public String retrieveFavoriteForApp( String appId)
    {
        Favorite favorite = appId == null ? null : new FavoriteDaoWrapper().retrieveFavoriteForApp( context, appId);
        return favorite == null ? "" : favorite.getFavorite();
    }

    public long RetrieveAndLockDeviceObjectFromDeviceGuid( String guid, SktDeviceObjectInterface[] pDeviceObjectArray)
    {
        Device d = guid == null ? null : devices.get( guid);
        return lock( d, pDeviceObjectArray);
    }

    /**
     * The first reader of that name (twins share one).
     */
    public long retrieveAndLockDeviceObjectFromName( String name, SktDeviceObjectInterface[] pDeviceObjectArray)
    {
        Device found = null;
        for( Device d : devices.values()) {
            SktDeviceInterface deviceInterface = d.object.m_pDeviceInterface;
            if( deviceInterface != null && deviceInterface.GetDeviceName().equalsIgnoreCase( name)) {
                found = d;
                break;
            }
        }
        return lock( found, pDeviceObjectArray);
    }

    private static long lock( Device d, SktDeviceObjectInterface[] pDeviceObjectArray)
    {
        if( d == null)
            return CaptureError.ESKT_NOTFOUND;
        d.object.Lock();
        pDeviceObjectArray[0] = d.object;
        return 0;
    }

    private Device deviceOf( SktDeviceInterface deviceInterface)
    {
        for( Device d : devices.values()) {
            if( d.object.m_pDeviceInterface == deviceInterface)
                return d;
        }
        return null;
    }

    /**
     * A reader comes: its arrival is queued. A reader the API runs already is announced again.
     */
    public long notifyNewBleDeviceArrival( BleDeviceInterface deviceInterface)
    {
        Device d = deviceOf( deviceInterface);
        if( d != null) {
            postDeviceMessage( 1, d);
            return 0;
        }
        if( deviceInterface.getGuid() == null)
            deviceInterface.setGuid( "{" + UUID.randomUUID().toString().toUpperCase() + "}");
        return deviceArrival( deviceInterface.getGuid(), deviceInterface.GetDeviceType(),
                deviceInterface.GetDeviceName(), new BleDeviceObject( deviceInterface));
    }

    /**
     * The reader goes; its removal is queued.
     */
    public long NotifyDeviceRemoval( BleDeviceInterface deviceInterface)
    {
        Device d = deviceOf( deviceInterface);
        return d == null ? CaptureError.ESKT_NOTFOUND : removeDevice( d, 2);
    }

    /**
     * Decoded data or another event of the reader.
     */
    public long notifyBleData( SktDeviceInterface deviceInterface, TSktScanObject event)
    {
        Device d = deviceOf( deviceInterface);
        if( d == null)
            return CaptureError.ESKT_NOTFOUND;
        post( d, event);
        return 0;
    }

    /**
     * Queues what the reader's protocol has built.
     */
    public long NotifyDataFromDeviceInterface( SktDeviceInterface deviceInterface)
    {
        Device d = deviceOf( deviceInterface);
        if( d == null)
            return CaptureError.ESKT_NOTFOUND;
        TSktScanObject[] scanObject = new TSktScanObject[1];
        while( SktScanErrors.SKTSUCCESS( deviceInterface.m_pProtocol.RetrieveScanObject( scanObject))
                && scanObject[0] != null) {
            post( d, scanObject[0]);
            scanObject[0] = null;
        }
        return 0;
    }

    /**
     * The completion of a property request sent to a reader.
     */
    public long notifyGetProperty( TSktScanObject scanObject)
    {
        post( null, scanObject);
        return 0;
    }

    /**
     * An error event for every client.
     */
    public long notifyError( long error)
    {
        TSktScanObject scanObject = new TSktScanObject();
        scanObject.Msg.MsgID = 6;
        scanObject.Msg.Event.ID = 0;
        scanObject.Msg.Result = error;
        post( null, scanObject);
        return 0;
    }

    /**
     * An event of the device manager (device discovered, discovery end).
     */
    public long AddIntoQueue( TSktScanObject scanObject)
    {
        post( deviceManager, scanObject);
        return 0;
    }
}

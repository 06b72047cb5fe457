/*
 * Keeps four registries, keyed by handle, of the proxies linking apps and devices: clients,
 * reverse clients, devices owned by a client, and troy devices owned by a reverse client. Each
 * create method draws a random handle, registers the new proxy and returns it, and lookups search
 * the maps by handle, listener, GUID or capture handle. notifyAllClients converts one scan object
 * into an event or error and queues it on each client that passes the favorite and scope filters.
 * removeProxy drops a proxy together with the devices tied to it.
 */
package com.belvomex.capturecore;

import android.content.Context;
import android.util.Log;

import com.belvomex.ble.data.Favorite;
import com.belvomex.ble.data.FavoriteDaoWrapper;
import com.belvomex.capture.Event;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.types.DeviceType;
import com.belvomex.capturecore.utils.EventUtils;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapicore.Convert;
import com.belvomex.scanapicore.TSktScanObject;
import com.belvomex.utils.ErrorOrResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProxyManager implements ProxyScopeChecker {
    private static final String TAG = ProxyManager.class.getSimpleName();

    /**
     * Concurrent maps let lookups run beside registrations and let the loops below remove entries
     * while iterating without ConcurrentModificationException.
     */
    private final ConcurrentMap<Integer, ClientProxy> clientProxies = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, ReverseClientProxy> reverseClientProxies = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, DeviceProxy> deviceProxies = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, TroyDeviceProxy> troyDeviceProxies = new ConcurrentHashMap<>();

    /**
     * Handles are drawn from this generator and may be any int, negative or positive.
     */
    private final SecureRandom random = new SecureRandom();

    private int generateUniqueHandle() {
        int handle;
        // Redraws only while the value is already a client or device key.
        do {
            handle = random.nextInt();
        } while (clientProxies.containsKey(handle) || deviceProxies.containsKey(handle));
        return handle;
    }

    /**
     * Drops each device whose client has this handle, and also any device whose client is null,
     * whatever the handle.
     */
    private void removeDevicesByClientHandle(int clientHandleToRemove) {
        for (Map.Entry<Integer, DeviceProxy> deviceProxyEntry : deviceProxies.entrySet()) {
            BaseScanApiProxy client = deviceProxyEntry.getValue().getClientProxy();
            if (client == null || client.getHandle() == clientHandleToRemove) {
                deviceProxies.remove(deviceProxyEntry.getKey());
            }
        }
    }

    /**
     * Returns the first client, then the first reverse client, with a matching handle whose last
     * ping is older than ALIVE_TIMEOUT; a handle of 0 matches every proxy, and null means none is
     * stale.
     */
    public BaseScanApiProxy checkClientStillAlive(int clientHandle) {
        for (ClientProxy clientProxy : clientProxies.values()) {
            if ((clientProxy.getHandle() == clientHandle || clientHandle == 0) &&
                    !clientProxy.checkIfAlive()) {
                return clientProxy;
            }
        }
        for (ReverseClientProxy reverseClientProxy : reverseClientProxies.values()) {
            if ((reverseClientProxy.getHandle() == clientHandle || clientHandle == 0) &&
                    !reverseClientProxy.checkIfAlive()) {
                return reverseClientProxy;
            }
        }
        return null;
    }

    /**
     * The new client is handed this manager and stored under the fresh handle.
     */
    public ClientProxy createClientProxy(ISktScanDevice scanApi, String appId) {
        int handle = generateUniqueHandle();
        ClientProxy client = new ClientProxy(handle, scanApi, appId, this);
        clientProxies.put(handle, client);
        return client;
    }

    /**
     * The device gets its own new handle; it is tied to its client only through the client
     * reference.
     */
    public DeviceProxy createDeviceProxy(ClientProxy client, ScanApiDevice device) {
        int handle = generateUniqueHandle();
        DeviceProxy clientDevice = new DeviceProxy(handle, device, client);
        deviceProxies.put(handle, clientDevice);
        return clientDevice;
    }

    public ReverseClientProxy createReverseClientProxy(ISktScanDevice scanApi,
                                                       String appId,
                                                       int captureHandle,
                                                       ExtensionScope scope,
                                                       ArrayList<Integer> deviceTypeList) {
        int handle = generateUniqueHandle();
        ReverseClientProxy reverseClientProxy =
                new ReverseClientProxy(handle, scanApi, appId, captureHandle, scope, deviceTypeList);
        reverseClientProxies.put(handle, reverseClientProxy);
        return reverseClientProxy;
    }

    public TroyDeviceProxy createTroyDeviceProxy(ReverseClientProxy reverseClientProxy, ScanApiDevice device) {
        int handle = generateUniqueHandle();
        TroyDeviceProxy troyDeviceProxy = new TroyDeviceProxy(handle, device, reverseClientProxy);
        troyDeviceProxies.put(handle, troyDeviceProxy);
        return troyDeviceProxy;
    }

    /**
     * Returns the map's live values view, so later additions and removals show through.
     */
    public Collection<ReverseClientProxy> getAllTroyReverseClients() {
        return reverseClientProxies.values();
    }

    public String getClientFavorite(Context context, ClientProxy clientProxy) {
        Log.d(TAG, "getClientFavorite");
        FavoriteDaoWrapper favoriteDao = new FavoriteDaoWrapper();
        // Looked up by the client's app ID; yields null when no favorite is stored.
        Favorite favorite = favoriteDao.retrieveFavoriteForApp(context, clientProxy.getAppId());
        Log.d(TAG, "favorite : " + favorite);
        return (favorite != null) ? favorite.getFavorite() : null;
    }

    /**
     * Scans every device for the one with this handle and returns its client, or null if no device
     * matches.
     */
    public ClientProxy getClientProxyByDeviceHandle(int handle) {
        for (Map.Entry<Integer, DeviceProxy> clientDevice : deviceProxies.entrySet()) {
            DeviceProxy matched = clientDevice.getValue();
            ClientProxy clientProxy = clientDevice.getValue().getClientProxy();
            if (matched != null) {
                if (matched.getHandle() == handle) {
                    Log.v(TAG, "getClientProxyByDeviceHandle : client : " + clientProxy);
                    return clientProxy;
                }
            }
        }
        return null;
    }

    public ClientProxy getClientProxyByHandle(int handle) {
        return clientProxies.get(handle);
    }

    public ClientProxy getClientProxyByListener(ClientProxy.Listener listener) {
        for (ClientProxy clientProxy : clientProxies.values()) {
            // equals is called on the argument, so listener must not be null.
            if (listener.equals(clientProxy.getListener())) {
                return clientProxy;
            }
        }

        return null;
    }

    public Map<Integer, DeviceProxy> getDevicesFromClientHandle(int clientHandle) {
        // A new map is returned, so callers may change it without touching the registry.
        Map<Integer, DeviceProxy> devices = new ConcurrentHashMap<>();
        for (Map.Entry<Integer, DeviceProxy> device : deviceProxies.entrySet()) {
            if (clientHandle == device.getValue().getClientProxy().getHandle())
                devices.put(device.getKey(), device.getValue());
        }
        return devices;
    }

    /**
     * Searches clients, then devices, then reverse clients; troy devices are found only by
     * getTroyProxyByHandle.
     */
    public ScanApiProxy getProxyByHandle(int handle) {
        ScanApiProxy proxy = getClientProxyByHandle(handle);
        if (proxy == null) {
            proxy = deviceProxies.get(handle);
        }
        if (proxy == null) {
            proxy = reverseClientProxies.get(handle);
        }
        return proxy;
    }

    public ReverseClientProxy getReverseClientProxyByHandle(int handle) {
        return reverseClientProxies.get(handle);
    }

    public ReverseClientProxy getReverseClientProxyByListener(ReverseClientProxy.Listener listener) {
        for (ReverseClientProxy reverseClientProxy : reverseClientProxies.values()) {
            if (listener.equals(reverseClientProxy.getListener())) {
                return reverseClientProxy;
            }
        }
        return null;
    }

    public TroyDeviceProxy getTroyDeviceProxyFromGuid(String guid) {
        for (Map.Entry<Integer, TroyDeviceProxy> device : troyDeviceProxies.entrySet()) {
            // guid must not be null; letter case is ignored and the first match wins.
            if (guid.equalsIgnoreCase(device.getValue().getGuid())) {
                return device.getValue();
            }
        }

        return null;
    }

    public Map<Integer, TroyDeviceProxy> getTroyDevicesFromReverseClientHandle(int reverseClientHandle) {
        Map<Integer, TroyDeviceProxy> devices = new ConcurrentHashMap<>();
        for (Map.Entry<Integer, TroyDeviceProxy> device : troyDeviceProxies.entrySet()) {
            BaseScanApiProxy clientProxy = device.getValue().getReverseClientProxy();
            // Devices whose reverse client has been cleared are skipped.
            if (clientProxy == null)
                continue;

            if (reverseClientHandle == clientProxy.getHandle())
                devices.put(device.getKey(), device.getValue());
        }

        return devices;
    }

    public ScanApiProxy getTroyProxyByHandle(int handle) {
        ScanApiProxy proxy = reverseClientProxies.get(handle);
        if (proxy == null) {
            proxy = troyDeviceProxies.get(handle);
        }
        return proxy;
    }

    public BaseScanApiProxy getTroyReverseClientFromClientHandle(int clientHandle) {
        for (ReverseClientProxy reverseClientProxy : reverseClientProxies.values()) {
            // Compares the reverse client's capture handle, not its own handle.
            if (reverseClientProxy.getCaptureHandle() == clientHandle) {
                return reverseClientProxy;
            }
        }
        return null;
    }

    @Override
    public boolean isInScope(String appId, String guid, int captureHandle) {
        // Only a known troy device with LOCAL scope is restricted; an unknown GUID or any other
        // scope is in scope for every caller.
        TroyDeviceProxy device = getTroyDeviceProxyFromGuid(guid);
        if (device != null && device.getScope() == ExtensionScope.LOCAL) {
            // This one app ID passes for every LOCAL device.
            if (appId.equalsIgnoreCase("web:capturetestbench.belvomex.dev")) {
                return true;
            }

            // Otherwise the app ID, ignoring case, and the capture handle must both equal the
            // device's.
            if (appId.equalsIgnoreCase(device.getAppId())
                    && device.getCaptureHandle() == captureHandle) {
                return true;
            }

            return false;
        }

        return true;
    }

    public void notifyAllClients(TSktScanObject scanObject) {
        Log.v(TAG, "notifyAllClients");

        if (scanObject == null) {
            Log.i(TAG, "ScanObject is null. Skipping notifying clients");
            return;
        }

        // Converted once, and the same event or error is queued on every client that passes the
        // filters.
        ErrorOrResponse<Long, Event> result = Convert.toCaptureEventFromSktScan(scanObject);
        if (result.isResponse()) {
            Event event = result.takeResponse();
            Log.v(TAG, String.format("Notifying clients of %s event", EventUtils.getName(event.getId()).toUpperCase()));
        } else {
            Log.v(TAG, String.format("Notifying clients of %d error", result.takeError()));
        }

        int clientsNotified = 0;
        for (ClientProxy client : clientProxies.values()) {
            // A BLE message with ID 1 reaches only clients with a favorite; other messages skip
            // this check.
            if (DeviceType.isBleDevice(scanObject.getMessage().getDeviceType()) &&
                    scanObject.getMessage().getID() == 1) {
                if (!client.hasFavorite()) {
                    Log.d(TAG, "Ble device arrival *not* notified");
                    continue;
                }
            }

            // Each client also filters by the device GUID of the message.
            if (!client.isInTheScope(scanObject.Msg.getDeviceGuid())) {
                Log.d(TAG, "device arrival *not* in the scope of the client");
                continue;
            }

            client.enqueueEvent(result);
            clientsNotified++;
        }

        Log.v(TAG, String.format("Notified %d clients", clientsNotified));
    }

    public ScanApiProxy removeProxy(int handle) {
        // Checks clients, reverse clients and troy devices in turn; any other handle falls to the
        // device map, and an unknown handle returns null.
        if (clientProxies.containsKey(handle)) {
            removeDevicesByClientHandle(handle);
            return clientProxies.remove(handle);
        } else if (reverseClientProxies.containsKey(handle)) {
            // Drops plain devices whose client has this handle or is null; the line below then
            // removes troy devices left without a reverse client.
            removeDevicesByClientHandle(handle);
            // its troy devices were closed, which cleared their reverse client
            troyDeviceProxies.values().removeIf(device -> device.getReverseClientProxy() == null);
            return reverseClientProxies.remove(handle);
        } else if (troyDeviceProxies.containsKey(handle)) {
            return troyDeviceProxies.remove(handle);
        } else {
            return deviceProxies.remove(handle);
        }
    }
}

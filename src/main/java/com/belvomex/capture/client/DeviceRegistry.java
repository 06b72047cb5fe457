package com.belvomex.capture.client;

import com.belvomex.capture.types.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Register Devices managed by client and keep track of device handle, Handle is used to
 * communicate with Capture server to execute operations on this device.
 */
final class DeviceRegistry {

    private static final Logger logger = Logger.getLogger(DeviceRegistry.class.getName());

    /**
     * The two maps must stay in step: removeDevice goes from GUID to handle. devices holds every
     * added client, including ones never registered.
     */
    private final List<DeviceClient> devices = new ArrayList<>();
    private final Map<Integer, DeviceClient> devicesByHandle = new HashMap<>();
    private final Map<String, Integer> handlesByGuid = new HashMap<>();

    /**
     * Add a device to the list of devices in the registry.
     *
     * @param device device to add
     */
    public void addDevice(DeviceClient device) {
        // Adds to the list only. The maps change only through registerDevice.
        devices.add(device);
    }


    /**
     * Get a {@link DeviceClient} for device identified by handle. Handle is an id assigned by
     * {@link Capture} for this client to communicate over RPC.
     *
     * @param handle handle for identifying the device
     * @return device for handle
     */
    public DeviceClient getByHandle(int handle) {
        // Unknown handles yield NONE, never null.
        if (devicesByHandle.containsKey(handle)) {
            return devicesByHandle.get(handle);
        } else {
            return DeviceClient.NONE;
        }
    }

    /**
     * Retrieve the every registered devices in the registry.
     */
    Collection<DeviceClient> getDevices() {
        // This is a live view of every added client, opened or not.
        return devices;
    }

    /**
     * Register a {@link DeviceClient}. The map for the handle and GUID is updated accordingly.
     *
     * @param client device to register
     */
    void registerDevice(DeviceClient client) {
        // The handle is read at registration. A later setHandle on the client does not re-key
        // either map. Registering another client with the same handle replaces the earlier entry.
        devicesByHandle.put(client.getHandle(), client);
        handlesByGuid.put(client.getDeviceGuid(), client.getHandle());
    }

    /**
     * Remove a {@link DeviceClient} from registry
     *
     * @param device device to remove
     * @return device be removed
     */
    DeviceClient removeDevice(Device device) {
        // Looked up by GUID in the list, as a device that was never opened is not in the maps.
        // An unknown GUID returns NONE and notifies nobody.
        final Integer deviceHandle = handlesByGuid.remove(device.guid);
        if (deviceHandle != null) {
            devicesByHandle.remove(deviceHandle);
        }
        for (final DeviceClient deviceClient : devices) {
            if (deviceClient.getDeviceGuid().equals(device.guid)) {
                devices.remove(deviceClient);
                deviceClient.gone();
                return deviceClient;
            }
        }
        return DeviceClient.NONE;
    }

    /**
     * Remove every {@link DeviceClient} in the registry and clear the maps.
     */
    void removeAll() {
        logger.fine("removeAll : devices = "+devices);

        // The copy lets gone() run after every collection is empty, so listeners querying the
        // registry see it cleared. Only clients in the list are marked gone.
        final List <DeviceClient> devicesCopy = new ArrayList <DeviceClient>(devices);
        handlesByGuid.clear();
        devicesByHandle.clear();
        devices.clear();
        for (DeviceClient device : devicesCopy) {
            if (device != null) {
                device.gone();
            }
        }
    }
}

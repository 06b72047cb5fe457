package com.belvomex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for BLE scanner hardware: an Echo-family multi-function reader (S370, echo code F60B:
 * barcode and NFC) or a D600 NFC reader. Placed in range, it advertises its service UUID to
 * Robolectric's LE scanner; as the shadow of BluetoothGatt it answers over the air (on its own
 * thread) as the readers do: connection, services, notification enabling, PnP, battery and
 * firmware reads, writes (a direct command is answered on the response characteristic) and
 * disconnection; and it sends the data frames a reader sends when it reads a code or a tag.
 */
@Implements(BluetoothGatt.class)
public class StandInScanner extends ShadowBluetoothGatt {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, List<BluetoothGattService>> READERS = new ConcurrentHashMap<>();
    private static final ExecutorService AIR = Executors.newSingleThreadExecutor();

    @RealObject private BluetoothGatt gatt;
    private volatile boolean discovered;
    /** The status the reader answers reads with (a failed read leaves the value as it was). */
    static volatile int readStatus = BluetoothGatt.GATT_SUCCESS;

    /** Places a reader in range: an Echo (S370) or a D600, advertising its service UUID. */
    public static BluetoothDevice placeInRange(String address, String name, boolean echo) {
        List<BluetoothGattService> services = new ArrayList<>();
        UUID advertised = echo ? BleConstants.MULTIFUNCTION_OPEN_ADVERTISEMENT_UUID.getUuid()
                : BleConstants.D600_SERVICE_PARCEL_UUID.getUuid();
        if (echo) {
            services.add(service(BleConstants.MULTIFUNCTION_OPEN_SERVICEUUID.getUuid(), BleConstants.S550_DIRECT_EVENT_CHARACTERISTIC,
                    BleConstants.S550_DIRECT_RESPONSE_CHARACTERISTIC, BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC));
            services.add(service(uuid16("180a"), uuid16("2a50"), uuid16("2a28")));
        } else {
            services.add(service(advertised, BleConstants.D600_DATA_CHARACTERISTIC_UUID, BleConstants.D600_SCAN_CONTROL_CHARACTERISTIC_UUID));
            services.add(service(BleConstants.D600_CONFIG_SERVICE_UUID, BleConstants.D600_CONFIG_IO_CHARACTERISTIC_UUID));
            services.add(service(uuid16("180a"), uuid16("2a28")));
        }
        services.add(service(uuid16("180f"), uuid16("2a19")));
        READERS.put(address, services);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt ->
                air(gatt, callback -> callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)));
        // advertisement: complete list of 128-bit service UUIDs, then the complete local name
        ByteBuffer record = ByteBuffer.allocate(20 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(advertised.getLeastSignificantBits()).putLong(advertised.getMostSignificantBits());
        record.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -40, 0));
        return device;
    }

    /** The reader sends a frame on one of its characteristics (a notification). */
    public static void send(BluetoothGatt gatt, UUID characteristic, byte[] frame) {
        StandInScanner reader = Shadow.extract(gatt);
        BluetoothGattCharacteristic c = reader.find(characteristic);
        air(gatt, callback -> {
            c.setValue(frame);
            callback.onCharacteristicChanged(gatt, c);
        });
    }

    /** The connection the service opened to the reader at that address. */
    public static BluetoothGatt connection(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private static UUID uuid16(String uuid) {
        return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (c.equals(BleConstants.S550_DIRECT_EVENT_CHARACTERISTIC) || c.equals(BleConstants.S550_DIRECT_RESPONSE_CHARACTERISTIC)
                    || c.equals(BleConstants.D600_DATA_CHARACTERISTIC_UUID)) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private interface Answer {
        void to(BluetoothGattCallback callback);
    }

    /** Answers come later, from the air, as a device's do. */
    private static void air(BluetoothGatt gatt, Answer answer) {
        AIR.execute(() -> answer.to(((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback()));
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : READERS.get(gatt.getDevice().getAddress())) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        return null;
    }

    @Implementation
    protected boolean discoverServices() {
        discovered = true;
        air(gatt, callback -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return discovered ? READERS.get(gatt.getDevice().getAddress()) : Collections.emptyList();
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        air(gatt, callback -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** PnP id (echo code F60B at bytes 3-4), firmware "7.1.2.3." and battery 85%. */
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        byte[] value = uuid.startsWith("00002a50") ? new byte[] {2, 0x12, 0x34, (byte) 0xF6, 0x0B, 0, 1}
                : uuid.startsWith("00002a28") ? "7.1.2.3.".getBytes() : new byte[] {85};
        int status = readStatus;
        air(gatt, callback -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.setValue(value);
            }
            callback.onCharacteristicRead(gatt, characteristic, status);
        });
        return true;
    }

    /** A characteristic that takes no writes is not written, as the stack refuses it. */
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            return false;
        }
        byte[] written = characteristic.getValue();
        air(gatt, callback -> callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        if (characteristic.getUuid().equals(BleConstants.S550_DIRECT_COMMAND_CHARACTERISTIC)) {
            // the reply to a direct command: its header and status 0 (done)
            send(gatt, BleConstants.S550_DIRECT_RESPONSE_CHARACTERISTIC, new byte[] {written[0], written[1], 0, 1, 0});
        }
        return true;
    }

    @Implementation
    protected void disconnect() {
        air(gatt, callback -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }
}

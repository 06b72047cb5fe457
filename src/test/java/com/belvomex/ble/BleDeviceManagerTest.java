package com.belvomex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.belvomex.ble.command.Command;
import com.belvomex.ble.command.CommandHandlerWrapper;
import com.belvomex.ble.command.GattNotificationCommand;
import com.belvomex.ble.command.SktBluetoothGattCallback;
import com.belvomex.ble.command.WriteCharacteristicCommand;
import com.belvomex.ble.protocol.D600BleProtocol;
import com.belvomex.capture.CaptureResult;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capturecore.BaseScanApiProxy;
import com.belvomex.capturecore.ScanApiManager;
import com.belvomex.scanapicore.SktDeviceInterface;
import com.belvomex.scanapicore.SktScanAPI;
import com.belvomex.scanapicore.TSktScanObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInScanner.class)
public class BleDeviceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private ScanApiManager manager;
    private int client;

    /**
     * The stop ends on the service's own thread, which then queues the readers' disconnects: both
     * finish here, while the stand-in readers are still in place, and not in a later test.
     */
    @After
    public void stop() throws Exception {
        if (manager != null) {
            manager.StopScanAPI();
            Field api = ScanApiManager.class.getDeclaredField("api");
            api.setAccessible(true);
            CommandHandlerWrapper bleQueue = CommandHandlerWrapper.getInstance("HANDLER_BLE_COMMANDS");
            Field state = CommandHandlerWrapper.class.getDeclaredField("mQueueState");
            state.setAccessible(true);
            for (int i = 0; i < 500 && (api.get(manager) != null || !"IDLE".equals(state.get(bleQueue).toString())); i++) {
                Thread.sleep(20);
            }
        }
    }

    /** Room refuses the main thread, which is the test's: calls go through another thread. */
    private <T> T call(Callable<T> callable) throws Exception {
        return caller.submit(callable).get(20, TimeUnit.SECONDS);
    }

    private ScanApiManager.Result set(int handle, Property property) throws Exception {
        return call(() -> manager.setProperty(handle, property));
    }

    private Property get(int handle, int id) throws Exception {
        return ((CaptureResult) call(() -> manager.getProperty(handle, Property.create(id))).result).property;
    }

    private int open(String guid) throws Exception {
        return ((CaptureResult) call(() -> manager.openDevice(client, guid)).result).handle;
    }

    /** The next event of the id; events of other ids on the way are passed over, but no device arrival. */
    private Event next(int id) {
        for (int i = 0; i < 20; i++) {
            ScanApiManager.Result result = manager.waitForEvent(client);
            assertTrue(result.isSuccessful());
            Event event = ((Notification) result.result).event;
            assertTrue("a device arrived", id == 1 || event.id != 1);
            if (event.id == id) {
                return event;
            }
        }
        throw new AssertionError("no event " + id);
    }

    /** The service's start with Bluetooth on, and a client behind the app-key check opening the device manager. */
    private int start() throws Exception {
        return start("web:app");
    }

    /** The favourites store outlives a test: a case that sets one uses an app of its own. */
    private int start(String appId) throws Exception {
        manager = new ScanApiManager(app);
        assertEquals(0, manager.StartScanAPI(false));
        manager.startDeviceManager(false);
        Method createClient = ScanApiManager.class.getDeclaredMethod("createClient", String.class);
        createClient.setAccessible(true);
        client = ((BaseScanApiProxy) createClient.invoke(manager, appId)).getHandle();
        return open(next(11).device.guid);
    }

    /** What a user grants and turns on before a BLE reader can be found. */
    private void bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void bleReadersThroughTheDeviceManager() throws Exception {
        bluetoothOn();
        BluetoothDevice echo = StandInScanner.placeInRange("00:11:22:AA:BB:01", "S370 [AABB01]", true);
        BluetoothDevice d600 = StandInScanner.placeInRange("00:11:22:AA:BB:02", "D600 [AABB02]", false);

        int deviceManager = start();

        // manual discovery: both readers are discovered, then the discovery ends
        assertTrue(set(deviceManager, Property.create(1245696, 500)).isSuccessful());
        String discovered = next(13).string + next(13).string;
        String echoId = SktScanAPI.generateDeviceUniqueId(echo.getAddress());
        assertTrue(discovered.contains(echoId) && discovered.contains(SktScanAPI.generateDeviceUniqueId(d600.getAddress())));
        Thread.sleep(200); // the scan's end is posted on the BLE thread after its results
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        next(14);

        // the favourite is stored, read back, and auto-discovery connects it: twin NFC/barcode devices
        assertTrue(set(deviceManager, Property.create(328193, echoId)).isSuccessful());
        assertEquals(echoId, get(deviceManager, 328193).getString());
        Event nfc = next(1);
        Event barcode = next(1);
        assertEquals(329243, nfc.device.type);
        assertEquals(327963, barcode.device.type);
        int reader = open(barcode.device.guid);

        assertEquals(85, get(reader, 65803).getInt());
        assertEquals(7, get(reader, 65536).getVersion().major);
        assertTrue(set(reader, Property.create(1179653, (byte) 1)).isSuccessful());

        // decoded data: header with the data event (B0), then C1 (interface, type) and C3 (data)
        StandInScanner.send(StandInScanner.connection(echo), BleConstants.S550_DIRECT_EVENT_CHARACTERISTIC,
                new byte[] {0, 0, 0, 0, (byte) 0xB0, (byte) 0xC1, 3, 0, (byte) 0x81, 0x0F, (byte) 0xC3, 4, '1', '2', '3', '4'});
        Event code = next(5);
        assertEquals("1234", code.decodedData.getString());
        assertEquals(0x0F, code.decodedData.getDataSource().getId()); // Code 128, from the barcode twin
        assertEquals(SktScanAPI.SktScanSymbologyNames[0x0F], code.decodedData.getDataSource().getName());
        open(nfc.device.guid);
        StandInScanner.send(StandInScanner.connection(echo), BleConstants.S550_DIRECT_EVENT_CHARACTERISTIC,
                new byte[] {0, 0, 0, 0, (byte) 0xB0, (byte) 0xC1, 3, 0, 0x03, 0x01, (byte) 0xC3, 2, 'T', 'G'});
        assertEquals(0x100, next(5).decodedData.getDataSource().getId()); // ISO 14443 A, from the NFC twin

        // a second favourite: the D600 connects too, and its tag data comes with its tag type
        String d600Id = SktScanAPI.generateDeviceUniqueId(d600.getAddress());
        assertTrue(set(deviceManager, Property.create(328193, d600Id)).isSuccessful());
        int d600Reader = open(next(1).device.guid);
        assertEquals(327701, get(d600Reader, 65538).getInt());
        // a device-specific write to its scan control is answered, and no second arrival follows it
        assertTrue(set(d600Reader, Property.create(4456451, new byte[] {1, 0x41})).isSuccessful());
        StandInScanner.send(StandInScanner.connection(d600), BleConstants.D600_DATA_CHARACTERISTIC_UUID, new byte[] {9, 0, 0x01, 'A', 'B'});
        DataSource tag = next(5).decodedData.getDataSource();
        assertEquals(0x100, tag.getId());
        assertEquals("ISO 14443 type A (at least level 3)", tag.getName());

        assertTrue(set(reader, Property.create(1179921)).isSuccessful());
        next(2);
        next(2);

        // after a restart the app's favourite is read back from the store
        manager.StopScanAPI();
        assertEquals(d600Id, get(start(), 328193).getString());
    }

    /** A battery read the reader fails is answered with the GATT error, not with a value. */
    @Test
    public void failedReadIsAnsweredWithAnError() throws Exception {
        bluetoothOn();
        BluetoothDevice echo = StandInScanner.placeInRange("00:11:22:AA:BB:03", "S370 [AABB03]", true);
        int deviceManager = start("web:failed-read");
        assertTrue(set(deviceManager, Property.create(328193, SktScanAPI.generateDeviceUniqueId(echo.getAddress()))).isSuccessful());
        next(1);
        int reader = open(next(1).device.guid);
        StandInScanner.readStatus = BluetoothGatt.GATT_READ_NOT_PERMITTED;
        try {
            assertEquals(-94, call(() -> manager.getProperty(reader, Property.create(65803))).error.getCode());
        } finally {
            StandInScanner.readStatus = BluetoothGatt.GATT_SUCCESS;
        }
    }

    /** A connection to a reader out of range: the stand-in answers its writes, nothing more. */
    private BluetoothGatt gatt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:04").connectGatt(app, false, new BluetoothGattCallback() {});
    }

    /** A write with nothing to write, or one the stack refuses, completes: the BLE command queue goes on. */
    @Test
    public void writeThatCannotStartCompletes() {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic readOnly = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        int[] completed = {0};
        for (BluetoothGattCharacteristic characteristic : Arrays.asList(null, readOnly)) {
            new WriteCharacteristicCommand.Builder().setSktBluetoothGattCallback(new SktBluetoothGattCallback())
                    .setType(Command.Type.WRITE_CHARACTERISTIC).setCommandCallBack(() -> completed[0]++)
                    .setBluetoothGatt(gatt).setBluetoothGattCharacteristic(characteristic).build().execute();
        }
        assertEquals(2, completed[0]);
    }

    /** Indications are enabled through the configuration descriptor alone; a user description is left as it is. */
    @Test
    public void indicationEnabledOnTheConfigurationDescriptorOnly() {
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        data.addDescriptor(description);
        data.addDescriptor(configuration);
        new GattNotificationCommand.Builder().setSktBluetoothGattCallback(new SktBluetoothGattCallback())
                .setType(Command.Type.GATT_NOTIFICATION).setCommandCallBack(() -> {})
                .setBluetoothGatt(gatt()).setBluetoothGattCharacteristic(data).build().execute();
        assertNull(description.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, configuration.getValue());
    }

    /** A D600 protocol whose captures (their decoded strings) are kept here. */
    private D600BleProtocol d600(List<String> captures) {
        return new D600BleProtocol(new BleTransport(), new SktScanAPI(app) {
            @Override
            public long notifyBleData(SktDeviceInterface deviceInterface, TSktScanObject event) {
                captures.add(event.Msg.Event.Data.DecodedData.String.m_Value);
                return 0;
            }
        });
    }

    /** A D600 packet: a full one (120 bytes) or the last, 0xE9 bytes after a header of ISO 14443 A for the first. */
    private static byte[] packet(int length, boolean first) {
        byte[] packet = new byte[length];
        Arrays.fill(packet, (byte) 0xE9);
        if (first) {
            packet[0] = 9;
            packet[1] = 0;
            packet[2] = 0x01;
        }
        return packet;
    }

    @Test
    public void d600CaptureOfThreePacketsComesWholeWithoutItsHeader() throws Exception {
        List<String> captures = new ArrayList<>();
        D600BleProtocol d600 = d600(captures);
        d600.addDecodedData(packet(120, true));
        Thread.sleep(5);
        d600.addDecodedData(packet(120, false));
        Thread.sleep(5);
        d600.addDecodedData(packet(50, false));
        assertEquals(Arrays.asList("\u0001" + "\u00e9".repeat(287)), captures);
    }

    @Test
    public void d600FullPacketWithNoFollowUpComesAfterTheGap() {
        List<String> captures = new ArrayList<>();
        d600(captures).addDecodedData(packet(120, true));
        assertEquals(0, captures.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, captures.size());
    }

    @Test
    public void advertisedSixteenBitUuidKeepsItsHighByte() {
        assertEquals(ParcelUuid.fromString("0000fe9f-0000-1000-8000-00805f9b34fb"),
                BleUtils.getAdvertisementUuid(new byte[] {3, 0x03, (byte) 0x9F, (byte) 0xFE}));
    }
}

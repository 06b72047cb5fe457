/*
 * Robolectric tests that run CompanionPlugin and SdkIntegrator against a NanoHTTPD server on a
 * free loopback port. The CaptureClient's private rpcClient is replaced so that it talks to that
 * server. answer() shares its state with the tests through concurrent collections: tests push
 * events for the client's wait calls to pick up, seed or break properties, and read back what
 * operations wrote. Setup queues a manager arrival and an NFC device arrival after the plugin
 * starts, so each test begins with both pending. Results that are delivered on the main looper are
 * collected by next(), which idles that looper while it polls.
 */
package com.belvomex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.Version;

import callbacks.ResultCallback;
import fi.iki.elonen.NanoHTTPD;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CompanionPlugin and SdkIntegrator over the client library against a small JSON-RPC server that
 * answers as the service does behind the key check: a client handle, device handles with
 * ownership, device properties kept in a map (an entry with "code" answers that error), and a
 * device that takes a disconnect leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionPluginTest {

    /**
     * answer() maps this guid to handle 7, the MANAGER guid to 9, and any other guid (BARCODE's)
     * to 8.
     */
    private static final String GUID = "0C8AC4E0-1111-2222-3333-444455556666";
    private static final String MANAGER = "0C8AC4E0-0000-0000-0000-000000000001";
    private static final Device NFC = new Device(0x5061B, GUID, "S370");
    private static final Device BARCODE = new Device(0x5011B, "0C8AC4E0-7777-2222-3333-444455556666", "S370 barcode");
    /**
     * Handle to device for each opened scanner, filled on opendevice and emptied by a disconnect;
     * the manager is never added.
     */
    private final Map<Integer, Device> opened = new ConcurrentHashMap<>();
    /**
     * Each waitforcaptureevent call removes one entry; tests add here to deliver events to the
     * client.
     */
    private final ConcurrentLinkedQueue<JSONObject> events = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by property id alone, so every handle reads and writes the same values.
     */
    private final Map<Integer, JSONObject> properties = new ConcurrentHashMap<>();
    private final BlockingQueue<Object> scannerLists = new LinkedBlockingQueue<>();
    private NanoHTTPD server;
    private CompanionPlugin plugin;

    private JSONObject answer(String method, JSONObject params) throws Exception {
        switch (method) {
            case "opendevice":
                String guid = params.getString("guid");
                // Example: MANAGER gives 9, GUID gives 7, and the barcode guid gives 8; only 7 and
                // 8 are recorded and get an ownership event.
                int handle = MANAGER.equals(guid) ? 9 : GUID.equals(guid) ? 7 : 8;
                if (handle != 9) {
                    opened.put(handle, GUID.equals(guid) ? NFC : BARCODE);
                    events.add(event(handle, Event.create(10, "owner").toJsonObject()));
                }
                return new JSONObject().put("handle", handle);
            case "getproperty":
            case "setproperty":
                handle = params.getInt("handle");
                JSONObject property = params.getJSONObject("property");
                JSONObject kept = properties.get(property.getInt("id"));
                // An entry holding "code" answers that error to both get and set, and because it
                // returns first, a set cannot overwrite it.
                if (kept != null && kept.has("code")) return kept;
                // A set stores the property exactly as sent and echoes it back; a get returns the
                // stored entry.
                if (method.equals("setproperty")) properties.put(property.getInt("id"), kept = property);
                if (method.equals("setproperty") && property.getInt("id") == Property.DEVICE_DISCONNECT && opened.containsKey(handle)) {
                    // Disconnecting an opened handle removes it and queues event id 2 for that
                    // device on handle 1, the same id the tests use for a leaving scanner.
                    events.add(event(1, Event.create(2, opened.remove(handle)).toJsonObject()));
                }
                // A property never stored answers -15.
                return kept == null ? new JSONObject().put("code", -15)
                        : new JSONObject().put("handle", handle).put("property", kept);
            case "waitforcaptureevent":
                JSONObject event = events.poll();
                // With nothing queued, the answer is delayed 50 ms and then returned as error code
                // 1, so the client's polling does not spin.
                if (event == null) Thread.sleep(50);
                return event == null ? new JSONObject().put("code", 1) : event;
            default:
                // Every other method, such as opening the client, answers handle 1, which is why
                // client-level events are queued on handle 1.
                return new JSONObject().put("handle", 1);
        }
    }

    private static JSONObject event(int handle, JSONObject event) throws Exception {
        return new JSONObject().put("handle", handle).put("event", event);
    }

    private void keep(Property property) {
        properties.put(property.id, property.toJsonObject());
    }

    @Before
    public void start() throws Exception {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    HashMap<String, String> body = new HashMap<>();
                    // NanoHTTPD's parseBody places the raw POST body under "postData".
                    session.parseBody(body);
                    JSONObject request = new JSONObject(body.get("postData"));
                    JSONObject answer = answer(request.getString("method"), request.optJSONObject("params"));
                    return newFixedLengthResponse(Response.Status.OK, "application/json",
                            new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"))
                                    .put(answer.has("code") ? "error" : "result", answer).toString());
                } catch (Exception e) {
                    // Any exception, including a malformed request, gives an empty 500 response.
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
                }
            }
        };
        server.start();
        keep(Property.create(Property.DEVICE_BLUETOOTH_ADDRESS, new byte[] {0, 0x11, 0x22}));
        keep(Property.create(Property.DEVICE_VERSION, Version.create(1, 2, 3, 4, 2024, 5, 6, 7, 8)));
        // (100 << 24) | (80 << 8) = 1677721600 + 20480 = 1677742080; the tests expect a level of
        // 80, the byte at bits 8 to 15.
        keep(Property.create(Property.DEVICE_BATTERY_LEVEL, (100 << 24) | (80 << 8)));
        CaptureClient client = new CaptureClient(new AppKey("MC0CFQD1", "android:com.example.app",
                "ee4fbbd4-d9f5-4b4d-a2d5-0b2f3a2cb7c0"));
        // Only the RPC client is replaced, and it keeps the CaptureClient as its listener, so
        // responses and events still reach it.
        Field rpc = CaptureClient.class.getDeclaredField("rpcClient");
        rpc.setAccessible(true);
        rpc.set(client, new HttpRpcClient.Builder().setListener(client)
                .setTransport(new HttpRpcTransport.Builder().setEndpoint(new URL(
                        "http://127.0.0.1:" + server.getListeningPort() + "/capture/v1/api"))
                        .build())
                .build());
        plugin = new CompanionPlugin(RuntimeEnvironment.getApplication(), client);
        plugin.getScannerList().onListen(1, scannerLists::add);
        plugin.start();
        // Queued only after start: a manager arrival (event 11) and then an NFC arrival (event 1).
        events.add(event(1, Event.create(11, new Device(0x01050001, MANAGER, "BLE manager")).toJsonObject()));
        events.add(event(1, Event.create(1, NFC).toJsonObject()));
    }

    @After
    public void stop() {
        // The client is disconnected before the server stops.
        plugin.getClient().disconnect();
        server.stop();
    }

    /** The next item that passes the test, running the main looper while waiting. */
    @SuppressWarnings("unchecked")
    private static <T> T next(BlockingQueue<Object> queue, Predicate<T> test) throws Exception {
        // Gives up after 5 s. Items that fail the test are dropped rather than put back, so a test
        // can wait for a later state.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null && test.test((T) item)) return (T) item;
        }
        throw new AssertionError("nothing came");
    }

    private List<Map<String, Object>> nextList(Predicate<List<Map<String, Object>>> test) throws Exception {
        return next(scannerLists, test);
    }

    private Object result(Consumer<ResultCallback> operation) throws Exception {
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // The result is wrapped in an array because a LinkedBlockingQueue rejects null, and a
        // callback result may be null.
        operation.accept(result -> answers.add(new Object[] {result}));
        return ((Object[]) next(answers, item -> true))[0];
    }

    private Object kept(int id) throws Exception {
        // Waits up to 5 s for the id to appear and returns its "value". An id already present
        // returns at once, so it shows a new write only when the id was absent before.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (properties.containsKey(id)) return properties.get(id).get("value");
        }
        throw new AssertionError("property " + id + " never set");
    }

    private void read(int handle, String source, String data) throws Exception {
        // Builds a decoded-data event from the first two characters as char codes, so data needs
        // at least two characters; "42" becomes [52,50].
        events.add(event(handle, new JSONObject("{\"id\":5,\"type\":5,\"value\":{\"dataSource\":"
                + "{\"id\":1,\"name\":\"" + source + "\"},\"data\":[" + (int) data.charAt(0) + "," + (int) data.charAt(1) + "]}}")));
    }

    @Test
    public void streamsTheScannerListScanDataAndDiscoveredDevices() throws Exception {
        assertTrue(nextList(List::isEmpty).isEmpty()); // sent on listen
        events.add(event(1, Event.create(1, BARCODE).toJsonObject()));
        // Waits for a two-scanner list in which each entry has battery 80 and a firmware other
        // than "-"; earlier lists are dropped.
        List<Map<String, Object>> scanners = nextList(list -> list.size() == 2
                && list.stream().allMatch(s -> s.get("battery").equals(80) && !s.get("firmware").equals("-")));
        Map<String, Object> scanner = plugin.getScannerList().findScannerByGuid(GUID).toDict();
        assertEquals("S370", scanner.get("name"));
        assertEquals("nfc", scanner.get("type"));
        assertEquals("bluetoothLE", scanner.get("connectionType"));
        assertTrue(scanner.get("firmware").toString().contains("\"major\":1"));

        BlockingQueue<Object> data = new LinkedBlockingQueue<>();
        BlockingQueue<Object> nfc = new LinkedBlockingQueue<>();
        BlockingQueue<Object> barcode = new LinkedBlockingQueue<>();
        BlockingQueue<Object> ble = new LinkedBlockingQueue<>();
        plugin.getDecodedData().onListen(1, data::add);
        plugin.getNfcData().onListen(1, nfc::add);
        plugin.getBarcodeData().onListen(1, barcode::add);
        plugin.getBlePeripherals().onListen(1, ble::add);
        read(7, "NFC Type 2", "42");
        Map<String, Object> tag = next(nfc, item -> true);
        assertEquals("nfc", tag.get("type"));
        assertEquals("NFC Type 2", tag.get("source"));
        assertEquals("42", tag.get("data"));
        assertEquals(tag, next(data, item -> true));
        read(8, "Code 128", "17");
        Map<String, Object> code = next(barcode, item -> true);
        assertEquals("barcode", code.get("type"));
        assertEquals("17", code.get("data"));
        assertEquals(code, next(data, item -> true));
        // Each read reached exactly one typed stream plus the shared one, and nothing more.
        assertTrue(nfc.isEmpty() && barcode.isEmpty() && data.isEmpty());

        // Event 13 carries a JSON string for a found peripheral, and its identifierUUID is
        // published as "identifier".
        events.add(event(1, Event.create(13, "{\"name\":\"S550\",\"identifierUUID\":\"R1\"}").toJsonObject()));
        Map<String, Object> found = next(ble, item -> true);
        assertEquals("R1", found.get("identifier"));
        events.add(event(1, Event.create(2, NFC).toJsonObject()));
        assertEquals(1, nextList(list -> list.size() == 1).size()); // sent again as it leaves
    }

    @Test
    public void disconnectLeavesTheListOnlyWhenTheDeviceTakesIt() throws Exception {
        nextList(list -> list.size() == 1);
        DeviceClient device = plugin.getScannerList().findScannerByGuid(GUID).getDevice();
        // While DEVICE_DISCONNECT answers -15 the disconnect reports false and no removal is
        // queued; once the entry is removed, the set succeeds, the server queues the removal and
        // the list empties.
        properties.put(Property.DEVICE_DISCONNECT, new JSONObject().put("code", -15));
        assertEquals(false, result(cb -> plugin.getSdk().disconnect(device, cb)));
        properties.remove(Property.DEVICE_DISCONNECT);
        assertEquals(true, result(cb -> plugin.getSdk().disconnect(device, cb)));
        assertTrue(nextList(List::isEmpty).isEmpty());
    }

    @Test
    public void runsEachDeviceOperationThroughTheClient() throws Exception {
        nextList(list -> list.size() == 1);
        DeviceClient device = plugin.getScannerList().findScannerByGuid(GUID).getDevice();
        SdkIntegrator sdk = plugin.getSdk();

        assertEquals(80, result(cb -> sdk.getBatteryLevel(device, cb)));
        properties.remove(Property.DEVICE_BATTERY_LEVEL);
        // With the property removed the server answers -15, and getBatteryLevel reports -1.
        assertEquals(-1, result(cb -> sdk.getBatteryLevel(device, cb))); // the device answers an error
        assertTrue(result(cb -> sdk.getFirmwareVersion(device, cb)).toString().contains("\"year\":2024"));
        keep(Property.create(Property.UNIQUE_DEVICE_IDENTIFIER, "UDID-1"));
        assertEquals("UDID-1", result(cb -> sdk.getUdid(device, GUID, cb)));
        assertEquals("", result(cb -> sdk.getBluetoothAddress(device, cb))); // its format is hidden

        keep(Property.create(Property.DEVICE_LOCAL_DECODE_ACTION, (byte) 3));
        assertEquals((byte) 3, result(cb -> sdk.getDecodeAction(device, cb)));
        // With true the bit is added: 3 | 4 = 7; with false it is cleared: 7 & ~1 = 6.
        assertEquals(true, result(cb -> sdk.setDecodeAction(device, (byte) 4, true, cb)));
        assertEquals(7, kept(Property.DEVICE_LOCAL_DECODE_ACTION));
        assertEquals(true, result(cb -> sdk.setDecodeAction(device, (byte) 1, false, cb)));
        assertEquals(6, kept(Property.DEVICE_LOCAL_DECODE_ACTION));

        assertEquals(true, result(cb -> sdk.findMyDevice(device, cb)));
        // findMyDevice works by writing 21 to DEVICE_DATA_CONFIRMATION.
        assertEquals(21, kept(Property.DEVICE_DATA_CONFIRMATION));
        // a device without the profile property (-15) is switched by a device specific command
        properties.put(Property.DEVICE_PROFILE_CONFIG, new JSONObject().put("code", -15));
        properties.put(Property.DEVICE_SPECIFIC, new JSONObject().put("code", -91));
        // The device-specific property answers -91 here, yet setKeyboardMode still reports true.
        assertEquals(true, result(cb -> sdk.setKeyboardMode(device, cb)));
        properties.put(Property.DEVICE_PROFILE_CONFIG, new JSONObject().put("code", -32));
        // A profile property error other than -15, here -32, makes setKeyboardMode report false.
        assertEquals(false, result(cb -> sdk.setKeyboardMode(device, cb)));
        properties.remove(Property.DEVICE_PROFILE_CONFIG);
        assertEquals(true, result(cb -> sdk.setKeyboardMode(device, cb))); // then it is disconnected
        // After a successful profile write the device is disconnected with the value 0.
        assertEquals(0, kept(Property.DEVICE_DISCONNECT));

        // The manager client exists because of the arrival queued in setup; the server gave it
        // handle 9.
        DeviceClient manager = plugin.getDeviceManager();
        assertNotNull(manager);
        keep(Property.create(Property.FAVORITE, "R1"));
        // This call takes no callback, so the loop waits up to 5 s for FAVORITE to become "R1;R2",
        // the new reader appended after a semicolon.
        sdk.connectContactlessReader(manager, "R2");
        for (long end = System.currentTimeMillis() + 5000; !"R1;R2".equals(kept(Property.FAVORITE))
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(true, result(cb -> sdk.disconnectContactlessReader(manager, "R1", cb)));
        // Disconnecting R1 removes it from the list and leaves "R2".
        assertEquals("R2", kept(Property.FAVORITE));
        sdk.startBleDiscovery(manager, 30);
        assertEquals(30, kept(Property.START_DISCOVERY));
    }
}

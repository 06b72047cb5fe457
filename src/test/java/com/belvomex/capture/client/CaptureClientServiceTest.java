/*
 * Drives a CaptureClient end to end against an AndroidService started under Robolectric. The
 * client's own connect is refused with error -93, so the test creates a client handle inside
 * ScanApiManager by reflection and replays a successful openclient reply into the client's private
 * open callback, after which the client reaches CONNECTED and READY. Connection states and device
 * and data events all go into one queue that next() reads by type, and property callbacks go into
 * a second queue that property() reads. A reverse client and a troy device are then opened on the
 * manager, so answer() can reply to each device property request by hand and receiveTroyEvent can
 * inject scanned data.
 */
package com.belvomex.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.belvomex.capture.AndroidService;
import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.service.CaptureService;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Version;
import com.belvomex.capturecore.BaseScanApiProxy;
import com.belvomex.capturecore.ScanApiManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** CaptureClient against the real service (its default endpoint), begun behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class CaptureClientServiceTest {

    /**
     * Connection states, data events and device state events arrive here in order; next() takes
     * items off as it searches, so any item of another type that it passes over is gone for later
     * calls.
     */
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    /**
     * Each entry is an {error, property} pair pushed by a PropertyCallback; property() takes
     * exactly one entry per call.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private ServiceController<AndroidService> service;
    /**
     * Taken from the running service's CaptureService in the test, and used by behindTheCheck,
     * answer and the troy calls.
     */
    private ScanApiManager manager;

    /**
     * Destroys the service the test built, so its threads and state do not reach the next test.
     */
    @After
    public void stop() {
        service.destroy();
    }

    /**
     * Calls a private ScanApiManager method chosen by name and parameter types, and returns the
     * handle of the BaseScanApiProxy it produces; a reflection failure or a result of another type
     * ends the test with an exception.
     */
    private int behindTheCheck(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = ScanApiManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return ((BaseScanApiProxy) method.invoke(manager, args)).getHandle();
    }

    /**
     * Reads a private field declared directly on the given class, without searching superclasses,
     * so for the RPC client's inherited fields the caller passes its superclass.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The next item of the type, passing over the others. */
    private <T> T next(Class<T> type) throws InterruptedException {
        // Each poll waits up to ten seconds, and the loop ends only when one poll gets nothing, so
        // unrelated items that keep arriving can stretch the total wait.
        for (Object o; (o = seen.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(o)) return type.cast(o);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next property answer; fails on an error or none. */
    private Property property() throws InterruptedException {
        // A null entry means no callback arrived within ten seconds.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        // The message is built only for the failure case: with a null error it is the empty string
        // and the assertion passes; otherwise it names the error code.
        assertNull(answer[0] == null ? "" : "error " + ((CaptureError) answer[0]).getCode(), answer[0]);
        return (Property) answer[1];
    }

    /** Answers the next property request relayed to the reverse client; returns what was asked. */
    private Property answer(int reverse, int troy, Property reply) throws Exception {
        // Reads the requests relayed to the reverse client, checks that the request targets the
        // troy handle, replies as a get or a set response with the given property, and returns the
        // property the client sent so the caller can check it.
        JSONObject request;
        do {
            request = manager.waitForTroyRequest(reverse).result.toJsonObject();
        } while (request.getString("method").equals("troydeviceopened"));
        // Any method other than troygetpropertyrequest is answered as a set.
        boolean get = request.getString("method").equals("troygetpropertyrequest");
        assertEquals(troy, request.getJSONObject("params").getInt("handle"));
        manager.receiveTroyPropertyResponse(get, troy, reply, null);
        return Property.valueOf(request.getJSONObject("params").getJSONObject("property"));
    }

    @Test
    public void runsTheClientAndATroyDeviceAgainstTheService() throws Exception {
        // The permission is granted before the service is built, so the service is created with it
        // already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        service = Robolectric.buildService(AndroidService.class).create().startCommand(0, 1);
        manager = ((CaptureService) field(AndroidService.class, service.get(), "captureService")).getManager();
        // The key's package name matches the name later passed to createClient and
        // createReverseClient.
        AppKey key = new AppKey("MC0CFQD1", "android:com.example.app", "dev");
        CaptureClient client = new CaptureClient(key);
        client.setListener(new CaptureClient.Listener() {
            public void onError(CaptureError captureError) { }
            public void onData(DataEvent dataEvent) { seen.add(dataEvent); }
            public void onDeviceStateEvent(DeviceStateEvent event) { seen.add(event); }
            public void onDeviceManagerStateEvent(DeviceManagerStateEvent event) { }
        });
        // The state callback feeds the same queue as the listener, so states and device events are
        // read as one ordered stream.
        client.connect(seen::add);
        assertEquals(ConnectionState.CONNECTING, next(ConnectionState.class).intValue());
        // The real service refuses this key: the second state carries error -93 instead of
        // CONNECTED.
        assertEquals(-93, next(ConnectionState.class).getError().getCode());

        // Behind the check: a client proxy, handed to the client's handling of a successful open.
        for (int i = 0; i < 100 && field(ScanApiManager.class, manager, "mListenerThreadLastStatus") == null; i++) {
            Thread.sleep(20); // the scan API's listener-started status, which makes the client ready
        }
        // This handle is the one fed to the client below as if the service had answered its
        // openclient.
        int handle = behindTheCheck("createClient", new Class<?>[] {String.class}, "android:com.example.app");
        Object rpc = field(CaptureClient.class, client, "rpcClient");
        // The transport, REQID_OPEN and the anonymous callback $1 belong to the RPC client's
        // superclass, not to its runtime class.
        Class<?> base = rpc.getClass().getSuperclass();
        // onDisconnected zeroes the handle after it publishes DISCONNECTED: let that call end first
        Dispatcher sends = ((OkHttpClient) field(HttpRpcTransport.class, field(base, rpc, "transport"), "okClient")).dispatcher();
        while (sends.runningCallsCount() > 0) Thread.sleep(10);
        // BaseRpcClient$1: connect's callback for the openclient reply, the code after a successful open
        Constructor<?> onOpen = Class.forName(base.getName() + "$1").getDeclaredConstructors()[0];
        // The first declared constructor is taken, and it is called with the outer RPC client and
        // the key as its arguments.
        onOpen.setAccessible(true);
        ((RpcTransport.Callback) onOpen.newInstance(rpc, key)).onResponse(
                "{\"jsonrpc\":\"2.0\",\"id\":" + field(base, rpc, "REQID_OPEN") + ",\"result\":{\"handle\":" + handle + "}}");
        // The replayed reply moves the client to CONNECTED and then READY, and it adopts the
        // handle made by createClient.
        assertEquals(ConnectionState.CONNECTED, next(ConnectionState.class).intValue());
        assertEquals(ConnectionState.READY, next(ConnectionState.class).intValue());
        assertEquals(handle, client.getHandle());

        // One callback for every request in this test; each answer is paired as {error, property}.
        PropertyCallback toQueue = (error, property) -> answers.add(new Object[] {error, property});
        client.getCaptureVersion(toQueue);
        assertEquals(1, property().getVersion().major);
        // Sets SerialPorts through the CONFIGURATION property; the get two lines below reads it
        // back to prove it was stored.
        client.setProperty(Property.create(Property.CONFIGURATION, "SerialPorts=Server:ScanAPI-1"), toQueue);
        // Only checks that the set was answered without an error.
        property();
        client.getProperty(Property.create(Property.CONFIGURATION, "SerialPorts"), toQueue);
        assertEquals("Server:ScanAPI-1", property().getString());

        // The reverse client is made for the same client handle with an empty list; troy requests
        // for the device are relayed to it.
        int reverse = behindTheCheck("createReverseClient", new Class<?>[] {String.class, int.class, String.class,
                ArrayList.class}, "android:com.example.app", handle, "local", new ArrayList<Integer>());
        // The returned handle names the troy device in answer(), receiveTroyEvent and troyClose.
        int troy = ((com.belvomex.capture.CaptureResult) manager.troyOpenDevice(reverse, "{cam}", 5, "SocketCam C820").result).handle;
        // The arrival reaches the client as a state event with state 2, carrying the new
        // DeviceClient.
        DeviceStateEvent arrived = next(DeviceStateEvent.class);
        DeviceClient device = arrived.getDevice();
        assertEquals(2, arrived.getState().intValue());
        assertEquals("{cam}", device.getDeviceGuid());
        device.open(); // the list takes the device after its first state event
        // Once it is opened, the device reports state 8.
        assertEquals(8, next(DeviceStateEvent.class).getState().intValue());
        assertTrue(client.getDeviceClientList().contains(device));
        device.getFirmwareVersion(toQueue);
        // answer() must reply to the relayed request before property() can see the client's
        // callback; the returned property is not checked here.
        answer(reverse, troy, Property.create(Property.DEVICE_VERSION, Version.create(1, 2, 3, 4, 2026, 1, 2, 3, 4)));
        assertEquals(2, property().getVersion().middle);
        device.getBatteryLevel(toQueue);
        // The battery value comes back unchanged.
        answer(reverse, troy, Property.create(Property.DEVICE_BATTERY_LEVEL, 0x64000));
        assertEquals(0x64000, property().getInt());
        device.trigger(toQueue);
        // The trigger is sent as a set whose property byte is 1; property() below then only checks
        // that no error was reported.
        assertEquals(1, answer(reverse, troy, Property.create(Property.DEVICE_TRIGGER)).getByte());
        property();
        device.acceptData();
        // acceptData takes no callback, so only the relayed request is checked, with its int value
        // 21.
        assertEquals(21, answer(reverse, troy, Property.create(Property.DEVICE_DATA_CONFIRMATION)).getInt());

        // Event 5 with decoded data on the troy handle becomes a DataEvent that is tied to the
        // same DeviceClient.
        manager.receiveTroyEvent(troy, Event.create(5, DecodedData.create(1, "Code 39", "1234".getBytes())));
        DataEvent data = next(DataEvent.class);
        assertEquals("1234", data.getData().getString());
        assertEquals("Code 39", data.getData().getDataSource().getName());
        assertEquals(device, data.getDevice());

        // Closing the troy device reports state 0 and removes the device from the client's list.
        manager.troyClose(troy);
        assertEquals(0, next(DeviceStateEvent.class).getState().intValue());
        assertTrue(client.getDeviceClientList().isEmpty());
        // Disconnecting gives DISCONNECTING and then DISCONNECTED.
        client.disconnect();
        assertEquals(ConnectionState.DISCONNECTING, next(ConnectionState.class).intValue());
        assertEquals(ConnectionState.DISCONNECTED, next(ConnectionState.class).intValue());
    }
}

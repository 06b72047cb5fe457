/*
 * Robolectric tests of ScanApiManager and a few classes it uses: starting and stopping the ScanAPI
 * instance, opening clients behind the permission and app-key checks, and running a reverse-client
 * ("troy") device whose property requests the test itself answers. ClientProxy event delivery and
 * CommandQueue answer matching are checked in isolation. Private methods and fields are reached by
 * reflection, so a client can be created without passing the key check. The @After hook stops the
 * manager and waits for its api field to clear, so that no instance outlives a test.
 */
package com.belvomex.capturecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.belvomex.capture.CaptureResult;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.scanapicore.TSktScanObject;
import com.belvomex.utils.ErrorOrResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanApiManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that build a manager; the others leave it null, so stop() skips them.
     */
    private ScanApiManager manager;

    @After
    public void stop() throws Exception {
        if (manager != null) {
            manager.StopScanAPI();
            // Waits at most 500 × 20 ms = 10 s for the api field to become null, which marks the
            // end of shutdown; the loop does not fail if time runs out.
            for (int i = 0; i < 500 && field("api") != null; i++) Thread.sleep(20);
        }
    }

    /** Runs a private member of the manager: the code behind the app-key check. */
    private int behindTheCheck(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod matches exact parameter types, so the Class array must match the
        // private method's declared signature, or this throws NoSuchMethodException.
        Method method = ScanApiManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return ((BaseScanApiProxy) method.invoke(manager, args)).getHandle();
    }

    private Object field(String name) throws Exception {
        Field field = ScanApiManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    private Event nextEvent(int handle) {
        // The Result must be successful and hold a Notification; only its event is returned.
        ScanApiManager.Result result = manager.waitForEvent(handle);
        assertTrue(result.isSuccessful());
        return ((Notification) result.result).event;
    }

    /** The next event of the id, passing over listener-start and ownership events. */
    private Event nextEvent(int handle, int id) {
        Event event = nextEvent(handle);
        // These two ids can arrive at any point before the awaited event, so they are skipped
        // rather than asserted.
        while (event.id == Event.LISTENER_START || event.id == Event.DEVICE_OWNERSHIP) {
            event = nextEvent(handle);
        }
        assertEquals(id, event.id);
        return event;
    }

    private JSONObject nextRequest(int reverseClient) {
        // Returns the next request the manager sends to the given reverse client, as JSON, so the
        // test can read its "method" and "params".
        return manager.waitForTroyRequest(reverseClient).result.toJsonObject();
    }

    private static Property property(ScanApiManager.Result result) {
        return ((CaptureResult) result.result).property;
    }

    @Test
    public void clientAndTroyDeviceRunBehindTheKeyCheck() throws Exception {
        manager = new ScanApiManager(app);
        assertEquals(0, manager.StartScanAPI(false));
        // Without BLUETOOTH_CONNECT the call fails with -99; once it is granted the same call
        // fails with -93, so the permission is checked before this key is rejected.
        assertEquals(-99, manager.openClient("key", "web:app", "dev").error.getCode());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(-93, manager.openClient("key", "web:app", "dev").error.getCode());

        for (int i = 0; i < 100 && field("mListenerThreadLastStatus") == null; i++) Thread.sleep(20);
        // Calls the private createClient directly, which yields a usable client handle despite the
        // -93 above.
        int client = behindTheCheck("createClient", new Class<?>[] {String.class}, "web:app");
        assertEquals(Event.LISTENER_START, nextEvent(client).id); // the last status

        assertEquals(1, property(manager.getProperty(client, Property.create(Property.CAPTURE_VERSION))).getVersion().major);
        assertTrue(manager.setProperty(client, Property.create(Property.CONFIGURATION, "SerialPorts=Server:ScanAPI-1")).isSuccessful());
        assertEquals("Server:ScanAPI-1", property(manager.getProperty(client, Property.create(Property.CONFIGURATION, "SerialPorts"))).getString());
        // Setting CAPTURE_VERSION is refused with -43, while CONFIGURATION and SOCKETCAM_STATUS
        // can be set; status 0 is accepted and 3 is refused with -18.
        assertEquals(-43, manager.setProperty(client, Property.create(Property.CAPTURE_VERSION)).error.getCode());
        assertTrue(manager.setProperty(client, Property.create(Property.SOCKETCAM_STATUS, (byte) 0)).isSuccessful());
        assertEquals(0, property(manager.getProperty(client, Property.create(Property.SOCKETCAM_STATUS))).getByte());
        assertEquals(-18, manager.setProperty(client, Property.create(Property.SOCKETCAM_STATUS, (byte) 3)).error.getCode());

        ArrayList<Integer> ids = new ArrayList<>();
        // The reverse client is refused with -93 like the plain client, so it too is created
        // through its private method.
        assertEquals(-93, manager.openReverseClient("k", "web:app", "d", "c", "o", client, "local", ids).error.getCode());
        int reverse = behindTheCheck("createReverseClient",
                new Class<?>[] {String.class, int.class, String.class, ArrayList.class}, "web:app", client, "local", ids);
        // The same guid opened with type 29 and "SocketCam C860" is refused with -32; type 5 with
        // "SocketCam C820" succeeds and returns the troy-side handle.
        assertEquals(-32, manager.troyOpenDevice(reverse, "{cam}", 29, "SocketCam C860").error.getCode());
        int troy = ((CaptureResult) manager.troyOpenDevice(reverse, "{cam}", 5, "SocketCam C820").result).handle;
        // Opening the troy device announces it to the ordinary client as a DEVICE_ARRIVAL carrying
        // the same guid.
        assertEquals("{cam}", nextEvent(client, Event.DEVICE_ARRIVAL).device.guid);

        int device = ((CaptureResult) manager.openDevice(client, "{cam}").result).handle;
        // Opening the device from the client side tells the reverse client with a
        // "troydeviceopened" request.
        assertEquals("troydeviceopened", nextRequest(reverse).getString("method"));

        // getProperty on a troy device waits for the reverse client's answer, so it runs on
        // another thread while this thread reads the request and supplies the response.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<ScanApiManager.Result> get = executor.submit(() -> manager.getProperty(device, Property.create(Property.DEVICE_FRIENDLY_NAME)));
        JSONObject request = nextRequest(reverse);
        assertEquals("troygetpropertyrequest", request.getString("method"));
        assertEquals(troy, request.getJSONObject("params").getInt("handle"));
        manager.receiveTroyPropertyResponse(true, troy, Property.create(Property.DEVICE_FRIENDLY_NAME, "Cam"), null);
        assertEquals("Cam", property(get.get(10, TimeUnit.SECONDS)).getString());

        Future<ScanApiManager.Result> set = executor.submit(() -> manager.setProperty(device, Property.create(Property.DEVICE_FRIENDLY_NAME, "New")));
        assertEquals("troysetpropertyrequest", nextRequest(reverse).getString("method"));
        manager.receiveTroyPropertyResponse(false, troy, Property.create(Property.DEVICE_FRIENDLY_NAME, "New"), null);
        assertTrue(set.get(10, TimeUnit.SECONDS).isSuccessful());

        // An event injected on the troy handle reaches the ordinary client as DATA_DECODED with
        // the same data.
        manager.receiveTroyEvent(troy, Event.create(Event.DATA_DECODED, DecodedData.create(1, "Code 39", "1234".getBytes())));
        assertEquals("1234", nextEvent(client, Event.DATA_DECODED).decodedData.getString());

        assertTrue(manager.troyClose(troy).isSuccessful());
        assertEquals("{cam}", nextEvent(client, Event.DEVICE_REMOVAL).device.guid);
        // A second close of the same handle fails with -11, since the first close already removed
        // it.
        assertEquals(-11, manager.troyClose(troy).error.getCode());

        int other = ((CaptureResult) manager.troyOpenDevice(reverse, "{cam2}", 5, "SocketCam C820").result).handle;
        // Closing the reverse client also closes the device it opened, so closing that device
        // afterwards gives -11.
        assertTrue(manager.troyClose(reverse).isSuccessful());
        assertEquals(-11, manager.troyClose(other).error.getCode());
    }

    @Test
    public void anEventSentWhileTheListenerIsSetReachesIt() throws Exception {
        // Event 1 is queued before any listener exists. setListener delivers it, and during that
        // delivery a second thread enqueues event 2. The test passes only if event 2 also reaches
        // the listener, whether during or after setListener.
        ClientProxy client = new ProxyManager().createClientProxy(SktClassFactory.createScanApiInstance(app), "web:app");
        client.enqueueEvent(new ErrorOrResponse.Error<>(1L));
        List<Object> posted = new CopyOnWriteArrayList<>();
        Thread other = new Thread(() -> client.enqueueEvent(new ErrorOrResponse.Error<>(2L)));
        client.setListener(response -> {
            posted.add(response);
            if (posted.size() == 1) {
                other.start();
                try {
                    // The join is bounded so the listener does not hang if enqueueEvent waits for
                    // the delivery in progress.
                    other.join(200);
                } catch (InterruptedException ignored) {
                }
            }
        });
        // Lets the other thread finish before the count is checked.
        other.join();
        assertEquals(2, posted.size());
    }

    @Test
    public void aSentCommandGivenAnotherAnswerFails() {
        CommandQueue queue = new CommandQueue(null, null);
        AwaitableCommandCallback callback = new AwaitableCommandCallback();
        ServiceCommand command = new ServiceCommand(null, Command.TYPE_GET, new TSktScanObject(), callback);
        // Marks the command as already sent, so the queue holds it as waiting for an answer.
        command.inFlight = true;
        queue.submit(command);
        TSktScanObject answer = new TSktScanObject();
        // The answer's MsgID is one the queue does not take as this get's reply, so the command
        // fails with -39 instead of succeeding.
        answer.Msg.MsgID = 4;
        queue.receivePropertyResponse(answer);
        assertEquals(-39, callback.getError());
    }

    @Test
    public void stopTerminatesAndStartOpensAgain() throws Exception {
        manager = new ScanApiManager(app);
        assertEquals(0, manager.StartScanAPI(false));
        manager.resume();
        assertEquals(0, manager.StopScanAPI());
        // Waits up to 100 × 20 ms = 2 s for the stopped instance to clear api before asserting
        // that it is null; the restart then creates a new one.
        for (int i = 0; i < 100 && field("api") != null; i++) Thread.sleep(20);
        assertEquals(null, field("api"));
        assertEquals(0, manager.StartScanAPI(false));
        assertNotNull(field("api"));
    }

    @Test
    public void stopAfterAFailedStartDoesNotThrow() {
        // The wrapper returns itself as its application context, so the manager cannot reach the
        // real application. Its getSharedPreferences returns null, which makes the start fail with
        // -21.
        Context noPreferences = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return null;
            }
        };
        manager = new ScanApiManager(noPreferences);
        assertEquals(-21, manager.StartScanAPI(false));
        // Stopping after that failed start still returns 0 and throws nothing.
        assertEquals(0, manager.StopScanAPI());
    }
}

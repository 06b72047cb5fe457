/*
 * Runs AndroidService under Robolectric and talks to the server it opens on localhost port 18481,
 * through JSON-RPC posts, a raw socket and a WebSocket that pushes events. Each test gets a fresh
 * service from start(), and stop() destroys it unless the test already did. Handles are taken by
 * calling private ScanApiManager methods through reflection, and pushed events are read from a
 * queue that the WebSocket listener fills.
 */
package com.belvomex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belvomex.capturecore.BaseScanApiProxy;
import com.belvomex.capturecore.ScanApiManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@RunWith(RobolectricTestRunner.class)
public class AndroidServiceTest {

    private static final String API = "http://localhost:18481/capture/v1/api";
    private final Application app = RuntimeEnvironment.getApplication();
    private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();
    private ServiceController<AndroidService> service;
    /**
     * Raised by 2 before each request, so the ids run 6, 8, 10 and so on.
     */
    private int id = 4;

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Creating and starting the service brings up the server on port 18481 that every test
        // below connects to.
        service = Robolectric.buildService(AndroidService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        // The field is null when a test has already destroyed the service, so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    private String request(String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + (id += 2) + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    private JSONObject post(String method, String params) throws Exception {
        try (Response response = http.newCall(new Request.Builder().url(API)
                .post(RequestBody.create(MediaType.parse("application/json"), request(method, params))).build()).execute()) {
            // Every answer, errors included, must come with HTTP 200, with any JSON-RPC error
            // carried in the body.
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Invokes a private ScanApiManager method on the running service's manager and returns the
     * handle of the proxy it creates, without going through the RPC path.
     */
    private int behindTheCheck(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = ScanApiManager.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return ((BaseScanApiProxy) method.invoke(service.get().captureService.getManager(), args)).getHandle();
    }

    @Test
    public void answersJsonRpcAndItsErrorsOverHttp() throws Exception {
        // openclient with the appId web:app must fail with -93. The other three calls must get the
        // JSON-RPC codes for an unknown method (-32601) and for missing or malformed params
        // (-32602).
        assertEquals(-93, post("openclient", "{\"appKey\":\"k\",\"appId\":\"web:app\",\"developerId\":\"d\"}")
                .getJSONObject("error").getInt("code"));
        assertEquals(-32601, post("nosuch", "{}").getJSONObject("error").getInt("code"));
        assertEquals(-32602, post("opendevice", "{}").getJSONObject("error").getInt("code"));
        assertEquals(-32602, post("getproperty", "{\"handle\":1,\"property\":{}}").getJSONObject("error").getInt("code"));

        // A CORS preflight must allow POST with a Content-Type header from any origin.
        Request preflight = new Request.Builder().url(API).method("OPTIONS", null)
                .header("Access-Control-Request-Method", "POST")
                .header("Access-Control-Request-Headers", "content-type").build();
        try (Response response = http.newCall(preflight).execute()) {
            assertEquals("POST", response.header("Access-Control-Allow-Methods"));
            assertEquals("Content-Type", response.header("Access-Control-Allow-Headers"));
            assertEquals("*", response.header("Access-Control-Allow-Origin"));
        }
        // A path other than the API, here a missing script, answers 404.
        try (Response response = http.newCall(new Request.Builder()
                .url("http://localhost:18481/capture/v1/missing.js").build()).execute()) {
            assertEquals(404, response.code());
        }
    }

    @Test
    public void readsARequestWhoseBodyArrivesInTwoParts() throws Exception {
        // The body is split after 10 bytes, with a 500 ms pause. Only the whole body parses to the
        // unknown-method error -32601, so the server must keep reading until Content-Length bytes
        // have arrived. Connection: close lets readAllBytes end, and that wait is bounded by the
        // 10 s timeout.
        byte[] body = request("nosuch", "{}").getBytes();
        try (Socket socket = new Socket("localhost", 18481)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST /capture/v1/api HTTP/1.1\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body, 0, 10);
            out.flush();
            Thread.sleep(500);
            out.write(body, 10, body.length - 10);
            String answer = new String(socket.getInputStream().readAllBytes());
            assertTrue(answer, answer.contains("-32601"));
        }
    }

    @Test
    public void drivesClientsAndTroyDevicesOverHttpAndTheWebSocket() throws Exception {
        // Gets a client handle for web:app and reads its capture version property; the returned
        // major must be 1.
        int client = behindTheCheck("createClient", new Class<?>[] {String.class}, "web:app");
        JSONObject version = post("getproperty", "{\"handle\":" + client
                + ",\"property\":{\"id\":-2147418111,\"type\":0}}").getJSONObject("result");
        assertEquals(1, version.getJSONObject("property").getJSONObject("value").getInt("major"));

        BlockingQueue<JSONObject> pushed = new LinkedBlockingQueue<>();
        // The listener turns each pushed text into JSON and drops whatever does not parse.
        WebSocket socket = http.newWebSocket(new Request.Builder().url("ws://localhost:18481/").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            pushed.add(new JSONObject(text));
                        } catch (Exception ignored) {
                        }
                    }
                });
        // Subscribes the client to events on this socket; every event awaited below comes through
        // it.
        socket.send(request("waitforcaptureevent", "{\"handle\":" + client + "}"));
        // Creates a reverse client tied to the client handle; troyopendevice takes its handle.
        int reverse = behindTheCheck("createReverseClient",
                new Class<?>[] {String.class, int.class, String.class, ArrayList.class},
                "web:app", client, "local", new ArrayList<Integer>());
        // Announcing {cam} through the reverse client must push event 1 carrying that guid to the
        // client.
        int troy = post("troyopendevice", "{\"handle\":" + reverse
                + ",\"guid\":\"{cam}\",\"type\":5,\"name\":\"Cam\"}").getJSONObject("result").getInt("handle");
        assertEquals("{cam}", nextEvent(pushed, 1).getJSONObject("value").getString("guid"));

        // Opening the device by guid from the ordinary client gives a nonzero handle and event 10.
        int device = post("opendevice", "{\"handle\":" + client + ",\"guid\":\"{cam}\"}")
                .getJSONObject("result").getInt("handle");
        assertTrue(device != 0);
        nextEvent(pushed, 10); // ownership: decoded data goes to the owner
        // Bytes 49 and 50, reported on the troy handle as event 5, must reach the client as event
        // 5 with the same data.
        post("troynotifyevent", "{\"handle\":" + troy
                + ",\"event\":{\"id\":5,\"type\":5,\"value\":{\"dataSource\":{\"id\":1},\"data\":[49,50]}}}");
        assertEquals(50, nextEvent(pushed, 5).getJSONObject("value").getJSONArray("data").getInt(1));

        // Closing the troy device answers with a result and pushes event 2 for the same guid.
        assertTrue(post("troyclose", "{\"handle\":" + troy + "}").has("result"));
        assertEquals("{cam}", nextEvent(pushed, 2).getJSONObject("value").getString("guid"));
        socket.close(1000, "done");
    }

    /** The next pushed event of the id, passing over the others. */
    private static JSONObject nextEvent(BlockingQueue<JSONObject> pushed, int eventId) throws Exception {
        // Each poll waits up to 20 s. A null poll ends the loop and fails the test, and messages
        // without result.event or with another id are dropped.
        for (JSONObject message; (message = pushed.poll(20, TimeUnit.SECONDS)) != null; ) {
            JSONObject event = message.optJSONObject("result") == null ? null
                    : message.getJSONObject("result").optJSONObject("event");
            if (event != null && event.getInt("id") == eventId) return event;
        }
        throw new AssertionError("no event " + eventId);
    }

    @Test
    public void stoppingTheServiceClosesThePortAndTheBroadcastStartsIt() throws Exception {
        // After destroy the port must refuse connections, so post throws ConnectException. The
        // field is cleared so that stop() does nothing.
        service.destroy();
        service = null;
        try {
            post("nosuch", "{}");
            throw new AssertionError("the port is still open");
        } catch (ConnectException expected) {
        }
        // Idling the main looper delivers the broadcast, and its receiver must have asked to start
        // AndroidService.
        app.sendBroadcast(StartService.createStartServiceIntent(app));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AndroidService.class.getName(), started.getComponent().getClassName());
    }
}

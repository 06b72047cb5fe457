/*
 * Runs CaptureClient against an embedded NanoHTTPD JSON-RPC server whose answers depend on
 * per-test state. openclient returns openAnswer as the result, or as the error when it holds a
 * code; getproperty echoes the requested ID with the value "1.5.0"; waitforcaptureevent hands out
 * one queued event per poll. connect() starts that server, swaps the client's private rpcClient
 * for one aimed at it, and routes every listener callback and connection state into seen, which
 * next() reads strictly in order. The last three tests exercise CountingCallback under a race, and
 * HttpRpcTransport's polling thread and connection use, directly.
 */
package com.belvomex.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.types.Device;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CaptureClient over HTTP against a small JSON-RPC server standing in for the service: its
 * openclient answers as the service does behind the key check (a handle), or with the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureClientTest {

    private static final String GUID = "0C8AC4E0-1111-2222-3333-444455556666";
    /**
     * Event envelopes for the server to hand out; tests add to it both before and after connecting
     * while the server thread polls it, so a concurrent queue is used.
     */
    private final ConcurrentLinkedQueue<JSONObject> events = new ConcurrentLinkedQueue<>();
    private final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    /**
     * Must be set before connect(); serve reads it on each openclient.
     */
    private JSONObject openAnswer;
    private NanoHTTPD server;

    private CaptureClient connect() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getListeningPort for
        // the endpoint.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    HashMap<String, String> body = new HashMap<>();
                    // NanoHTTPD puts a POST body under the key "postData", which is read on the
                    // next line.
                    session.parseBody(body);
                    JSONObject request = new JSONObject(body.get("postData"));
                    JSONObject reply = new JSONObject().put("jsonrpc", "2.0")
                            .put("id", request.get("id"));
                    JSONObject params = request.optJSONObject("params");
                    switch (request.getString("method")) {
                        case "openclient":
                            // The shape of openAnswer decides the reply: a "code" key makes it an
                            // error, anything else a result.
                            reply.put(openAnswer.has("code") ? "error" : "result", openAnswer);
                            break;
                        case "getproperty":
                            // Echoes the requested property ID with the string value "1.5.0" under
                            // handle 7.
                            reply.put("result", new JSONObject().put("handle", 7).put("property",
                                    Property.create(params.getJSONObject("property").getInt("id"),
                                            "1.5.0").toJsonObject()));
                            break;
                        case "opendevice":
                            // the owner event the service sends while it opens the device goes
                            // out before the open answer
                            events.add(new JSONObject().put("handle", 8).put("event", Event.create(10, "owner").toJsonObject()));
                            while (!events.isEmpty()) Thread.sleep(10);
                            Thread.sleep(300);
                            reply.put("result", new JSONObject().put("handle", 8));
                            break;
                        case "waitforcaptureevent":
                            JSONObject event = events.poll();
                            // An empty queue waits 100 ms and then answers with error code 1,
                            // which spaces out empty polls.
                            if (event == null) {
                                Thread.sleep(100);
                                reply.put("error", new JSONObject().put("code", 1));
                            } else {
                                reply.put("result", event);
                            }
                            break;
                        default:
                            // Every other method gets a result carrying handle 7.
                            reply.put("result", new JSONObject().put("handle", 7));
                    }
                    return newFixedLengthResponse(Response.Status.OK, "application/json",
                            reply.toString());
                } catch (Exception e) {
                    // Any failure while parsing or answering becomes a 500 with an empty body.
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
                }
            }
        };
        server.start();
        CaptureClient client = new CaptureClient(new AppKey("MC0CFQD1", "android:com.example.app",
                "ee4fbbd4-d9f5-4b4d-a2d5-0b2f3a2cb7c0"));
        // The private rpcClient is replaced before connect, so every call goes to the local
        // server, and the client is set as the RPC listener.
        Field rpc = CaptureClient.class.getDeclaredField("rpcClient");
        rpc.setAccessible(true);
        rpc.set(client, new HttpRpcClient.Builder().setListener(client)
                .setTransport(new HttpRpcTransport.Builder().setEndpoint(new URL(
                        "http://127.0.0.1:" + server.getListeningPort() + "/capture/v1/api"))
                        .build())
                .build());
        client.setListener(new CaptureClient.Listener() {
            public void onError(CaptureError captureError) { seen.add(captureError); }
            public void onData(DataEvent dataEvent) { seen.add(dataEvent); }
            public void onDeviceStateEvent(DeviceStateEvent event) { seen.add(event); }
            public void onDeviceManagerStateEvent(DeviceManagerStateEvent event) { seen.add(event); }
        });
        // The state callback feeds seen as well, so states and listener events share one order.
        client.connect(seen::add);
        return client;
    }

    /**
     * Takes exactly the next item and fails if it is of another type, so each test must read the
     * items in the order they arrive.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        Object o = seen.poll(5, TimeUnit.SECONDS);
        // A timeout after five seconds gives null, which fails here as "got null".
        assertTrue("got " + o, type.isInstance(o));
        return type.cast(o);
    }

    /**
     * await succeeds only after five transport failures; shared by the transport tests through
     * countFailures.
     */
    private final CountDownLatch failures = new CountDownLatch(5);
    private final RpcTransport.Listener countFailures = new RpcTransport.Listener() {
        public void transportConnectionFailure() { failures.countDown(); }
        public void transportReceivedNotification(String body) { }
    };

    @After
    public void tearDown() {
        // server stays null in unsubscribingEndsThePollingThread, which starts none.
        if (server != null) server.stop();
    }

    @Test
    public void connectsBecomesReadyReadsVersionAndTracksADevice() throws Exception {
        openAnswer = new JSONObject().put("handle", 7);
        // Both events are queued before connect, so they are handed out on the first polls, in
        // order, under the handle that openclient returns.
        events.add(new JSONObject().put("handle", 7).put("event", Event.create(9).toJsonObject()));
        Device device = new Device(0x00010002, GUID, "Scanner");
        events.add(new JSONObject().put("handle", 7)
                .put("event", Event.create(1, device).toJsonObject()));
        CaptureClient client = connect();

        // The connect sequence runs CONNECTING, CONNECTED, READY, and the client takes handle 7
        // from the open answer.
        assertEquals(ConnectionState.CONNECTING, next(ConnectionState.class).intValue());
        assertEquals(ConnectionState.CONNECTED, next(ConnectionState.class).intValue());
        assertEquals(ConnectionState.READY, next(ConnectionState.class).intValue());
        assertEquals(7, client.getHandle());
        DeviceStateEvent arrived = next(DeviceStateEvent.class);
        // The arrival event reaches the listener as state 2, with the GUID of the queued device.
        assertEquals(2, arrived.getState().intValue());
        assertEquals(GUID, arrived.getDevice().getDeviceGuid());

        // The callback puts only the property into seen; the error is dropped.
        client.getCaptureVersion((error, property) -> seen.add(property));
        // The server echoes the requested ID, so the answer carries CAPTURE_VERSION.
        assertEquals(Property.CAPTURE_VERSION, next(Property.class).id);
        assertTrue(client.getDeviceClientList().contains(arrived.getDevice()));

        // a device present but never opened goes from the list when removed
        events.add(new JSONObject().put("handle", 7)
                .put("event", Event.create(2, device).toJsonObject()));
        // The removal event gives state 0 and drops the device from the list, although it was
        // never opened.
        assertEquals(0, next(DeviceStateEvent.class).getState().intValue());
        assertTrue(client.getDeviceClientList().isEmpty());
    }

    @Test
    public void anOwnerEventBeforeTheOpenAnswerStillMakesTheDeviceOwned() throws Exception {
        openAnswer = new JSONObject().put("handle", 7);
        events.add(new JSONObject().put("handle", 7)
                .put("event", Event.create(1, new Device(0x5061B, GUID, "S370")).toJsonObject()));
        connect();
        next(ConnectionState.class);
        next(ConnectionState.class);
        DeviceClient device = next(DeviceStateEvent.class).getDevice();
        // open() makes the server queue the owner event and then delay its opendevice answer.
        device.open();
        assertEquals(4, next(DeviceStateEvent.class).getState().intValue());
        // The test expects state 4 and then 8, so the device still ends in state 8 even though the
        // owner event arrived before the open answer.
        assertEquals(8, next(DeviceStateEvent.class).getState().intValue());
    }

    @Test
    public void aRefusedKeyEndsDisconnectedWithTheError() throws Exception {
        // Holding a code, this answer is sent as the openclient error.
        openAnswer = new JSONObject().put("code", -93).put("message", "invalid appkey");
        CaptureClient client = connect();

        assertEquals(ConnectionState.CONNECTING, next(ConnectionState.class).intValue());
        // The second state is DISCONNECTED and carries the -93 error, with no CONNECTED before it.
        ConnectionState state = next(ConnectionState.class);
        assertEquals(ConnectionState.DISCONNECTED, state.intValue());
        assertEquals(-93, state.getError().getCode());
        assertFalse(client.isConnected());
    }

    @Test
    public void twoLastResultsAtOnceCallTheDelegateOnce() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The callback waits for two results and then calls the delegate, which counts its calls.
        CountingCallback counting = new CountingCallback(2, (error, property) -> calls.incrementAndGet());
        CountDownLatch added = new CountDownLatch(2);
        // The private results queue is swapped for one whose add waits until both results are in
        // (or a second passes), so both completions see two results at the same moment.
        Field results = CountingCallback.class.getDeclaredField("results");
        results.setAccessible(true);
        // each result waits, once added, until the other one is added too (or a second passes)
        results.set(counting, new ConcurrentLinkedQueue<Object>() {
            @Override
            public boolean add(Object result) {
                super.add(result);
                added.countDown();
                // An interrupt only ends the wait early.
                try { added.await(1, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                return true;
            }
        });
        // Two completions run at once on two threads; the delegate must still be called exactly
        // once.
        Thread other = new Thread(() -> counting.onComplete(null, null));
        other.start();
        counting.onComplete(null, null);
        other.join();
        assertEquals(1, calls.get());
    }

    @Test
    public void unsubscribingEndsThePollingThread() throws Exception {
        // No server is started for this endpoint.
        HttpRpcTransport transport = new HttpRpcTransport.Builder()
                .setEndpoint(new URL("http://127.0.0.1:9/capture/v1/api")).build();
        BlockingQueue<Thread> pollers = new LinkedBlockingQueue<>();
        // The supplier records the thread it runs on and returns null, so the first call
        // identifies the polling thread.
        transport.subscribe(() -> { pollers.add(Thread.currentThread()); return null; }, countFailures);
        Thread poller = pollers.poll(5, TimeUnit.SECONDS);
        transport.unsubscribe();
        // Waits up to five seconds for the poller to end after unsubscribe.
        poller.join(5000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void failedPollsGiveTheirConnectionBack() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        // Every request fails with a 500, and accepted connections are counted.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            protected ClientHandler createClientHandler(Socket socket, InputStream in) {
                // Called once per accepted socket, so the count is of connections, not of
                // requests.
                connections.incrementAndGet();
                return super.createClientHandler(socket, in);
            }

            @Override
            public Response serve(IHTTPSession session) {
                // The body is read before the 500 is sent; parse errors are ignored.
                try { session.parseBody(new HashMap<>()); } catch (Exception e) { }
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "failed");
            }
        };
        server.start();
        HttpRpcTransport transport = new HttpRpcTransport.Builder().setEndpoint(new URL(
                "http://127.0.0.1:" + server.getListeningPort() + "/capture/v1/api")).build();
        // Each poll sends "{}" and fails; five failures must be reported within five seconds.
        transport.subscribe(() -> "{}", countFailures);
        assertTrue(failures.await(5, TimeUnit.SECONDS));
        transport.unsubscribe();
        // All of those failed polls went over a single connection.
        assertEquals(1, connections.get());
    }
}

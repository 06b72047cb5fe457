/*
 * Renders and parses JSON-RPC messages with BasicRpcFormatter and requires the values to compare
 * equal after the trip. Properties go out in a setproperty request and come back in a
 * CaptureResult response. Events come back in a Notification response. Malformed requests must
 * throw JsonRpcException with the matching code.
 */
package com.belvomex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.JsonRpcException;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.capture.types.Version;
import com.belvomex.helpers.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Properties and events through the envelopes the client and RpcRouter exchange. */
public class JsonRoundTripTest {
    private final RpcFormatter formatter = new BasicRpcFormatter();

    /**
     * Stamps id 4 on the response, renders it to text and parses it back, as a client receiving
     * the answer would.
     */
    private RpcResponse sendBack(RpcResponse.Builder builder) {
        return formatter.parseRpcResponse(formatter.renderRpcResponse(builder.setId(4).build()));
    }

    @Test
    public void propertiesOfEveryTypeSurviveRequestAndResponse() throws Exception {
        // One property per value kind: none, byte, int, byte array, string, version, data source
        // and an arbitrary object.
        Property[] properties = {
                Property.create(Property.ABORT),
                Property.create(Property.DEVICE_TRIGGER, (byte) -1),
                Property.create(Property.CAPTURE_VERSION, -2147418111),
                Property.create(Property.DEVICE_SPECIFIC, new byte[] {1, (byte) 0xff, 0}),
                Property.create(Property.CONFIGURATION, "SerialPorts=COM1;"),
                Property.create(Property.DEVICE_VERSION, Version.create(1, 2, 3, 4567, 2024, 12, 31, 23, 59)),
                Property.create(Property.DEVICE_DATA_SOURCE, DataSource.valueOf(
                        new JSONObject("{\"id\":38,\"name\":\"Code 128\",\"status\":1}"))),
                Property.create(Property.DEVICE_OVERLAY_VIEW, new Object()),
        };
        for (Property property : properties) {
            JSONObject params = new JSONObject().put("handle", 9).put("property", property.toJsonObject());
            // The property travels under params.property with handle 9 and must rebuild equal on
            // the server side.
            String request = formatter.renderRpcRequest(new RpcRequest.Builder().setId(4)
                    .setMethod("setproperty").setParams(new JsonObjectWrapper(params)).build());
            RpcRequest parsed = formatter.parseRpcRequest(request);
            Property atServer = Property.valueOf(parsed.getParamsObject().getJSONObject("property"));
            assertEquals(property, atServer);

            // The rebuilt property is returned in a result with handle 9, and the parsed response
            // must keep id 4 and an equal property.
            RpcResponse response = sendBack(new RpcResponse.Builder()
                    .setResult(new CaptureResult(9, atServer)));
            assertEquals(4, response.getId());
            assertEquals(property, Property.valueOf(response.getResult().getJSONObject("property")));
        }
    }

    @Test
    public void eventsOfEveryTypeSurviveANotification() {
        // One event per value kind, including a byte above 0x7f, a list holding a negative byte,
        // text holding a non-ASCII byte and a zero, and decoded data built from a long alone.
        Event[] events = {
                Event.create(Event.TERMINATE),
                Event.create(Event.BUTTON, (byte) 0x81),
                Event.create(Event.BATTERY_LEVEL_CHANGE, 0x640000),
                Event.create(Event.DEVICE_OWNERSHIP, new ArrayList<>(Arrays.asList((byte) 1, (byte) -2))),
                Event.create(Event.DEVICE_DISCOVERED, "{\"name\":\"S550\"}"),
                Event.create(Event.DATA_DECODED, DecodedData.create(38, "QR Code", new byte[] {'A', (byte) 0xe9, 0})),
                Event.create(Event.DATA_DECODED, DecodedData.create(-42L)),
                Event.create(Event.DEVICE_ARRIVAL, new Device(327701, "{guid-1}", "D600 [1234]")),
        };
        for (Event event : events) {
            RpcResponse response = sendBack(new RpcResponse.Builder()
                    .setResult(Notification.create(12, event)));
            JSONObject result = response.getResult();
            // The notification puts handle 12 and the event side by side in the result object.
            assertEquals(12, result.optInt("handle"));
            assertEquals(event, Event.valueOf(result.optJSONObject("event")));
        }
    }

    @Test
    public void badRequestsAndErrorsGiveTheirJsonRpcCodes() {
        String[] requests = {"{\"jsonrpc\":\"2.0\",", "{\"id\":1,\"method\":\"close\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":1}", "{\"jsonrpc\":\"2.0\",\"method\":\"close\",\"params\":[1]}"};
        // These are JSON-RPC 2.0 codes. Truncated text is a parse error (-32700). A missing
        // jsonrpc member or a missing method is an invalid request (-32600). Params given as an
        // array must give invalid params (-32602).
        int[] codes = {-32700, -32600, -32600, -32602};
        for (int i = 0; i < requests.length; i++) {
            try {
                formatter.parseRpcRequest(requests[i]);
                fail(requests[i]);
            } catch (JsonRpcException ex) {
                assertEquals(requests[i], codes[i], ex.getCode());
            }
        }
        // A response that is not JSON parses to null instead of throwing.
        assertNull(formatter.parseRpcResponse("<html>"));
        // With both a result and an error set, the parsed response keeps only the error, and its
        // message is filled in from the code -32601.
        RpcResponse error = sendBack(new RpcResponse.Builder()
                .setResult(Notification.create(1, Event.create(1))).setError(new RpcError(-32601)));
        assertNull(error.getResult());
        assertEquals("Method not found", error.getError().getMessage());
    }
}

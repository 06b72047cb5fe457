/*
 * Robolectric tests drive a scan API through its queue of posted objects, so each assert depends
 * on the order in which objects are queued. The first test stores a configuration string, reads it
 * back through a second instance opened with the configurator GUID, then aborts that instance. The
 * second relays a device's properties through a listener and checks arrival, completion and
 * removal messages; the third checks a two-byte conversion.
 */
package com.belvomex.scanapicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.utils.CastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SktScanCoreTest {

    /**
     * JUnit builds a new test object for each test method, so each test starts with its own
     * instance.
     */
    private final ISktScanApi api = SktClassFactory.createScanApiInstance(RuntimeEnvironment.getApplication());

    /**
     * Fails the test, rather than returning null, when no object arrives within 500 ms; the cast
     * assumes the queue holds TSktScanObject.
     */
    private TSktScanObject next() {
        ISktScanObject[] out = new ISktScanObject[1];
        assertEquals(0, api.WaitForScanObject(out, 500));
        return (TSktScanObject) out[0];
    }

    /**
     * Serves both calls: set passes "key=value", get passes only "key".
     */
    private static TSktScanObject config(String value) {
        TSktScanObject o = new TSktScanObject();
        o.Property.ID = SktScanCore.PROPERTY_CONFIGURATION;
        o.Property.Type = 5;
        o.Property.String.setValue(value);
        return o;
    }

    @Test
    public void configurationIsKeptAndAbortTerminates() {
        assertEquals(0, api.Open(null));
        assertEquals(5, next().Msg.Event.ID); // listener started
        assertEquals(0, api.SetProperty(config("SerialPorts=client:D600")));
        assertEquals(4, next().Msg.MsgID);
        assertEquals(5, next().Msg.Event.ID); // listener restarted on its new ports
        // A setting with no value is refused, and the test reads nothing from the queue after it.
        assertEquals(-85, api.SetProperty(config("SerialPorts")));
        api.Close();

        // This instance reads the value that the closed first instance stored.
        ISktScanApi other = SktClassFactory.createScanApiInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, other.Open(ISktScanApi.SKTSCANAPI_CONFIGURATOR_GUID));
        assertEquals(0, other.GetProperty(config("SerialPorts")));
        ISktScanObject[] out = new ISktScanObject[1];
        assertEquals(0, other.WaitForScanObject(out, 500));
        assertEquals("client:D600", out[0].getProperty().getString().getValue());

        TSktScanObject abort = new TSktScanObject();
        abort.Property.ID = SktScanCore.PROPERTY_ABORT;
        // Abort can be set but not read.
        assertEquals(-43, other.GetProperty(abort));
        assertEquals(0, other.SetProperty(abort));
        // The statuses of these waits are not checked; only the order 4 then 3 is.
        other.WaitForScanObject(out, 500);
        assertEquals(4, out[0].getMessage().getID());
        other.WaitForScanObject(out, 500);
        assertEquals(3, out[0].getMessage().getID());
    }

    @Test
    public void troyDeviceRelaysPropertiesAndAnswersLater() {
        final TSktScanObject[] relayed = new TSktScanObject[1];
        final TSktScanObject answer = new TSktScanObject();
        ISktScanApi.TroyDeviceObjectListener listener = new ISktScanApi.TroyDeviceObjectListener() {
            @Override
            public long SetOrGetProperty(String guid, boolean get, ISktScanObject object) {
                relayed[0] = (TSktScanObject) object;
                return get ? 0 : -32;
            }

            @Override
            public ISktScanObject RetrieveResponseOrEvent(String guid) {
                // Answers only after a property has been relayed, and only once: setting MsgID to
                // 5 makes later calls return null.
                ISktScanObject o = relayed[0] == null || answer.Msg.MsgID != 0 ? null : answer;
                if (o != null) answer.Msg.MsgID = 5;
                return o;
            }
        };
        SktScanCore core = (SktScanCore) api;
        // Arrival is refused before Open; after Open the first call for "g" succeeds and a repeat
        // for the same GUID is refused.
        assertEquals(-19, core.troyDeviceArrival("g", 5, "cam", listener));
        api.Open(null);
        // Drops the listener-started event so the arrival is the next object.
        next();
        assertEquals(0, core.troyDeviceArrival("g", 5, "cam", listener));
        assertEquals(-25, core.troyDeviceArrival("g", 5, "cam", listener));
        TSktScanObject arrival = next();
        assertEquals(1, arrival.Msg.MsgID);
        assertEquals("g", arrival.Msg.getDeviceGuid());

        ISktScanDevice device = SktClassFactory.createDeviceInstance(api);
        TSktScanObject get = new TSktScanObject();
        get.Property.ID = 0x10005;
        assertEquals(-31, device.GetProperty(get));
        // An unopened device refuses GetProperty, and opening a GUID that never arrived fails.
        assertEquals(-17, device.Open("other"));
        assertEquals(0, device.Open("g"));
        // Set returns the listener's -32; get returns 0 after handing the very same object to the
        // listener.
        assertEquals(-32, device.SetProperty(get));
        assertEquals(0, device.GetProperty(get));
        assertSame(get, relayed[0]);
        TSktScanObject complete = next();
        assertEquals(5, complete.Msg.MsgID);
        assertSame(device, complete.Msg.getDeviceInterface());

        assertEquals(0, core.troyDeviceRemoval(device));
        TSktScanObject removal = next();
        assertEquals(2, removal.Msg.MsgID);
        assertSame(device, removal.Msg.getDeviceInterface());
        // After removal the device refuses properties again, as before Open.
        assertEquals(-31, device.GetProperty(get));
        assertEquals(0, core.deviceManagerArrival()); // the BLE device manager
        assertEquals(7, next().Msg.MsgID);
    }

    @Test
    public void aValueOfTwoBytesIsRead() {
        assertEquals(12, CastUtils.byteToLong(new byte[] {1, 2}));
    }
}

/*
 * Runs ConnectBackService under Robolectric with a named scanner and a host address, and follows
 * it through the progress value of its notification 0xAF48 and through the SerialPorts entry in
 * the SktScanApiConfiguration preferences. Scanner stands in as a troy device: each set or get is
 * recorded and a response is queued for RetrieveResponseOrEvent to hand back. Tests make the
 * scanner arrive through troyDeviceArrival on the service's private SktScanCore, and read other
 * private fields by reflection. They check the two properties written and the restored
 * configuration, the error notification when no scanner arrives, and that the scanner is closed
 * when an event comes in place of an answer.
 */
package com.belvomex.capture.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapicore.SktScanCore;
import com.belvomex.scanapicore.TSktScanObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectBackServiceTest {
    private static final String GUID = "{D1C3A9B2-0000-4000-8000-00000000C0DE}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final SharedPreferences configuration =
            context.getSharedPreferences("SktScanApiConfiguration", Context.MODE_PRIVATE);
    private BluetoothDevice scanner;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        scanner = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:C0:1B:00:11:22");
        shadowOf(scanner).setName("S740");
        // The starting SerialPorts value, which the first test expects back once the service has
        // finished.
        configuration.edit().putString("SerialPorts", "Server:COM1").commit();
    }

    /**
     * Walks up from the runtime class to the first class declaring the field, so inherited private
     * fields can be read; a missing name ends in a NullPointerException once the chain runs out.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the service as the wizard does; its work runs on the service's own thread. */
    private ServiceController<ConnectBackService> start() {
        // Builds the service with the intent the wizard would send, carrying the host address and
        // the scanner.
        return Robolectric.buildService(ConnectBackService.class,
                ConnectBackService.Companion.createIntent(context, "f4:60:e2:01:02:03", scanner))
                .create().startCommand(0, 1);
    }

    private int progress() {
        // -1 means no notification with this id is shown.
        Notification n = shadowOf(notifications).getNotification(0xAF48);
        return n == null ? -1 : n.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private void awaitProgress(int stage) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), then requires the exact stage,
        // so a progress already past the stage also fails.
        for (int i = 0; i < 1000 && progress() < stage; i++) Thread.sleep(10);
        assertEquals(stage, progress());
    }

    /** A troy device that answers every set and keeps what was written to it. */
    private static class Scanner implements ISktScanApi.TroyDeviceObjectListener {
        /**
         * Requests in the order they were sent; SetOrGetProperty is synchronized, so this list is
         * only added to under the lock.
         */
        final List<TSktScanObject> written = new ArrayList<>();
        final ConcurrentLinkedQueue<ISktScanObject> answers = new ConcurrentLinkedQueue<>();

        @Override
        public synchronized long SetOrGetProperty(String guid, boolean get, ISktScanObject request) {
            written.add((TSktScanObject) request);
            TSktScanObject answer = new TSktScanObject();
            answer.Msg.MsgID = get ? 5 : 4;
            answer.Property.ID = request.getProperty().getID();
            answers.add(answer);
            return 0;
        }

        @Override
        public ISktScanObject RetrieveResponseOrEvent(String guid) {
            // null when nothing is queued.
            return answers.poll();
        }
    }

    @Test
    public void writesTheHostAddressToTheArrivingScannerAndRestoresTheConfiguration() throws Exception {
        ServiceController<ConnectBackService> controller = start();
        awaitProgress(6); // SetClientConfig: the API listens as a client of the scanner
        // While the service waits for the scanner, SerialPorts is switched to a client port for
        // the scanner's name.
        assertEquals("client:S740", configuration.getString("SerialPorts", null));
        SktScanCore api = (SktScanCore) field(controller.get(), "scanApi");
        Scanner device = new Scanner();
        // The arrival is accepted with 0, after which the service starts writing to the scanner.
        assertEquals(0, api.troyDeviceArrival(GUID, 5, "S740", device));

        awaitProgress(10); // SetDisconnect
        // The first write is checked by its property ID and its whole array value.
        assertEquals(262416, device.written.get(0).Property.ID);
        assertArrayEquals(new char[] {0, 1, 0, 2, 0xF4, 0x60, 0xE2, 1, 2, 3, 0, 0x1F, 0, 0},
                device.written.get(0).Property.Array.getValue());
        // The second write is checked by property ID only.
        assertEquals(1179921, device.written.get(1).Property.ID);
        // The core's device map is keyed by GUID; the entry's opener is what troyDeviceRemoval
        // takes.
        Object known = ((Map<?, ?>) field(api, "devices")).get(GUID);
        assertEquals(0, api.troyDeviceRemoval((ISktScanDevice) field(known, "opener")));

        // Waits up to about ten seconds for every notification to be cleared.
        for (int i = 0; i < 1000 && shadowOf(notifications).size() > 0; i++) Thread.sleep(10);
        assertEquals(0, shadowOf(notifications).size()); // finished: the progress is cleared
        // The SerialPorts value from setUp is back.
        assertEquals("Server:COM1", configuration.getString("SerialPorts", null));
    }

    @Test
    public void showsTheErrorWhenTheScannerNeverArrives() throws Exception {
        // No scanner is made to arrive, so the service must give up by itself.
        start();
        awaitProgress(6);
        Notification error = null;
        // Waits up to about twenty seconds for the notification to gain text, which marks the
        // failure.
        for (int i = 0; i < 2000 && error == null; i++) {
            Thread.sleep(10);
            Notification n = shadowOf(notifications).getNotification(0xAF48);
            if (n != null && n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) error = n;
        }
        assertTrue(error.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Pairing failed"));
        // The error notification is not ongoing, so the user can dismiss it.
        assertEquals(0, error.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void closesTheScannerWhenAnEventComesInsteadOfTheAnswer() throws Exception {
        ServiceController<ConnectBackService> controller = start();
        awaitProgress(6);
        SktScanCore api = (SktScanCore) field(controller.get(), "scanApi");
        // A scanner that answers every set with an event message only, so no response to the write
        // ever comes.
        Scanner device = new Scanner() {
            @Override
            public synchronized long SetOrGetProperty(String guid, boolean get, ISktScanObject request) {
                written.add((TSktScanObject) request);
                TSktScanObject event = new TSktScanObject();
                event.Msg.MsgID = 6; // an event, and no answer
                answers.add(event);
                return 0;
            }
        };
        assertEquals(0, api.troyDeviceArrival(GUID, 5, "S740", device));
        Object known = ((Map<?, ?>) field(api, "devices")).get(GUID);
        // Waits up to about twenty seconds for the notification to show text, which marks the
        // failure.
        for (int i = 0; i < 2000 && shadowOf(notifications).getNotification(0xAF48)
                .extras.getCharSequence(Notification.EXTRA_TEXT) == null; i++) Thread.sleep(10);
        assertEquals(1, device.written.size()); // the host address was never taken as written
        assertNull(field(known, "opener")); // the opened scanner is closed
    }
}

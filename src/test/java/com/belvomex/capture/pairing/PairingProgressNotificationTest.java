/*
 * Robolectric tests that drive PairingProgressNotification through start, named stages, and then
 * finish or error, and read back what the shadow NotificationManager holds. posted() looks the
 * notification up again on every call, so each assertion sees the state left by the call just
 * before it.
 */
package com.belvomex.capture.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingProgressNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    private Notification posted() {
        // The lookup uses this fixed id, so a notification posted under any other id makes
        // posted() return null and the assertions fail with a NullPointerException.
        return shadowOf(manager).getNotification(0xAF48);
    }

    @Test
    public void countsStagesOnThePairingChannelAndClearsOnFinish() {
        PairingProgressNotification notification = new PairingProgressNotification(context, "S740");
        notification.start();
        assertTrue(posted().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("Pairing with S740", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pairing", posted().getChannelId());
        assertEquals("Pairing", manager.getNotificationChannel("pairing").getName().toString());
        notification.did("OpenInConfigMode");
        notification.did("SaveCurrentConfig");
        notification.did("SetServerConfig");
        // Three accepted stages give a progress of 3 against a maximum of 13, so each did() call
        // advances the bar by one.
        assertEquals(3, posted().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(13, posted().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        notification.finish();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void refusesAStageOutOfOrderAndShowsADismissableError() {
        PairingProgressNotification notification = new PairingProgressNotification(context, null);
        notification.start();
        try {
            // Right after start, "Close" is refused with a RuntimeException that names the stage;
            // the AssertionError on the next line runs only if nothing was thrown.
            notification.did("Close");
            throw new AssertionError("a stage out of order was taken");
        } catch (RuntimeException expected) {
            assertEquals("Unexpected stage: Close", expected.getMessage());
        }
        // error() keeps the title but replaces the text with a failure message, drops the bar
        // (maximum 0) and clears the ongoing flag, so the user can swipe it away.
        notification.error();
        assertEquals("Pairing with scanner", posted().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted().extras.getString(Notification.EXTRA_TEXT).startsWith("Pairing failed"));
        assertEquals(0, posted().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse((posted().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }
}

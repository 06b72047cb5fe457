/*
 * Checks the dialog BdAddressRequiredActivity shows for a Bluetooth device: the positive button
 * starts BdAddressWizard with that device and finishes, and the negative button only finishes.
 */
package com.belvomex.capture.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BdAddressRequiredActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The device is obtained from the adapter at a fixed address and passed through createIntent.
     */
    private final BluetoothDevice device = context.getSystemService(BluetoothManager.class)
            .getAdapter().getRemoteDevice("00:11:22:AA:BB:CC");

    /**
     * Builds the activity for the device, checks the dialog's title, clicks the given button, and
     * returns the activity for checks.
     */
    private BdAddressRequiredActivity clickOnDialog(int button) {
        BdAddressRequiredActivity activity = Robolectric.buildActivity(BdAddressRequiredActivity.class,
                BdAddressRequiredActivity.Companion.createIntent(context, device)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bluetooth address needed", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Runs work posted by the click on the main looper before the test checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void continueOpensTheWizardWithTheDevice() {
        BdAddressRequiredActivity activity = clickOnDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BdAddressWizard.class.getName(), next.getComponent().getClassName());
        // The wizard receives the device under the extra "extra_device".
        assertEquals(device, next.getParcelableExtra("extra_device"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnlyFinishes() {
        BdAddressRequiredActivity activity = clickOnDialog(DialogInterface.BUTTON_NEGATIVE);
        // A null next intent means no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}

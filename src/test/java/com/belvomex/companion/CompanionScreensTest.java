/*
 * Robolectric tests of the GetPermission activity and the EAAccessoryPicker dialog. GetPermission
 * is started with an error code and a "Show UI" flag; the tests check which permission it
 * requests, the result intent it finishes with, the broadcast that starts StartService, and the
 * redirect to app settings after repeated denials. The picker test feeds simulated discovery
 * broadcasts and clicks the one scanner listed.
 */
package com.belvomex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvomex.capture.StartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompanionScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so it has already acted on its
     * extras when returned.
     */
    private GetPermission open(long errorCode, boolean showUi) {
        Intent intent = new Intent(app, GetPermission.class)
                .putExtra("EXTRA_ERROR_CODE", errorCode).putExtra("Show UI", showUi);
        return Robolectric.buildActivity(GetPermission.class, intent).setup().get();
    }

    @Test
    public void explainsAsksAnswersAndStartsTheService() {
        // With the UI shown, the screen explains and waits for a button click before asking.
        GetPermission activity = open(-99, true);
        assertEquals(app.getString(R.string.get_permissions__bluetooth__title),
                ((TextView) activity.findViewById(R.id.get_permission__title)).getText().toString());
        Button button = activity.findViewById(R.id.get_permission__btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code is the negated error code: -99 gives 99 and -96 gives 96.
        assertEquals(99, asked.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        // 0 is PERMISSION_GRANTED; the activity finishes with RESULT_OK and sends a broadcast to
        // StartService.
        activity.onRequestPermissionsResult(99, asked.requestedPermissions, new int[] {0, 0});

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("EXTRA_GRANT_RESULT", 1));
        // The result intent echoes the error code it was started with, as a long.
        assertEquals(-99L, result.getLongExtra("EXTRA_ERROR_CODE", 0));
        assertEquals(StartService.class.getName(),
                shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void asksLocationDirectlyAndADenialStartsNoService() {
        // Without the UI the request goes out at once, with no click.
        GetPermission activity = open(-96, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(96, asked.requestCode);
        // -1 is PERMISSION_DENIED; the grant result is passed back and no broadcast is sent.
        activity.onRequestPermissionsResult(96, asked.requestedPermissions, new int[] {-1});

        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_GRANT_RESULT", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aCancelledDialogGrantsNothing() {
        GetPermission activity = open(-99, false);
        // Empty arrays, as a cancelled dialog returns, are reported as a denial (-1).
        activity.onRequestPermissionsResult(99, new String[0], new int[0]);
        assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("EXTRA_GRANT_RESULT", 0));
    }

    @Test
    public void afterTwoDenialsOffersTheSettings() {
        // A stored count of 2 for this permission switches the button to opening the app's
        // settings page.
        app.getSharedPreferences("PermissionsDoNotAskAgain", Context.MODE_PRIVATE).edit()
                .putInt(Manifest.permission.BLUETOOTH_CONNECT, 2).commit();
        GetPermission activity = open(-99, false);
        Button button = activity.findViewById(R.id.get_permission__btn);
        assertEquals(app.getString(R.string.get_permissions__go_to_settings__btn), button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pickerListsFoundScannersAndBondsTheClickedOne() {
        // The permissions and an enabled adapter let the picker start discovery when shown.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EAAccessoryPicker picker = new EAAccessoryPicker();
        boolean[] paired = {false};
        // The callback returns null because its type requires a return value.
        picker.setOnPaired(() -> {
            paired[0] = true;
            return null;
        });
        picker.show(activity);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice scanner = found(activity, "00:11:22:33:44:55", "Socket S700");
        found(activity, "00:11:22:33:44:66", "Headset");
        // The shadow then lets createBond succeed, so clicking the row bonds this device.
        shadowOf(scanner).setCreatedBond(true);
        // Runs the pending main-looper work, so the dialog's list reflects both found broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Only the scanner is listed; the device named "Headset" is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The click bonded the device, called onPaired and stopped discovery.
        assertEquals(BluetoothDevice.BOND_BONDED, scanner.getBondState());
        assertTrue(paired[0]);
        assertFalse(adapter.isDiscovering());
    }

    /**
     * Creates a shadow device with the given address and name and announces it with ACTION_FOUND,
     * as real discovery would.
     */
    private static BluetoothDevice found(Activity activity, String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return device;
    }
}

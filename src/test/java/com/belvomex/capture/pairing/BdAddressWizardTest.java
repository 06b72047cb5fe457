/*
 * Exercises BdAddressWizard, built by open() with an optional device through createIntent. One
 * test has a five-part address rejected and a valid typed one saved, then shown again in a new
 * wizard. Another pastes from the clipboard by tapping the field's end icon, saves, confirms the
 * resume-pairing dialog, and checks that ConnectBackService starts with the host address and the
 * device. The last has the settings shortcut start a status screen that resolves, then checks that
 * the bottom sheet ends expanded when the result comes back.
 */
package com.belvomex.capture.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import java.time.Duration;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.belvomex.android.bluetooth.BdAddress;
import com.belvomex.capture.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BdAddressWizardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BdAddressWizard open(BluetoothDevice device) {
        // A null device is allowed, as in the address-only tests.
        return Robolectric.buildActivity(BdAddressWizard.class,
                BdAddressWizard.Companion.createIntent(context, device)).setup().get();
    }

    private static void touch(EditText view, int action, float x, float y) {
        // Sends one MotionEvent of the given action at (x, y), with zero down and event times and
        // no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void refusesAWrongAddressThenSavesATypedOneAndShowsItAgain() {
        BdAddressWizard wizard = open(null);
        TextInputLayout input = wizard.findViewById(R.id.input_address);
        // Five groups are not a valid address: an error is shown and nothing is stored.
        input.getEditText().setText("00:11:22:AA:BB");
        wizard.findViewById(R.id.btn_save).performClick();
        assertEquals("Not a valid Bluetooth address", input.getError().toString());
        assertNull(new BdAddress(context).get());

        // A full address is accepted: the error clears, the address is stored, and the wizard
        // finishes.
        input.getEditText().setText("00:11:22:AA:BB:CC");
        wizard.findViewById(R.id.btn_save).performClick();
        assertNull(input.getError());
        assertTrue(wizard.isFinishing());
        assertEquals("00:11:22:AA:BB:CC", new BdAddress(context).get());
        // A new wizard shows the stored address in its field.
        TextInputLayout again = open(null).findViewById(R.id.input_address);
        assertEquals("00:11:22:AA:BB:CC", again.getEditText().getText().toString());
    }

    @Test
    public void savesAPastedAddressAndResumesPairingWithTheDevice() {
        BluetoothDevice device = context.getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:33:44:55");
        BdAddressWizard wizard = open(device);
        context.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("address", "f4:60:e2:01:02:03"));
        EditText edit = ((TextInputLayout) wizard.findViewById(R.id.input_address)).getEditText();
        // Index 2 is the right-hand compound drawable, the icon that pastes.
        Drawable paste = edit.getCompoundDrawables()[2];
        // Aims at the centre of that icon: width minus right padding minus half the icon width,
        // e.g. 500 - 20 - 24 = 456 for a 500-wide field, 20 padding and a 48-wide icon.
        float x = edit.getWidth() - edit.getPaddingRight() - paste.getBounds().width() / 2f;
        // A DOWN and an UP at the same point make a tap on the icon.
        touch(edit, MotionEvent.ACTION_DOWN, x, edit.getHeight() / 2f);
        touch(edit, MotionEvent.ACTION_UP, x, edit.getHeight() / 2f);
        // The pasted text is kept exactly, in lower case.
        assertEquals("f4:60:e2:01:02:03", edit.getText().toString());

        wizard.findViewById(R.id.btn_save).performClick();
        // Lets the save click show its dialog fragment before the test looks it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("f4:60:e2:01:02:03", new BdAddress(context).get());
        DialogFragment resume = (DialogFragment) wizard.getSupportFragmentManager()
                .findFragmentByTag("before_resume_pairing");
        ((AlertDialog) resume.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The service gets the saved host address and the device the wizard was opened with.
        Intent service = shadowOf(wizard).getNextStartedService();
        assertEquals(ConnectBackService.class.getName(), service.getComponent().getClassName());
        assertEquals("f4:60:e2:01:02:03", service.getStringExtra("host_bluetooth_address"));
        assertEquals(device, service.getParcelableExtra("remote_bluetooth_device"));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void settingsShortcutOpensAStatusScreenThatResolvesAndExpandsTheSheetOnReturn() {
        // A ResolveInfo for the status screen is registered, so its intent resolves in
        // Robolectric's package manager.
        ResolveInfo status = new ResolveInfo();
        status.activityInfo = new ActivityInfo();
        status.activityInfo.packageName = "com.android.settings";
        status.activityInfo.name = "com.android.settings.Settings$StatusActivity";
        Intent intent = new Intent("android.intent.action.MAIN")
                .setClassName(status.activityInfo.packageName, status.activityInfo.name);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, status);
        BdAddressWizard wizard = open(null);
        wizard.findViewById(R.id.btn_goto_settings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        // The shortcut is started for a result and targets that status screen.
        assertEquals(intent.getComponent(), started.intent.getComponent());
        // Returns RESULT_OK to the wizard, which should then expand its sheet.
        shadowOf(wizard).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the sheet settles
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(wizard.findViewById(R.id.wizard_bottom_sheet)).getState());
    }
}

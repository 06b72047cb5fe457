package com.belvomex.capture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start, run by the README's command and not by the test suite: Robolectric is the Android
 * host. It grants the runtime permissions a user would grant and turns Bluetooth on, then either
 * starts {@link AndroidService} and keeps it serving for -Dlaunch.seconds, or, with
 * -Dlaunch.activity=CLASS (and
 * -Dlaunch.device=BD_ADDRESS for screens that take a device, -Dlaunch.error=CODE for those that take
 * an error code), opens that activity and saves a PNG of it (or of the dialog it shows) to -Dlaunch.png.
 * A screen handed an error code asks for what is missing, so nothing is granted before it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("launch.error") == null) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String activity = System.getProperty("launch.activity");
        if (activity != null) {
            screenshot(Class.forName(activity).asSubclass(Activity.class));
        } else {
            serve(Long.getLong("launch.seconds", 60));
        }
    }

    private void serve(long seconds) throws InterruptedException {
        ServiceController<AndroidService> service =
                Robolectric.buildService(AndroidService.class).create().startCommand(0, 1);
        System.out.println("Capture service is up on localhost:18481 for " + seconds + " s");
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        service.destroy();
        System.out.println("Capture service stopped");
    }

    private void screenshot(Class<? extends Activity> type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String device = System.getProperty("launch.device");
        if (device != null) {
            intent.putExtra("extra_device", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device));
        }
        Long error = Long.getLong("launch.error");
        if (error != null) {
            intent.putExtra("EXTRA_ERROR_CODE", (long) error);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow())
                .getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String path = System.getProperty("launch.png", "target/" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}

/*
 * Capture is started through a broadcast: the intent built here targets this receiver explicitly,
 * and receiving it starts AndroidService.
 */
package com.belvomex.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast that starts Capture's {@link AndroidService}, and its receiver.
 */
public class StartService extends BroadcastReceiver {

    public static Intent createStartServiceIntent(Context context) {
        return new Intent(context, StartService.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A repeat start while the service runs only reaches its onStartCommand.
        context.startService(new Intent(context, AndroidService.class));
    }
}

package com.belvomex.capture;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belvomex.android.NotificationsManager;
import com.belvomex.capture.service.CaptureService;
import com.belvomex.capture.service.DaggerServiceComponent;
import com.belvomex.capture.service.ServiceModule;

import javax.inject.Inject;

/**
 * The Android service that hosts Capture: it starts the server and the scan API when created,
 * re-applies them on each later start request, and stops them when destroyed.
 */
public class AndroidService extends Service {

    @Inject
    CaptureService captureService;

    @Inject
    NotificationsManager notifyMgr;

    private boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        DaggerServiceComponent.builder()
                .serviceModule(new ServiceModule(getApplicationContext()))
                .build()
                .inject(this);
        started = captureService.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (started) {
            started = false;
        } else {
            captureService.resume();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        captureService.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

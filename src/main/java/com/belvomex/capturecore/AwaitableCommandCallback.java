/*
 * Lets a thread wait for a command result: onComplete stores the error code and scan object, then
 * opens a one-shot latch that await blocks on for at most 30 seconds.
 */
package com.belvomex.capturecore;

import com.belvomex.capture.CaptureError;
import com.belvomex.scanapicore.TSktScanObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AwaitableCommandCallback implements Command.Callback {

    private final CountDownLatch latch = new CountDownLatch(1);
    private TSktScanObject scanObject;
    private long errorCode;

    public boolean await() throws InterruptedException {
        return latch.await( 30, TimeUnit.SECONDS);
    }

    public boolean hasError() {
        return !CaptureError.SKTSUCCESS(errorCode);
    }

    public TSktScanObject getResult() {
        return scanObject;
    }

    @Override
    public void onComplete(long errorCode, TSktScanObject sktScanObject) {
        this.errorCode = errorCode;
        scanObject = sktScanObject;
        // Counting down after both writes makes them visible to the thread returning from await.
        latch.countDown();
    }

    public long getError() {
        return errorCode;
    }
}

/*
 * Contract for a queued property request: send issues it, doesPropertyOperationMatch tests a
 * reply, complete consumes it, and fail reports errors to Callback.
 */
package com.belvomex.capturecore;

import com.belvomex.scanapicore.TSktScanObject;

public interface Command {

    int TYPE_GET = 1;
    int TYPE_SET = 2;

    boolean complete(TSktScanObject scanObject);

    boolean doesPropertyOperationMatch(TSktScanObject scanObject);

    void fail(long scanApiError);

    boolean notInFlight();

    long send();

    interface Callback {
        void onComplete(long error, TSktScanObject sktScanObject);
    }
}

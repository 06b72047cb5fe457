/*
 * Base for one get or set property request: send issues it through the device from getScanApi, and
 * complete handles the reply the queue matched to it. A successful reply goes to the subclass
 * callback. A timed-out reply clears inFlight and returns false while attempts is below
 * MAX_RETRIES, so the command can be sent again. Any other failure goes to fail, which reports the
 * error with a null object. attempts and inFlight carry the state between send and complete.
 */
package com.belvomex.capturecore;

import android.util.Log;

import com.belvomex.capture.CaptureError;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapicore.TSktScanObject;
import com.belvomex.utils.StringUtils;

public abstract class BaseCommand implements Command {

    private static final String TAG = "BaseCommand";

    /**
     * attempts counts sends, so with 3 a command goes out at most three times: timeouts after
     * sends one and two retry, and one after send three fails.
     */
    public static final int MAX_RETRIES = 3;

    protected final int type;

    protected final ISktScanObject scanObject;

    protected int attempts;

    protected boolean inFlight;

    public BaseCommand(int type, ISktScanObject scanObject) {
        this.scanObject = scanObject;
        this.type = type;
        this.inFlight = false;
    }

    @Override
    public boolean complete(TSktScanObject sktScanObject) {
        Log.d(TAG, "complete() called with: sktScanObject = [" + sktScanObject + "]");
        long scanApiError = sktScanObject.getMessage().getResult();

        if (CaptureError.SKTSUCCESS(scanApiError)) {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onComplete(scanApiError, sktScanObject);
            } else {
                Log.v(TAG, "Callback was null");
            }
            return true;
        } else {
            // a timeout is retried until MAX_RETRIES attempts were made
            if (scanApiError == CaptureError.ESKT_REQUESTTIMEDOUT && attempts < MAX_RETRIES) {
                Log.w(TAG, StringUtils.format(
                        "Command timed out (%d) on attempt %d of %d.",
                        scanApiError, attempts, MAX_RETRIES));

                // Clearing inFlight makes notInFlight true so the command is sent again; false
                // tells the caller to keep it queued.
                inFlight = false;
                return false;
            }
        }

        Log.e(TAG, StringUtils.format("Giving up on command after %d failed attempts", MAX_RETRIES));

        fail(scanApiError);
        return true;
    }

    abstract protected Callback getCallback();

    @Override
    public boolean doesPropertyOperationMatch(TSktScanObject scanObject) {
        // 5 is the get property complete message, 4 the set property complete message
        if (type == TYPE_GET && scanObject.Msg.MsgID != 5) {
            Log.d(TAG, "the get property sent does not matchi a get complete");
            return false;
        } else if (type == TYPE_SET && scanObject.Msg.MsgID != 4) {
            return false;
        }

        // Reached only when the message type fits this command, so the property ID alone decides.
        return this.scanObject.getProperty().getID() == scanObject.Property.ID;
    }

    @Override
    public void fail(long scanApiError) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.onComplete(scanApiError, null);
        }
    }

    @Override
    public boolean notInFlight() {
        return !inFlight;
    }

    @Override
    public long send() {

        ISktScanDevice scanApi = getScanApi();
        if (scanApi == null) {
            Log.d(TAG, "send : ESKT_INVALIDHANDLE");
            return CaptureError.ESKT_INVALIDHANDLE;
        }

        // Not counted when no device exists, so that failure does not use up an attempt.
        attempts++;
        inFlight = true;

        return type == TYPE_GET ? scanApi.GetProperty(scanObject)
                : scanApi.SetProperty(scanObject);
    }

    abstract protected ISktScanDevice getScanApi();
}

/*
 * Stand-in for the crash-reporting service (an obfuscated name in the companion code; the service
 * is not served): f logs a line and g records an exception, both to the Android log.
 */
package d2;

import android.util.Log;

public final class a_2 {
    private static final String TAG = "CrashReport";
    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 a(s2.a_2 app) {
        return INSTANCE;
    }

    public void f(String message) {
        Log.i(TAG, message);
    }

    public void g(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }
}

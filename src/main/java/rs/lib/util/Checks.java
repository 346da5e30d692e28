/*
 * Logs under the tag "check" instead of throwing, so a failed check never changes the caller's
 * control flow.
 */
package rs.lib.util;

import android.os.Looper;
import android.util.Log;

/**
 * Checks that report a broken expectation to the log; the callers go on either way.
 */
public class Checks {
    private static final String LOG_TAG = "check";

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The new exception is only logged, which gives a stack trace of the caller that was
            // on the wrong thread.
            Log.e(LOG_TAG, "not on the main thread", new IllegalStateException());
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            Log.e(LOG_TAG, "null: " + message);
        }
    }
}

/*
 * Thin wrappers over android.util.Log. The format methods use String.format under Locale.US, so
 * digits and decimal separators in log lines do not depend on the device locale.
 */
package yo.lib.radar.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Verbose lines are written only while sIsEnabled is set; errors always are.
 */
public class Logger {
    public static boolean sIsEnabled;

    public static void v(String tag, String format, Object... args) {
        // The format call sits inside the check, so a disabled logger never formats the message or
        // its arguments.
        if (sIsEnabled) {
            Log.v(tag, String.format(Locale.US, format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(Locale.US, format, args));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

/*
 * Holds one process-wide App, created on the first getInstance call, that bundles a Tracker, a
 * Handler bound to the main looper and a shared TimeFormatter.
 */
package rs.lib;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.time.TimeFormatter;

/**
 * The app's single instance: the analytics tracker, a main-looper handler and the time formatter.
 */
public class App {
    private static App ourInstance;
    public Tracker tracker = new Tracker();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final TimeFormatter myTimeFormatter = new TimeFormatter();

    /**
     * Synchronized so that two threads calling at the same moment still get the same instance.
     */
    public static synchronized App getInstance() {
        if (ourInstance == null) {
            ourInstance = new App();
        }
        return ourInstance;
    }

    public Handler getMainHandler() {
        return myHandler;
    }

    public TimeFormatter getTimeFormatter() {
        return myTimeFormatter;
    }
}

package rs.lib;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.time.h;

/**
 * The app's single instance: d is the analytics tracker, c() a main-looper handler, a() the time
 * formatter.
 */
public class p_2 {
    private static p_2 ourInstance;
    public Tracker d = new Tracker();
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final h myTimeFormatter = new h();

    public static synchronized p_2 b() {
        if (ourInstance == null) {
            ourInstance = new p_2();
        }
        return ourInstance;
    }

    public Handler c() {
        return myHandler;
    }

    public h a() {
        return myTimeFormatter;
    }
}

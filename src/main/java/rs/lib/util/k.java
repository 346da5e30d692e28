package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.k.Signal;

/**
 * Timer on the main looper: after a() it dispatches c every delay ms, repeatCount times; b()
 * stops it.
 */
public class k {
    public Signal c = new Signal();
    private final long myDelay;
    private final int myRepeatCount;
    private int myTickCount;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Runnable myTick = new Runnable() {
        @Override
        public void run() {
            myTickCount++;
            if (myTickCount < myRepeatCount) {
                myHandler.postDelayed(this, myDelay);
            }
            c.dispatch(null);
        }
    };

    public k(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void a() {
        b();
        myTickCount = 0;
        myHandler.postDelayed(myTick, myDelay);
    }

    public void b() {
        myHandler.removeCallbacks(myTick);
    }
}

/*
 * Posts one Runnable to the main looper that reposts itself until the tick count reaches
 * myRepeatCount, and dispatches onTick on each run.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.k.Signal;

/**
 * Timer on the main looper: after start() it dispatches onTick every delay ms, repeatCount times;
 * stop() stops it.
 */
public class Timer {
    public Signal onTick = new Signal();
    private final long myDelay;
    private final int myRepeatCount;
    private int myTickCount;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Runnable myTick = new Runnable() {
        @Override
        public void run() {
            myTickCount++;
            // Reposting before the dispatch lets a listener's stop() cancel the next tick; with
            // repeatCount 3 the ticks come at delay, 2×delay and 3×delay, and a count of 0 still
            // gives one tick.
            if (myTickCount < myRepeatCount) {
                myHandler.postDelayed(this, myDelay);
            }
            onTick.dispatch(null);
        }
    };

    public Timer(long delay, int repeatCount) {
        myDelay = delay;
        myRepeatCount = repeatCount;
    }

    public void start() {
        // Removing any pending tick first means a restart never leaves two chains of ticks
        // running.
        stop();
        myTickCount = 0;
        myHandler.postDelayed(myTick, myDelay);
    }

    public void stop() {
        myHandler.removeCallbacks(myTick);
    }
}

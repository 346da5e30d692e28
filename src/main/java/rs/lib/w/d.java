package rs.lib.w;

import rs.lib.k.b;
import rs.lib.k.e;

/**
 * A task: start() runs doStart(), which calls done() when the work is over; done() dispatches
 * onFinishSignal.
 */
public abstract class d {
    public e onFinishSignal = new e();

    public void start() {
        doStart();
    }

    protected abstract void doStart();

    public void done() {
        onFinishSignal.a((b) null);
    }
}

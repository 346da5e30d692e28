/*
 * Subclasses do their work in doStart and must call done themselves; every call to done dispatches
 * onFinishSignal again.
 */
package rs.lib.w;

import rs.lib.k.Signal;

/**
 * A task: start() runs doStart(), which calls done() when the work is over; done() dispatches
 * onFinishSignal.
 */
public abstract class Task {
    public Signal onFinishSignal = new Signal();

    public void start() {
        doStart();
    }

    protected abstract void doStart();

    public void done() {
        onFinishSignal.dispatch(null);
    }
}

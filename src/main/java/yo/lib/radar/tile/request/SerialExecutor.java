/*
 * Queues each task inside a wrapper that, when the task ends, hands the next queued task to the
 * inner executor, so tasks run in arrival order and never overlap.
 */
package yo.lib.radar.tile.request;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another on the given executor.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> myTasks = new ArrayDeque<>();
    private final Executor myExecutor;
    private Runnable myActive;

    public SerialExecutor(Executor executor) {
        myExecutor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        myTasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Placed in finally so that a task that throws still lets the queue move on.
                    scheduleNext();
                }
            }
        });
        // myActive is null only when no wrapper is running or handed over, so only then does a new
        // task restart the chain.
        if (myActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        myActive = myTasks.poll();
        if (myActive != null) {
            myExecutor.execute(myActive);
        }
    }
}

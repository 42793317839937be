package app.callbacks;

/**
 * A task that can be asked to stop; the work checks isCancelled between its steps.
 */
public class CancellableTask {
    /**
     * Volatile, so a cancel from another thread is seen at the worker's next check.
     */
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}

/*
 * Groups cancellable tasks so that cancelling the composite cancels each child and then itself.
 * The composite reports cancelled as soon as any child, or the composite itself, is cancelled.
 */
package app.callbacks;

import java.util.List;

public class CompositeTask extends CancellableTask {

    private List<CancellableTask> tasks = null;

    @Override
    public void cancel() {
        // A null list skips straight to the parent's own cancel.
        if(tasks != null) {
            for(CancellableTask task : tasks) {
                task.cancel();
            }
        }
        super.cancel();
    }

    @Override
    public boolean isCancelled() {
        if(tasks != null) {
            for(CancellableTask task : tasks) {
                if(task.isCancelled()) {
                    return true;
                }
            }
        }
        return super.isCancelled();
    }

    public interface Callback {
        void invoke();
    }
}

/*
 * A thread pool that can be paused so that queued tasks wait until resume is called; tasks already
 * running are not stopped. The paused flag is guarded by a lock, and each worker checks it just
 * before running a task.
 */
package app.callbacks;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {


    private boolean paused = false;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition resumed = pauseLock.newCondition();

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            // Wakes every worker blocked in beforeExecute.
            resumed.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (paused) resumed.await();
        } catch (InterruptedException ie) {
            // On interrupt the worker's flag is restored, and the task then runs even though the
            // pool may still be paused.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }
}

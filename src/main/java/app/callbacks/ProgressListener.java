/*
 * Callback that reports an operation's progress as a double value.
 */
package app.callbacks;

/**
 * Generic ProgressListener
 */
public interface ProgressListener {
    void onProgress(double progress);
}

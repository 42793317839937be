/*
 * Carries one percentage from DownloadThread to the UI thread and passes it to the activity's
 * progress display.
 */
package com.torrofen.printhand.ui;

class DownloadProgressRunnable implements Runnable {
    final DownloadThread thread;
    final int progress;

    DownloadProgressRunnable(DownloadThread thread, int progress) {
        this.thread = thread;
        this.progress = progress;
    }

    @Override
    public void run() {
        thread.activity.updateProgress(progress);
    }
}

/*
 * Runs on the UI thread when a DownloadThread ends: it hides the progress display, shows any
 * pending browser error as a resource alone or with the server's text, then clears all three error
 * fields.
 */
package com.torrofen.printhand.ui;

class DownloadDoneRunnable implements Runnable {
    final DownloadThread thread;

    DownloadDoneRunnable(DownloadThread thread) { this.thread = thread; }

    @Override
    public void run() {
        thread.activity.dismissProgress();
        if (thread.browser.hasError) {
            if (thread.browser.errorMessage == null) {
                thread.activity.showErrorResource(thread.browser.errorResId);
            } else {
                thread.activity.showErrorWithText(thread.browser.errorResId, thread.browser.errorMessage);
            }
            thread.browser.hasError = false;
            thread.browser.errorResId = 0;
            thread.browser.errorMessage = null;
        }
    }
}

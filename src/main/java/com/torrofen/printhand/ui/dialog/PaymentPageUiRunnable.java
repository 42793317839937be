/*
 * Runs on the UI thread and replaces the progress indicator with the error message carried by the
 * payment request.
 */
package com.torrofen.printhand.ui.dialog;

class PaymentPageUiRunnable implements Runnable {
    final PaymentPageRunnable runnable;

    PaymentPageUiRunnable(PaymentPageRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        runnable.dialog.activity.dismissProgress();
        runnable.dialog.activity.showErrorText(runnable.request.getErrorMessage());
    }

}

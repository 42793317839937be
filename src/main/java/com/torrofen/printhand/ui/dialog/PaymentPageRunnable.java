/*
 * Failure callback for a web payment request: when run on any thread, it posts a task to the
 * dialog activity's UI thread that reports the request's error.
 */
package com.torrofen.printhand.ui.dialog;

import com.torrofen.printhand.billing.payment.PaymentRequest;

class PaymentPageRunnable implements Runnable {
    final PaymentUpgradeDialog dialog;
    final PaymentRequest request;

    PaymentPageRunnable(PaymentUpgradeDialog dialog, PaymentRequest request) {
        this.dialog = dialog;
        this.request = request;
    }

    public void run() {
        dialog.activity.runOnUiThread(new PaymentPageUiRunnable(this));
    }

}

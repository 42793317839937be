/*
 * Keeps the shared ready flag in PrinterStatus current when the service broadcasts that the N5 is
 * not ready; ReadyMonitor registers it for that action.
 */
package n5.client;

import android.content.Context;
import android.content.Intent;
import n5.receiver.BaseReceiver;

class NotReadyReceiver extends BaseReceiver {

    NotReadyReceiver(ReadyMonitor readyMonitor, Context context, String filterName) {
        super(context, filterName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isReady = false;
        // Under the not-ready filter ReadyMonitor gives this receiver, the action does not match
        // here, so n5Ready is set false.
        if (intent.getAction().equals("com.rensalix.n5service.ACTION_N5_READY"))
            isReady = true;

        PrinterStatus.setN5Ready(isReady);

        // the local intent is built but never broadcast
        new Intent("com.rensalix.n5library.client.ACTION_N5_NOT_READY");
    }

}

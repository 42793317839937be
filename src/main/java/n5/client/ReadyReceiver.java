/*
 * Sets the shared ready flag in PrinterStatus when the service broadcasts that the N5 is ready;
 * ReadyMonitor registers it for that action.
 */
package n5.client;

import android.content.Context;
import android.content.Intent;
import n5.receiver.BaseReceiver;

class ReadyReceiver extends BaseReceiver {

    ReadyReceiver(ReadyMonitor readyMonitor, Context context, String filterName) {
        super(context, filterName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isReady = false;
        // Under the ready filter ReadyMonitor gives this receiver, the action matches, so n5Ready
        // is set true.
        if (intent.getAction().equals("com.rensalix.n5service.ACTION_N5_READY"))
            isReady = true;

        PrinterStatus.setN5Ready(isReady);

        // the local intent is built but never broadcast
        new Intent("com.rensalix.n5library.client.ACTION_N5_READY");
    }

}

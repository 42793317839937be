package n5.client;

import android.content.Context;
import android.content.Intent;
import n5.receiver.BaseReceiver;

/*
 * Receives printer status broadcasts from the N5 service and passes them to
 * the owning monitor.
 */
class PrinterStatusReceiver extends BaseReceiver {    

    /**
     * Kept so each broadcast updates state before local observers are told.
     */
    final PrinterStatusMonitor owner;

    PrinterStatusReceiver(PrinterStatusMonitor printerStatusMonitor, Context context, String filterName) {
        super(context, filterName);
        owner = printerStatusMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status is stored first so observers notified below read the new values.
        owner.updateStatus(intent);
        
        // send to local observers
        Intent localIntent = new Intent("com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE");
        context.sendBroadcast(localIntent);        
    }

}

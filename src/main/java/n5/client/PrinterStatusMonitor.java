/*
 * Keeps the six printer flags in PrinterStatus in step with the service's status-change
 * broadcasts. Building it registers a PrinterStatusReceiver at once, whose onReceive calls
 * updateStatus; unregister stops delivery and is called by N5Connection on disconnect.
 */
package n5.client;

import android.content.Context;
import android.content.Intent;
import n5.receiver.BaseReceiver;

/**
 * Listens for BroadcastReceiver messages concerning status information about the printer, and
 * stores these in a PrinterStatus.
 */

public class PrinterStatusMonitor {
    
    private BaseReceiver statusReceiver;

    public PrinterStatusMonitor(Context context) {
        String filterName = "com.rensalix.n5service.ACTION_N5_PRT_STATUS_CHANGE";
        statusReceiver = new PrinterStatusReceiver(this, context, filterName);
        statusReceiver.register();
    }

    /**
     * Each flag takes the intent's extra when present and otherwise its own current value, so a
     * partial report changes only what it carries; an intent with just PAPEROUT=true sets paperOut
     * and leaves cover, platen and the rest unchanged.
     */
    final void updateStatus(Intent intent) {
        // Get extra data included in the Intent

        PrinterStatus.setPrintDone(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_DONE", PrinterStatus.getPrintDone()));

        PrinterStatus.setCoverOpen(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_COVER", PrinterStatus.getCoverOpen()));

        PrinterStatus.setPlatenOpen(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_PLATEN", PrinterStatus.getPlatenOpen()));

        PrinterStatus.setPaperOut(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_PAPEROUT", PrinterStatus.getPaperOut()));

        PrinterStatus.setOverTemp(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_OVER_TEMP", PrinterStatus.getOverTemp()));

        PrinterStatus.setHardwareFault(intent.getBooleanExtra(
                "com.rensalix.n5service.PRT_STATUS_HW_FAULT", PrinterStatus.getHardwareFault()));
    }

    public void unregister() {
        statusReceiver.unregister();
    }

}

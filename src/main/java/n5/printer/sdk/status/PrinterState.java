package n5.printer.sdk.status;

import n5.client.PrinterStatus;

/**
 * Clears the printer status cached from the service's last report, before a new job.
 */
public class PrinterState {
    /**
     * Clears the done flag and all five fault flags, so none carries over from the last report
     * into the new job.
     */
    public static void reset() {
        PrinterStatus.setPrintDone(false);
        PrinterStatus.setCoverOpen(false);
        PrinterStatus.setPlatenOpen(false);
        PrinterStatus.setPaperOut(false);
        PrinterStatus.setOverTemp(false);
        PrinterStatus.setHardwareFault(false);
    }
}

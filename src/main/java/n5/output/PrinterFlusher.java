package n5.output;

import java.io.IOException;
import n5.library.core.N5Client;

/**
 * For printing only, flush the OutputStream.
 */

public class PrinterFlusher {

    /**
     * Flush OutputStream data collected bytes to the N5Service, and
     * then send an end-of-print-job indicator to the printer.
     */
    public static void flushPrinter() {

        // A failed flush is ignored so end of job is still sent.
        try {
            PrinterOutput.flush();
        }
        catch (IOException e) {
            // ignored
        }

        // Send end of job message to printer regardless
        N5Client.getServiceMessenger().sendEndOfJob();
    }
}

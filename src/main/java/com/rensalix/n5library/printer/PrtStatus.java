package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.client.N5Client;

/**
 * Provides services for obtaining the N5 Printer status.
 */
public class PrtStatus {

    /**
     * Obtains the Printer temperature.
     *
     * @return The Printer temperature.
     */
    public static double getTemperature() {

        // The value is passed straight through from N5Client, with no caching.
        return N5Client.getPrinterTemperature();
    }

    /**
     * Determines if the Printer cover is open.
     *
     * @return True if the Printer cover is open.
     */
    public static boolean isCoverOpen() {

        return N5Client.isPrinterCoverOpen();
    }

    /**
     * Determines if a Printer hardware fault has occurred.
     *
     * @return True if a hardware fault has occurred.
     */
    public static boolean isHardwareFault() {

        return N5Client.isPrinterHardwareFault();
    }

    /**
     * Determines if the Printer is over temperature.
     *
     * @return True if the Printer is over temperature.
     */
    public static boolean isOverTemperature() {

        return N5Client.isPrinterOverTemperature();
    }

    /**
     * Determines if the printer is done with the current job.
     *
     * @return True if the printer is done with the current job.
     */
    public static boolean isPrinterDone() {

        return N5Client.isPrinterDone();
    }

    /**
     * Determines if the printer is ready for a job.
     *
     * @return True if the printer is ready for a job.
     */
    public static boolean isPrinterReady() {

        // Non-short-circuit: every status query is always made
        return N5Information.isPlatformAvailable() & isCoverOpen() & !isPlatenOpen() & !isPaperOut() & !isOverTemperature() & !isHardwareFault();
    }

    /**
     * Determines if the Printer platen is open.
     *
     * @return True if the platen is open.
     */
    public static boolean isPlatenOpen() {

        return N5Client.isPrinterPlatenOpen();
    }

    /**
     * Determines if the Printer is out of paper.
     *
     * @return True if the Printer is out of paper.
     */
    public static boolean isPaperOut() {

        return N5Client.isPrinterPaperOut();
    }

}

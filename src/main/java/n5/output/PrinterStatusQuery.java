/*
 * Answers printer state questions from the cached PrinterStatus values without calling the
 * service, so each result is only as fresh as the last reply or broadcast.
 */
package n5.output;

import n5.library.core.N5State;
import n5.client.PrinterStatus;

/**
 * Returns immediate status info for the printer.
 */

public class PrinterStatusQuery {

    public static boolean isPrinterReady() {

        // Starts true and ANDs in N5State.isReady() and each status term, so any single false term
        // makes the whole result false.
        boolean printerReady = true;
        printerReady &= N5State.isReady();
        printerReady &= isCoverOpen();
        printerReady &= !isPlatenOpen();
        printerReady &= !isPaperOut();
        printerReady &= !isOverTemp();
        printerReady &= !isHardwareFault();

        return printerReady;
    }

    public static boolean isCoverOpen() {
        return PrinterStatus.getCoverOpen();
    }

    public static boolean isPlatenOpen() {
        return PrinterStatus.getPlatenOpen();
    }

    public static boolean isPaperOut() {
        return PrinterStatus.getPaperOut();
    }

    public static boolean isOverTemp() {
        return PrinterStatus.getOverTemp();
    }

    public static boolean isHardwareFault() {
        return PrinterStatus.getHardwareFault();
    }

}

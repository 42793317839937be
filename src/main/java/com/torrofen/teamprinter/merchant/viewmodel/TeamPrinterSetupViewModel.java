/*
 * Keeps the parent's setup flow but overrides runPrintOperation to send the same arguments to the
 * team printer manager's setupTeamPrinter, still reporting through the inherited
 * operationCallback.
 */
package com.torrofen.teamprinter.merchant.viewmodel;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrinterConnection;
import com.torrofen.printservice.PrinterOptions;

public class TeamPrinterSetupViewModel extends PrinterSetupViewModel {

    @Override
    protected void runPrintOperation(Printer resource, PrinterOptions options, PrinterConnection printer, boolean pageRange) {
        PrintHand.printerManager.getTeamPrinterManager().setupTeamPrinter(resource, options, printer, pageRange, operationCallback);
    }
}

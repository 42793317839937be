/*
 * Claims Canon LBP printers that use CAPT and builds RasterPrinterDriver3 instances for them.
 * getPrintersFor runs matchPrinter, accepts names beginning with the generic, CAPT USB or LBP
 * prefixes, and returns at most one entry, whose id gets a "v3" suffix for LBP6 models.
 * getPrinters lists a fixed catalogue, and createDriverByName maps stored ids back to the same
 * driver class.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver3;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class CanonCaptDriver extends PrinterDriverResolver {

    private static final String[] laserModels = {
            "LBP2900", "LBP6000 series"
    };

    public CanonCaptDriver(Context context) {
        super(context, "internal|||generic_capt", "Canon LBP (CAPT)", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic Canon LBP (CAPT)", true, this));
        for (String model : laserModels) {
            discoveredPrinters.add(new DiscoveredPrinter(printerName, "Canon " + model, false, this));
        }

        return discoveredPrinters;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer foundPrinter) {
        matchPrinter(foundPrinter);

        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        String name = printerName;

        // fullName is tested against three prefixes, while description and manufacturer are tested
        // only against "canon lbp" and only when non-null.
        if (fullName.startsWith("generic canon lbp")
            || fullName.startsWith("canon capt usb")
            || fullName.startsWith("canon lbp")
            || (description != null && description.startsWith("canon lbp"))
            || (manufacturer != null && manufacturer.startsWith("canon lbp")) ) {
            int level = typeSecond;

            // The level starts at typeSecond and rises to typeThird for the generic name or for
            // LBP2900 and LBP6 models; e.g. "canon lbp6000" has "lbp6" at index 6, which gives
            // typeThird.
            if (fullName.startsWith("generic canon lbp")
                || fullName.indexOf("lbp2900") > 0
                || fullName.indexOf("lbp6") > 0) {
                level = typeThird;
            }
            boolean doSpecial  = false;


            // The LBP6 test also looks at description and manufacturer, so a model that shows up
            // only there still gets the id printerName + "v3".
            if (fullName.indexOf("lbp6") > 0
                || (description != null && description.indexOf("lbp6") > 0)
                || (manufacturer != null && manufacturer.indexOf("lbp6") > 0) ) {
                doSpecial = true;
            }

            if ( doSpecial ) {
                name += "v3";
            }

            if (level == typeThird || level == typeFirst || level == typeSecond) {
                // The model passed is the same generic label whatever matched, and the flag is
                // false because level here is only ever typeSecond or typeThird.
                discoveredPrinters.add(new DiscoveredPrinter(name, "Internal Generic Canon LBP (CAPT)", (level == typeFirst), this));
            }
        }

        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new RasterPrinterDriver3(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        // Containment lets the "v3" variant id resolve to the same RasterPrinterDriver3; other ids
        // give null.
        if (printerId.contains(printerName)) {
            return new RasterPrinterDriver3(printerId, name, transport, context);
        }

        return null;
    }
}

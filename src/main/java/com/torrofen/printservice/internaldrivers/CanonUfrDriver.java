/*
 * Claims Canon laser printers that use UFR II and builds RasterPrintDriver instances for them.
 * getPrintersFor runs matchPrinter and first looks for a model prefix from the table, adding a
 * generic entry only when none matched. getPrinters lists the generic entry followed by the table
 * models.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrintDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class CanonUfrDriver extends PrinterDriverResolver {

    private static String[] ufrModels = {
            "MF3010"
    };

    public CanonUfrDriver(Context context) {
        super(context, "internal|||generic_bjnp_ufr", "Internal UFR II driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic Canon Laser (UFR II)", true, this));
        for (String model : ufrModels) {
            discoveredPrinters.add(new DiscoveredPrinter(printerName, "Canon " + model, false, this));
        }

        return discoveredPrinters;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer foundPrinter) {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        matchPrinter(foundPrinter);

        for (String model : ufrModels) {
            String name = "Canon " + model;

            // The table name is lowercased before the prefix test, so "Canon MF3010" is checked as
            // "canon mf3010".
            if (matchesPrefix(name.toLowerCase())) {
                discoveredPrinters.add(new DiscoveredPrinter(printerName, name, false, this));
            }
        }
        
        // Fallback for printers with no table match: a "canon mf" prefix or a USB command set
        // containing "URF" yields one entry with a null model and the flag true, and anything else
        // leaves the list empty.
        if (discoveredPrinters.size() == 0) {
            if (matchesPrefix("canon mf") || usbCommand.contains("URF")) {
                discoveredPrinters.add(new DiscoveredPrinter(printerName, null, true, this));
            }
        }

        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new RasterPrintDriver(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        // A containment test; ids that do not contain printerName give null.
        if (printerId.contains(printerName)) {
            return new RasterPrintDriver(printerId, name, transport, context);
        }

        return null;
    }

}

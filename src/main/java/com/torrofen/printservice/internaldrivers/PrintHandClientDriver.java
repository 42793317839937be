/*
 * Driver resolver for the PrintHand client that lists no printers of its own, returns exactly one
 * match for any printer it is asked about, and builds NetworkPrintDriver instances.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.NetworkPrintDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class PrintHandClientDriver extends PrinterDriverResolver {

    public PrintHandClientDriver(Context context) {
        super(context, "internal|||phClient", "PrintHand client driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        // Empty list: this resolver offers no models of its own.
        return new ArrayList<DiscoveredPrinter>();
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer printer) {

        List<DiscoveredPrinter> list = new ArrayList<>();

        // No matching is done: any printer yields one entry, with the printer's title appended to
        // the driver id and the inherited deviceId as the model name.
        DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName + "|||" + printer.title, deviceId, false, this);
        list.add(discoveredPrinter);

        return list;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
        return new NetworkPrintDriver(printer.getDriverId(), printer.getModelName(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String driver, String name, Transport transport) {
        // Ids containing printerName, including the title-suffixed ones from getPrintersFor, give
        // a NetworkPrintDriver; any other id gives null.
        if (driver.contains(printerName)) {
            return new NetworkPrintDriver(driver, name, transport, context);
        }
        return null;
    }
}

/*
 * Claims printers that can take URF (UNIRAST) raster data and builds RasterPrinterDriver2
 * instances for them. getPrintersFor runs matchPrinter, writes the URF capability string into the
 * driver id and then adds entries for each transport the printer was found on. getPrinters offers
 * one generic entry. createDriverByName maps any id containing printerName, the URF-suffixed ones
 * included, back to the driver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.DiscoveredDevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UrfDriver extends PrinterDriverResolver {

    public UrfDriver(Context context) {
        super(context, "internal|||generic_urf", "Internal URF driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic AirPrint (UNIRAST)", true, this));
        return discoveredPrinters;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer foundPrinter) {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        matchPrinter(foundPrinter);

        String urfStr = null;

        Hashtable<String, String> dm = foundPrinter.capabilities;

        if (dm != null) {
            urfStr = dm.get("URF");
        }
        
        // The URF value is appended after a "|||" separator, giving printerName|||<URF>; the id
        // ends in "|||" when the capability is missing or capabilities is null.
        String printerId = printerName + "|||" + (urfStr != null ? urfStr : "");

        // Entries are added per transport, so a printer found on two transports with both
        // conditions true yields four entries; the instanceof test passes for every non-null
        // element.
        for (DiscoveredDevice device : foundPrinter.getTransports()) {
            if (device instanceof DiscoveredDevice) {
                // A reported URF capability adds an entry flagged false, and support advertised
                // through pdlType or a USB command set containing "URF" adds one flagged true;
                // both can be added for the same transport.
                if (urfStr != null) {
                    discoveredPrinters.add(new DiscoveredPrinter(printerId, "generic urf", false, this));
                }

                if (pdlType.contains("image/urf")
                    || usbCommand.contains("URF")) {
                        
                    discoveredPrinters.add(new DiscoveredPrinter(printerId, "generic urf", true, this));
                }
            }
        }

        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new RasterPrinterDriver2(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        if (printerId.contains(printerName)) {
            return new RasterPrinterDriver2(printerId, name, transport, context);
        }

        return null;
    }

}

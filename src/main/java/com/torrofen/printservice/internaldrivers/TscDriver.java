/*
 * Recognises TSC label printers and builds TsplPrinterDriver instances for them. getPrintersFor
 * does not call matchPrinter. It compares the model, the title and a manufacturer-plus-model name
 * built from USB or plain device-ID capability keys, and then either names one table model or
 * falls back to a generic TSC entry. getPrinters lists the table models followed by a generic
 * entry, all marked generic.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.TsplPrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TscDriver extends PrinterDriverResolver {

    protected static String[] tscModels = {
            "Alpha-4L", "Alpha-3R", "Alpha-4R"
    };

    public TscDriver(Context context) {
        super(context, "internal|||tsc_alpha", "Internal TSC driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        for (String model : tscModels) {
            DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, "TSC " + model, false, this);
            discoveredPrinter.setGeneric(true);
            discoveredPrinters.add(discoveredPrinter);
        }

        DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, "Generic TSC", true, this);
        discoveredPrinter.setGeneric(true);
        discoveredPrinters.add(discoveredPrinter);

        return discoveredPrinters;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer pr) {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        String pName = (pr.model != null ? pr.model.toLowerCase().trim() : "");
        // title is lowercased without a null check, so it must be set; a null model counts as an
        // empty string.
        String title = pr.title.toLowerCase().trim();
        String name = null;

        Hashtable<String, String> dm = pr.capabilities;
        if (dm != null) {
            String cmdset;

            // The USB-prefixed keys win, and the plain MFG and MDL keys are read only when those
            // are absent.
            cmdset = dm.get("usb_MFG");
            if (cmdset == null) {
                cmdset = pr.capabilities.get("MFG");
            }

            String foundModel = pr.capabilities.get("usb_MDL");
            if (foundModel == null) {
                foundModel = pr.capabilities.get("MDL");
            }

            if (cmdset != null) {
                // Both spellings of the Hewlett-Packard maker are shortened to "hp"; any other
                // maker is kept as sent and then lowercased.
                if (cmdset.equalsIgnoreCase("Hewlett-Packard") || cmdset.equalsIgnoreCase("Hewlett Packard")) {
                    name = "HP";
                } else {
                    name = cmdset;
                }

                name = name.toLowerCase();
            }

            if (foundModel != null) {
                foundModel = foundModel.toLowerCase();
                // The maker is prefixed only when the model does not already start with it: MFG
                // "TSC" with MDL "Alpha-4L" gives "tsc alpha-4l", and MDL "TSC Alpha-4L" also
                // stays "tsc alpha-4l". With no maker the model is used alone, and an empty maker
                // leaves a leading space.
                if (name != null && (name.length() <= 0 || !foundModel.startsWith(name))) {
                    name = name + ' ' + foundModel;
                } else {
                    name = foundModel;
                }
            }
        }

        // Any of the three strings starting with "tsc" claims the printer; anything else returns
        // an empty list.
        if (pName.startsWith("tsc") || title.startsWith("tsc")
                || (name != null && name.startsWith("tsc")) ) {
            boolean added = false;
            
            for (String model : tscModels) {
                // This local printerName shadows the inherited field inside the loop, which is why
                // the id below is written as this.printerName; after the loop the fallback entry
                // uses the field again.
                String printerName = "TSC " + model;

                // The comparison ignores case against "TSC " plus the table name, so "tsc
                // alpha-4l" built above matches "TSC Alpha-4L".
                if (printerName.equalsIgnoreCase(pName) || printerName.equalsIgnoreCase(title)
                    || printerName.equalsIgnoreCase(name)) {
                    discoveredPrinters.add(new DiscoveredPrinter(this.printerName, printerName, false, this));
                    added = true;
                    break;
                }
            }

            if (!added) {
                // Unrecognised TSC models get the generic entry flagged false, whereas the
                // catalogue's generic entry is flagged true.
                discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic TSC", false, this));
            }
        }

        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new TsplPrinterDriver(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        if (printerId.contains(printerName)) {
            return new TsplPrinterDriver(printerId, name, transport, context);
        }

        return null;
    }

}

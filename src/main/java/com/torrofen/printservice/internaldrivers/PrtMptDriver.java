/*
 * Internal driver resolver for PRT MPT roll-paper printers: it lists the two known models, accepts
 * a found printer whose model mentions both "prt" and "mpt", and builds RollPaperDriver3
 * instances. Unlike the Kodak resolver, every entry uses the bare printerName as its driver id,
 * with no encoding suffix.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RollPaperDriver3;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class PrtMptDriver extends PrinterDriverResolver {

    /**
     * Model suffixes that getPrinters lists as "PRT MPT-II" and "PRT MPT-III"; getPrintersFor does
     * not consult them.
     */
    protected static String[] mptModels = {"MPT-II", "MPT-III"};

    public PrtMptDriver(Context context) {
        super(context, "internal|||prt_mpt", "Internal PRT driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
        for (int i = 0; i < mptModels.length; i++) {
            DiscoveredPrinter dPrinter = new DiscoveredPrinter(printerName, "PRT " + mptModels[i], false, this);
            dPrinter.setPreferred(true);
            list.add(dPrinter);
        }
        return list;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer printer) {

        List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();

        int matchLevel = typeNone;

        // A missing model is matched as empty. The match is case-insensitive, and "prt" and "mpt" may
        // appear in any order or position.
        String model = (printer.model != null ? printer.model.toLowerCase().trim() : "");
        // For example, "MPT-III PRT" and "prtmpt" both pass, while "PRT-II" fails because it lacks
        // "mpt".
        if (model.contains("prt") && model.contains("mpt")) {
            matchLevel = typeThird;
        }

        if (matchLevel == typeThird) {
            // The entry keeps the model as the printer reported it, not the lowercased copy, and
            // setPreferred is not called here, unlike in getPrinters.
            DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, printer.model, false, this);
            list.add(discoveredPrinter);
        }

        return list;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
        return new RollPaperDriver3(printer.getDriverId(), printer.getModelName(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String driver, String name, Transport transport) {
        // Ids from this resolver equal printerName and pass; any id that does not contain it gives
        // null.
        if (driver.contains(printerName)) {
            return new RollPaperDriver3(driver, name, transport, context);
        }
        return null;
    }

}

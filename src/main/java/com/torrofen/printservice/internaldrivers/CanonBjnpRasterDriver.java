/*
 * Offers Canon BJNP raster models to the service, decides for a detected printer whether to claim
 * it and under which driver id, and builds CanonBjnpRasterPrinterDriver instances. getPrintersFor
 * runs matchPrinter and then tests the inherited name fields against Canon G and MG25 prefixes,
 * returning at most one entry. getPrinters returns a fixed catalogue. The two create methods turn
 * a chosen entry or a stored id back into a driver. Ids built for G series models carry an extra
 * suffix, which createDriverByName still accepts because it tests for containment.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.CanonBjnpRasterPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class CanonBjnpRasterDriver extends PrinterDriverResolver {

    /**
     * Model names offered in the catalogue, each shown with a "Canon " prefix; getPrintersFor
     * matches on its own literal prefixes, not on this array.
     */
    private static String[] bjnpRasterModels = {
            "G2000 series", "MG2500 series"
    };


    public CanonBjnpRasterDriver(Context context) {
        super(context, "internal|||generic_bjnp_raster", "Internal BJNP Raster driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        // The two generic entries come first and pass true as the third argument, while each named
        // model below passes false.
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic Canon Inject (BJRaster3)", true, this));
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic Canon Inject (G series)", true, this));
        for (String model : bjnpRasterModels) {
            discoveredPrinters.add(new DiscoveredPrinter(printerName, "Canon " + model, false, this));
        }
        return discoveredPrinters;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer fp) {
        // fullName, description and manufacturer are only compared after this call; the literals
        // they are tested against are lowercase, so a match needs lowercase field values.
        matchPrinter(fp);

        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        // A printer outside these prefixes gets an empty list; description and manufacturer are
        // tested only when non-null, whereas fullName is read without a null check.
        if (! (fullName.startsWith("generic canon inject")
                || fullName.startsWith("canon mg25")
                || (description != null && description.startsWith("canon mg25"))
                || (manufacturer != null && manufacturer.startsWith("canon mg25"))
                || fullName.startsWith("canon g")
                || (description != null && description.startsWith("canon g"))
                || (manufacturer != null && manufacturer.startsWith("canon g")) ) ) {
            return discoveredPrinters;
        }

        int level;

        String modelName = null;
        // suffix appended to the driver id for G series models
        String middle = "";

        if (fullName.startsWith("generic canon inject")) {
            level = typeThird;
            // indexOf greater than zero is enough here because the text already starts with
            // "generic canon inject", so "g series" can never sit at index 0.
            if (fullName.indexOf("g series") > 0) {
                middle = "_gxxxx";
            }
        } else {
            // Checks run from the most specific prefix to the least: "canon mg25", then "canon
            // g2", then any "canon g". For "canon g3000 series" the first two fail, so the level
            // is typeSecond, modelName stays null and the id gets "_gxxxx"; "canon g2010" instead
            // gets typeThird and the model "Canon G2000 series".
            if (fullName.startsWith("canon mg25")
                || (description != null && description.startsWith("canon mg25"))
                || (manufacturer != null && manufacturer.startsWith("canon mg25"))) {
                level = typeThird;
                modelName = "Canon MG2500 series";
            } else {
                if (fullName.startsWith("canon g2")
                    || (description != null && description.startsWith("canon g2"))
                    || (manufacturer != null && manufacturer.startsWith("canon g2"))) {
                    level = typeThird;
                    modelName = "Canon G2000 series";
                    middle = "_gxxxx";
                } else {
                    if (fullName.startsWith("canon g")
                        || (description != null && description.startsWith("canon g"))
                        || (manufacturer != null && manufacturer.startsWith("canon g"))) {
                        level = typeSecond;
                        middle = "_gxxxx";
                    } else {
                        level = typeFirst;
                    }
                }
            }
        }

        if (level == typeThird || level == typeFirst || level == typeSecond) {
            // The id is printerName followed by middle, e.g. printerName + "_gxxxx" for G models,
            // and the third argument is true only when the level is typeFirst.
            discoveredPrinters.add(new DiscoveredPrinter(printerName + middle, modelName, level == typeFirst, this));
        }

        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new CanonBjnpRasterPrinterDriver(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        // A containment test rather than equality, so ids extended with "_gxxxx" by getPrintersFor
        // still resolve; any other id yields null.
        if (printerId.contains(printerName)) {
            return new CanonBjnpRasterPrinterDriver(printerId, name, transport, context);
        }

        return null;
    }

}

/*
 * Recognises Star Micronics receipt and label printers by their reported model string and builds
 * StarDriver instances for them. Unlike the Canon resolvers, getPrintersFor does not call
 * matchPrinter; it reads foundPrinter.model and capabilities directly. For a supported model it
 * folds the port name and port settings into the driver id. getPrinters lists a generic entry and
 * every model from the three public arrays, all marked generic, and createDriverByName accepts any
 * id containing printerName, which covers the port-suffixed ids.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.StarDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class StarMicronicsDriver extends PrinterDriverResolver {
    
    /**
     * The three arrays are searched the same way: a model in any one of them is enough, and each
     * is compared as a lowercase substring of the reported model.
     */
    public static String[] lowEndModels = { "SM-L200", "SM-S220", "SM-S230" };

    public static String[] t300Models = { "SM-T300" };
    
    public static String[] t400Models = { "SM-T400" };

    public StarMicronicsDriver(Context context) {
        super(context, "internal|||starmicronics", "Generic Star Micronics driver", "", "");
    }
    
    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        DiscoveredPrinter discoveredPrinter;

        discoveredPrinter = new DiscoveredPrinter(printerName, "Generic StarMicronics", true, this);
        // Every catalogue entry, named models included, is flagged true and marked generic.
        discoveredPrinter.setGeneric(true);
        discoveredPrinters.add(discoveredPrinter);

        
        for (String model : lowEndModels) {
            discoveredPrinter = new DiscoveredPrinter(printerName, "StarMicronics " + model, true, this);
            discoveredPrinter.setGeneric(true);
            discoveredPrinters.add(discoveredPrinter);
        }
        
        for (String model : t300Models) {
            discoveredPrinter = new DiscoveredPrinter(printerName, "StarMicronics " + model, true, this);
            discoveredPrinter.setGeneric(true);
            discoveredPrinters.add(discoveredPrinter);
        }
        
        for (String model : t400Models) {
            discoveredPrinter = new DiscoveredPrinter(printerName, "StarMicronics " + model, true, this);
            discoveredPrinter.setGeneric(true);
            discoveredPrinters.add(discoveredPrinter);
        }
        
        return discoveredPrinters;
    }
    
    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer foundPrinter) {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        
        int foundLevel = PrinterDriverResolver.typeNone;
        // Only foundPrinter.model is examined here; a printer without a model is matched as an
        // empty model.
        String pName = (foundPrinter.model != null ? foundPrinter.model.toLowerCase().trim() : "");
        String name = printerName;

        // Both words are required, so "star" alone is rejected; e.g. "star micronics sm-t300"
        // passes here and then matches "sm-t300" from the t300 array.
        if (pName.toLowerCase().contains("star") && pName.toLowerCase().contains("micronics")) {
            boolean supported = false;
            
            // Each break leaves only its own loop, so the later loops still run, and supported
            // stays true once it is set.
            for (String model : lowEndModels) {
                if (pName.toLowerCase().contains(model.toLowerCase())) {
                    supported = true;
                    break;
                }
            }

            for (String model : t300Models) {
                if (pName.toLowerCase().contains(model.toLowerCase())) {
                    supported = true;
                    break;
                }
            }

            for (String model : t400Models) {
                if (pName.toLowerCase().contains(model.toLowerCase())) {
                    supported = true;
                    break;
                }
            }

            if (supported) {
                // With capabilities present the id becomes
                // printerName.portName:<value>.portSettings:<value>, and a missing key is
                // concatenated as the text "null"; without capabilities the plain printerName is
                // used.
                if (foundPrinter.capabilities != null) {
                    name += ".portName:" + foundPrinter.capabilities.get("portName");
                    name += ".portSettings:" + foundPrinter.capabilities.get("portSettings");
                }

                foundLevel = PrinterDriverResolver.typeThird;
            }
        }
        
        if (foundLevel == PrinterDriverResolver.typeThird) {
            // At most one entry is returned; its model is the lowercased, trimmed model string and
            // its flag is false.
            discoveredPrinters.add(new DiscoveredPrinter(name, pName, false, this));
        }
            
        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
        return new StarDriver(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transport) {
        // Containment lets ids carrying the port suffix resolve; other ids give null.
        if (printerId.contains(printerName)) {
            return new StarDriver(printerId, name, transport, context);
        }
        
        return null;
    }

}

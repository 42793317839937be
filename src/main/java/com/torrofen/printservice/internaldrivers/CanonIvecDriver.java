/*
 * Matches Canon PIXMA, PIXUS and related inkjet printers against a built-in model table and builds
 * XmlJobPrinterDriver instances for them. getPrintersFor runs matchPrinter and screens the printer
 * by a "canon" prefix or an IVEC USB command set before it compares shortened model names.
 * getPrinters exposes the same table as a catalogue with one generic entry in front. Every entry
 * from this class shares the single printerName id, so only the model string tells the entries
 * apart.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.XmlJobPrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class CanonIvecDriver extends PrinterDriverResolver {

    /**
     * Entries are shortened before matching by removing "PIXMA" and the capitalised word "Series":
     * "PIXMA MG2500 Series" becomes "MG2500", while "PIXMA iP1200 series" keeps its lowercase
     * "series" and "PIXUS MG8230" stays whole.
     */
    private static String[] pixmaModels = {
            "PIXMA iP8700 Series", "PIXMA iP7200 Series",
            "PIXMA iP2800 Series", "PIXMA iP2600 Series", "PIXMA iP2500 Series",
            "PIXMA iP1900 Series", "PIXMA iP1800 Series", "PIXMA iP1700 Series",
            "PIXMA iP1600 Series", "PIXMA iP1500 Series", "PIXMA iP1300 Series",
            "PIXMA iP1200 series", "PIXMA iP1100 series", "PIXMA MG8100 Series",
            "PIXMA MG7100 Series", "PIXMA MG6400 Series", "PIXMA MG6300 Series",
            "PIXMA MG6200 Series", "PIXMA MG6100 Series", "PIXMA MG5550 Series",
            "PIXMA MG5500 Series", "PIXMA MG5400 Series", "PIXMA MG5300 Series",
            "PIXMA MG5200 Series", "PIXMA MG4200 Series", "PIXMA MG4100 Series",
            "PIXMA MG3500 Series", "PIXMA MG3200 Series", "PIXMA MG3100 Series",
            "PIXMA MG2900 Series", "PIXMA MG2500 Series", "PIXMA MG2400 Series",
            "PIXMA MG2200 Series", "PIXMA MX300 Series", "PIXMA MX320 Series",
            "PIXMA MX340 Series", "PIXMA MX350 Series", "PIXMA MX370 Series",
            "PIXMA MX390 Series", "PIXMA MX410 Series", "PIXMA MX420 Series",
            "PIXMA MX430 Series", "PIXMA MX450 Series", "PIXMA MX470 Series",
            "PIXMA MX510 Series", "PIXMA MX520 Series", "PIXMA MX530 Series",
            "PIXMA MX710 Series", "PIXMA MX720 Series", "PIXMA MX870 Series",
            "PIXMA MX880 Series", "PIXMA MX890 Series", "PIXMA MX920 Series",
            "PIXMA MP110", "PIXMA MP130", "PIXMA MP160", "PIXMA MP230 Series",
            "PIXMA MP260 Series", "PIXMA MP495", "PIXMA MP499",
            "PIXUS MG8230", "PIXUS MG8130", "PIXUS MG6230", "PIXUS MG6130",
            "PIXUS MG5330", "PIXUS MG5230", "PIXUS MG4130", "PIXUS MG3130",
            "PIXUS MX893", "PIXUS MX883", "PIXUS MX870", "PIXUS MX513",
            "PIXUS MX420", "PIXUS MX350", "MAXIFY MB2320" , "TS6150", "MG7700"
    };

    public CanonIvecDriver(Context context) {
        super(context,  "internal|||generic_bjnp_jpeg", "Internal IVEC driver", "", "");
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport) {
          return new XmlJobPrinterDriver(discoveredPrinter.getName(), discoveredPrinter.getModel(), transport, context);
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer foundPrinter) {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();

        // Called before matchesPrefix, matchesSubstring and usbCommand are used below.
        matchPrinter(foundPrinter);

        // A printer that neither starts with "canon" nor reports IVEC returns an empty list
        // without the table being scanned.
        if ( matchesPrefix("canon") || usbCommand.contains("IVEC") ) {
            for (int i = 0; i < pixmaModels.length; i++) {
                String name = pixmaModels[i].replace("Series", "").replace("PIXMA", "").trim();
                // Every model whose shortened name matches is added, so several entries can come
                // back for one printer, each carrying the shortened name as its model.
                if (matchesSubstring(name)) {
                    discoveredPrinters.add(new DiscoveredPrinter(printerName, name, false, this));
                }
            }
            
            // The generic "canon ivec" entry, flagged true, is a fallback: it appears only when no
            // table model matched and the USB command set names IVEC, so a "canon" prefix alone is
            // not enough.
            if (discoveredPrinters.size() == 0) {
                if (usbCommand.contains("IVEC")) {
                    discoveredPrinters.add(new DiscoveredPrinter(printerName, "canon ivec", true, this));
                }
            }
        }
        
        return discoveredPrinters;
    }

    @Override
    public PrinterDriver createDriverByName(String printerId, String name, Transport transportObject) {
          // Any id containing printerName resolves to an XmlJobPrinterDriver; any other id gives
          // null.
          if (printerId.contains(printerName)) {
             return new XmlJobPrinterDriver(printerId, name, transportObject, context);
         }

         return null;
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        List<DiscoveredPrinter> discoveredPrinters = new ArrayList<DiscoveredPrinter>();
        discoveredPrinters.add(new DiscoveredPrinter(printerName, "Generic Canon PIXMA/PIXUS (IVEC)", true, this));
        // Catalogue entries use the full table text with a "Canon " prefix, e.g. "Canon PIXMA
        // MG2500 Series", unlike the shortened names that getPrintersFor reports.
        for (String model : pixmaModels) {
            discoveredPrinters.add(new DiscoveredPrinter(printerName, "Canon " + model, false, this));
        }
        
        return discoveredPrinters;
    }

}

/*
 * Offers the internal OPL driver for Kodak printers: getPrinters lists a fixed catalogue,
 * getPrintersFor matches one found printer against the same catalogue, and the create methods
 * build an OplDriver. The two model lists decide which encoding suffix goes on the driver id:
 * "|||JBIG" for the ESP list and "|||gziptok" for the hero list. getPrintersFor calls matchPrinter
 * before it reads the inherited name, description, manufacturer, PDL and USB command fields.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.OplDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class KodakOplDriver extends PrinterDriverResolver {

    /**
     * Models whose driver id ends in "|||JBIG"; when matched, entries ending in "Series" are cut
     * before their first '0', so "ESP 3200 Series" is searched for as "esp 32".
     */
    static String[] espModels = {"5100", "5300", "5500", "ESP-3", "ESP 3200 Series", "ESP 5", "ESP 5200 Series", "ESP 7", "ESP 7200 Series", "ESP 9", "ESP 9200 Series"};
    /**
     * Models whose driver id ends in "|||gziptok"; they are checked before the ESP list and win
     * over it.
     */
    static String[] heroModels = {"ESP 1.2", "ESP 3.2", "ESP C110", "ESP C115", "ESP C310", "ESP C315", "ESP Office 2150 Series", "ESP Office 2170 Series", "ESP Office 4100 Series", "ESP Office 6100 Series",
            "HERO 2.2", "HERO 3.1", "HERO 4.2", "HERO 5.1", "HERO 7.1", "HERO 9.1", "OFFICE HERO 6.1"};

    public KodakOplDriver(Context context) {
        super(context, "internal|||generic_opl", "Internal OPL driver", "", "");
    }

    @Override
    public List<DiscoveredPrinter> getPrinters() {
        // Returns 28 entries, 11 ESP and 17 hero, each named "KODAK " plus the full list entry in
        // its original case.
        List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
        for (int i = 0; i < espModels.length; i++) {
            list.add(new DiscoveredPrinter(printerName + "|||JBIG", "KODAK " + espModels[i], false, this));
        }
        for (int i = 0; i < heroModels.length; i++) {
            list.add(new DiscoveredPrinter(printerName + "|||gziptok", "KODAK " + heroModels[i], false, this));
        }
        return list;
    }

    @Override
    public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
        // Runs before the checks below, which read inherited fields.
        matchPrinter(printer);

        List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();

        // Gate: fullName, description or manufacturer starting with lowercase "kodak" (the test is
        // case-sensitive and shortName is not checked), an OPL PDL type, or "OPL" in the USB
        // command. pdlType and usbCommand are read without a null check. If the gate fails, an
        // empty list is returned.
        if ((fullName != null && fullName.startsWith("kodak")) ||
                (description != null && description.startsWith("kodak")) ||
                (manufacturer != null && manufacturer.startsWith("kodak")) ||
                pdlType.indexOf("application/vnd.ek-opl") >= 0 ||
                usbCommand.indexOf("OPL") >= 0) {
            // Stays typeNone unless some model name is found; printerModelName ends up as the last
            // entry found, because the loops do not stop at a match.
            int matchLevel = typeNone;
            String printerModelName = null;

            boolean hasHero = false;
            for (int i = 0; i < heroModels.length; i++) {
                String modelName = heroModels[i];
                // "Series" names are matched only by the part before the first '0'
                if (modelName.endsWith("Series")) {
                    int zeroIndex = modelName.indexOf("0");
                    if (zeroIndex > 0) {
                        modelName = modelName.substring(0, zeroIndex);
                    }
                }
                modelName = modelName.toLowerCase().trim();
                // The index must be above 0, so a field that begins with the model name does not
                // count: "kodak hero 5.1" matches "hero 5.1", but "hero 5.1" alone does not. The
                // else chain stops at the first field that matches for this model.
                if (fullName != null && fullName.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else

                if (shortName != null && shortName.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else

                if (description != null && description.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else

                if (manufacturer != null && manufacturer.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                }
            }

            for (int i = 0; i < heroModels.length; i++) {
                String modelName = heroModels[i];
                if (modelName.endsWith("Series")) {
                    int zeroIndex = modelName.indexOf("0");
                    if (zeroIndex > 0) {
                        modelName = modelName.substring(0, zeroIndex);
                    }
                }
                modelName = modelName.toLowerCase().trim();
                if (fullName != null && fullName.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else
                if (shortName != null && shortName.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else

                if (description != null && description.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                } else

                if (manufacturer != null && manufacturer.toLowerCase().indexOf(modelName) > 0) {
                    matchLevel = typeThird;
                    printerModelName = modelName;
                    hasHero = true;
                }
            }

            // The ESP list is scanned only when no hero entry matched, so a printer that matches
            // both gets the hero suffix. Example: fullName "kodak esp 5250" matches no hero entry,
            // then matches "esp 5" and later "esp 52", so the result is "esp 52" with "|||JBIG".
            if (matchLevel != typeThird) {
                for (int i = 0; i < espModels.length; i++) {
                    String modelName = espModels[i];
                    if (modelName.endsWith("Series")) {
                        int zeroIndex = modelName.indexOf("0");
                        if (zeroIndex > 0) {
                            modelName = modelName.substring(0, zeroIndex);
                        }
                    }
                    modelName = modelName.toLowerCase().trim();
                    if (fullName != null && fullName.toLowerCase().indexOf(modelName) > 0) {
                        matchLevel = typeThird;
                        printerModelName = modelName;
                    } else

                    if (shortName != null && shortName.toLowerCase().indexOf(modelName) > 0) {
                        matchLevel = typeThird;
                        printerModelName = modelName;
                    } else

                    if (description != null && description.toLowerCase().indexOf(modelName) > 0) {
                        matchLevel = typeThird;
                        printerModelName = modelName;
                    } else

                    if (manufacturer != null && manufacturer.toLowerCase().indexOf(modelName) > 0) {
                        matchLevel = typeThird;
                        printerModelName = modelName;
                    }
                }
            }

            if (matchLevel == typeThird) {
                // A hero match gets "|||gziptok" and an ESP match "|||JBIG", the same
                // suffixes getPrinters assigns. The model name is the lowercased, possibly
                // truncated list entry.
                DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName + (hasHero ? "|||gziptok" : "|||JBIG"), printerModelName, false, this);
                list.add(discoveredPrinter);
            }
        }

        return list;
    }

    @Override
    public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
        // The driver id already carries the encoding suffix chosen above, and the model name is
        // used as given.
        return new OplDriver(printer.getDriverId(), printer.getModelName(), transport, context);
    }

    @Override
    public PrinterDriver createDriverByName(String driver, String name, Transport transport) {
        // Any id containing printerName, with or without a suffix, gives an OplDriver; any other
        // id gives null.
        if (driver.contains(printerName)) {
            return new OplDriver(driver, name, transport, context);
        }
        return null;
    }

}

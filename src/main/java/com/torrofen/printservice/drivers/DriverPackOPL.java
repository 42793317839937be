/*
 * Detects Kodak printers that use OPL and builds DriverOPL instances for them. getDriverHandle
 * first gates on an OPL document format, an "OPL" command set or a "kodak" name prefix. It then
 * scans kodak_models against lower-case candidates taken from the model, the model without "
 * series", the title and the device-ID manufacturer/model. The handle id gains a "|||gziptok"
 * suffix for later entries in the table, and getDriverHandlesList applies the same index rule, so
 * both paths give a model the same id.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackOPL extends DriverPack {
    private static final int START_OF_GZIPTOK = 11;
    /**
     * Display names for the manual list; for detection, names ending in "Series" are cut at their
     * first "0".
     */
    static String[] kodak_models = {"5100", "5300", "5500", "ESP-3", "ESP 3200 Series", "ESP 5", "ESP 5200 Series", "ESP 7", "ESP 7200 Series", "ESP 9", "ESP 9200 Series", "ESP 1.2", "ESP 3.2", "ESP C110", "ESP C115", "ESP C310", "ESP C315", "ESP Office 2150 Series", "ESP Office 2170 Series", "ESP Office 4100 Series", "ESP Office 6100 Series", "HERO 2.2", "HERO 3.1", "HERO 4.2", "HERO 5.1", "HERO 7.1", "HERO 9.1", "OFFICE HERO 6.1"};

    public DriverPackOPL(Context context) {
        super(context, "internal|||generic_opl", "Internal OPL driver", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        String manufacturer;
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        String model = printer.model.toLowerCase().trim();
        String xmodel = null;
        int z = model.indexOf(" series");
        if (z >= 0) {
            xmodel = model.substring(0, z).trim();
        }
        String tmodel = printer.title.toLowerCase().trim();
        String zmodel = null;
        if (printer.capabilities != null) {
            String mfg = printer.capabilities.get("usb_MFG");
            if (mfg == null) {
                mfg = printer.capabilities.get("MFG");
            }
            String mdl = printer.capabilities.get("usb_MDL");
            if (mdl == null) {
                mdl = printer.capabilities.get("MDL");
            }
            if (mfg == null) {
                manufacturer = null;
            } else {
                // Only the hyphenated spelling is mapped to "hp" here; "Hewlett Packard" stays as
                // written, lower-cased.
                if (mfg.equalsIgnoreCase("Hewlett-Packard")) {
                    mfg = "HP";
                }
                manufacturer = mfg.toLowerCase();
            }
            zmodel = manufacturer;
            if (mdl != null) {
                String lowerMdl = mdl.toLowerCase();
                zmodel = (zmodel != null && (zmodel.length() <= 0 || !lowerMdl.startsWith(zmodel))) ? zmodel + " " + lowerMdl : lowerMdl;
            }
        }
        String pdl = printer.capabilities != null ? printer.capabilities.get("pdl") : null;
        if (pdl == null) {
            pdl = "";
        }
        String cmd = printer.capabilities != null ? printer.capabilities.get("usb_CMD") : null;
        if (cmd == null) {
            cmd = "";
        }
        // The "OPL" test is case-sensitive on usb_CMD, and xmodel plays no part in this gate; a
        // missing pdl or usb_CMD counts as empty text.
        boolean any_match = pdl.indexOf("application/vnd.ek-opl") >= 0 || cmd.indexOf("OPL") >= 0 || model.startsWith("kodak") || (tmodel != null && tmodel.startsWith("kodak")) || (zmodel != null && zmodel.startsWith("kodak"));
        if (any_match) {
            int res = DRIVERHANDLE_NOT_FOUND;
            String res_mdl = null;
            boolean isGziptok = false;
            for (int i = 0; i < kodak_models.length; i++) {
                String md = kodak_models[i];
                if (md.endsWith("Series")) {
                    // "ESP 3200 Series" becomes "ESP 32" and "ESP Office 2150 Series" becomes "ESP
                    // Office 215", so any member of that series number matches.
                    int x = md.indexOf("0");
                    if (x > 0) {
                        md = md.substring(0, x);
                    }
                }
                String lowerMd = md.toLowerCase().trim();
                // The key must appear after position 0, and the last hit wins; "kodak esp c310"
                // only hits "esp c310", an entry at index 11 or beyond.
                if ((model != null && model.toLowerCase().indexOf(lowerMd) > 0) || ((xmodel != null && xmodel.toLowerCase().indexOf(lowerMd) > 0) || ((tmodel != null && tmodel.toLowerCase().indexOf(lowerMd) > 0) || (zmodel != null && zmodel.toLowerCase().indexOf(lowerMd) > 0)))) {
                    res = DRIVERHANDLE_FOUND;
                    // The handle name is this lower-case, possibly cut key, such as "esp 32", not
                    // the display name.
                    res_mdl = lowerMd;
                    // models from index 11 on use the gziptok variant
                    if (i >= 11) {
                        isGziptok = true;
                    }
                }
            }
            if (res == DRIVERHANDLE_FOUND) {
                // Because indices only grow, isGziptok is true exactly when the last match, the
                // one named here, lies at index 11 or beyond.
                DriverHandle driverHandle = new DriverHandle(isGziptok ? this.id + "|||gziptok" : this.id, res_mdl, false, this);
                matchingDrivers.add(driverHandle);
            }
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        for (int i = 0; i < kodak_models.length; i++) {
            // Names here keep their full spelling with a "Kodak " prefix, unlike the cut keys used
            // by getDriverHandle.
            DriverHandle driverHandle = new DriverHandle(i >= 11 ? this.id + "|||gziptok" : this.id, "Kodak " + kodak_models[i], false, this);
            driverHandleList.add(driverHandle);
        }
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverOPL(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // contains() also accepts the "|||gziptok" ids, and the full id is passed on to DriverOPL.
        if (driverId.contains(this.id)) {
            return new DriverOPL(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

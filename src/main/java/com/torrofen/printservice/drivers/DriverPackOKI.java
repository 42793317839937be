/*
 * Recognises OKI ML nine-pin dot-matrix printers and builds OKI drivers for them. getDriverHandle
 * makes up to four lower-case name candidates from the printer's model, that model without its "
 * series" part, its title, and the device-ID manufacturer plus model. It requires an "oki ml"
 * prefix on one of them, then picks a number from oki_ml_9pin_models. Both getDriver overloads
 * build a DriverOKI with the pack's context.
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

public class DriverPackOKI extends DriverPack {
    /**
     * Numbers searched for inside the candidates; order matters, because a later match overwrites
     * an earlier one.
     */
    static String[] oki_ml_9pin_models = {"186", "320", "420", "600", "1120"};

    public DriverPackOKI(Context context) {
        super(context, "internal|||generic_oki9pin", "Internal generic OKI ML", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        String manufacturer;
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        int res = DRIVERHANDLE_NOT_FOUND;
        String model = printer.model.toLowerCase().trim();
        String xmodel = null;
        // Cuts at " series", so "oki ml 320 series" gives xmodel "oki ml 320"; without that word
        // xmodel stays null.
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
                if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) {
                    mfg = "HP";
                }
                manufacturer = mfg.toLowerCase();
            }
            zmodel = manufacturer;
            if (mdl != null) {
                String lowerMdl = mdl.toLowerCase();
                // Adds the manufacturer only when the model doesn't already start with it: MFG
                // "OKI" with MDL "ML 320" and MDL "OKI ML 320" both give "oki ml 320".
                zmodel = (zmodel != null && (zmodel.length() <= 0 || !lowerMdl.startsWith(zmodel))) ? zmodel + " " + lowerMdl : lowerMdl;
            }
        }
        // Gate: without an "oki ml" prefix on some candidate the list comes back empty and no
        // number is looked for.
        boolean any_match = model.startsWith("oki ml") || (xmodel != null && xmodel.startsWith("oki ml")) || ((tmodel != null && tmodel.startsWith("oki ml")) || (zmodel != null && zmodel.startsWith("oki ml")));
        if (any_match) {
            String res_mdl = null;
            for (int i = 0; i < oki_ml_9pin_models.length; i++) {
                String md = oki_ml_9pin_models[i];
                // indexOf > 0 needs text before the number, and the prefix supplies it; the loop
                // never breaks, so model "oki ml 320" with title "oki ml 600" yields "OKI ML 600".
                if (model.indexOf(md) > 0 || (xmodel != null && xmodel.indexOf(md) > 0) || ((tmodel != null && tmodel.indexOf(md) > 0) || (zmodel != null && zmodel.indexOf(md) > 0))) {
                    res = DRIVERHANDLE_FOUND;
                    res_mdl = "OKI ML " + md;
                }
            }
            if (res == DRIVERHANDLE_FOUND) {
                DriverHandle driverHandle = new DriverHandle(this.id, res_mdl, false, this);
                matchingDrivers.add(driverHandle);
            }
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        // The generic entry comes first and alone passes true; all entries share this.id and
        // differ only by name.
        DriverHandle driverHandle = new DriverHandle(this.id, "Generic OKI ML (9 pin dot matrix)", true, this);
        driverHandleList.add(driverHandle);
        for (int i = 0; i < oki_ml_9pin_models.length; i++) {
            DriverHandle driverHandle2 = new DriverHandle(this.id, "OKI ML " + oki_ml_9pin_models[i], false, this);
            driverHandleList.add(driverHandle2);
        }
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverOKI(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Substring test, so ids with extra "|||" parts after this pack's id also get a DriverOKI;
        // others give null.
        if (driverId.contains(this.id)) {
            return new DriverOKI(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

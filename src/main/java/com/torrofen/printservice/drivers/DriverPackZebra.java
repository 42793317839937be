/*
 * Recognises Zebra printers by name prefix and builds DriverZebra instances. getDriverHandle
 * lower-cases the model and the title, and builds a manufacturer-plus-model string from the
 * device-ID capabilities. A "zebra" prefix on any of the three yields one fixed CPCL handle. The
 * manual list offers one entry under the same id, and both getDriver overloads pass the id and
 * name through.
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

public class DriverPackZebra extends DriverPack {
    public DriverPackZebra(Context context) {
        super(context, "internal|||generic_zebra", "Internal generic Zebra", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        String manufacturer;
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        String model = printer.model.toLowerCase().trim();
        // printer.model and printer.title are dereferenced, so both must be non-null; only
        // capabilities may be null.
        String tmodel = printer.title.toLowerCase().trim();
        String zmodel = null;
        if (printer.capabilities != null) {
            String mfg = printer.capabilities.get("usb_MFG");
            if (mfg == null) {
                mfg = printer.capabilities.get("MFG");
            }
            // usb_MDL wins over MDL, and usb_MFG over MFG, when both are present.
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
                // MFG "Zebra" with MDL "QLn320" gives "zebra qln320"; MDL "Zebra QLn320" keeps
                // that text, and with no MDL zmodel is just "zebra".
                zmodel = (zmodel != null && (zmodel.length() <= 0 || !lowerMdl.startsWith(zmodel))) ? zmodel + " " + lowerMdl : lowerMdl;
            }
        }
        // Only prefixes count, so a title like "My Zebra" does not match; the null checks on model
        // and title never fail here, since both come from toLowerCase.
        boolean any_match = (model != null && model.startsWith("zebra")) || (tmodel != null && tmodel.startsWith("zebra")) || (zmodel != null && zmodel.startsWith("zebra"));
        if (any_match) {
            // Every match gets this same name, whatever the actual Zebra model.
            String res_mdl = "Zebra (CPCL)";
            DriverHandle driverHandle = new DriverHandle(this.id, res_mdl, false, this);
            matchingDrivers.add(driverHandle);
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        // The manual entry passes true and has a different name from detected handles, but both
        // use the same id.
        DriverHandle driverHandle = new DriverHandle(this.id, "Zebra Mobile printer (CPCL)", true, this);
        driverHandleList.add(driverHandle);
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverZebra(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Ids containing this pack's id get a DriverZebra; any other id gives null.
        if (driverId.contains(this.id)) {
            return new DriverZebra(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

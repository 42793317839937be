/*
 * Matches printers whose model name contains "prt" and builds DriverPRT instances for them.
 * Detection looks only at printer.model, not at title or capabilities. The manual list offers one
 * entry per name in printers_models, all under the same pack id.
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

public class DriverPackPRT extends DriverPack {
    /**
     * Protected and static, so subclasses and the package can read it; here it only labels
     * manual-list entries and plays no part in detection.
     */
    protected static String[] printers_models = {"MPT-II", "MPT-III"};

    public DriverPackPRT(Context context) {
        super(context, "internal|||prt_mpt", "Internal MPT driver", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        int res = DRIVERHANDLE_NOT_FOUND;
        String model = printer.model.toLowerCase().trim();
        // Any occurrence counts after lower-casing, so "PRT MPT-II" matches; printer.model must be
        // non-null.
        if (model.contains("prt")) {
            res = DRIVERHANDLE_FOUND;
        }
        if (res == DRIVERHANDLE_FOUND) {
            // The handle is named with the printer's model in its original case.
            DriverHandle driverHandle = new DriverHandle(this.id, printer.model, false, this);
            matchingDrivers.add(driverHandle);
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverPRT(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        for (int i = 0; i < printers_models.length; i++) {
            // Yields "PRT MPT-II" and "PRT MPT-III"; both carry the same id and differ only in
            // name.
            DriverHandle driverHandle = new DriverHandle(this.id, "PRT " + printers_models[i], false, this);
            driverHandleList.add(driverHandle);
        }
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Ids containing this pack's id get a DriverPRT; any other id gives null.
        if (driverId.contains(this.id)) {
            return new DriverPRT(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

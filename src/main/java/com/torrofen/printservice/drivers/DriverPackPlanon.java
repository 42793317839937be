/*
 * Recognises PlanOn PrintStik devices by model name and builds DriverPlanon instances for them.
 * The match needs "planon" together with one of four spellings of "printstik". The manual list has
 * a single entry, and both getDriver overloads pass the id and name to the driver.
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

public class DriverPackPlanon extends DriverPack {
    public DriverPackPlanon(Context context) {
        super(context, "internal|||planon_printstik", "Internal PrintStik driver", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        int res = DRIVERHANDLE_NOT_FOUND;
        String model = printer.model.toLowerCase().trim();
        // Both parts must appear, in any order, after lower-casing: "PlanOn PrintStik 900"
        // matches, while "PlanOn" alone or "PrintStik" alone does not.
        if (model.contains("planon") && (model.contains("printstik") || model.contains("printstick") || model.contains("printerstik") || model.contains("printerstick"))) {
            res = DRIVERHANDLE_FOUND;
        }
        if (res == DRIVERHANDLE_FOUND) {
            // The handle keeps the printer's model in its original case as its name, with the
            // plain pack id.
            DriverHandle driverHandle = new DriverHandle(this.id, printer.model, false, this);
            matchingDrivers.add(driverHandle);
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        // The single manual entry uses the same id as detected printers, so either path builds the
        // same driver.
        DriverHandle driverHandle = new DriverHandle(this.id, "PlanOn PrintStik", false, this);
        matchingDrivers.add(driverHandle);
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverPlanon(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Substring test on the id; ids without this pack's id give null.
        if (driverId.contains(this.id)) {
            return new DriverPlanon(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

/*
 * Offers a generic driver for printers that report a URF capability and builds DriverURF
 * instances. Detection depends only on the presence of that key, whose value becomes part of the
 * handle id. The manual list has one generic entry without that suffix.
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

public class DriverPackURF extends DriverPack {
    public DriverPackURF(Context context) {
        super(context, "internal|||generic_urf", "Internal URF driver", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        // With null capabilities or no "URF" key, no handle is built.
        String urf = printer.capabilities != null ? printer.capabilities.get("URF") : null;
        if (urf != null) {
            // URF value "W8,SRGB24" gives id "internal|||generic_urf|||W8,SRGB24"; an empty value
            // still matches and gives an id ending in "|||".
            DriverHandle driverHandle = new DriverHandle(this.id + "|||" + urf, "generic urf", true, this);
            matchingDrivers.add(driverHandle);
        }
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<>();
        // This manual entry has no URF suffix, so the driver gets the bare pack id.
        DriverHandle driverHandle = new DriverHandle(this.id, "Generic AirPrint (UNIRAST)", true, this);
        driverHandleList.add(driverHandle);
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverURF(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // contains() accepts both the bare id and the suffixed ids built above.
        if (driverId.contains(this.id)) {
            return new DriverURF(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

/*
 * Provides a catch-all pack that accepts every printer without any test and builds DriverPHClient
 * instances. The handle id carries the printer's title, getDriverHandlesList offers nothing, and
 * both getDriver overloads pass the id and name through.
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

public class DriverPackPHClient extends DriverPack {
    public DriverPackPHClient(Context context) {
        super(context, "internal|||phClient", "PrintHand client driver", "", "");
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandle(Printer printer) {
        List<DriverHandle> matchingDrivers = new ArrayList<>();
        // Title "Office" gives id "internal|||phClient|||Office"; a null title becomes the text
        // "null" by string concatenation.
        DriverHandle driverHandle = new DriverHandle(this.id + "|||" + printer.title, this.driverPackName, false, this);
        matchingDrivers.add(driverHandle);
        return matchingDrivers;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public List<DriverHandle> getDriverHandlesList() {
        // Returned empty, so this pack has no entries for manual selection.
        List<DriverHandle> driverHandleList = new ArrayList<>();
        return driverHandleList;
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverPHClient(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, this.context);
    }

    @Override // com.torrofen.printservice.core.DriverPack
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        // Substring test, so the title-suffixed ids built above are accepted.
        if (driverId.contains(this.id)) {
            return new DriverPHClient(driverId, printerName, transport, this.context);
        }
        return null;
    }
}

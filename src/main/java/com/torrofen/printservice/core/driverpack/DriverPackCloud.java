/*
 * Pairs every printer with the cloud driver without any model test, and builds DriverCloud
 * instances from a handle or from a stored id that contains this pack's id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCloud;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackCloud extends DriverPack {

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The handle id appends "|||" and the printer title to the pack id, e.g.
		// "internal|||cloud|||Office". getDriver(String, ...) still matches it through contains.
		driverHandleList.add(new DriverHandle(id + "|||" + printer.title, driverPackName, false, this));
		return driverHandleList;
	}

	public DriverPackCloud(Context context) {
		super(context, "internal|||cloud", "Google cloud driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		// No entries are offered for manual selection.
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverCloud(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Ids carrying a printer title after the pack id also match here, and the full id goes to
		// DriverCloud.
		if (driverId.contains(id)) {
			return new DriverCloud(driverId, printerName, transport, context);
		} else {
			return null;
		}
	}

}

/*
 * Acts as a catch-all pack: getDriverHandle accepts any printer and returns exactly one handle.
 * getDriverHandlesList offers nothing for manual selection, and the getDriver overloads build
 * DriverBusiness instances.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBusiness;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackBusiness extends DriverPack {
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The handle id appends the printer title to the pack id, e.g.
		// "internal|||business|||Office", and the handle name is the pack's own display name.
		driverHandleList.add(new DriverHandle(id + "|||" + printer.title, driverPackName, false, this));
		return driverHandleList;
	}

	public DriverPackBusiness(Context context) {
		super(context, "internal|||business", "Business printers driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBusiness(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// An id that lacks the pack id returns null instead of a driver.
		if (driverId.contains(id))
			return new DriverBusiness(driverId, printerName, transport, context);
		else
			return null;
	}

}

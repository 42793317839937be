/*
 * Matches printers whose model, title or capability-derived model starts with "woosim" (the model
 * may also start with "generic woosim") and builds DriverWoosim instances. Unlike the TSC and
 * Zebra packs, it reads the model, tmodel and zmodel fields after fillModels runs instead of
 * composing local strings.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverWoosim;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackWoosim extends DriverPack {

	public DriverPackWoosim(Context context) {
		super(context, "internal|||generic_woosim", "Internal generic Woosim", "", "");
	}

	public List<DriverHandle> getDriverHandle(Printer printer) {
		// Runs before the checks below, which read the model, tmodel and zmodel fields rather than
		// the printer itself.
		fillModels(printer);
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		if (    (model != null && (model.startsWith("generic woosim") || model.startsWith("woosim"))) ||
				(( tmodel != null && tmodel.startsWith("woosim")) ||
				 (zmodel != null && zmodel.startsWith("woosim")))) {
			// A match yields exactly one handle, named "Woosim"; no match yields an empty list.
			String res_mdl = "Woosim";
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
			list.add(driverHandle);
		}
		return list;
	}

	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();		
		// The full list holds a single entry, flagged true, unlike the matched handle.
		driverHandleList.add(new DriverHandle(id, "Woosim Mobile printer", true, this));
		return driverHandleList;
	}

	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverWoosim(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Substring test against the pack id; any other id gives null.
		return driverId.contains(id) ? new DriverWoosim(driverId, printerName, transport, context) : null;
	}

}

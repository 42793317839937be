/*
 * Detects PlanOn PrintStik printers by model name and constructs DriverPlanon for them;
 * getDriverHandlesList always offers a single "PlanOn PrintStik" entry, and all handles share the
 * bare pack id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPlanon;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackPlanon extends DriverPack {
	
	public DriverPackPlanon(Context context) {
		super(context, "internal|||planon_printstik", "Internal PrintStik driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		
		int res = DRIVERHANDLE_NOT_FOUND;
		
		// printer.model must be non-null; the comparisons below run on this lowercased, trimmed
		// copy.
		String model = printer.model.toLowerCase().trim();

		if (model.contains("planon")) {
			// Accepts four spellings of the product name, so "PlanOn PrinterStick 2" lowercases to
			// "planon printerstick 2" and matches.
			if (model.contains("printstik") || model.contains("printstick") ||
			model.contains("printerstik") || model.contains("printerstick")) {
				res = DRIVERHANDLE_FOUND;
			}
		}
		
		if (res == DRIVERHANDLE_FOUND) {
			
			// The handle is named with the printer's original, un-lowercased model text.
			DriverHandle driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
			
		}		
				
		return list;

	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		DriverHandle driverHandle = new DriverHandle(id, "PlanOn PrintStik", false, this);
		list.add(driverHandle);		
		return list;
		
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverPlanon(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Any driverId that does not contain this pack's id yields null instead of a driver.
		return driverId.contains(id) ? (new DriverPlanon(driverId, printerName, transport, context)) : null;
	}

}

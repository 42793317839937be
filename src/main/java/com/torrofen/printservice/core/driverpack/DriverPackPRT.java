/*
 * Detects MPT printers by model name and constructs DriverPRT for them. getDriverHandle matches on
 * the printer's model string, and getDriverHandlesList offers each entry of printers_models. Every
 * handle carries the bare pack id, so one DriverPRT covers all listed models.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPRT;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackPRT extends DriverPack {
	

	
	/**
	 * Used only to build the selection list; detection does not consult it.
	 */
	protected static String[] printers_models = new String[] {

		"MPT-II",
        "MPT-III"

	};
	
	
	public DriverPackPRT(Context context) {
		super(context, "internal|||prt_mpt", "Internal PRT driver", "", "");
	}


	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		
		int res = DRIVERHANDLE_NOT_FOUND;
		
		// printer.model must be non-null; lowercasing and trimming turn "  PRT MPT-II " into "prt
		// mpt-ii".
		String model = printer.model.toLowerCase().trim();

		// Both substrings must appear, in any position and order, so "mpt prt" also matches.
		if (model.contains("prt")) {
			if (model.contains("mpt")) {
				res = DRIVERHANDLE_FOUND;
			}
		}
			
		if (res == DRIVERHANDLE_FOUND) {
			
			// The handle keeps the printer's own model text as its name.
			DriverHandle driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
			
		}		
				
		return list;

	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverPRT(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < printers_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id, "PRT " + printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		return driverId.contains(id) ? (new DriverPRT(driverId, printerName, transport, context)) : null;
	}

}

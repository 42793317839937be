/*
 * Decides whether this internal TSC pack fits a discovered printer and builds TSC drivers for it.
 * getDriverHandle checks three strings against "tsc" and against the known model list: the
 * printer's model, its title, and a manufacturer-plus-model string taken from its capabilities.
 * getDriverHandlesList offers every listed model plus a generic entry. The two getDriver overloads
 * turn a chosen handle, or a stored driver id, into a DriverTSC.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverTSC;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackTSC extends DriverPack {

	/**
	 * Listed without the "TSC " brand, which both handle methods prepend before matching or
	 * naming.
	 */
	protected static String printers_models[] = { "Alpha-4L", "Alpha-3R", "Alpha-4R" };
	
	public DriverPackTSC(Context context) {
		super(context, "internal|||tsc_alpha", "Internal TSC driver", "", "");
	}

	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();

		// Model and title are lowercased and trimmed so the prefix tests below ignore case and
		// surrounding spaces.
		String model = printer.model.toLowerCase().trim();
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		
		// usb_ keys win over plain MFG and MDL. Example: MFG "TSC" with MDL "Alpha-4L" gives
		// zmodel "tsc alpha-4l", while MDL "TSC Alpha-4L" already starts with the maker and is
		// used alone as "tsc alpha-4l".
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			
			if (mfg != null) {
				// Both spellings of Hewlett-Packard collapse to "hp" before the maker is joined to
				// the model.
				if (    (mfg.equalsIgnoreCase("Hewlett-Packard")) ||
						(mfg.equalsIgnoreCase("Hewlett Packard"))
					) {
					mfg = "HP";
				}
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if ((zmodel != null) && ((zmodel.length() <= 0) || !mdl.startsWith(zmodel))) 
					zmodel += " " + mdl;
				else 
					zmodel = mdl;
			}
		}

		if (    model.startsWith("tsc") ||
				 tmodel.startsWith("tsc") ||
				 ((zmodel != null) && zmodel.startsWith("tsc"))
			) {
			// At most one exact handle is added, and the loop stops at the first match; a
			// TSC-branded printer with no exact match still gets the generic handle, so the list
			// is empty only when no string starts with "tsc".
			boolean found_exact = false;
			for (String printer_model : printers_models) {
				String md = "TSC " + printer_model;
				if (    md.equalsIgnoreCase(model) ||
						md.equalsIgnoreCase(tmodel) ||
						md.equalsIgnoreCase(zmodel)
					) {
					DriverHandle driverHandle = new DriverHandle(id, md, false, this);
					list.add(driverHandle);
					found_exact = true;
					break;
				}	
			}
			if (!found_exact) {
				DriverHandle driverHandle = new DriverHandle(id, "TSC Generic", false, this);
				list.add(driverHandle);
			}
		}

		return list;
	}

	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();		
		for (String printer_model : printers_models) {
			DriverHandle driverHandle = new DriverHandle(id, "TSC " + printer_model, false, this);
			driverHandleList.add(driverHandle);
		}
		// Only the generic entry passes true as the third DriverHandle argument; the listed models
		// pass false.
		DriverHandle driverHandle = new DriverHandle(id, "TSC Generic", true, this);
		driverHandleList.add(driverHandle);
		return driverHandleList;
	}

	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverTSC(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Returns null when driverId does not contain this pack's id; the test is a substring
		// match, not equality.
		return driverId.contains(id) ? new DriverTSC(driverId, printerName, transport, context) : null;
	}

}

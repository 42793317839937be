/*
 * Matches printers to one built-in Datamax O'Neil microFlash driver entry and builds DriverDatamax
 * instances. getDriverHandle checks the lowercased model, the title and a model string built from
 * device-ID capabilities for "datamax". getDriverHandlesList offers the same entry for manual
 * choice, and both getDriver overloads return a DriverDatamax bound to the given transport.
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

public class DriverPackDatamax extends DriverPack {
	public DriverPackDatamax(Context context) {
		super(context, "internal|||generic_datamax", "Internal generic Datamax O'Neil", "", "");
	}
	
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		String model = printer.model.toLowerCase().trim();
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		// Builds zmodel from the manufacturer and model capabilities, preferring the usb_ keys.
		// Example: MFG "Hewlett-Packard" with MDL "HP LaserJet" gives "hp", then "hp laserjet",
		// because the model already starts with the maker. MFG "Datamax" with MDL "E-4205" gives
		// "datamax e-4205".
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if (zmodel != null && zmodel.length() > 0 && mdl.startsWith(zmodel)) {
					zmodel = mdl;
				} else if (zmodel != null) {
					zmodel += " " + mdl; 
				} else {
					zmodel = mdl;
				}
			}
		}
		
		// Both branches add the same single handle, so any of the three strings containing
		// "datamax" yields one entry flagged false. Any other printer gets an empty list.
		if ((model != null && model.startsWith("generic datamax") || tmodel != null && tmodel.startsWith("generic datamax") || zmodel != null && zmodel.startsWith("generic datamax"))) {
			String res_mdl = "Datamax O'Neil microFlash";
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
        		list.add(driverHandle);	
		}
		else if (model != null && model.toLowerCase().contains("datamax") || tmodel != null && tmodel.toLowerCase().contains("datamax") || zmodel != null && zmodel.toLowerCase().contains("datamax")) {
			String res_mdl = "Datamax O'Neil microFlash";
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
        		list.add(driverHandle);	
		}
		return list;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		driverHandleList.add(new DriverHandle(id, "Datamax O'Neil microFlash", true, this));
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverDatamax(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}
	
	@Override
	public Driver getDriver(String driverId, String printerName,
			Transport transport) {
		
		// An id that does not contain this pack's id belongs to another pack, so null is returned.
		if (driverId.contains(id)) {
			return new DriverDatamax(driverId, printerName, transport, context);
		} else {
			return null;
		}
	}
}

/*
 * Matches Zebra and Zicox printers to CPCL driver handles and builds DriverZebra instances for
 * them. getDriverHandle builds model, title and manufacturer-plus-model strings as the TSC pack
 * does. A "zebra" prefix gives one generic handle; a "zicox" prefix gives one handle per listed
 * Zicox model found in those strings. getDriverHandlesList offers the Zebra entry plus every Zicox
 * model.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackZebra extends DriverPack {

	/**
	 * Matched as lowercase substrings, so each listed model that appears in the model, title or
	 * capability string adds its own handle.
	 */
	protected static String zicox_models[] = { "XT4131A", "HDT312A", "HDM322A", "HDT322" }; 

	public DriverPackZebra(Context context) {
		super(context, "internal|||generic_zebra", "Internal generic Zebra", "", "");
	}

	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();

		String model = printer.model.toLowerCase().trim();
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			
			// Same composition as in DriverPackTSC: Hewlett-Packard becomes "hp", and the maker is
			// put in front of the model unless the model already starts with it.
			if (mfg != null) {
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

		// A "zebra" prefix is tested first and wins over "zicox", giving a single "Zebra (CPCL)"
		// handle.
		if (    (model != null && model.startsWith("zebra")) ||
				(tmodel != null && tmodel.startsWith("zebra")) ||
				((zmodel != null) && zmodel.startsWith("zebra"))
			) {
			String res_mdl = "Zebra (CPCL)";
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
			list.add(driverHandle);
		} else if (    model.startsWith("zicox") ||
				 tmodel.startsWith("zicox") ||
				 ((zmodel != null) && zmodel.startsWith("zicox"))
			) {
			// Every listed model that is found adds a handle, so the list can hold several entries
			// or none. For example, title "Zicox XT4131A" gives "Zicox XT4131A (CPCL)", while
			// "Zicox Q1" gives nothing.
			for (String md : zicox_models) {
				String s = md.toLowerCase();
				if (	model.contains(s) ||
						tmodel.contains(s) ||
						((zmodel != null) && zmodel.contains(s))
					) {
					String res_mdl = "Zicox " + md + " (CPCL)";
					DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
					list.add(driverHandle);
				}
			}
		}
		return list;
	}

	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();		
		// All entries here pass true, unlike the handles matched in getDriverHandle.
		driverHandleList.add(new DriverHandle(id, "Zebra Mobile printer (CPCL)", true, this));
		for (String md : zicox_models) 
			driverHandleList.add(new DriverHandle(id, "Zicox " + md + " (CPCL)", true, this));
		return driverHandleList;
	}

	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverZebra(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Substring test against the pack id; any other id gives null.
		return driverId.contains(id) ? new DriverZebra(driverId, printerName, transport, context) : null;
	}

}

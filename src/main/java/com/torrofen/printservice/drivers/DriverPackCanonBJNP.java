/*
 * Offers the IVEC driver for Canon PIXMA and PIXUS inkjets. getDriverHandle matches a discovered
 * printer against a table of model names or an IVEC command set, and getDriverHandlesList lists a
 * generic entry plus every table model. The getDriver methods build a DriverCanonBJNP. Every
 * handle uses the bare pack id; only the model name shown in the handle differs.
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

public class DriverPackCanonBJNP extends DriverPack {

	/**
	 * Entries ending in "Series" are matched by a shortened token, the others by their full
	 * lowercase name without "PIXMA"; getDriverHandlesList shows them with "Canon " in front.
	 */
	static String[] canon_models = new String[] { "PIXMA iP8700 Series", "PIXMA iP7200 Series", "PIXMA iP2600 Series", "PIXMA iP1900 Series", "PIXMA iP1800 Series", "PIXMA MG8200 Series",
		"PIXMA MG8100 Series", "PIXMA MG7100 Series", "PIXMA MG6400 Series", "PIXMA MG6300 Series", "PIXMA MG6200 Series", "PIXMA MG6100 Series", "PIXMA MG5500 Series", "PIXMA MG5400 Series",
		"PIXMA MG5300 Series", "PIXMA MG5200 Series", "PIXMA MG4200 Series", "PIXMA MG4100 Series", "PIXMA MG3500 Series", "PIXMA MG3200 Series", "PIXMA MG3100 Series", "PIXMA MG2500 Series",
		"PIXMA MG2400 Series", "PIXMA MG2200 Series", "PIXMA MX300 Series", "PIXMA MX320 Series", "PIXMA MX340 Series", "PIXMA MX350 Series", "PIXMA MX370 Series", "PIXMA MX390 Series",
		"PIXMA MX410 Series", "PIXMA MX420 Series", "PIXMA MX430 Series", "PIXMA MX450 Series", "PIXMA MX470 Series", "PIXMA MX510 Series", "PIXMA MX520 Series", "PIXMA MX530 Series",
		"PIXMA MX710 Series", "PIXMA MX720 Series", "PIXMA MX870 Series", "PIXMA MX880 Series", "PIXMA MX890 Series", "PIXMA MX920 Series", "PIXMA MP160", "PIXMA MP230 Series", "PIXMA MP495",
		"PIXMA MP499", "PIXUS MG8230", "PIXUS MG8130", "PIXUS MG6230", "PIXUS MG6130", "PIXUS MG5330", "PIXUS MG5230", "PIXUS MG4130", "PIXUS MG3130", "PIXUS MX893", "PIXUS MX883", "PIXUS MX870",
		"PIXUS MX513", "PIXUS MX420", "PIXUS MX350" };

	public DriverPackCanonBJNP(Context context) {
		super(context, "internal|||generic_bjnp_jpeg", "Internal IVEC driver", "", "");
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverCanonBJNP(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Any id containing the pack id resolves here; other ids yield null.
		return (driverId.contains(id) ? new DriverCanonBJNP(driverId, printerName, transport, context) : null);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		// xmodel drops a trailing " series"; zmodel joins manufacturer and model from the
		// capabilities in the same way as the Brother packs.
		int z = model.indexOf(" series");
		if (z >= 0) {
			xmodel = model.substring(0, z).trim();
		}
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard")) mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if (zmodel == null || (zmodel.length() > 0 && mdl.startsWith(zmodel))) {
					zmodel = mdl;
				} else {
					zmodel += " " + mdl;
				}
			}
		}
		String pdl;
		if (printer.capabilities != null) {
			pdl = printer.capabilities.get("pdl");
		} else {
			pdl = null;
		}
		String cmd;
		if (printer.capabilities != null) {
			cmd = printer.capabilities.get("usb_CMD");
		} else {
			cmd = null;
		}
		if (cmd == null) cmd = "";
		// Only names starting with "canon" are considered; other printers get an empty list.
		if (model.startsWith("canon") || (tmodel != null && tmodel.startsWith("canon")) || (zmodel != null && zmodel.startsWith("canon"))) {
			int res = DRIVERHANDLE_NOT_FOUND;
			String res_mdl = null;
			// An IVEC command set alone yields a generic handle named "canon ivec"; a table match
			// below replaces it with a specific one.
			if (cmd.indexOf("IVEC") >= 0) {
				res = DRIVERHANDLE_FOUND_GENERIC;
				res_mdl = "canon ivec";
			}
			for (int i = 0; i < canon_models.length; i++) {
				String md = canon_models[i];
				// Series entries are matched by their name up to the first '0'
				if (md.endsWith("Series")) {
					// "PIXMA MG5300 Series" is cut at its first '0' to "PIXMA MG53" and then
					// becomes "mg53", which matches any name holding "mg53" past its first
					// character.
					int x = md.indexOf("0");
					if (x > 0) {
						md = md.substring(0, x);
					}
				}
				// Entries without "PIXMA", such as "PIXUS MX350", keep their brand word, so they
				// match only names that contain "pixus mx350".
				md = md.replaceAll("PIXMA", "").toLowerCase().trim();
				// The loop has no break, so the last matching entry wins, and res_mdl is the
				// shortened token, not the display name: for "canon mx350 series" both "mx3" and
				// later "mx35" match, and res_mdl ends as "mx35".
				if ((model != null && model.toLowerCase().indexOf(md) > 0) ||
						(xmodel != null && xmodel.toLowerCase().indexOf(md) > 0) ||
						(tmodel != null && tmodel.toLowerCase().indexOf(md) > 0) ||
						(zmodel != null && zmodel.toLowerCase().indexOf(md) > 0)) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
				}
			}
			// The generic flag is true only when the IVEC test matched and no table entry did.
			if (res == DRIVERHANDLE_FOUND || res == DRIVERHANDLE_FOUND_GENERIC) {
				DriverHandle driverHandle = new DriverHandle(id, res_mdl, (res == DRIVERHANDLE_FOUND_GENERIC ? true : false), this);
				driverHandleList.add(driverHandle);
			}
		}
		return driverHandleList;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The generic entry comes first with its flag true, then each table entry with "Canon " in
		// front and the flag false, all under the same id.
		DriverHandle driverHandle = new DriverHandle(id, "Generic Canon PIXMA/PIXUS (IVEC)", true, this);
		driverHandleList.add(driverHandle);
		for (int i = 0; i < canon_models.length; i++) {
			driverHandle = new DriverHandle(id, "Canon " + canon_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

}

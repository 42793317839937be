/*
 * Offers the driver for a fixed set of Brother PJ, MW, RJ and QL models. getDriverHandle accepts a
 * printer only when one of its names equals a listed model with "Brother " in front, and
 * getDriverHandlesList lists all of them for manual choice. The getDriver methods build a
 * DriverBrotherPJMWRJ. This pack has no generic fallback and no id suffix, so every handle carries
 * the bare pack id.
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

public class DriverPackBrotherPJMWRJ extends DriverPack {

	/**
	 * Names are stored without the brand; each is compared as "Brother " plus the name, ignoring
	 * case.
	 */
	protected static String[] printers_models = new String[] { "PJ-622", "PJ-623", "PJ-662", "PJ-663", "MW-120", "MW-140BT", "MW-145BT", "MW-260", "RJ-4030", "RJ-4040", "QL-710W", "QL-720NW" };

	public DriverPackBrotherPJMWRJ(Context context) {
		super(context, "internal|||brother_pjmw", "Internal PJ/MW driver", "", "");
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBrotherPJMWRJ(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Any id containing the pack id resolves here; other ids yield null.
		return (driverId.contains(id) ? new DriverBrotherPJMWRJ(driverId, printerName, transport, context) : null);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		int res = DRIVERHANDLE_NOT_FOUND;
		String res_mdl = null;
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		// xmodel drops a trailing " series"; zmodel joins manufacturer and model from the
		// capabilities and leaves out the maker when the model already starts with it.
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
		// The brand check gates the list scan, and a name must equal an entry as a whole, so an
		// extra word after the model prevents a match.
		if (model.startsWith("brother") || (tmodel != null && tmodel.startsWith("brother")) || (zmodel != null && zmodel.startsWith("brother"))) {
			for (int i = 0; i < printers_models.length; i++) {
				String md = "Brother " + printers_models[i];
				if (md.equalsIgnoreCase(model) || md.equalsIgnoreCase(xmodel) || md.equalsIgnoreCase(tmodel) || md.equalsIgnoreCase(zmodel)) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
				}
			}
		}
		// Without a match the list stays empty; the generic flag is always false here.
		if (res == DRIVERHANDLE_FOUND) {
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < printers_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id, "Brother " + printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

}

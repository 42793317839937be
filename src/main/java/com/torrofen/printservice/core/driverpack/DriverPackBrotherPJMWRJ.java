/*
 * Detects Brother PJ, MW, RJ and QL printers by exact model name and creates DriverBrotherPJMWRJ
 * instances. getDriverHandle normalises a printer's model, title and device-id strings and
 * compares each against the static model list. getDriverHandlesList offers every listed model for
 * manual selection under the same pack id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBrotherPJMWRJ;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackBrotherPJMWRJ extends DriverPack {

	protected static String[] printers_models = { "PJ-622", "PJ-623", "PJ-662", "PJ-663", "PJ-722", "PJ-723", "PJ-762", "PJ-763", "PJ-763MFi", "PJ-773",
		"MW-120", "MW-140BT", "MW-145BT", "MW-260", "RJ-4030", "RJ-4040", "QL-710W", "QL-720NW"
	};

	public DriverPackBrotherPJMWRJ(Context context) {
		super(context, "internal|||brother_pjmw", "Internal PJ/MW driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		int res = DRIVERHANDLE_NOT_FOUND;
		String res_mdl = null;
		// printer.model and printer.title are lowercased directly, so both must be non-null.
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		// Strips a trailing series suffix, e.g. "brother pj-763 series" becomes "brother pj-763",
		// so the base name can still match.
		int z = model.indexOf(" series");
		if (z >= 0) {
			xmodel = model.substring(0, z).trim();
		}
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;

		// Builds zmodel from the usb_ keys, falling back to the plain MFG and MDL keys, and maps
		// "Hewlett-Packard" to "HP". For example, MFG "Brother" with MDL "PJ-763" gives "brother
		// pj-763", while an MDL that already starts with the manufacturer is used alone.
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
				if ((zmodel != null) && ((zmodel.length() <= 0) || (!mdl.startsWith(zmodel)))) {
					zmodel = zmodel + " " + mdl;
				} else {
					zmodel = mdl;
				}
			}
		}

		if ((model.startsWith("brother")) || ((tmodel != null) && (tmodel.startsWith("brother"))) ||
			((zmodel != null) && (zmodel.startsWith("brother")))) {
			// There is no break, so when several entries match, the last one in the list names the
			// handle.
			for (int i=0; i<printers_models.length; i++) {
				String md = "Brother " + printers_models[i];
				if ((md.equalsIgnoreCase(model)) || (md.equalsIgnoreCase(xmodel)) || (md.equalsIgnoreCase(tmodel)) || (md.equalsIgnoreCase(zmodel))) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
				}
			}
		}

		if (res == DRIVERHANDLE_FOUND) {
			// Every match shares the bare pack id as its handle id, so only the name tells models
			// apart.
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
			list.add(driverHandle);
		}
		return list;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBrotherPJMWRJ(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < printers_models.length; ++i) {
			DriverHandle driverHandle = new DriverHandle(id, "Brother " + printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		if (driverId.contains(id))
			return new DriverBrotherPJMWRJ(driverId, printerName, transport, context);
		else
			return null;
	}

}

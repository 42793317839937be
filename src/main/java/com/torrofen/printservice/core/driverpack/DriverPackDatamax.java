/*
 * Recognises Datamax O'Neil label printers and returns one non-generic microFlash handle for them,
 * plus a generic entry for manual selection, and builds DriverDatamax instances. getDriverHandle
 * does not call fillModels. It derives its own model strings from the printer's model, its title
 * and the MFG/MDL device-id capability keys. These locals shadow the base fields of the same
 * names.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverDatamax;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackDatamax extends DriverPack {

	public DriverPackDatamax(Context context) {
		super(context, "internal|||generic_datamax", "Internal generic Datamax O'Neil", "", "");
	}

    @Override
    public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		String model  = printer.model.toLowerCase().trim();
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			// The usb_ key wins, and the plain key is only a fallback.
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				// Both spellings of Hewlett-Packard collapse to "hp" after lowercasing.
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				// The manufacturer is prefixed unless the model already starts with it. MFG
				// "Hewlett-Packard" with MDL "LaserJet" gives "hp laserjet", while MFG "Datamax"
				// with MDL "Datamax E-4204" gives just "datamax e-4204". An empty manufacturer
				// leaves a leading space.
				if ((zmodel != null) && ((zmodel.length() <= 0) || (!mdl.startsWith(zmodel)))) {
					zmodel += " " + mdl;
				} else {
					zmodel = mdl;
				}
			}
		}
        String res_mdl = null;
        if ((model != null && model.startsWith("generic datamax")) ||
				model.indexOf("o'neil") >= 0 ||
				model.indexOf("datamax") >= 0 ||
				tmodel != null && tmodel.startsWith("generic datamax") ||
				zmodel != null && zmodel.startsWith("generic datamax")) {
			res_mdl = "Datamax O'Neil microFlash";
            DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
            driverHandleList.add(driverHandle);
        } else {
			// Any other mention of "datamax" in the model, title or device-id string yields the
			// same handle as the branch above.
			if (model != null && model.toLowerCase().contains("datamax") ||
					tmodel != null && tmodel.toLowerCase().contains("datamax") ||
					zmodel != null && zmodel.toLowerCase().contains("datamax")) {
				res_mdl = "Datamax O'Neil microFlash";
				DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
				driverHandleList.add(driverHandle);
			}
		}
		return driverHandleList;
    }

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// This list entry is flagged generic, unlike the handle returned by detection.
		driverHandleList.add(new DriverHandle(id, "Datamax O'Neil microFlash", true, this));
		return driverHandleList;
	}
	
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverDatamax(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		if (driverId.contains(id)) {
			return new DriverDatamax(driverId, printerName, transport, context);
		} else {
			return null;
		}
	}

}

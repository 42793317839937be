/*
 * Matches printers by lowercase substrings of their model string against two fixed model lists,
 * one used only when the model contains "sprt" and the other only when it contains "keener".
 * getDriverHandle returns at most one handle for a match, getDriverHandlesList lists one handle
 * per known model, and both getDriver overloads build DriverSPRT.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverSPRT;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackSPRT extends DriverPack {

	/**
	 * Entries are compared lowercased as substrings of the printer model, and also build the names
	 * in getDriverHandlesList.
	 */
	protected static String[] printers_models = {"T9", "T10"};
	protected static String[] keener_printers_models = {"K-9BT", "K-10BT"};
	
	public DriverPackSPRT(Context context) {
		super(context, "internal|||sprt", "Internal SPRT driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		int res = DriverPack.DRIVERHANDLE_NOT_FOUND;
		
		String model = printer.model.toLowerCase().trim();
		
		// The brand word and a listed model must both appear; "SPRT T9 Printer" lowercases to
		// "sprt t9 printer", which contains "sprt" and "t9".
		if (model.contains("sprt")) {
			for (String s : printers_models) {
				if (model.contains(s.toLowerCase())) {
					res = DriverPack.DRIVERHANDLE_FOUND;
					break;
				}
			}
		}
		
		if (model.contains("keener")) {
			for (String s : keener_printers_models) {
				if (model.contains(s.toLowerCase())) {
					res = DriverPack.DRIVERHANDLE_FOUND;
					break;
				}
			}
		}

		if (res == DriverPack.DRIVERHANDLE_FOUND) {
			// The handle keeps the printer's model string as given, not the lowercased copy; no
			// match gives an empty list.
			DriverHandle driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
		}
		
		return list;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverSPRT(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		
		for (int i = 0; i < printers_models.length; i++) {
			// Names are brand plus model, such as "SPRT T9" and "Keener K-9BT".
			DriverHandle driverHandle = new DriverHandle(id, "SPRT " + printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}

		for (int i = 0; i < keener_printers_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id, "Keener " + keener_printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}

		return driverHandleList;
	}

	@Override
	public Driver getDriver(String driverId, String printerName,
			Transport transport) {
		
		// Case-insensitive substring test, so any driver id containing "internal|||sprt" in any
		// case is accepted.
		if (driverId.toLowerCase().contains(id.toLowerCase())) {
			return new DriverSPRT(driverId, printerName, transport, context);
		}
		
		return null;
	}

}

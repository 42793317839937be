/*
 * Matches Star Micronics printers by lowercase substrings of the model string, needing both "star"
 * and "micronics" plus one model from any of the three lists. A matched printer gets one handle
 * whose id is the pack id, followed by portName and portSettings taken from its capabilities when
 * those exist. getDriverHandlesList lists a generic handle and one handle per model, and both
 * getDriver overloads build DriverStarmicronics.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverStarmicronics;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackStarmicronics extends DriverPack {

	/**
	 * All three lists are searched the same way, as lowercase substrings of the model.
	 */
	public static String printers58mm[] = {  "SM-L200", "SM-S220", "SM-S230" };
	public static String printers80mm[] = { "SM-T300" };
	public static String printers112mm[] = { "SM-T400" };
	
	public DriverPackStarmicronics(Context context) {
		super(context, "internal|||starmicronics", "Generic Star Micronics driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();

		int res = DriverPack.DRIVERHANDLE_NOT_FOUND;
		String handleId = id;

		String model = printer.model.toLowerCase().trim();

		// "Star Micronics SM-T300" lowercases to "star micronics sm-t300", which contains both
		// words and "sm-t300".
		if (model.toLowerCase().contains("star") && model.toLowerCase().contains("micronics")) {
			
			boolean modelFound = false;
			
			// Each loop breaks only out of itself, so later lists are still searched; modelFound
			// is only ever set to true.
			for (String m: printers58mm) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					modelFound = true;
					break;
				}
			}

			for (String m: printers80mm) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					modelFound = true;
					break;
				}
			}
			
			for (String m: printers112mm) {
				if (model.toLowerCase().contains(m.toLowerCase())) {
					modelFound = true;
					break;
				}
			}

			if (modelFound) {
				if (printer.capabilities != null) {
					// The port data is appended to this handle's id only; the pack's own id stays
					// as it is. A missing capability is appended as the text "null".
					handleId += ".portName:" + (String) printer.capabilities.get("portName");
					handleId += ".portSettings:" + (String) printer.capabilities.get("portSettings");
				}
				res = DriverPack.DRIVERHANDLE_FOUND;
			}
			
		}
		
		if (res == DriverPack.DRIVERHANDLE_FOUND) {
			// Unlike the SPRT pack, the handle's name is the lowercased, trimmed model.
			DriverHandle driverHandle = new DriverHandle(handleId, model, false, this);
			list.add(driverHandle);
		}

		return list;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		
		// These handles carry the plain pack id and pass true as the third argument, unlike the
		// handle from getDriverHandle.
		DriverHandle driverHandle = new DriverHandle(id, "Generic StarMicronics driver", true, this);
		driverHandleList.add(driverHandle);

		for (String m: printers58mm) {
			driverHandle = new DriverHandle(id, "StarMicronics " + m, true, this);
			driverHandleList.add(driverHandle);
		}

		for (String m: printers80mm) {
			driverHandle = new DriverHandle(id, "StarMicronics " + m, true, this);
			driverHandleList.add(driverHandle);
		}

		for (String m: printers112mm) {
			driverHandle = new DriverHandle(id, "StarMicronics " + m, true, this);
			driverHandleList.add(driverHandle);
		}

		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		// The printer id may carry the port suffixes added in getDriverHandle.
		return new DriverStarmicronics(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName,
			Transport transport) {

		// Case-sensitive substring test against the pack's id, which handle ids with port
		// suffixes still contain.
		if (driverId.contains(id)) {
			return new DriverStarmicronics(driverId, printerName, transport, context);
		}
		
		return null;
	}

}

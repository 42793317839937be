/*
 * Offers the built-in Fujitsu driver for printers whose model, title or device name starts with
 * fujitsu, or whose model starts with generic fujitsu. getDriverHandle returns at most one handle,
 * under the fixed id passed to the superclass. getDriverHandlesList lists the two known models,
 * and both getDriver methods create a DriverFujitsu.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverFujitsu;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * Fujitsu DriverPack
 */
public class DriverPackFujitsu extends DriverPack {
	
	/** Fujitsu printers models */		
	protected static String printers_models[] = {
		"Fujitsu FTP-628",		
		"Fujitsu FTP-638"
	};	
	
	public DriverPackFujitsu(Context context) {

		super(context, "internal|||generic_fujitsu", "Internal Fujitsu driver", "", "");
	}		
	

	/**
	 * Get driver handle by Printer
	 * @param printer Printer
	 * @return driver handle
	 */
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {	
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;	
		
		int res = DRIVERHANDLE_NOT_FOUND;
		
		fillModels(printer);
		
		// Only tmodel and zmodel are null-checked here, because model is used directly.
		if (model.startsWith("generic fujitsu") || model.startsWith("fujitsu") ||
				(tmodel != null && tmodel.startsWith("fujitsu")) ||	(zmodel != null && zmodel.startsWith("fujitsu"))) {
			// A brand-only match is generic. A model starting with generic fujitsu, or one
			// containing ftp-628 or ftp-638, is an exact match.
			int rs = DRIVERHANDLE_FOUND_GENERIC;
			if (model.startsWith("generic fujitsu")) rs = DRIVERHANDLE_FOUND;
			int tp =	0;
			if (model.indexOf("ftp-628") >= 0) tp = 2;
			if (model.indexOf("ftp-638") >= 0) tp = 3;
			if (tp >	0) rs = DRIVERHANDLE_FOUND; 
			// res takes rs only when rs ranks at least as high as the current result.
			if (rs > 0 && rs >= res) res = rs;								
		}	

		
		if (res != DRIVERHANDLE_NOT_FOUND) {
			// The handle is named after the model field and is marked generic only for a
			// brand-only match.
			driverHandle = new DriverHandle(id, model, res == DRIVERHANDLE_FOUND_GENERIC, this);
       		list.add(driverHandle);
		}
	
		return list;
	}
	
	
	/**
	 * Get driver
	 * @param driverHandle DriverHandle
	 * @param transport Transport
	 * @return Driver
	 */
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverFujitsu(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}
	
	
	/**
	 * Get driver handles list
	 * @return driver handle list
	 */
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<>();
		DriverHandle driverHandle;

		for (int i=0; i<printers_models.length; i++) {
			// Every listed model shares the one id, so getDriver(String, ...) accepts any of them.
			driverHandle = new DriverHandle(id, printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}

		return driverHandleList;
	}

	
	/**
	 * Get driver
	 * @param driverId Driver Id
	 * @param printerName Printer name
	 * @param transport Transport
	 * @return Driver
	 */
	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Ids that do not contain this pack's id return null.
		if (driverId.contains(id)) {
			return new DriverFujitsu(driverId, printerName, transport, context);
		}
		return null;
	}		
	

}

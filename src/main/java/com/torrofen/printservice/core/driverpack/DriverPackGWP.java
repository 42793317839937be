package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverGWP;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * DriverPack for GWP driver
 */
public class DriverPackGWP extends DriverPack {		

	/** GWP models */	
	static String models[] = {"GWP-80 Mini Printer"};	
	
	public DriverPackGWP(Context context) {		
		super(context, "internal|||generic_gwp80", "Internal GWP driver", "", "");
	}	
	
	/**
	 * Get driver handle by Printer
	 * @param printer Printer
	 * @return DriverHandle
	 */
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;
		
		int res = DRIVERHANDLE_NOT_FOUND;
		// The same "gwp-80" test is made twice, and res is always below 3 here. Any model that
		// contains "gwp-80" matches, so the two prefix tests add nothing beyond it.
		String  model = printer.model.toLowerCase().trim();		
		if (model.startsWith("generic gwp-80") || model.startsWith("gwp-80 mini printer") ||
				(res < 3 && (model.indexOf("gwp-80") >= 0 || model.indexOf("gwp-80") >= 0))) {
			res = DRIVERHANDLE_FOUND;
		}
		
		if (res == DRIVERHANDLE_FOUND) {
			// The handle keeps the model as the printer reports it, not the lowercased copy.
			driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
		}
		
		return list;
	}
	
	/**
	 * Get driver handles list
	 * @return driver handle list
	 */
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<>();
		DriverHandle driverHandle;

		for (int i=0; i<models.length; i++) {
			driverHandle = new DriverHandle(id, models[i], false, this);
			driverHandleList.add(driverHandle);
		}

		return driverHandleList;
	}

	/**
	 * Get driver
	 * @param driverHandle DriverHandle
	 * @param transport Transport
	 * @return Driver
	 */
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverGWP(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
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
		if (driverId.contains(id)) {
			return new DriverGWP(driverId, printerName, transport, context);			
		}
		return null;
	}	
	
}

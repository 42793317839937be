package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverN5;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * DriverPack for N5 driver
 */
public class DriverPackN5 extends DriverPack {

	public DriverPackN5(Context context) {
		
		// This id has no '|' fields, unlike the other internal packs. getDriver(String, …) matches
		// any driverId that contains it.
		super(context, "internal N5 driver", "Internal N5 driver", "", "");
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
		
		// Only a printer whose id list has the exact entry "N5USB" matches. Each such entry adds
		// one handle named "N5".
		for (String s : printer.id) {
			if (s.equals("N5USB")) {
				driverHandle = new DriverHandle(id, "N5", false, this);
				list.add(driverHandle);
			}
		}
		
		return list;
	}
			
	/**
	 * Get driver handles list
	 * @return driver handle list
	 */
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;
		driverHandle = new DriverHandle(id, "N5", false, this);
		list.add(driverHandle);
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
		return new DriverN5(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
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
			return new DriverN5(driverId, printerName, transport, context);
		}
		return null;
	}
	
	

}

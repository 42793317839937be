/*
 * Offers one driver handle for every printer it is asked about, without looking at model or
 * capabilities, and builds DriverBusiness instances. The handle id is the pack id plus "|||" and
 * the printer title. getDriverHandlesList returns an empty list, so this driver never shows up for
 * manual choice.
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

public class DriverPackBusiness extends DriverPack {

	public DriverPackBusiness(Context context) {
		super(context, "internal|||business", "Business printers driver", "", "");
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBusiness(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// The title-suffixed ids from getDriverHandle contain the pack id, so they resolve here;
		// other ids yield null.
		return (driverId.contains(id) ? new DriverBusiness(driverId, printerName, transport, context) : null);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The pack's own driverPackName serves as the handle's display name for every printer.
		DriverHandle driverHandle = new DriverHandle(id + "|||" + printer.title, driverPackName, false, this);
		driverHandleList.add(driverHandle);
		return driverHandleList;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		return driverHandleList;
	}

}

/*
 * Offers the cloud driver for every printer it is asked about, without checking model or
 * capabilities, and builds DriverCloud instances. The handle id is the pack id, "|||" and the
 * printer title, and the handle is named after the pack. The manual list is empty, so this driver
 * never appears there.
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

public class DriverPackCloud extends DriverPack {

	public DriverPackCloud(Context context) {
		super(context, "internal|||cloud", "Google cloud driver", "", "");
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverCloud(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Ids built by getDriverHandle contain the pack id, so they resolve here; other ids yield
		// null.
		return (driverId.contains(id) ? new DriverCloud(driverId, printerName, transport, context) : null);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The title is appended as it is, so each printer gets its own handle id under this pack.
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

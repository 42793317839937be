/*
 * Supplies a client driver that accepts every printer: getDriverHandle returns one handle for any
 * input, and both getDriver overloads construct DriverPHClient.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverPHClient;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackPHClient extends DriverPack {

	public DriverPackPHClient(Context context) {
		super(context, "internal|||phClient", "PrintHand client driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The handle id appends the printer's title after "|||", and the handle is named after the
		// pack rather than the printer.
		DriverHandle driverHandle = new DriverHandle(id+"|||"+printer.title, driverPackName, false, this);
		driverHandleList.add(driverHandle);
		
		return driverHandleList;
		
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		
		// Always empty, so this driver is offered only through getDriverHandle and never in the
		// full model list.
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		return driverHandleList;
		
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverPHClient(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Returns null unless driverId contains this pack's id.
		return driverId.contains(id) ? (new DriverPHClient(driverId, printerName, transport, context)) : null;
	}

}

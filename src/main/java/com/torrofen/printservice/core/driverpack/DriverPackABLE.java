/*
 * Matches Able Systems Ap1300 and Ap1310 printers and builds DriverABLE instances for them.
 * getDriverHandle inspects a discovered printer and returns at most one handle.
 * getDriverHandlesList offers one fixed handle per listed model. Both getDriver overloads turn a
 * chosen handle or a stored id into a driver bound to the given transport.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverABLE;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackABLE extends DriverPack {

	/**
	 * Model names offered for manual selection; detection in getDriverHandle does not consult this
	 * list and uses substring tests instead.
	 */
	static String[] able_models = { "Ap1300-BT", "Ap1300-BTi", "Ap1300-DPBT", "Ap1310-BT", "Ap1310-BTi", "Ap1310-DCBT", "Ap1310-DPBT" };

	public DriverPackABLE(Context context) {
		super(context, "internal|||able_systems", "Internal ABLE driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		int res = DRIVERHANDLE_NOT_FOUND;
		String model = printer.model.toLowerCase().trim();
		String pdl = null;
		if (printer.capabilities != null) pdl = printer.capabilities.get("pdl");
		if (pdl == null) pdl = "";
		// A printer matches on its model alone, e.g. "Able AP1310-DPBT" becomes "able ap1310-dpbt"
		// and contains "ap1310". It also matches on the rastertoasl filter entry in its pdl
		// capability, even when the model is unrecognised.
		if ((model.contains("ap1300")) || (model.contains("ap1310")) || (pdl.indexOf("application/vnd.cups-raster 100 rastertoasl") >= 0)) res = DRIVERHANDLE_FOUND;
		if (res == DRIVERHANDLE_FOUND) {
			DriverHandle driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
		}
		return list;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < able_models.length; ++i) {
			DriverHandle driverHandle = new DriverHandle(id,  "Able Systems " + able_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverABLE(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		if (driverId.contains(id))
			return new DriverABLE(driverId, printerName, transport, context);
		else
			return null;
	}

}

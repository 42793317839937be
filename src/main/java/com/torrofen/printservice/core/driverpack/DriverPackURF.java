/*
 * Offers a generic URF driver to any printer that reports a URF capability and builds DriverURF
 * instances for it. getDriverHandle folds the capability value into the handle id.
 * getDriver(String, ...) still recognises such ids because it only tests whether they contain the
 * pack id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverURF;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackURF extends DriverPack {

	public DriverPackURF(Context context) {
		super(context, "internal|||generic_urf", "Internal URF driver", "", "");
	}

	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		String urf = null;
		// Without capabilities, or without a URF key, the returned list stays empty.
		if (printer.capabilities != null) {
			urf = printer.capabilities.get("URF");
		}
		if (urf != null) {
			// The URF value follows "|||" after the pack id, so the raw capability string travels
			// inside the handle id into DriverURF.
			DriverHandle driverHandle = new DriverHandle(id + "|||" + urf, "generic urf", true, this);
			list.add(driverHandle);
		}
		return list;
	}

	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();		
		driverHandleList.add(new DriverHandle(id, "Generic AirPrint (UNIRAST)", true, this));
		return driverHandleList;
	}

	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverURF(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Substring test, so ids carrying an appended URF value still match; other ids give null.
		return driverId.contains(id) ? new DriverURF(driverId, printerName, transport, context) : null;
	}

}

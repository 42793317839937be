/*
 * Offers a single CAPT driver handle for printers that look like Canon LBP models, and creates
 * DriverCanonLBP instances from a handle or a stored driver id. getDriverHandle calls fillModels
 * before reading the model, tmodel and zmodel strings that call sets.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCanonLBP;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackCanonLBP extends DriverPack {
	
	public DriverPackCanonLBP(Context context) {
		super(context, "internal|||generic_capt", "Canon LBP (CAPT)", "", "");
	}
	
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		fillModels(printer);
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		if ((model.startsWith("generic canon lbp") || model.startsWith("canon lbp"))
				|| tmodel != null && tmodel.startsWith("canon lbp")
				|| zmodel != null && zmodel.startsWith("canon lbp")) {
			int res = DRIVERHANDLE_FOUND_GENERIC_SILENT;
			String res_mdl = "Internal Generic Canon LBP (CAPT)";
			boolean lbp6 = false;
			// A name with "lbp6" after its first character switches the handle id to the v3
			// variant. An example is "canon lbp6000", where it sits at index 6.
			if (model.indexOf("lbp6") > 0 || tmodel != null && tmodel.indexOf("lbp6") > 0 || zmodel != null && zmodel.indexOf("lbp6") > 0) {
				lbp6 = true;
			}
			String handleId = id;
			if (lbp6) {
				// The suffixed id still contains the base id, so getDriver(String, ...) recognises
				// it and passes the full suffixed id to the driver.
				handleId += "v3";
			}
			// res is fixed at DRIVERHANDLE_FOUND_GENERIC_SILENT, so this check passes whenever the
			// outer test did. The handle is then marked non-generic.
			if (res == DRIVERHANDLE_FOUND || res == DRIVERHANDLE_FOUND_GENERIC || res == DRIVERHANDLE_FOUND_GENERIC_SILENT) {
				DriverHandle driverHandle = new DriverHandle(handleId, res_mdl, res == DRIVERHANDLE_FOUND_GENERIC, this);
				driverHandleList.add(driverHandle);
			}
		}
		return driverHandleList;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		driverHandleList.add(new DriverHandle(id, "Generic Canon LBP (CAPT)", true, this));
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverCanonLBP(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		if (driverId.contains(id)) {
			return new DriverCanonLBP(driverId, printerName, transport, context);
		} else {
			return null;
		}
	}

}

/*
 * Matches Rego printers against a fixed list of model names and constructs DriverRego for them.
 * getDriverHandle requires a "rego" prefix and then an exact model name. getDriverHandlesList
 * offers every listed model with a "Rego " prefix, and all handles share the bare pack id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverRego;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackRego extends DriverPack {
	
	protected static String[] printers_models = new String[] {

		"RG-MLP80A",
		"RG-MDP58B",
		"RG-MTP58B",
		"RG-MTP80B"

	};
		
	public DriverPackRego(Context context) {
		super(context, "internal|||rego", "Internal Rego driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		
		int res = DRIVERHANDLE_NOT_FOUND;
		String res_mdl = null;

		// printer.model must be non-null, while tmodel and zmodel are null-checked before use.
		String model = printer.model.toLowerCase().trim();
		
		// The prefix test on model uses the lowercased copy, so "Rego" in any case passes; tmodel
		// and zmodel are tested as stored.
		if (model.startsWith("rego") ||
				(tmodel != null && tmodel.startsWith("rego")) ||
				(zmodel != null && zmodel.startsWith("rego"))) {
			
			for (int i = 0; i < printers_models.length; i++) {

				String md = "Rego " + printers_models[i];

				// equalsIgnoreCase returns false for null, so absent fields never match; a full
				// name is needed, so "  REGO RG-MTP58B " becomes "rego rg-mtp58b" and equals "Rego
				// RG-MTP58B", while "rego rg-mtp58" does not.
				if (md.equalsIgnoreCase(model) || md.equalsIgnoreCase(xmodel) || md.equalsIgnoreCase(tmodel) || md.equalsIgnoreCase(zmodel)) {

					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
					
				}

			}
			
		}
			
		if (res == DRIVERHANDLE_FOUND) {
			
			// The handle is named with the list spelling, not the printer's text.
			DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
			list.add(driverHandle);
			
		}		
				
		return list;
		
	}
	
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < printers_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id, "Rego " + printers_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
		
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverRego(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		return driverId.contains(id) ? (new DriverRego(driverId, printerName, transport, context)) : null;
	}

}

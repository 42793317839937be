/*
 * Exposes the ABLE driver to the printer manager. It lists one handle for each known model,
 * matches a discovered printer by model text or by its page description language capability, and
 * creates DriverABLE for a handle or for a printer string that carries this pack's id.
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

public class DriverPackABLE extends DriverPack {
    
	static String[] able_models = {
        "Ap1300-BT",
        "Ap1300-BTi",
        "Ap1300-DPBT",
        "Ap1310-BT",
        "Ap1310-BTi",
        "Ap1310-DCBT",
        "Ap1310-DPBT"
    };

	public DriverPackABLE(Context context) {
		super(
				context,
			"internal|||able_systems", 
			"Internal ABLE driver",
			"",
			""
		);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		int res = DRIVERHANDLE_NOT_FOUND;

		// The match is case-insensitive on the model and accepts either printer family. A printer
		// without capabilities, or without a "pdl" entry, is matched by model alone.
		String prn_model = printer.model.toLowerCase().trim();
		String prn_pdl = null; 
		if (printer.capabilities != null)
			prn_pdl = printer.capabilities.get("pdl");
		if (prn_pdl == null)
			prn_pdl = "";

		if (prn_model.contains("ap1300") || prn_model.contains("ap1310")) {
            res = DRIVERHANDLE_FOUND;
		}
        else if (prn_pdl.indexOf("application/vnd.cups-raster 100 rastertoasl") >= 0) {
            res = DRIVERHANDLE_FOUND;
        }

		// At most one handle is returned, named after the printer's own model, and an empty list
		// means no match.
		if (res == DRIVERHANDLE_FOUND) {
			DriverHandle driverHandle = new DriverHandle(id, printer.model, false, this);
			list.add(driverHandle);
		}
		return list;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
        for (int i = 0; i < able_models.length; i++) {
            // Handles are named by prefixing each model with "Able Systems".
            DriverHandle driverHandle = new DriverHandle(id, "Able Systems " + able_models[i], false, this);
            driverHandleList.add(driverHandle);
        }
		return driverHandleList;
	}
	
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverABLE(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String printerString, String modelDescription, Transport transport) {
		// Returns null for printer strings that do not contain this pack's id, so callers can try
		// other packs.
		if (printerString.contains(id)) return new DriverABLE(printerString, modelDescription, transport, context);
		return null;
	}
		
}

/*
 * Decides whether a discovered printer can use the Canon BJNP driver and builds the matching
 * DriverHandle, lists every supported model for manual choice, and creates DriverCanonBJNP
 * instances. getDriverHandle calls fillModels first and then reads the model strings that call
 * sets on the DriverPack base, so no detection may run before it. Both getDriver overloads pass
 * the chosen id, the printer name, the transport and the pack's context straight to the driver.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCanonBJNP;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackCanonBJNP extends DriverPack {

	/**
	 * Known model names. Series entries are shortened before matching, and array order decides
	 * which match wins. getDriverHandlesList shows each entry as written with a "Canon " prefix.
	 */
	static String[] canon_models = new String[] {
		"PIXMA iP8700 Series",
		"PIXMA iP7200 Series",
		"PIXMA iP2800 Series",
		"PIXMA iP2600 Series",
		"PIXMA iP2500 Series",

		"PIXMA iP1900 Series",
		"PIXMA iP1800 Series",
		"PIXMA iP1700 Series",
		"PIXMA iP1600 Series",
		"PIXMA iP1500 Series",

		"PIXMA iP1300 Series",
		"PIXMA iP1200 series",
		"PIXMA iP1100 series",

		"PIXMA MG8100 Series",
		"PIXMA MG7100 Series",
		"PIXMA MG6400 Series",
		"PIXMA MG6300 Series",
		"PIXMA MG6200 Series",
		"PIXMA MG6100 Series",
		"PIXMA MG5550 Series",
		"PIXMA MG5500 Series",
		"PIXMA MG5400 Series",
		"PIXMA MG5300 Series",
		"PIXMA MG5200 Series",
		"PIXMA MG4200 Series",
		"PIXMA MG4100 Series",

		"PIXMA MG3500 Series",
		"PIXMA MG3200 Series",
		"PIXMA MG3100 Series",
		"PIXMA MG2900 Series",
		"PIXMA MG2500 Series",
		"PIXMA MG2400 Series",
		"PIXMA MG2200 Series",

		"PIXMA MX300 Series",
		"PIXMA MX320 Series",
		"PIXMA MX340 Series",
		"PIXMA MX350 Series",
		"PIXMA MX370 Series",
		"PIXMA MX390 Series",
		"PIXMA MX410 Series",
		"PIXMA MX420 Series",
		"PIXMA MX430 Series",
		"PIXMA MX450 Series",
		"PIXMA MX470 Series",
		"PIXMA MX510 Series",
		"PIXMA MX520 Series",
		"PIXMA MX530 Series",
		"PIXMA MX710 Series",
		"PIXMA MX720 Series",
		"PIXMA MX870 Series",
		"PIXMA MX880 Series",
		"PIXMA MX890 Series",	
		"PIXMA MX920 Series",

		"PIXMA MP110",
		"PIXMA MP130",
		"PIXMA MP160",
		"PIXMA MP230 Series",
		"PIXMA MP260 Series",
		"PIXMA MP495",
		"PIXMA MP499",
	
		"PIXUS MG8230",
		"PIXUS MG8130",
		"PIXUS MG6230",
		"PIXUS MG6130",
		"PIXUS MG5330",
		"PIXUS MG5230",
		"PIXUS MG4130",
		"PIXUS MG3130",
	
		"PIXUS MX893",
		"PIXUS MX883",
		"PIXUS MX870",
		"PIXUS MX513",
		"PIXUS MX420",
		"PIXUS MX350"
	};

	public DriverPackCanonBJNP(Context context) {
		// getDriver(String, ...) later searches stored driver ids for the id passed here.
		super(context, "internal|||generic_bjnp_jpeg", "Internal IVEC driver", "", "");
	}

    @Override
    public List<DriverHandle> getDriverHandle(Printer printer) {
        fillModels(printer);
        List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
        // Only printers that look like Canon by model, title or device-id string, or whose command
        // set lists IVEC, are examined further. model and cmd are read without null checks, so
        // fillModels must leave them set.
        if (model.startsWith("generic canon pixma") || model.startsWith("canon") || (tmodel != null && tmodel.startsWith("canon")) || (zmodel != null && zmodel.startsWith("canon")) || cmd.indexOf("IVEC") >= 0) {
            int res = DRIVERHANDLE_NOT_FOUND;
            String res_mdl = null;
            // An IVEC command set alone yields a generic handle named "canon ivec". A model hit
            // below replaces it with a specific one.
            if (cmd.indexOf("IVEC") >= 0) {
				res = DRIVERHANDLE_FOUND_GENERIC;
				res_mdl = "canon ivec";
			}
			// The loop does not stop at a hit, so the last matching entry sets res_mdl. For a
			// model containing "mx320", "PIXMA MX300 Series" gives "mx3" and matches, then "PIXMA
			// MX320 Series" gives "mx32" and overwrites it.
			for (int i = 0; i < canon_models.length; i++) {
				String md = canon_models[i];
				// series entries are matched by their prefix up to the first '0'
				if (md.endsWith("Series")) {
					int x = md.indexOf("0");
					if (x > 0) md = md.substring(0, x);
				}
				// For "PIXMA MG5300 Series" the cut leaves "PIXMA MG53", which becomes "mg53".
				// "PIXMA iP1200 series" ends in lowercase "series", so it keeps its full name
				// "ip1200 series". PIXUS names keep their "pixus " prefix.
				md = md.replaceAll("PIXMA", "").toLowerCase().trim();
				// indexOf must be greater than 0, so a string that begins with the shortened name
				// does not count as a match.
				if ((model != null) && (model.toLowerCase().indexOf(md) > 0) || (xmodel != null) && (xmodel.toLowerCase().indexOf(md) > 0) || (tmodel != null) && (tmodel.toLowerCase().indexOf(md) > 0) || (zmodel != null) && (zmodel.toLowerCase().indexOf(md) > 0)) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
				}
			}
            if (res == DRIVERHANDLE_FOUND || res == DRIVERHANDLE_FOUND_GENERIC) {
                // The generic flag is true only when the IVEC fallback stood without any model
                // hit.
                DriverHandle driverHandle = new DriverHandle(id, res_mdl, res == DRIVERHANDLE_FOUND_GENERIC, this);
                driverHandleList.add(driverHandle);
            }
        }
        return driverHandleList;
    }

    @Override
    public List<DriverHandle> getDriverHandlesList() {
        List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		driverHandleList.add(new DriverHandle(id, "Generic Canon PIXMA/PIXUS (IVEC)", true, this));
		for (int i = 0; i < canon_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id, "Canon " + canon_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
        return driverHandleList;
    }

    @Override
    public Driver getDriver(DriverHandle driverHandle, Transport transport) {
        return new DriverCanonBJNP(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
    }

    @Override
    public Driver getDriver(String driverId, String printerName, Transport transport) {
        if (driverId.contains(id)) {
            return new DriverCanonBJNP(driverId, printerName, transport, context);
        } else {
            return null;
        }
    }

}

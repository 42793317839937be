/*
 * Matches Kodak inkjet printers to an OPL driver and builds DriverOPL instances for them.
 * getDriverHandle first checks that the printer looks like a Kodak or OPL device, then searches
 * two model tables. A hit in kodak_gziptok_models yields a handle whose id ends in "|||gziptok";
 * failing that, a hit in kodak_jbig_models yields one ending in "|||JBIG". getDriverHandlesList
 * offers every table entry, and both getDriver overloads construct DriverOPL.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverOPL;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackOPL extends DriverPack {
	
	/**
	 * Models that get the JBIG variant; this table is searched only when no gziptok entry matches.
	 */
	static String[] kodak_jbig_models = new String[] {
		"5100",
		"5300",
		"5500",
		"ESP-3",
        "ESP 3200 Series",
		"ESP 5",
        "ESP 5200 Series",
		"ESP 7",
        "ESP 7200 Series",
		"ESP 9",
        "ESP 9200 Series"
	};
	
	/**
	 * Models that get the gziptok variant; this table is searched first, so a match here decides
	 * the variant.
	 */
	static String[] kodak_gziptok_models = new String[] {
        "ESP 1.2",
        "ESP 3.2",
        "ESP C110",
        "ESP C115",
        "ESP C310",
        "ESP C315",
        "ESP Office 2150 Series",
        "ESP Office 2170 Series",
        "ESP Office 4100 Series",
        "ESP Office 6100 Series",
		"HERO 2.2",
		"HERO 3.1",
		"HERO 4.2",
		"HERO 5.1",
		"HERO 7.1",
		"HERO 9.1",
        "OFFICE HERO 6.1"
	};
	
	public DriverPackOPL(Context context) {
		super(context, "internal|||generic_opl", "Internal OPL driver", "", "");
		
	}
	
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		
		// fillModels(printer) is called first, and the model, xmodel, tmodel, zmodel, pdl and cmd
		// fields below are read only after it.
		fillModels(printer);
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		
		// Only printers whose model names start with "kodak", whose PDL list names the OPL MIME
		// type, or whose command set mentions OPL are searched; any other printer gets an empty
		// list.
		if (
				(model != null && model.startsWith("kodak")) ||
				(tmodel != null && tmodel.startsWith("kodak")) ||
				(zmodel != null && zmodel.startsWith("kodak")) ||
                pdl.indexOf("application/vnd.ek-opl") >= 0 ||
				cmd.indexOf("OPL") >= 0
			) {
			
			int res = DRIVERHANDLE_NOT_FOUND;
			
			String res_mdl = null;

			boolean gzk = false;
			
			for (int i = 0; i < kodak_gziptok_models.length; i++) {
				
				String md = kodak_gziptok_models[i];
				
				// "Series" names match on their prefix before the first '0'
				if (md.endsWith("Series")) {
					
					// For "ESP 3200 Series" the first '0' is at index 6, so md becomes "ESP 32"
					// and then "esp 32", which also matches names such as "esp 3250".
					int x = md.indexOf("0");
					
					if (x > 0)
						md = md.substring(0, x);
					
				}
				
				md = md.toLowerCase().trim();
				
				// A hit needs md to occur after the first character of a field, so "kodak esp
				// c310" matches "esp c310" at index 6, but a field that begins with md does not;
				// the loop does not break, so the last matching entry sets res_mdl.
				if (
						(model != null && model.toLowerCase().indexOf(md) > 0) ||
						(xmodel != null && xmodel.toLowerCase().indexOf(md) > 0) ||
						(tmodel != null && tmodel.toLowerCase().indexOf(md) > 0) ||
						(zmodel != null && zmodel.toLowerCase().indexOf(md) > 0)
					) {
					
                    gzk = true;

					res = DRIVERHANDLE_FOUND;
					
					res_mdl = md;
					
				}
				
			}

			for (int i = 0; i < kodak_gziptok_models.length; i++) {
				
				String md = kodak_gziptok_models[i];
				
				if (md.endsWith("Series")) {
					
					int x = md.indexOf("0");
					
					if (x > 0)
						md = md.substring(0, x);
					
				}
				
				md = md.toLowerCase().trim();
				
				if (
						(model != null && model.toLowerCase().indexOf(md) > 0) ||
						(xmodel != null && xmodel.toLowerCase().indexOf(md) > 0) ||
						(tmodel != null && tmodel.toLowerCase().indexOf(md) > 0) ||
						(zmodel != null && zmodel.toLowerCase().indexOf(md) > 0)
					) {
					
                    gzk = true;

					res = DRIVERHANDLE_FOUND;
					
					res_mdl = md;
					
				}
				
			}

			// The JBIG table is searched only when neither gziptok pass matched, so gzk stays
			// false on this path.
			if (res != DRIVERHANDLE_FOUND) {
				for (int i = 0; i < kodak_jbig_models.length; i++) {
					
					String md = kodak_jbig_models[i];
					
					if (md.endsWith("Series")) {
						
						int x = md.indexOf("0");
						
						if (x > 0)
							md = md.substring(0, x);
						
					}
					
					md = md.toLowerCase().trim();
					
					if (
							(model != null && model.toLowerCase().indexOf(md) > 0) ||
							(xmodel != null && xmodel.toLowerCase().indexOf(md) > 0) ||
							(tmodel != null && tmodel.toLowerCase().indexOf(md) > 0) ||
							(zmodel != null && zmodel.toLowerCase().indexOf(md) > 0)
						) {
						
						res = DRIVERHANDLE_FOUND;
						
						res_mdl = md;
						
					}
					
				}				
			}
				
			if (res == DRIVERHANDLE_FOUND) {
				
				// The suffix follows gzk, giving "|||gziptok" after a gziptok hit and "|||JBIG"
				// otherwise; the display name is the trimmed, lowercased table prefix, such as
				// "esp office 215".
				DriverHandle driverHandle = new DriverHandle(!gzk ? (id + "|||JBIG") : (id + "|||gziptok"), res_mdl, false, this);
				list.add(driverHandle);
				
			}
			
		}
		
		return list;
		
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		// Lists all 28 table entries, 11 JBIG then 17 gziptok, each named "Kodak " plus the entry
		// as written, with no detection involved.
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		for (int i = 0; i < kodak_jbig_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id + "|||JBIG", "Kodak " + kodak_jbig_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		for (int i = 0; i < kodak_gziptok_models.length; i++) {
			DriverHandle driverHandle = new DriverHandle(id + "|||gziptok", "Kodak " + kodak_gziptok_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverOPL(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Only ids containing this pack's id yield a driver; ids built here as id plus a suffix
		// pass, and any other id gets null.
		return driverId.contains(id) ? new DriverOPL(driverId, printerName, transport, context) : null;
	}

}

/*
 * Resolves GWP-80 receipt printers to GwpDriver. It offers one preselected generic catalogue entry
 * for each gwpModels name and accepts any discovered model that names gwp-80.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.GwpDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class TicketDriver extends PrinterDriverResolver {
	
	/**
	 * Each name appears in the catalogue as "Generic " plus the name, for example "Generic GWP-80
	 * Mini Printer".
	 */
	static String[] gwpModels = {
			"GWP-80 Mini Printer"
	};
	
	public TicketDriver(Context context) {
		super(context, "internal|||generic_gwp80", "Internal GWP driver","","");
	}

	 
	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		for (int i = 0; i < gwpModels.length; i++) {
			DiscoveredPrinter pr1 = new DiscoveredPrinter(printerName, "Generic " + gwpModels[i], true, this);
			pr1.setSelected(true);
			ret.add(pr1);
		}
		return ret;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printerInfo) {
		
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		int matched = typeNone;
		
		// Matching uses the lowercased, trimmed model; a missing one is matched as empty.
		String name = (printerInfo.model != null ? printerInfo.model.toLowerCase().trim() : "");
		
		// The last clause accepts any lowercased model containing "gwp-80", so it also covers both
		// prefix tests. A null model is read as empty and never matches.
		if (
			name.startsWith("generic gwp-80") ||
			name.startsWith("gwp-80 mini printer") ||
			matched < 3 &&
			(name.indexOf("gwp-80") >= 0 || name.indexOf("gwp-80") >= 0)
	      ){
			matched = typeThird;
		}
		if (matched == typeThird){
			// The entry keeps the model in its original case, unlike the lowercased name used for
			// matching.
			ret.add(new DiscoveredPrinter(printerName,printerInfo.model, false, this));
		}
		return ret;
		
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {

		return new GwpDriver(printer.getDeviceId(),printer.getDisplayName(), transport,context);
		
	}

	@Override
	public PrinterDriver createDriverByName(String deviceID, String driverName,
			Transport transport) {
		
		// Stored IDs containing printerName get a GwpDriver; all others return null.
		if (deviceID.contains(printerName)){
				return new GwpDriver(deviceID,driverName, transport,context);
		}
		return null;
	}
	
	
	

}

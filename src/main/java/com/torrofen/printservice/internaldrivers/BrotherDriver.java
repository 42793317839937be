/*
 * Resolves the N5 printer to a DriverN5. It offers one fixed, preselected catalogue entry, matches
 * a discovered printer only by the "N5USB" ID, and builds the driver either from a discovered
 * entry or from a stored device ID.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.DriverN5;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class BrotherDriver extends PrinterDriverResolver {
	
	
	public BrotherDriver(Context context) {
		super(context, "internal N5 driver", "Internal N5 driver","","");
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {
		
		return new DriverN5(printer.getDeviceId(),printer.getDisplayName(), transport, context);
		
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printerInfo) {
		
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		for(String id:printerInfo.ids){
			if(id.equals("N5USB")){
				// One entry is added for each "N5USB" in ids, so a list that repeats that ID gives
				// duplicate entries. Any other IDs give an empty list.
				ret.add(new DiscoveredPrinter(printerName,"Two_Technologies N5Print", false, this));
			}
		}
		return ret;
		
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		// The entry uses printerName as its device ID, which createDriverByName later matches by
		// substring.
		DiscoveredPrinter pr = 	new DiscoveredPrinter(printerName,"Two_Technologies N5Print", false, this);
		pr.setSelected(true);
		ret.add(pr);
		
		return ret;
	}

	@Override
	public PrinterDriver createDriverByName(String deviceID, String driverName,
			Transport transport) {
		
		// Any stored ID containing printerName is accepted; all other IDs return null.
		if (deviceID.contains(printerName)){
			return new DriverN5(deviceID,driverName, transport, context);
		}
		return null;
	}
	
}

/*
 * Resolves HP Sprocket photo printers to JpegRasterDriver. It offers one preselected generic
 * catalogue entry and matches discovered printers by their lowercased model name.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.JpegRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class SnmpDriver extends PrinterDriverResolver {

	public SnmpDriver(Context context) {
		super(context, "internal|||generic_sprocket", "Internal HP Sprocket driver","","");
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {

		return new JpegRasterDriver(printer.getDeviceId(),printer.getDisplayName(), transport,context);
		
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printerInfo) {

		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		int matched = typeNone;
		
		String name = (printerInfo.model != null ? printerInfo.model.toLowerCase().trim() : "");
		
		// && binds tighter than ||, so a Bluetooth transport only matters for names containing
		// "sprocket". Names containing "hp sprocket" match on any transport.
		if (printerInfo.getTransportName() != null && printerInfo.getTransportName().contains("bluetooth") && name.indexOf("sprocket") >= 0 || 
				name.startsWith("generic hp sprocket") ||
				name.contains("hp sprocket")) {
			
			String check = name.toLowerCase();
			// A name starting with "generic hp sprocket" only reaches typeFirst and so adds no
			// entry. "HP Sprocket 200" becomes "hp sprocket 200", reaches typeThird and is listed
			// under that lowercased name.
			if (check.startsWith("generic hp sprocket")) {
				matched = typeFirst;
			} else {
				matched = typeThird;
			}
		}
		if (matched == typeThird){
			ret.add(new DiscoveredPrinter(printerName,name, false, this));
		}
		return ret;
		
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		// The single entry uses device ID printerName and is preselected.
		DiscoveredPrinter pr1 = 
			new DiscoveredPrinter(printerName, "Generic HP Sprocket",
					false,this);
		pr1.setSelected(true);
		ret.add(pr1);
		return ret;
	}

	@Override
	public PrinterDriver createDriverByName(String deviceID, String driverName,
			Transport transport) {
		
		// Any stored ID containing printerName is accepted; all others return null.
		if (deviceID.contains(printerName)){
			return new JpegRasterDriver(deviceID,driverName, transport,context);
		}
		return null;
	}
	
}

/*
 * Matches printers to the Datamax O'Neil thermal roll driver. getPrinters returns two fixed,
 * listed entries. getPrintersFor turns the printer's model, title and MFG/MDL capability values
 * into lowercase strings and adds one entry when any of them names Datamax. Both factory methods
 * build a ThermalRollDriver; the by-name variant does so only when the stored driver name contains
 * this resolver's printerName.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.ThermalRollDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalDatamaxDriver extends PrinterDriverResolver {
	
	public InternalDatamaxDriver(Context context) {
		super(context, "internal|||generic_datamax", "Internal generic Datamax O\'Neil", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		// The two fixed entries share printerName, and only the generic one carries the true flag.
		DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, "Generic Datamax_O\'Neil microFlash", true, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		discoveredPrinter = new DiscoveredPrinter(printerName, "Datamax_O\'Neil microFlash 4t/4te", false, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
        
        // lowercase and trim printer model and title
        String printerModel = (printer.model != null ? printer.model.toLowerCase().trim() : "");
        // printer.title must be non-null (a missing model is read as empty); the null checks further
        // down run only after it has been dereferenced.
        String printerTitle = printer.title.toLowerCase().trim();
       
        // Stays null when there are no capabilities or no model value, and the match below checks
        // for that.
        String printerCapabilities = null;
        if (printer.capabilities != null) {
	        String MFG = printer.capabilities.get("usb_MFG");
			if (MFG == null) {
				MFG = printer.capabilities.get("MFG");
			}
			String MDL = printer.capabilities.get("usb_MDL");
			if (MDL == null) {
				MDL = printer.capabilities.get("MDL");
			}
			if (MFG != null) {
				// Both spellings collapse to "HP" before lowercasing, so they compare equal to a
				// model that starts with "hp".
				if (MFG.equalsIgnoreCase("Hewlett-Packard") || MFG.equalsIgnoreCase("Hewlett Packard")) {
					MFG = "HP";
				}
				MFG = MFG.toLowerCase();
			}
			if (MDL != null) {
				MDL = MDL.toLowerCase();
				
				// The maker is prefixed only when the model does not already start with it. MFG
				// "Datamax" with MDL "MP4T" gives "datamax mp4t", and MDL "Datamax MP4T" stays
				// "datamax mp4t". An empty MFG yields a leading space, and a missing MFG leaves
				// MDL alone.
				if ((MFG != null) && ((MFG.length() <= 0) || !MDL.startsWith(MFG))) {
					printerCapabilities = MFG + " " + MDL;
				} else {
					printerCapabilities = MDL;
				}
			}
        }
        
        // search for datamax
        if ((printerModel != null) && (printerModel.startsWith("generic datamax") || (printerModel.indexOf("o'neil") >= 0)  || (printerModel.indexOf("datamax") >= 0)) 
        		|| ((printerTitle != null) && printerTitle.startsWith("generic datamax"))
        		|| ((printerCapabilities != null) && (printerCapabilities.startsWith("generic datamax")))) {
        	// Both branches add the same single entry, and the else keeps a second one from being
        	// added, so the list holds zero or one element.
        	list.add(new DiscoveredPrinter(this.printerName, "Datamax O\'Neil microFlash", false, this));
        } else 
        if (((printerModel != null) && (printerModel.toLowerCase().indexOf("datamax") >= 0)) || ((printerTitle != null) 
        		&& (printerTitle.toLowerCase().indexOf("datamax") >= 0)) 
        		|| ((printerCapabilities != null) && (printerCapabilities.toLowerCase().indexOf("datamax") >= 0))) { 
        	// Reached for names that contain "datamax" without meeting the tests above, such as
        	// the title "my datamax printer", which does not start with "generic datamax".
        	list.add(new DiscoveredPrinter(this.printerName, "Datamax O\'Neil microFlash", false, this));        	
        }
        
		
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new ThermalRollDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		// Matches by substring on the stored driver name and returns null for any other name.
		if (driverName.contains(this.printerName)) {
			return new ThermalRollDriver(driverName, printerName, transport, context);
		} else {
			return null;
		}
	}


}

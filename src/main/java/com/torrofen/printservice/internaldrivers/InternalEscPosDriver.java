/*
 * Matches printers to the thermal ESC/POS driver by exact names. getPrintersFor builds lowercase
 * model, title and capability strings the same way as the Datamax resolver and compares each
 * against two known names. getPrinters lists those two models plus a generic entry, and both
 * factory methods build a ThermalPrinterDriver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ThermalPrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalEscPosDriver extends PrinterDriverResolver {
	
	public InternalEscPosDriver(Context context) {
		super(context, "internal|||escpos", "Internal ESC/POS driver", "", "");
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new ThermalPrinterDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
        
        // lowercase and trim printer model and title
        String printerModel = (printer.model != null ? printer.model.toLowerCase().trim() : "");
        // A missing model is read as empty; the title is dereferenced unconditionally, so a null title throws.
        String printerTitle = printer.title.toLowerCase().trim();
       
        // Built from the MFG and MDL values, with the usb_ keys preferred; null when there is no
        // model value.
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
				if (MFG.equalsIgnoreCase("Hewlett-Packard") || MFG.equalsIgnoreCase("Hewlett Packard")) {
					MFG = "HP";
				}
				MFG = MFG.toLowerCase();
			}
			if (MDL != null) {
				MDL = MDL.toLowerCase();
				
				// For example, MFG "Daruma" with MDL "DRM-380" gives "daruma drm-380", which
				// matches below; MDL "Daruma DRM-380" already starts with the maker and is kept as
				// it is.
				if ((MFG != null) && ((MFG.length() <= 0) || !MDL.startsWith(MFG))) {
					printerCapabilities = MFG + " " + MDL;
				} else {
					printerCapabilities = MDL;
				}
			}
        }
        
        // search for known ESC/POS printers
        if (printerModel.equalsIgnoreCase("daruma drm-380")
    			|| printerTitle.equalsIgnoreCase("daruma drm-380")
    			|| ((printerCapabilities != null) && printerCapabilities.equalsIgnoreCase("daruma drm-380"))) {
        	// The comparison covers the whole string and ignores case, so a name with extra words,
        	// such as "daruma drm-380 usb", does not match.
        	list.add(new DiscoveredPrinter(printerName, "Daruma DRM-380", false, this));
        }
        // This check is independent of the one above, so the list can hold zero, one or two
        // entries. The lowercased values still equal "Printer001" because the test ignores case.
        if (printerModel.equalsIgnoreCase("Printer001") 
        		|| printerTitle.equalsIgnoreCase("Printer001")
        		|| ((printerCapabilities != null) && printerCapabilities.equalsIgnoreCase("Printer001"))) {
        	// A device that reports "Printer001" is offered as the AVPos MP800.
        	list.add(new DiscoveredPrinter(printerName, "AVPos MP800", false, this));
        }
        
		
		return list;
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		PrinterDriver retval = null;
		if (driverName.contains(this.printerName)) {
			retval = new ThermalPrinterDriver(driverName, printerName, transport, context);
		}
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		// The order is fixed: the two named models come first, then the generic entry, which is
		// the only one with the true flag.
		DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, "Daruma DRM-380", false, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		discoveredPrinter = new DiscoveredPrinter(printerName, "AVPos MP800", false, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		discoveredPrinter = new DiscoveredPrinter(printerName, "Generic ESC/POS", true, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		return retval;
	}
}

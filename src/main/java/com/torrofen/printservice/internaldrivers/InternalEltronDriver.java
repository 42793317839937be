/*
 * Matches printers to an image-based driver for Eltron EPL devices. getPrintersFor runs
 * matchPrinter, then tests the inherited fullName, description and manufacturer against "eltron"
 * prefixes and returns at most one entry. getPrinters lists one generic entry, and both factory
 * methods build a ZplImageDriver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.ZplImageDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalEltronDriver extends PrinterDriverResolver {
	
	public InternalEltronDriver(Context context) {
		super(context, "internal|||generic_eltron_epl", "Internal Eltron driver", "", "");
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new ZplImageDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		int matchResult = typeNone;
		
		// Runs before the tests below, which read inherited fields. fullName is dereferenced
		// without a null check, while description and manufacturer are checked.
		matchPrinter(printer);
		
		// check for Eltron printers
		if (fullName.startsWith("generic eltron") 
				|| ((matchResult < 3) && (fullName.startsWith("eltron") 
				|| ((this.description != null) && this.description.startsWith("eltron"))
				|| ((this.manufacturer != null) && this.manufacturer.startsWith("eltron"))))) {
			// A name starting with "generic eltron" ends as typeThird, and every other hit ends as
			// typeFirst.
			matchResult = typeFirst;
			if (fullName.startsWith("generic eltron")) {
				matchResult = typeThird;
			}
		}
		
		// form result
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		if (matchResult != typeNone) {
			// The flag is true only for typeFirst, so a specific Eltron match is flagged and a
			// "generic eltron" one is not.
			list.add(new DiscoveredPrinter(printerName, fullName, matchResult == typeFirst, this));
		}
		
		return list;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		DiscoveredPrinter generic = new DiscoveredPrinter(printerName, "Generic Eltron mobile printer (EPL)", true, this);
		generic.setListed(true);
		retval.add(generic);
		return retval;
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		if (driverName.contains(this.printerName)) {
			return new ZplImageDriver(driverName, printerName, transport, context);
		} else {
			return null;
		}
	}


}

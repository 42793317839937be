/*
 * Matches printers to the photo printer driver for Woosim devices. getPrintersFor runs
 * matchPrinter and adds a single "Woosim" entry when the inherited fullName, description or
 * manufacturer starts with "woosim"; fullName may also start with "generic woosim". getPrinters
 * has one generic entry, and both factory methods build a PhotoPrinterDriver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PhotoPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalWoosimDriver extends PrinterDriverResolver {
	
	public InternalWoosimDriver(Context context) {
		super(context, "internal|||generic_woosim", "Internal generic Woosim", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		// Unlike the other resolvers here, this entry gets no setListed call.
		retval.add(new DiscoveredPrinter(printerName, "Generic Woosim mobile printer", true, this));
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		matchPrinter(printer);
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		// Each field is null-checked before its prefix test, so a missing field simply fails to
		// match.
		if ((fullName != null && (fullName.startsWith("generic woosim") || fullName.startsWith("woosim")))
				|| (description != null && description.startsWith("woosim"))
				|| (manufacturer != null && manufacturer.startsWith("woosim"))) {
			list.add(new DiscoveredPrinter(printerName, "Woosim", false, this));
		}
		
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new PhotoPrinterDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		PrinterDriver retval = null;
		if (driverName.contains(this.printerName)) {
			// Matches by substring on the stored driver name; any other name returns null.
			retval = new PhotoPrinterDriver(driverName, printerName, transport, context);
		}
		return retval;
	}

}

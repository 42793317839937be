/*
 * Maps printers onto the cloud print driver. getPrinters offers no fixed entries, and
 * getPrintersFor wraps any printer as one candidate named after its title. createDriver and
 * createDriverByName both build a CloudPrintDriver from the driver and printer names that such a
 * candidate carries.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.CloudPrintDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class GoogleCloudDriver extends PrinterDriverResolver {
	
	public GoogleCloudDriver(Context context) {
		super(context, "internal|||cloud", "Google cloud driver", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> selected = new ArrayList<DiscoveredPrinter>();
		// The name is printerName + "|||" + title, so a title "Office" gives printerName followed
		// by "|||Office"; a null title becomes the text "null".
		selected.add(new DiscoveredPrinter(this.printerName + "|||" + printer.title, this.deviceId, false, this));
		return selected;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {
		return new CloudPrintDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverName,
			String printerName, Transport transport) {
		PrinterDriver retval = null;
		// This is a substring test, so the longer names built in getPrintersFor still resolve to
		// this driver; any other name returns null.
		if (driverName.contains(this.printerName)) {
			retval = new CloudPrintDriver(driverName, printerName, transport, context);
		}
		return retval;
	}

}

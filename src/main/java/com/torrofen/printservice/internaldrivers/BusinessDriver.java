/*
 * Accepts any printer: getPrintersFor always returns one entry named printerName + "|||" + the
 * printer title, described by the inherited deviceId, and both factory methods build an
 * XmlPrintDriver. getPrinters offers nothing, so these entries arise only from matching a concrete
 * printer.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.XmlPrintDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class BusinessDriver extends PrinterDriverResolver {
	
	public BusinessDriver(Context context) {
		super(context, "internal|||business", "Business printers driver", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		return new ArrayList<DiscoveredPrinter>();
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>(); 
		// The composite name still contains printerName, so createDriverByName accepts it later.
		result.add(new DiscoveredPrinter(printerName + "|||" + printer.title, deviceId, false, this));
		return result;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new XmlPrintDriver(printer.getName(), printer.getDescription(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String name, String description, Transport transport) {
		if (name.contains(printerName)) return new XmlPrintDriver(name, description, transport, context);
		else return null;
	}

}

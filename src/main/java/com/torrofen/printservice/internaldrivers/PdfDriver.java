/*
 * Resolves the PlanOn PrintStik into a RasterPrinterDriver. getPrinters offers a single selected
 * entry, and getPrintersFor accepts a printer whose model mentions "planon" together with one of
 * four spellings of the product word. Both kinds of entry use printerName as the device id, which
 * createDriverByName requires.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class PdfDriver extends PrinterDriverResolver {


	public PdfDriver(Context context) {
		super(context, "internal|||planon_printstik", "Internal PrintStik driver", "", "");

	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		DiscoveredPrinter discPrinter = new DiscoveredPrinter(printerName, "PlanOn PrintStik", false, this);
		discPrinter.setSelected(true);
		list.add(discPrinter);
		return list;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
        int matches = typeNone;

        // printer.model (empty when missing) is lowercased and trimmed so the checks below ignore
        // case and outer spaces.
        String searchName = (printer.model != null ? printer.model.toLowerCase().trim() : "");

		if (searchName.contains("planon")) {
			// For example, "PlanOn PrinterStick" becomes "planon printerstick" and matches the
			// fourth spelling, while "planon" alone matches none and gives an empty list.
			if (searchName.contains("printstik") || searchName.contains("printstick") || searchName.contains("printerstik") || searchName.contains("printerstick")) {
				matches = typeThird;
			}
		}

		if (matches == typeThird) {
			// The entry keeps printer.model as reported, in its original case.
			list.add(new DiscoveredPrinter(printerName, printer.model, false, this));
		}

		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {	
		return new RasterPrinterDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String deviceId, String printeName, Transport transport) {
		// An id without printerName yields null.
		if (deviceId.contains(printerName)) {
			return new RasterPrinterDriver(deviceId, printeName, transport, context);
		}
		return null;
	}


}

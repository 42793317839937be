/*
 * Matches printers to a raster driver for Epson ESC/POS models. epsonModels drives both the fixed
 * list, where each model appears as "Epson " plus the model after a generic entry, and the
 * matching in getPrintersFor. That matching searches the inherited name fields without regard to
 * case. Both factory methods return a RasterPrinterDriver4.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterPrinterDriver4;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalEpsonEscPosDriver extends PrinterDriverResolver {
	
	/**
	 * Adding a model here adds it to getPrinters and to the matching in getPrintersFor.
	 */
	private static final String[] epsonModels = new String[] { "TM-P80" };
	
	public InternalEpsonEscPosDriver(Context context) {
		super(context, "internal|||generic_escpos", "Internal generic Epson ESC/POS", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName, "Generic Epson mobile ESC/POS", true, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		for (String model : epsonModels) {
			discoveredPrinter = new DiscoveredPrinter(printerName, "Epson " + model, false, this);
			discoveredPrinter.setListed(true);
			retval.add(discoveredPrinter);
		}
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		
		// Runs before the loop, which then uses fullName without a null check.
		matchPrinter(printer);
		String selectedModel = null;
		boolean matchExactModel = false;
		for (String modelString : epsonModels) {
			String modelLower = modelString.toLowerCase();
			
			// A fullName containing "esc/pos" matches on every pass, whatever the model. The loop
			// has no break, so the last matching model wins; for example, fullName "epson tm-p80"
			// selects "TM-P80".
			if (fullName.toLowerCase().contains(modelLower) 
					|| ((description != null) && description.toLowerCase().contains(modelLower))
					|| ((manufacturer != null) && manufacturer.toLowerCase().contains(modelLower)) 
					|| fullName.toLowerCase().contains("esc/pos")) {
				matchExactModel = true;
				selectedModel = modelString;
			}
		}
		
		if (matchExactModel) {
			// The entry is named by the bare model, without the "Epson " prefix used in
			// getPrinters, and at most one entry is added.
			list.add(new DiscoveredPrinter(printerName, selectedModel, false, this));
		}
		
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new RasterPrinterDriver4(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		if (driverName.contains(this.printerName)) {
			return new RasterPrinterDriver4(driverName, printerName, transport, context);
		} else {
			return null;
		}
	}


}

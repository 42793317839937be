/*
 * Recognises SPRT and Keener printers by substrings of their model text and builds a RasterDriver
 * for them. getPrintersFor needs a brand keyword plus one listed model number in the lowercased
 * model, and returns at most one entry titled with the model as given. getPrinters offers all four
 * listed models, each enabled.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RasterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class SprtDriver extends PrinterDriverResolver {

	protected static String[] T_MODELS = {
			"T9",
			"T10",
	};

	protected static String[] K_MODELS = {
			"K-9BT",
			"K-10BT",
	};

	public SprtDriver(Context context) {
		super(context, "internal|||sprt", "Internal SPRT driver", "", "");
	}
	
	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new RasterDriver(printer.getName(), printer.getDescription(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String name, String description, Transport transport) {
		// Unlike the other internal drivers here, this substring test ignores case.
		if (name.toLowerCase().contains(printerName.toLowerCase())) return new RasterDriver(name, description, transport, context);
		else return null;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		int distance = typeNone;
		String lowerPrinter = (printer.model != null ? printer.model.toLowerCase().trim() : "");
		// For example "SPRT T10 Printer" becomes "sprt t10 printer", which contains "sprt" and
		// "t10"; a null model gives "" and never matches. Both brand checks only set the same
		// flag, so any match adds exactly one entry.
		if(lowerPrinter.contains("sprt")) for (String temp:T_MODELS) if(lowerPrinter.contains(temp.toLowerCase())) distance = typeThird;
		if(lowerPrinter.contains("keener")) for (String temp:K_MODELS) if(lowerPrinter.contains(temp.toLowerCase())) distance = typeThird;
		
		if (distance == typeThird) result.add(new DiscoveredPrinter(printerName, printer.model, false, this)); 
		return result;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		for (int i = 0; i < T_MODELS.length; i++) {
			DiscoveredPrinter printer = new DiscoveredPrinter(printerName, "SPRT " + T_MODELS[i], false, this);
			printer.setEnabled(true);
			result.add(printer);
		}
		for (int i = 0; i < K_MODELS.length; i++) {
			DiscoveredPrinter printer = new DiscoveredPrinter(printerName, "Keener " + K_MODELS[i], false, this);
			printer.setEnabled(true);
			result.add(printer);
		}
		return result;
	}

}

/*
 * Resolves Rego roll-paper printers into RollPaperDriver instances. getPrinters lists one selected
 * entry per MODELS item, all with the id printerName. getPrintersFor calls matchPrinter, then
 * accepts a printer only when its model, short name, description or manufacturer equals "Rego "
 * plus a listed model, ignoring case.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RollPaperDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class PclDriver extends PrinterDriverResolver {
	protected static String[] MODELS = {"RG-MLP80A", "RG-MDP58B", "RG-MTP58B", "RG-MTP80B"};
	
	public PclDriver(Context context) {
		super(context, "internal|||rego", "Internal Rego driver", "", "");	
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		int i;
		for (i = 0; i < MODELS.length; i++) {
			DiscoveredPrinter discPrinter = new DiscoveredPrinter(printerName, "Rego " + MODELS[i], false, this);
			discPrinter.setSelected(true);
			list.add(discPrinter);
		}
		return list;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		// Fills shortName, description and manufacturer, which the checks below compare.
		matchPrinter(printer);
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		int matches = typeNone;
		String modelName = null;
		// A printer without a model is matched as an empty model.
		String searchName = (printer.model != null ? printer.model.toLowerCase().trim() : "");
		int i;

		// matchPrinter stores description and manufacturer lowercased, so the lowercase prefix
		// check matches them as it does the model.
		if (searchName.startsWith("rego") || 
				( description != null && description.startsWith("rego")) ||
				( manufacturer != null && manufacturer.startsWith("rego")) ) {
			// There is no break, so if several models matched, the last one in the table wins. For
			// example, the model "REGO RG-MTP58B" becomes "rego rg-mtp58b", which equals "Rego
			// RG-MTP58B" ignoring case.
			for (i = 0; i < MODELS.length; i++) {
				String name = ("Rego " + MODELS[i]);
				if (name.equalsIgnoreCase(searchName) || name.equalsIgnoreCase(shortName) || name.equalsIgnoreCase(description) || name.equalsIgnoreCase(manufacturer)) {
					matches = typeThird;  
					modelName = name;
				}
			}
		}
		
		if (matches == typeThird) {
			// The entry shows the table's spelling, not the reported text. A bare "rego" passes
			// the prefix check but matches no model, so the list stays empty.
			list.add(new DiscoveredPrinter(printerName, modelName, false, this));
		}
		
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {		
		return new RollPaperDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String deviceId, String printeName, Transport transport) {
		// An id without printerName yields null.
		if (deviceId.contains(printerName)) {
			return new RollPaperDriver(deviceId, printeName, transport, context);
		}
		return null;
	}
}

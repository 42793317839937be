/*
 * Resolves Ricoh printers into RicohDriver instances. getPrinters offers a "Generic Ricoh" entry
 * followed by one entry per MODELS item, and getPrintersFor matches a printer's model to one of
 * those names. Every entry uses printerName as its device id, which createDriverByName checks.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RicohDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class PostscriptDriver extends PrinterDriverResolver {
	static String[] MODELS = {"Aficio SP 100", "Aficio SP 111", "Aficio SP 204", "SP 111 DDST", "SP 111SU DDST", "SP 213w"};
	public PostscriptDriver(Context context) {
		super(context, "internal|||generic_ricoh_jbig", "Internal Ricoh driver", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		// This entry is flagged generic, so DiscoveredPrinter.compareTo sorts it after the model
		// entries. None of the entries here is set selected.
		list.add(new DiscoveredPrinter(printerName, "Generic Ricoh", true, this));
		for (int i = 0; i < MODELS.length; i++) {
			list.add(new DiscoveredPrinter(printerName, "Ricoh " + MODELS[i], false, this));
		}
		return list;
	}
	
	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		int matches = typeNone;
		String modelName = null;
		// A printer without a model is matched as an empty model.
		String searchName = (printer.model != null ? printer.model.toLowerCase().trim() : "");
		
		if (searchName.startsWith("ricoh")) {
			for (int i = 0; i < MODELS.length; i ++) {
				String name = ("Ricoh " + MODELS[i]);
				// searchName starts with "ricoh", and "ricoh" appears in each lowercased name only
				// at its start, so this suffix test holds only on a full match. "Ricoh SP 213w"
				// matches, but "Ricoh SP 111" does not match "Ricoh SP 111 DDST".
				if (name.toLowerCase().endsWith(searchName)) {
					matches = typeThird;  
					modelName = name;
				}
			}
		}
		
		if (matches == typeThird) {
			list.add(new DiscoveredPrinter(printerName, modelName, false, this));
		}
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {
		return new RicohDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String deviceId, String printeName, Transport transport) {
		// An id without printerName yields null.
		if (deviceId.contains(printerName)) {
			return new RicohDriver(deviceId, printeName, transport, context);
		}
		return null;
	}	
}

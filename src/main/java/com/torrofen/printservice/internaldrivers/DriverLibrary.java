/*
 * Resolves ABLE roll-paper printers into RollPaperDriver2 instances. getPrinters lists one
 * selected entry per MODELS item, and getPrintersFor matches a reported printer by its model text
 * or its pdl capability. Each entry uses printerName as its device id, which createDriverByName
 * requires.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.driver.RollPaperDriver2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DriverLibrary extends PrinterDriverResolver {
	/**
	 * Used only for display names such as "Able_Systems Ap1310". getPrintersFor tests the
	 * lowercase model numbers on its own, so a model added here must also be added there.
	 */
	private static final String[] MODELS = {"Ap1200", "Ap1300", "Ap1310", "Ap1400"};
	
	public DriverLibrary(Context context) {
		super(context, "internal|||able_systems", "Internal ABLE driver", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		int i;
		for (i = 0; i < MODELS.length; i++) {
			DiscoveredPrinter discPrinter = new DiscoveredPrinter(printerName, "Able_Systems " + MODELS[i], false, this);
			discPrinter.setSelected(true);
			list.add(discPrinter);
		}
		return list;
	}
	
	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		int matches = typeNone;

		String names = null;
		// A null model becomes empty, so only the pdl test can match it. For example, " Able
		// AP1310 " becomes "able ap1310", which contains "ap1310".
		String searchName = (printer.model != null ? printer.model.toLowerCase().trim() : "");
		
		Hashtable<String, String> capab = printer.capabilities;
		if (capab != null) {
			names = capab.get("pdl");
		}
		
		if (names == null) {
			names = "";
		}
		
		if (searchName.contains("ap1200") ||
			searchName.contains("ap1300") ||
			searchName.contains("ap1310") ||
			searchName.contains("ap1400") ||
			(names.indexOf("application/vnd.cups-raster 100 rastertoasl") >= 0)) {
			
			matches = typeThird;  
		}

		if (matches == typeThird) {
			// The entry shows printer.model as reported, not a MODELS name, so it is null when
			// only the pdl string matched a printer without a model.
			list.add(new DiscoveredPrinter(printerName, printer.model, false, this));
		}

		
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {		
		return new RollPaperDriver2(printer.getDeviceId(), printer.getDisplayName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String deviceId, String printeName, Transport transport) {
		// An id without printerName gets no driver and yields null.
		if (deviceId.contains(printerName)) {
			return new RollPaperDriver2(deviceId, printeName, transport, context);
		}
		return null;
	}
}

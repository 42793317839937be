/*
 * Matches Brother portable and label printers against a fixed model list and hands matched ones to
 * EscpRasterDriver. getPrintersFor lowercases the printer's model, title and reported vendor/model
 * capabilities, compares each against "Brother " plus a listed model, and returns at most one
 * entry. getPrinters offers every listed model, with QL- models disabled. Entries carry the
 * inherited printerName, which createDriverByName later looks for as a substring of the name it is
 * given.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.EscpRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class BrotherPjmwDriver extends PrinterDriverResolver {
	
	/**
	 * Model names are compared case-insensitively after a "Brother " prefix; order matters because
	 * the last match in this array sets the title.
	 */
	private static final String[] MODELS = {
			"PJ-622",
			"PJ-623",
			"PJ-662",
			"PJ-663",
			"PJ-722",
			"PJ-723",
			"PJ-762",
			"PJ-763",
			"PJ-763MFi",
			"PJ-773",
			"MW-120",
			"MW-140BT",
			"MW-145BT",
			"MW-260",
			"RJ-3050",
			"RJ-4030",
			"RJ-4030B",
			"RJ-4040",
			"QL-710W",
			"QL-720NW",		
	};
	
	public BrotherPjmwDriver(Context context) {
		super(context, "internal|||brother_pjmw", "Internal PJ/MW driver", "", "");
	}
	
	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new EscpRasterDriver(printer.getName(), printer.getDescription(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String name, String description, Transport transport) {
		// Case-sensitive substring test: any name containing printerName resolves, anything else
		// yields null.
		if (name.contains(printerName)) return new EscpRasterDriver(name, description, transport, context);
		else return null;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		
		String lowerVendor = null;
		String lowerModel = null;
		
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		int distance = typeNone;
		String title = null;
		String lowerPrinter = (printer.model != null ? printer.model.toLowerCase().trim() : "");
		// Strips a trailing " series" suffix: "brother pj-763mfi series" gives lowerSeries
		// "brother pj-763mfi", which then matches "Brother PJ-763MFi"; without the suffix
		// lowerSeries stays null and never matches.
		int pos = lowerPrinter.indexOf(" series");
		String lowerSeries;
		if (pos >= 0) {
			lowerSeries = lowerPrinter.substring(0, pos).trim();
		} else {
			lowerSeries = null;
		}
		// printer.title is dereferenced unconditionally, so it must be non-null, unlike model and
		// capabilities.
		String lowerTitle = printer.title.toLowerCase().trim();
		// USB keys win over the plain MFG/MDL keys. The vendor is prefixed to the model unless the
		// model already starts with it, e.g. MFG "Brother" and MDL "PJ-763" give "brother pj-763";
		// with no model the vendor alone is used.
		if (printer.capabilities != null) {
			lowerVendor = printer.capabilities.get("usb_MFG");
			if (lowerVendor == null) lowerVendor = printer.capabilities.get("MFG");
			lowerModel = printer.capabilities.get("usb_MDL");
			if (lowerModel == null) lowerModel = printer.capabilities.get("MDL");
			if (lowerVendor != null) {
				if (lowerVendor.equalsIgnoreCase("Hewlett-Packard")) lowerVendor = "HP";
				lowerVendor = lowerVendor.toLowerCase();
			}
			if (lowerModel != null) {
				lowerModel = lowerModel.toLowerCase();
				if (lowerVendor != null && (lowerVendor.length() <= 0 || !lowerModel.startsWith(lowerVendor))) {
					lowerModel = lowerVendor + " " + lowerModel;
				}
			} else {
				lowerModel = lowerVendor;
			}
		} 
		// Only names starting with "brother" are checked; the loop does not stop at a match, and a
		// null lowerSeries or lowerModel simply fails equalsIgnoreCase.
		if (lowerPrinter.startsWith("brother") || (lowerTitle != null && lowerTitle.startsWith("brother")) || (lowerModel != null && lowerModel.startsWith("brother"))) {
			for (int i = 0; i < MODELS.length; i++) {
				if (("Brother " + MODELS[i]).equalsIgnoreCase(lowerPrinter) || ("Brother " + MODELS[i]).equalsIgnoreCase(lowerSeries) ||
						("Brother " + MODELS[i]).equalsIgnoreCase(lowerTitle) || ("Brother " + MODELS[i]).equalsIgnoreCase(lowerModel)) {
					distance = typeThird;
					title = "Brother " + MODELS[i];
				}
			}
		}
		if (distance == typeThird)
			result.add(new DiscoveredPrinter(printerName, title, false, this)); 
		return result;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		for (int i = 0; i < MODELS.length; i++) {
			DiscoveredPrinter printer = new DiscoveredPrinter(printerName, "Brother " + MODELS[i], false, this);
			// QL- label models are listed but disabled.
			printer.setEnabled(!MODELS[i].startsWith("QL-"));
			result.add(printer);
		}
		return result;
	}

}

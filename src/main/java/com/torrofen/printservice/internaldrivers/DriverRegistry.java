/*
 * Resolves Brother inkjet printers that use HBP into PageRasterDriver instances, sorting each
 * model into one of three levels held in the BH9, BH11 and BHS13 tables. getPrinters lists three
 * generic level entries plus one entry per table model. getPrintersFor calls matchPrinter first,
 * then reads the name, pdl and USB command fields it sets. Every device id built here starts with
 * printerName, which createDriverByName checks before building a driver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.PageRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class DriverRegistry extends PrinterDriverResolver {
	
	/**
	 * Each model here becomes the id printerName + model + "BH9" in getPrinters, and
	 * getPrintersFor matches it exactly, ignoring case, as "Brother " + model.
	 */
	static String[] MODELS_BH9 = {"DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN",
		"DCP-535CN", "DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW", "DCP-J140W", "DCP-J315W",
		"DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W",
		"MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN",
		"MFC-495CW", "MFC-695CDN", "MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW",
		"MFC-J265W", "MFC-J270W", "MFC-J410W", "MFC-J415W", "MFC-J615N", "MFC-J615W", "MFC-J630W",
		"MFC-J850DN", "MFC-J885DW", "MFC-J950DN", "MFC-5490CN", "DCP-6690CW", "MFC-5890CN", "MFC-5895CW",
		"MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW", "DCP-135C", "DCP-195C",
		"DCP-J100", "DCP-J105", "DCP-J125", "DCP-J132W", "DCP-J152W", "DCP-J172W", "DCP-J552DW", "DCP-J752DW",
		"DCP-T300", "DCP-T500W", "DCP-T700W", "MFC-T800W", "MFC-290C", "MFC-870CDN", "MFC-J200", "MFC-J220",
		"MFC-J285DW", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW", "MFC-J650DW", "MFC-J680DW", "MFC-J745DW",
		"MFC-J870DW", "MFC-J875DW"};
	
	/**
	 * This table is searched after BH9 and BHS13 after it, so a name found in a later table
	 * overrides an earlier match.
	 */
	static String[] MODELS_BH11 = {"DCP-J525N", "DCP-J525W", "DCP-J725N", "DCP-J725DW", "DCP-J925N", "DCP-J925DW",
		"MFC-J275W", "MFC-J280W", "MFC-J425W", "MFC-J430W", "MFC-J432W", "MFC-J435W", "MFC-J540N",
		"MFC-J625DW", "MFC-J635DW", "MFC-J705D", "MFC-J740N", "MFC-J810DN", "MFC-J825N", "MFC-J825DW",
		"MFC-J835DW", "MFC-J840N", "MFC-J860DN", "MFC-J940N", "MFC-J955DN", "MFC-J960DN", "MFC-J985DW",
		"MFC-J5910DW", "MFC-J5910CDW", "MFC-J6310W", "MFC-J6510DW", "MFC-J6710DW", "MFC-J6710CDW",
		"MFC-J6910DW", "MFC-J6910CDW"};
	
	static String[] MODELS_BHS13 = {"DCP-J4110DW", "DCP-J4120DW", "DCP-J4120N", "DCP-J4210N", "DCP-J4215N",
		"DCP-J4220N", "DCP-J4225N", "MFC-J2310", "MFC-J2320", "MFC-J2510", "MFC-J2720", "MFC-J3520",
		"MFC-J3720", "MFC-J4305DW", "MFC-J4310DW", "MFC-J4315DW", "MFC-J4320DW", "MFC-J4405DW", "MFC-J4410DW",
		"MFC-J4415DW", "MFC-J4420DW", "MFC-J4505DW", "MFC-J4510DW", "MFC-J4515DW", "MFC-J4510N", "MFC-J4605DW",
		"MFC-J4610DW", "MFC-J4615DW", "MFC-J4620DW", "MFC-J4625DW", "MFC-J4710DW", "MFC-J4720N", "MFC-J4725N",
		"MFC-J4810DN", "MFC-J4910CDW", "MFC-J5320DW", "MFC-J5520DW", "MFC-J5620DW", "MFC-J5620CDW",
		"MFC-J5625DW", "MFC-J5720DW", "MFC-J5720CDW", "MFC-J5820DN", "MFC-J5920DW", "MFC-J6520DW", "MFC-J6720DW",
		"MFC-J6920DW", "MFC-J6925DW", "MFC-J6930DW"};

	public DriverRegistry(Context context) {
		super(context, "internal|||generic_hbp_jpeg", "Internal HBP driver", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		
		// The generic entries share the bare printerName id and are flagged generic, so
		// DiscoveredPrinter.compareTo sorts them after the model entries.
		list.add(new DiscoveredPrinter(printerName, "Generic Brother Inkjet (BH9)", true, this));
		list.add(new DiscoveredPrinter(printerName, "Generic Brother Inkjet (BH11)", true, this));
		list.add(new DiscoveredPrinter(printerName, "Generic Brother Inkjet (BHS13)", true, this));
		
		int i;
		for (i = 0; i < MODELS_BH9.length; i++) {
			// For example, MFC-J615W gives the id printerName + "MFC-J615W" + "BH9" and the
			// display name "Brother MFC-J615W".
			list.add(new DiscoveredPrinter(printerName + MODELS_BH9[i] + "BH9", "Brother " + MODELS_BH9[i], false, this));
		}

		for (i = 0; i < MODELS_BH11.length; i++) {
			list.add(new DiscoveredPrinter(printerName + MODELS_BH11[i] + "BH11", "Brother " + MODELS_BH11[i], false, this));
		}

		for (i = 0; i < MODELS_BHS13.length; i++) {
			list.add(new DiscoveredPrinter(printerName + MODELS_BHS13[i] + "BHS13", "Brother " + MODELS_BHS13[i], false, this));
		}

		return list;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {

		// Must run first, because it fills fullName, shortName, description, manufacturer, pdlType
		// and usbCommand, which every test below reads.
		matchPrinter(printer);
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		
		// A printer whose names, pdl and USB command carry none of these Brother or HBP signs
		// returns an empty list. The prefixes are lowercase, so they match only names stored in
		// lowercase.
		if ( !fullName.startsWith("generic brother inkjet") && !fullName.startsWith("brother")
			&& ( description == null || !description.startsWith("brother") )
			&& ( manufacturer == null || !manufacturer.startsWith("brother") )
			&& ( pdlType.indexOf("application/vnd.brother-hbp") < 0 )
			&& ( usbCommand.indexOf("HBP") < 0) ) {
			return list;
		}
		
		int matches = typeNone;
		String modelName = "Generic Brother Inkjet";
        String modelLevel = "";

		// Note whether any name has a model number of fewer than four digits after its dash
		boolean shortModelNumber = false;
		String[] names = new String[4];
		names[0] = fullName;
		names[1] = description;
		names[2] = manufacturer;
		names[3] = shortName;
		for (int n = 0; n < names.length; n++) {
			if (names[n] != null) {
				// indexOf gives -1 when there is no dash, which makes start 0, so names without a
				// dash are skipped.
				int start = names[n].indexOf("-") + 1;
				if (start != 0) {
					// Skips the letters after the dash, then counts the digits. "brother
					// mfc-j615w" gives "615", three digits, which sets shortModelNumber, while
					// "mfc-j4410dw" gives four digits and does not. A dash with no digits after it
					// counts as zero digits and also sets it.
					while (start < names[n].length() && (names[n].charAt(start) < '0' || names[n].charAt(start) > '9')) {
						start++;
					}
					int end = start;
					while (end < names[n].length() && names[n].charAt(end) >= '0' && names[n].charAt(end) <= '9') {
						end++;
					}
					if (end - start < 4) {
						shortModelNumber = true;
					}
					for (; end < names[n].length(); end++) {
						names[n].charAt(end);
					}
				}
			}
		}

		boolean legacy = false;
		// The level comes from the generic name's suffix, and any suffix other than the two
		// checked falls back to BH9.
		if (fullName.startsWith("generic brother inkjet")) {
			matches = typeThird;
			if (fullName.endsWith("(bhs13)")) {
				modelLevel = "BHS13";
			} else if (fullName.endsWith("(bh11)")) {
				modelLevel = "BH11";
			} else {
				modelLevel = "BH9";
			}
		} else {
			// Unless a table matches below, a printer that only shows HBP support or a short model
			// number is offered the generic driver, as typeFirst with legacy set. For example,
			// "brother hl-2270dw" has four digits and no HBP sign, so it gets no entry.
			if (pdlType.indexOf("application/vnd.brother-hbp") >= 0 || usbCommand.indexOf("HBP") >= 0 || shortModelNumber) {
				matches = typeFirst;
				legacy = true;
			}
		}
		String name;
		for (int i = 0; i < MODELS_BH9.length; i++) {
			name = "Brother " + MODELS_BH9[i];
			// The match is exact, ignoring case, against any of the four names: "brother
			// mfc-j615w" matches, but "brother mfc-j615w series" does not. The break ends only
			// this table's search.
			if (name.equalsIgnoreCase(fullName) || name.equalsIgnoreCase(shortName) || name.equalsIgnoreCase(description) || name.equalsIgnoreCase(manufacturer)) {
				matches = typeThird;  
				modelName = name;
				modelLevel = "BH9";
				break;
			}
		}
		String name2;
		for (int i = 0; i < MODELS_BH11.length; i++) {
			name2 = "Brother " + MODELS_BH11[i];
			if (name2.equalsIgnoreCase(fullName) || name2.equalsIgnoreCase(shortName) || name2.equalsIgnoreCase(description) || name2.equalsIgnoreCase(manufacturer)) {
				matches = typeThird;  
				modelName = name2;
				modelLevel = "BH11";
				break;
			}
		}
		String name3;
		for (int i = 0; i < MODELS_BHS13.length; i++) {
			name3 = "Brother " + MODELS_BHS13[i];
			if (name3.equalsIgnoreCase(fullName) || name3.equalsIgnoreCase(shortName) || name3.equalsIgnoreCase(description) || name3.equalsIgnoreCase(manufacturer)) {
				matches = typeThird;  
				modelName = name3;
				modelLevel = "BHS13";
				break;
			}
		}

		// The id is printerName + modelName + modelLevel. A generic name with no table match keeps
		// modelName "Generic Brother Inkjet". Only a typeFirst match passes legacy as the generic
		// flag, so table matches are never generic.
		if (matches == typeThird || ((matches == typeFirst) || (matches == typeSecond))) {
			list.add(new DiscoveredPrinter(printerName + modelName + modelLevel, modelName, (matches == typeFirst ? legacy : false), this));
		}
		return list;
	}

	
	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {
		return new PageRasterDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);
	}
	
	@Override
	public PrinterDriver createDriverByName(String deviceId, String printeName, Transport transport) {
		// Ids from both listing methods start with printerName, so they pass this check; any other
		// id yields null.
		if (deviceId.contains(printerName)) {
			return new PageRasterDriver(deviceId, printeName, transport, context);
		}
		return null;
	}
	
}

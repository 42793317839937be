/*
 * Turns the model name, title and device-ID capabilities of a printer into a generic or specific
 * driver name by matching lower-cased strings against vendor prefixes, model substrings and fixed
 * model tables. Subclasses supply discovery and driver creation through the abstract methods, call
 * matchPrinter for a Printer, then read the protected result fields it fills: fullName, shortName,
 * description, manufacturer, driverName, exactMatch, pdlType and usbCommand. Inside matchPrinter
 * the rules run in a fixed order and a later matching rule overwrites driverName (and often
 * exactMatch) set by an earlier one, so more specific rules sit further down. Results live in
 * instance fields, so one printer is matched at a time and its results must be read before the
 * next call.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.List;

public abstract class PrinterDriverResolver {
	
	/**
	 * Identity of the resolver, set once by the constructor and exposed through the getters below;
	 * matchPrinter does not read or change these fields.
	 */
	protected Context context;
	protected String printerName;
	protected String deviceId;
	protected String connectionType;
	protected String deviceLabel;
	
	/**
	 * Monochrome Kyocera model names in mixed case; each entry is lower-cased at comparison time
	 * and looked up as a substring, so a listed model also matches any longer model string that
	 * contains it.
	 */
	protected static String[] kyoceraModels = new String[] { 
	    "TASKalfa 180",
	    "TASKalfa 255",
	    "TASKalfa 300i",
	    "TASKalfa 305",
	    "TASKalfa 420i",
	    "TASKalfa 520i",
	    "TASKalfa 3010i",
	    "TASKalfa 3500i",
	    "TASKalfa 4500i",
	    "TASKalfa 5500i",
	    "TASKalfa 6500i",
	    "FS-820",
	    "FS-1028MFP",
	    "FS-1030D",
	    "FS-1100",
	    "FS-1118MFP",
	    "FS-1120D",
	    "FS-1128MFP",
	    "FS-1300D",
	    "FS-1320D",
	    "FS-1370DN",
	    "FS-2000D",
	    "FS-3040MFP",
	    "FS-3900DN",
	    "FS-4020DN",
	    "FS-6025MFP",
	    "FS-6525MFP",
	    "CS 255",
	    "CS 4500i",
	    "CS 6500i",
	    "KM-1635", 
	    "KM-2550", 
	    "KM-2560", 
	    "KM-2810", 
	    "KM-2820", 
	    "KM-3530", 
	    "KM-5050" 
    };

	/**
	 * Colour Kyocera models, scanned after the monochrome table, so a name found in both tables
	 * ends with the colour driver.
	 */
	protected static String[] kyoceraColorModels = new String[] { 
	    "TASKalfa 250ci",
	    "TASKalfa 300ci",
	    "TASKalfa 400ci",
	    "TASKalfa 3050ci",
	    "TASKalfa 3550ci",
	    "TASKalfa 3551ci",
	    "TASKalfa 4550ci",
	    "TASKalfa 7550ci",
	    "FS-1030MFP",
	    "FS-1035MFP",
	    "FS-1130MFP",
	    "FS-1135MFP",
	    "FS-1370DN",
	    "FS-3140MFP",
	    "FS-3640MFP",
	    "FS-4200DN",
	    "FS-C1020MFP",
	    "FS-C2026MFP",
	    "FS-C2126MFP",
	    "FS-C2526MFP",
	    "FS-C2626MFP",
	    "FS-C5015N",
	    "FS-C5100DN",
	    "FS-C5150DN",
	    "FS-C5250DN",
	    "FS-C5300DN",
	    "FS-C5350DN",
	    "FS-C5400DN",
	    "FS-C8020MFP",
	    "FS-C8025MFP",
	    "FS-C8525MFP",
	    "CS 3050ci",
	    "CS 3550ci",
	    "CS 5550ci",
	    "TASKalfa 351ci",
	    "M6230cidn",
	    "M6235cidn",
	    "M6630cidn",
	    "M6635cidn",
	    "P6230cdn",
	    "P6235cdn",
	    "P7240cdn"
    };

	
	/**
	 * Match results written by matchPrinter; fullName is never null once matchPrinter has run,
	 * while shortName, manufacturer, description and driverName may stay null, which is why every
	 * later test guards them.
	 */
	protected String fullName = null;
	protected String shortName = null;
	protected String manufacturer = null;
	protected String description = null;
	protected String driverName = null;
	/**
	 * True only where a rule treats its match as confirmed, by an explicit PDL or command-set
	 * signal, a named model, a known-driver entry or the campaign override; weaker vendor-prefix
	 * guesses leave it false.
	 */
	protected boolean exactMatch = false;
	
	/**
	 * These start as empty strings rather than null, so the indexOf and toUpperCase calls in
	 * matchPrinter can run on them even when the printer reports no capabilities.
	 */
	protected String pdlType = "";
    protected String usbCommand = "";
	
	/**
	 * Fixed record of one known device: matchPrinter tests manufacturer as a prefix and model as a
	 * substring, and on a hit uses description as the driver name.
	 */
	static class DriverEntry {
		public final String manufacturer;
		public final String model;
		public final String driverFile;
		public final String description;
		
		DriverEntry(String m, String mo, String f, String d) {
			manufacturer = m;
			model = mo;
			driverFile = f;
			description = d;
		}
	};
	
	/**
	 * Checked in array order after every generic rule, so an entry overrides them, and a later
	 * entry that also matches replaces an earlier one, as with the two RICOH MP C2003 entries.
	 */
	static DriverEntry knownDrivers[] = new DriverEntry[] {
			new DriverEntry("Canon",   "LBP6650/3470", "drv_gutenprint", "Canon LBP-3360"),
			new DriverEntry("RICOH",   "MP C2003", "drv_gutenprint", "HP Color LaserJet 5500"),
			new DriverEntry("RICOH",   "MP C2003", "drv_hplip",      "HP Color LaserJet 5500"),
			new DriverEntry("HP",      "LaserJet m12a", "drv_hplip",      "HP LaserJet Professional p1102w"),
			new DriverEntry("HP",      "LaserJet m12w", "drv_hplip",      "HP LaserJet Professional p1102w"),
			new DriverEntry("Epson",   "WF-2010", "drv_escpr",     "Epson WF-2510 Series"), 
			new DriverEntry("Canon",   "i560", "drv_gutenprint","Canon BJC-8500"), 
			new DriverEntry("Brother", "HL-5380DW", "drv_gutenprint","Brother HL-5170DN"),
			new DriverEntry("Canon",   "PIXMA E414", "Internal BJNP Raster driver", "Generic Canon Inject (G series)")
	};
	
	public PrinterDriverResolver(Context context, String printerName, String deviceId, String connectionType, String deviceLabel) {
		this.context = context;
		this.printerName = printerName;
		this.deviceId = deviceId;
		this.connectionType = connectionType;
		this.deviceLabel = deviceLabel;
	}
	
	public String getDeviceLabel() {
		return deviceLabel;
	}
	
	public String getPrinterName() {
		return printerName;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	public String getConnectionType() {
		return connectionType;
	}
	
	public abstract List<DiscoveredPrinter> getPrinters();
	
	public abstract PrinterDriver createDriverByName(String printerName, String driverName, Transport transport);

	public abstract PrinterDriver createDriver(DiscoveredPrinter discoveredPrinter, Transport transport);

	/**
	 * Many branches in matchPrinter only ever set a field and never clear it, so without this
	 * reset a driver name or exactMatch from the previously matched printer would carry over to
	 * the next one.
	 */
	private void resetMatchState() {
		fullName = null;
		shortName = null;
		manufacturer = null;
		description = null;
		driverName = null;
		exactMatch = false;
		pdlType = "";
		usbCommand = "";
	}
	
	/**
	 * Builds four normalised lower-case strings (model, model without a " series"/" printer"
	 * suffix, title, manufacturer plus model from the device ID), then applies protocol rules,
	 * vendor rules, model tables, known drivers and the campaign override in that order, each
	 * overwriting the last.
	 */
	protected void matchPrinter(Printer printer){
		resetMatchState();
		// A missing model is matched as an empty string, as the subclasses read fullName after this.
		fullName= (printer.model!=null?printer.model.toLowerCase().trim():"");
		
		// Both capability values are kept raw in pdl and usb_cmd as well as copied into the
		// non-null fields, because the Dell/Samsung rule below tells "no capability at all" apart
		// from an empty value.
		String pdl=(printer.capabilities != null ? printer.capabilities.get("pdl") : null);
		String usb_cmd=(printer.capabilities != null ? printer.capabilities.get("usb_CMD") : null);
		pdlType = (pdl!=null?pdl:"");
		usbCommand= (usb_cmd!=null?usb_cmd:"");
		
		// Cuts the model at the first " series", or failing that the first " printer": "epson
		// wf-2010 series" gives shortName "epson wf-2010". A suffix at index 0 or no suffix leaves
		// shortName null.
		int index= (fullName!=null?fullName.indexOf(" series"):-1);
		if(index<0)
			index= (fullName!=null?fullName.indexOf(" printer"):-1);
		if(index>0){
			shortName=fullName.substring(0, index).toLowerCase().trim();
		}
		
		if(printer.capabilities!=null){
	        // description and manufacturer are only filled when capabilities exist; without them
	        // both stay null and only fullName and shortName take part in matching.
	        description = printer.title.toLowerCase().trim();
			String mfg = printer.capabilities.get("usb_MFG");
			if(mfg==null)
				mfg=printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if(mdl==null)
				mdl=printer.capabilities.get("MDL");
			if(mfg!=null){
				// Both spellings of Hewlett-Packard become "hp" before lower-casing, so vendor
				// prefix checks such as startsWith("hp") work on the manufacturer string.
				manufacturer=(mfg.equalsIgnoreCase("Hewlett-Packard")||mfg.equalsIgnoreCase("Hewlett Packard")?"HP":mfg).toLowerCase();
			}
				
			if(mdl!=null){
				mdl = mdl.toLowerCase();
				// Joins manufacturer and model unless the model already starts with the
				// manufacturer: MFG "EPSON" with MDL "L350 Series" gives "epson l350 series",
				// while MFG "Hewlett-Packard" with MDL "HP LaserJet 1020" gives "hp laserjet
				// 1020". With no MFG the model alone is used.
				if(manufacturer!=null&&(manufacturer.length()<=0 || !mdl.startsWith(manufacturer))){
					manufacturer+=" "+mdl;
				}
				else{
					manufacturer=mdl;	
				}
			}
		}
		
		// is it generic PostScript?
		if((pdlType!=null && pdlType.indexOf("application/postscript") >= 0) || usbCommand.toUpperCase().indexOf("POSTSCRIPT") >= 0){
            // PostScript is the weakest choice: it leaves exactMatch false, and any later rule
            // that matches replaces it.
            driverName = "Generic PostScript Level 2".toLowerCase();
        }
		// Runs after the PostScript test, so a printer reporting both ESCPR and PostScript ends
		// with the Epson ESC/P-R driver, marked exact.
		if(usbCommand.toUpperCase().indexOf("ESCPR") >= 0){
			// Generic Epson printers.
            driverName = "Generic Epson ESC/P-R".toLowerCase();
            exactMatch = true;
        }
		// Set without exactMatch, and it also makes the later vendor-prefix PCL path skip this
		// printer unless fullName starts with "samsung".
		if(usbCommand.toUpperCase().indexOf("CAPT") >= 0){
			// Generic Canon LBP
            driverName = "Generic Canon LBP".toLowerCase();
        }
		// is it generic PCL?
		if((pdlType!=null && pdlType.indexOf("application/vnd.hp-PCL") >= 0) ||
		   (usbCommand!=null && usbCommand.indexOf("PCL") >= 0 && usbCommand.indexOf("PCLm") < 0) ||
		   fullName.indexOf("pcl") >= 0 ||
           (description!=null && description.indexOf("pcl") >= 0) ||
           (manufacturer!=null && manufacturer.indexOf("pcl") >= 0) ||
		   ((fullName.startsWith("hp") ||
           (description!=null && description.startsWith("hp")) ||
           (manufacturer!=null && manufacturer.startsWith("hp")) ||
		   fullName.startsWith("canon mf") ||
           (description!=null && description.startsWith("canon mf")) ||
           (manufacturer!=null && manufacturer.startsWith("canon mf")) ||
           fullName.startsWith("lexmark") ||
           (description!=null && description.startsWith("lexmark")) ||
           (manufacturer!=null && manufacturer.startsWith("lexmark")) ||
           fullName.startsWith("xerox") ||
           (description!=null && description.startsWith("xerox")) ||
           (manufacturer!=null && manufacturer.startsWith("xerox")) ||
           ((fullName.startsWith("brother") ||
            (description!=null && description.startsWith("brother")) ||
            (manufacturer!=null && manufacturer.startsWith("brother")))&&
            !(fullName.startsWith("brother ql") ||
              (description!=null && description.startsWith("brother ql")) ||
              (manufacturer!=null && manufacturer.startsWith("brother ql")))) ||
           ((fullName.startsWith("dell") ||
              (description!=null && description.startsWith("dell")) ||
              (manufacturer!=null && manufacturer.startsWith("dell")) ||
              fullName.startsWith("samsung") ||
              (description!=null && description.startsWith("samsung")) ||
              (manufacturer!=null && manufacturer.startsWith("samsung")))&&
            !(pdl == null && usb_cmd == null))) &&
		   // is it PCL variant (not PCL 5e/XL)? then only Samsung is treated as generic PCL
		   (!((pdlType!=null && pdlType.indexOf("application/vnd.lxk") >= 0) ||
			(pdlType!=null && pdlType.indexOf("application/vnd.zeno-zjs") >= 0) ||
			(pdlType!=null && pdlType.indexOf("application/vnd.hp-PCL3GUI") >= 0) ||
			(pdlType!=null && pdlType.indexOf("application/x-QPDL") >= 0) ||
			(pdlType!=null && pdlType.indexOf("application/GDI") >= 0) ||
			(pdlType!=null && pdlType.indexOf("application/PCLm") >= 0) ||
			(usbCommand!=null && usbCommand.indexOf("XL2HB") >= 0) ||
			(usbCommand!=null && usbCommand.indexOf("SPL") >= 0) ||
			(usbCommand!=null && usbCommand.indexOf("GDI") >= 0) ||
			(usbCommand!=null && usbCommand.indexOf("PCLm") >= 0) ||
			driverName!=null) ||
		    fullName.startsWith("samsung")))){
			// Reached on an explicit PCL signal (PCL PDL, a PCL command set other than PCLm, or
			// "pcl" in any name), or on a vendor prefix (hp, canon mf, lexmark, xerox, brother
			// other than brother ql, or dell/samsung when a pdl or usb_CMD capability exists). The
			// vendor path also needs no PCL-variant PDL or command and no driver chosen above,
			// except for names starting with "samsung".
			driverName = "Generic PCL 5e/PCL XL Printer".toLowerCase();
			// Only an explicit PCL PDL or a "PCL" command marks the result exact; a vendor-prefix
			// guess stays inexact.
			if((pdlType!=null && pdlType.indexOf("application/vnd.hp-PCL") >= 0) ||
			   (usbCommand!=null && usbCommand.indexOf("PCL") >= 0)){
				exactMatch=true;
			}
			// color PCL?
			if((fullName.indexOf("color") > 0) ||
			   (description!=null && description.indexOf("color") > 0) ||
			   (manufacturer!=null && manufacturer.indexOf("color") > 0) ||
			   (printer.capabilities!=null && ("T".equals(printer.capabilities.get("Color")))))
				driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase(); 
			// Lexmark C and Samsung C prefixes select the colour PCL driver even when no string
			// contains "color".
			if ((fullName.startsWith("lexmark c")) ||
			    (shortName!=null && shortName.startsWith("lexmark c")) ||
	            (description!=null && description.startsWith("lexmark c")) ||
	            (manufacturer!=null && manufacturer.startsWith("lexmark c"))){
	            driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			}
			if ((fullName.startsWith("samsung c")) ||
				    (shortName!=null && shortName.startsWith("samsung c")) ||
			        (description!=null && description.startsWith("samsung c")) ||
			        (manufacturer!=null && manufacturer.startsWith("samsung c"))){
			        driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			}
		    // Runs only inside the PCL branch, so a Brother printer never gets a PCL driver here
		    // unless the generic PCL selection above already happened.
		    if((fullName.startsWith("brother")) ||
                    (shortName!=null && shortName.startsWith("brother")) ||
                    (description!=null && description.startsWith("brother")) ||
                    (manufacturer!=null && manufacturer.startsWith("brother"))){
			    // Model numbers with fewer than four digits stay unresolved unless matched exactly;
				// a 'c' after the model number selects the color driver
			    String[] strings = {fullName, description, manufacturer, shortName};
			    // threeDigit becomes true if any one of the four strings has fewer than four
			    // digits after its first hyphen; color becomes true if any of them has a 'c' after
			    // that digit run.
			    boolean threeDigit = false;
			    boolean color = false;
			    for(int i=0; i<strings.length; i++){
			        if(strings[i] == null) continue;
			        // indexOf returns -1 when there is no hyphen, so pos 0 means this string has
			        // no model number and is skipped.
			        int pos = strings[i].indexOf("-") + 1;
			        if(pos == 0) continue;
			        while(pos < strings[i].length() && (strings[i].charAt(pos) < '0' || strings[i].charAt(pos) > '9')) pos++;
			        // Skips letters between the hyphen and the digits: in "brother mfc-l3770cdw"
			        // the 'l' is skipped and start points at '3'.
			        int start = pos;
			        while(pos < strings[i].length() && strings[i].charAt(pos) >= '0' && strings[i].charAt(pos) <= '9') pos++;
			        // "brother hl-l2300d" has the digit run "2300", four digits, so it is not
			        // flagged. A run of three digits, or no digits at all after the hyphen (length
			        // 0), sets the flag.
			        if(pos - start < 4) {threeDigit = true;}
			        // Every character after the digit run is scanned, so "brother mfc-l3770cdw"
			        // sets color from the "cdw" tail.
			        while(pos < strings[i].length()){
			            if(strings[i].charAt(pos) == 'c') color = true;
			            pos++;
			        }
			    }
			    // Even a model with a trailing 'c' is cleared when threeDigit holds, because this
			    // test comes first. A confirmed PCL signal (exactMatch) keeps the driver. The
			    // colour branch then resets exactMatch to false.
			    if(threeDigit && !exactMatch){
			        driverName = null;
			    }
			    else if(color){
			        driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			        exactMatch = false;
			    }
				// MFC-L3770CDW
				if (matchesSubstring("MFC L3770CDW")) {
					// The lower-cased search text has a space, not a hyphen, so only names written
					// as "mfc l3770cdw" hit this; it runs after the digit rule and so can restore
					// a driver cleared there.
					driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
					exactMatch = true;
				}
			}
		}
		// Outside the PCL branch, so it overrides any earlier choice whatever the PDL. The "canon
		// ir" prefix already covers "canon ir-adv". exactMatch is left as earlier rules set it.
		if ((fullName.startsWith("canon ir")) ||
			(shortName!=null && shortName.startsWith("canon ir")) ||
            (description!=null && description.startsWith("canon ir")) ||
            (manufacturer!=null && manufacturer.startsWith("canon ir")) ||
            (fullName.startsWith("canon ir-adv")) ||
            (shortName!=null && shortName.startsWith("canon ir-adv")) ||
            (description!=null && description.startsWith("canon ir-adv")) ||
            (manufacturer!=null && manufacturer.startsWith("canon ir-adv"))) {
            driverName = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		}
		// Runs after the monochrome Canon iR rule, so a "canon ir c" or "canon ir-adv c" name ends
		// with the colour driver.
		if ((fullName.startsWith("canon ir c")) ||
			(shortName!=null && shortName.startsWith("canon ir c")) ||
            (description!=null && description.startsWith("canon ir c")) ||
            (manufacturer!=null && manufacturer.startsWith("canon ir c")) ||
            (fullName.startsWith("canon ir-adv c")) ||
            (shortName!=null && shortName.startsWith("canon ir-adv c")) ||
            (description!=null && description.startsWith("canon ir-adv c")) ||
            (manufacturer!=null && manufacturer.startsWith("canon ir-adv c"))) {
            driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
		}
		// Ricoh Aficio MP/SP names get monochrome PCL, marked exact only with a PCL PDL or
		// command, like the generic branch.
		if ((fullName.startsWith("ricoh aficio mp")) ||
			(shortName!=null && shortName.startsWith("ricoh aficio mp")) ||
            (description!=null && description.startsWith("ricoh aficio mp")) ||
            (manufacturer!=null && manufacturer.startsWith("ricoh aficio mp")) ||
            (fullName.startsWith("ricoh aficio sp")) ||
            (shortName!=null && shortName.startsWith("ricoh aficio sp")) ||
            (description!=null && description.startsWith("ricoh aficio sp")) ||
            (manufacturer!=null && manufacturer.startsWith("ricoh aficio sp"))){
            driverName = "Generic PCL 5e/PCL XL Printer".toLowerCase();
			if((pdlType!=null && pdlType.indexOf("application/vnd.hp-PCL") >= 0) ||
			   (usbCommand!=null && usbCommand.indexOf("PCL") >= 0)){
				exactMatch=true;
			}
		}
		// A colour Ricoh name such as "ricoh aficio mp c..." also matched the rule above and is
		// switched to colour PCL here.
		if ((fullName.startsWith("ricoh aficio mp c")) ||
			(shortName!=null && shortName.startsWith("ricoh aficio mp c")) ||
            (description!=null && description.startsWith("ricoh aficio mp c")) ||
            (manufacturer!=null && manufacturer.startsWith("ricoh aficio mp c")) ||
            (fullName.startsWith("ricoh aficio sp c")) ||
            (shortName!=null && shortName.startsWith("ricoh aficio sp c")) ||
            (description!=null && description.startsWith("ricoh aficio sp c")) ||
            (manufacturer!=null && manufacturer.startsWith("ricoh aficio sp c"))){
            driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			if((pdlType!=null && pdlType.indexOf("application/vnd.hp-PCL") >= 0) ||
			   (usbCommand!=null && usbCommand.indexOf("PCL") >= 0)){
				exactMatch=true;
			}
		}
		
		// Because && binds tighter than ||, each line needs both "canon" and the model text in the
		// same string; the model text is a plain substring test, not a whole-word match.
		if ((fullName!=null && fullName.indexOf("canon") >= 0) && (fullName!=null && fullName.indexOf("ip90") >= 0) ||
			(shortName!=null && shortName.indexOf("canon") >= 0) && (shortName!=null && shortName.indexOf("ip90") >= 0) ||
            (description!=null && description.indexOf("canon") >= 0) && (description!=null && description.indexOf("ip90") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("canon") >= 0) && (manufacturer!=null && manufacturer.indexOf("ip90") >= 0)) {
            driverName = "Canon PIXMA MP140".toLowerCase();
            exactMatch = true;
		}
		if ((fullName!=null && fullName.indexOf("canon") >= 0) && (fullName!=null && fullName.indexOf("ip110") >= 0) ||
			(shortName!=null && shortName.indexOf("canon") >= 0) && (shortName!=null && shortName.indexOf("ip110") >= 0) ||
            (description!=null && description.indexOf("canon") >= 0) && (description!=null && description.indexOf("ip110") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("canon") >= 0) && (manufacturer!=null && manufacturer.indexOf("ip110") >= 0)) {
            driverName = "Canon PIXMA iP100".toLowerCase();
            exactMatch = true;
		}
		// Epson L series models
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l350") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l350") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l350") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l350") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l210") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l210") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l210") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l210") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l110") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l110") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l110") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l110") >= 0)){

            // L350, L210 and L110 take this driver as an exact match.
            driverName ="Epson Stylus CX5400".toLowerCase();
            exactMatch = true;
		}	
	
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l100") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l100") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l100") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l100") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l120") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l120") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l120") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l120") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l130") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l130") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l130") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l130") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l200") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l200") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l200") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l200") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l220") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l220") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l220") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l220") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l300") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l300") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l300") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l300") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l310") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l310") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l310") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l310") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l360") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l360") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l360") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l360") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l365") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l365") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l365") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l365") >= 0)){
			// Same driver as the group above, but exactMatch is not touched, so it keeps whatever
			// earlier rules set (false unless, for example, ESCPR was reported).
			driverName = "Epson Stylus CX5400".toLowerCase();
		}

	
		// Substring tests overlap here: "epson l1800" contains "l800" and gets this driver first,
		// then the L1800 rule below replaces it, so the order of these blocks matters.
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l800") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l800") >= 0) ||
            (description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l800") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l800") >= 0) ||
            
            (fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l830") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l830") >= 0) ||
            (description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l830") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l830") >= 0) ||
            
            (fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l850") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l850") >= 0) ||
            (description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l850") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l850") >= 0)) {
            driverName = "Epson Artisan 50".toLowerCase();
            exactMatch = true;
		}
		// "epson l1300" also contains "l130" and matched the CX5400 group earlier; this later rule
		// overwrites that result.
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l1300") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l1300") >= 0) ||
            (description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l1300") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l1300") >= 0)) {
            driverName = "Epson WorkForce 1100".toLowerCase();
            exactMatch = true;
		}
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l1800") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l1800") >= 0) ||
            (description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l1800") >= 0) ||
            (manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l1800") >= 0)) {
            driverName = "Epson Stylus Photo 1400".toLowerCase();
            exactMatch = true;
		}
		if ((fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l355") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l355") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l355") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l355") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l550") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l550") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l550") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l550") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l555") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l555") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l555") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l555") >= 0) ||
			
			(fullName!=null && fullName.indexOf("epson") >= 0) && (fullName!=null && fullName.indexOf("l565") >= 0) ||
			(shortName!=null && shortName.indexOf("epson") >= 0) && (shortName!=null && shortName.indexOf("l565") >= 0) ||
			(description!=null && description.indexOf("epson") >= 0) && (description!=null && description.indexOf("l565") >= 0) ||
			(manufacturer!=null && manufacturer.indexOf("epson") >= 0) && (manufacturer!=null && manufacturer.indexOf("l565") >= 0)) {
        	// These models fall back to the generic ESC/P-R driver as an exact match, like devices
        	// that report ESCPR directly.
        	driverName = "Generic Epson ESC/P-R".toLowerCase();
            exactMatch = true;
		}

		// The model tables are searched only when at least one string starts with "kyocera".
		if (fullName.startsWith("kyocera") ||
            shortName!=null && shortName.startsWith("kyocera") ||
            description!=null && description.startsWith("kyocera") ||
            manufacturer!=null && manufacturer.startsWith("kyocera")) {
			
            for (int i = 0; i < kyoceraModels.length; i++) {
                String kyoceraModel = kyoceraModels[i].toLowerCase();
                // indexOf > 0 needs the model after the first character of a string, so a
                // description that begins with the bare model, such as "fs-1028mfp", does not
                // match.
                if(fullName.indexOf(kyoceraModel) > 0 ||
                        shortName!=null && shortName.indexOf(kyoceraModel) > 0 ||
                        description!=null && description.indexOf(kyoceraModel) > 0 ||
                        manufacturer!=null && manufacturer.indexOf(kyoceraModel) > 0){
					driverName = "Generic PCL 5e/PCL XL Printer".toLowerCase();
					exactMatch = true;
				}
        	}

			// Runs after the monochrome loop, so a model in both tables, such as FS-1370DN, ends
			// with the colour driver.
			for (int i = 0; i < kyoceraColorModels.length; i++) {
				String kyoceraColorModel = kyoceraColorModels[i].toLowerCase();
				if(fullName.indexOf(kyoceraColorModel) > 0 ||
						shortName!=null && shortName.indexOf(kyoceraColorModel) > 0 ||
						description!=null && description.indexOf(kyoceraColorModel) > 0 ||
						manufacturer!=null && manufacturer.indexOf(kyoceraColorModel) > 0){
					driverName = "Generic PCL 5c/PCL XL Printer".toLowerCase();
					exactMatch = true;
				}
			}
		}

		// known devices
		for (DriverEntry drv: knownDrivers) {
			// The prefix and the substring may match in different strings: manufacturer "canon"
			// and a title containing "i560" both count.
			if (matchesPrefix(drv.manufacturer) && matchesSubstring(drv.model)) {
				// Unlike every other assignment, the description is stored as written in the
				// table, not lower-cased.
				driverName = drv.description;
				exactMatch = true;
			}
		}
		// campaign-specific driver override
		String campaignId = PrintersManager.getCampaignId();
		// Runs last, so for this campaign id every printer gets monochrome PCL marked exact,
		// whatever was matched above.
		if (campaignId.equals("australian_post")) {
			exactMatch = true;
			driverName = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		}
	}
	
	/**
	 * Reads fullName without a null check, so it must only be called after matchPrinter has set
	 * fullName; it tests the four strings in order and returns on the first prefix hit.
	 */
	boolean matchesPrefix(String p) {
		p = p.toLowerCase();
		boolean res = fullName.startsWith(p);
		if (res) return true;
		res = shortName!=null && shortName.startsWith(p);
		if (res) return true;
		res = description!=null && description.startsWith(p);
		if (res) return true;
		res = manufacturer!=null && manufacturer.startsWith(p);
		if (res) return true;
		return false;
	}
	
	/**
	 * Same order and precondition as matchesPrefix, but the lower-cased text may appear anywhere
	 * in a string.
	 */
	boolean matchesSubstring(String s) {
		s = s.toLowerCase();
		boolean res = fullName.contains(s);
		if (res) return true;
		res = shortName!=null && shortName.contains(s);
		if (res) return true;
		res = description!=null && description.contains(s);
		if (res) return true;
		res = manufacturer!=null && manufacturer.contains(s);
		if (res) return true;
		return false;
	}
	
	/**
	 * Ascending integer codes 0 to 3, reachable from subclasses.
	 */
	protected static int typeNone = 0;
	protected static int typeFirst = 1;
	protected static int typeSecond = 2;
	protected static int typeThird = 3;
	
	public abstract List<DiscoveredPrinter> getPrintersFor(Printer p);
}

/*
 * Chooses a generic driver model for a printer from its reported names and device-ID capabilities.
 * It also declares the abstract lookups a subclass supplies to turn printers or handles into
 * Drivers over a Transport. fillModels is the shared step: it writes lowercased name variants and
 * the pdl and usb_CMD strings into instance fields. It then runs an ordered chain of brand and
 * page-language rules in which each match overwrites gmodel, so the last matching rule decides.
 * The fields hold a result only after fillModels has run, and they describe the most recent
 * printer passed to it.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.transport.Transport;

import java.util.List;

public abstract class DriverPack {

	/**
	 * Kyocera models that get the monochrome generic PCL name. fillModels lowercases each entry
	 * and looks for it as a substring, at an index above zero, of any name once a name has a
	 * Kyocera prefix. For example, "fs-1030d" is found inside "kyocera fs-1030dn".
	 */
	protected static String[] kyocera_pcl5e_models = {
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
		"KM-5050",
	};
	/**
	 * Colour counterpart of the list above. It is scanned second, so a model in both lists, such
	 * as FS-1370DN, ends with the 5c name.
	 */
	protected static String[] kyocera_pcl5c_models = {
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
	};
	
	/**
	 * Match codes 0 to 3 for subclasses. They are static but not final, so an assignment anywhere
	 * changes them for every pack.
	 */
	protected static int DRIVERHANDLE_NOT_FOUND = 0;
	protected static int DRIVERHANDLE_FOUND_GENERIC = 1;
	protected static int DRIVERHANDLE_FOUND = 2;
	protected static int DRIVERHANDLE_FOUND_GENERIC_SILENT = 3;
	
	/**
	 * Lowercased, trimmed Printer.model, or an empty string. Unlike the other name fields, it is
	 * never null once fillModels has run.
	 */
	protected String model = null;
	/**
	 * model cut before " series" or, failing that, before " printer"; "hp laserjet 400 series"
	 * gives "hp laserjet 400".
	 */
	protected String xmodel = null;
	/**
	 * Manufacturer joined with the device-ID model, both lowercased; built only when the printer
	 * has capabilities.
	 */
	protected String zmodel = null;
	/**
	 * Lowercased, trimmed Printer.title, set only when the printer has capabilities.
	 */
	protected String tmodel = null;
	/**
	 * Result of fillModels: the lowercased name of the chosen driver model. It is null when no
	 * rule matched or when the Brother inkjet rule cleared it.
	 */
	protected String gmodel = null;
	/**
	 * Set true by rules backed by an explicit language hint or a listed model. The PostScript,
	 * Canon iR and second Epson rules leave it as it is. Only the Brother colour branch sets it
	 * back to false.
	 */
	protected boolean sgeneric = false;
	/**
	 * Raw "pdl" and "usb_CMD" capability values, defaulting to "" so the many indexOf checks need
	 * no null guard.
	 */
	protected String pdl = "";
	protected String cmd = "";

	/**
	 * context has no getter and is reached only through this protected field; the other four
	 * values are returned as stored.
	 */
	protected Context context;
	protected String id;
	protected String driverPackName;
	protected String version;
	protected String execName;
	
	/**
	 * Stores the identity values as given; nothing here is checked or read from context.
	 */
	public DriverPack(Context context, String id, String driverPackName, String version, String execName) {
		this.context = context;
		this.id = id;
		this.driverPackName = driverPackName;
		this.version = version;
		this.execName = execName;
	}
	
	public String getId() {
		return id;
	}
	
	public String getVersion() {
		return version;
	}

	public String getName() {
		return driverPackName;
	}

	public String getExecName() {
		return execName;
	}
	
	/**
	 * Two ways for a subclass to build a Driver bound to a Transport: from a handle, or from
	 * pLevelPath and pName.
	 */
	abstract public Driver getDriver(DriverHandle driverHandle, Transport transport);

	abstract public Driver getDriver(String pLevelPath, String pName,
			Transport transport);

	abstract public List<DriverHandle> getDriverHandlesList();

	/**
	 * The return type is a list, so one printer may yield several handles. fillModels is the
	 * protected helper available for deriving names from the Printer.
	 */
	abstract public List<DriverHandle> getDriverHandle(Printer printer);

	/**
	 * Normalises the printer's names, then runs fixed rules top to bottom; each match overwrites
	 * gmodel, so later rules win. xmodel, zmodel, tmodel, gmodel and sgeneric are not cleared
	 * first. On a reused instance, they keep earlier values wherever no rule writes them.
	 */
	protected void fillModels(Printer printer) {
		// A missing model becomes an empty string, because every later check calls model.indexOf
		// or model.startsWith without a null guard.
		model = printer.model!=null ? printer.model.toLowerCase().trim() : "";
		// The raw values are kept in rpdl and rcmd too. The Dell and Samsung rule below tests
		// whether either capability existed, which the "" defaults would hide.
		String rpdl = printer.capabilities!=null ? printer.capabilities.get("pdl") : null;
		String rcmd = printer.capabilities!=null ? printer.capabilities.get("usb_CMD") : null;
		pdl = rpdl != null ? rpdl : "";
		cmd = rcmd != null ? rcmd : "";
		// title is dereferenced inside this block without a null check, so it must be set
		// whenever capabilities exist.
		if (printer.capabilities != null) {
			tmodel = printer.title.toLowerCase().trim();
			// Only a suffix found past index 0 cuts the name. The " printer" search runs only when
			// " series" is absent.
			int zz = model.indexOf(" series");
			if (zz < 0) zz = model.indexOf(" printer");
			if (zz > 0) xmodel = model.substring(0, zz).trim();
			// Device-ID keys: the usb_ form wins, and the bare key is the fallback.
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				// Both spellings collapse to "hp", so the "hp" prefix rule below also matches
				// printers that report the full company name.
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) {
					mfg = "HP";
				}
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl =  mdl.toLowerCase(); 
				// Joins manufacturer and model unless the model already starts with the
				// manufacturer. mfg "Brother" with mdl "HL-2270DW" gives "brother hl-2270dw". mfg
				// "Hewlett-Packard" with mdl "HP LaserJet 400" gives "hp laserjet 400". While
				// zmodel is still null, it becomes the model alone.
				if (zmodel != null && (zmodel.length() <= 0 || !mdl.startsWith(zmodel))) {
					zmodel += (" " + mdl);
				} else {
					zmodel = mdl;
				}
			}
		}
		// PostScript is the first candidate; any later rule that matches overwrites it.
		if ((pdl.indexOf("application/postscript") >= 0) || (cmd.toUpperCase().indexOf("POSTSCRIPT") >= 0)) {
			gmodel = ("Generic PostScript Level 2").toLowerCase();
		}
		// ESC/P-R in the command set replaces the PostScript choice. Its non-null gmodel then
		// keeps the PCL rule below from firing unless model starts with "samsung".
		if (cmd.toUpperCase().indexOf("ESCPR") >= 0) {
			gmodel = ("Generic Epson ESC/P-R").toLowerCase();		
			sgeneric = true;
		}
		// This reads as (PCL hint, or brand match with pdl/cmd present) and (no excluded
		// GDI/host-based language and gmodel still null, or a model starting with "samsung"). A
		// Samsung model that meets the first part takes this branch even over an earlier
		// PostScript or ESC/P-R choice. Brother QL models are excluded from the Brother brand
		// match.
		if (((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (cmd.indexOf("PCL") >= 0) ||  
			(model.indexOf("pcl") >= 0) || (tmodel != null && tmodel.indexOf("pcl") >= 0) || (zmodel != null && zmodel.indexOf("pcl") >= 0) ||
			(model.startsWith("hp") || (tmodel != null && tmodel.startsWith("hp")) || (zmodel != null && zmodel.startsWith("hp")) || 
			 model.startsWith("canon mf") || (tmodel != null && tmodel.startsWith("canon mf")) || (zmodel != null && zmodel.startsWith("canon mf")) || 
			 model.startsWith("lexmark") || (tmodel != null && tmodel.startsWith("lexmark")) || (zmodel != null && zmodel.startsWith("lexmark")) || 
			 model.startsWith("xerox") || (tmodel != null && tmodel.startsWith("xerox")) || (zmodel != null && zmodel.startsWith("xerox")) || 
			 ((model.startsWith("brother") || (tmodel != null && tmodel.startsWith("brother")) || (zmodel != null && zmodel.startsWith("brother"))) && !(model.startsWith("brother ql")) && !(tmodel != null && tmodel.startsWith("brother ql")) && !(zmodel != null && zmodel.startsWith("brother ql"))) || 
			 (model.startsWith("dell") || (tmodel != null && tmodel.startsWith("dell")) || (zmodel != null && zmodel.startsWith("dell")) || 
			  model.startsWith("samsung") || (tmodel != null && tmodel.startsWith("samsung")) || (zmodel != null && zmodel.startsWith("samsung"))) && (rpdl != null || rcmd != null))) &&
		    ((pdl.indexOf("application/vnd.lxk") < 0) && (pdl.indexOf("application/vnd.zeno-zjs") < 0) && 
		    (pdl.indexOf("application/vnd.hp-PCL3GUI") < 0) && (pdl.indexOf("application/x-QPDL") < 0) &&
		    (pdl.indexOf("application/GDI") < 0) && (cmd.indexOf("XL2HB") < 0) && (cmd.indexOf("SPL") < 0) && (cmd.indexOf("GDI") < 0) &&
		    gmodel == null || model.startsWith("samsung"))) {
		    // Of the brand prefixes, only Dell and Samsung also need a pdl or usb_CMD capability.
		    // Names starting with hp, canon mf, lexmark, xerox or non-QL brother qualify by name
		    // alone. So does any PCL hint in pdl or cmd, or "pcl" in a name.
		    gmodel = ("Generic PCL 5e/PCL XL Printer").toLowerCase();
		    // sgeneric marks only an explicit PCL hint, not a brand guess.
		    if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (cmd.indexOf("PCL") >= 0)) sgeneric=true;
		    // The test is > 0, so "color" at the very start of a name does not count. A Color
		    // capability equal to "T" also selects the colour variant.
		    if (model.indexOf("color") > 0 || (tmodel != null && tmodel.indexOf("color") > 0) || (zmodel != null && zmodel.indexOf("color") > 0) ||
		    	(printer.capabilities != null && "T".equals(printer.capabilities.get("Color")))) gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
		    // Prefix match, so "lexmark c" covers every Lexmark name whose model part begins with
		    // c.
		    if (model.startsWith("lexmark c") || (xmodel != null && xmodel.startsWith("lexmark c")) || (tmodel != null && tmodel.startsWith("lexmark c")) || (zmodel != null && zmodel.startsWith("lexmark c"))) gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
		    if (model.startsWith("samsung c") || (xmodel != null && xmodel.startsWith("samsung c")) || (tmodel != null && tmodel.startsWith("samsung c")) || (zmodel != null && zmodel.startsWith("samsung c"))) gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
		    // Brother names need a model-number check. Short numbers count as inkjets, which lose
		    // the generic PCL choice unless a PCL hint backs it.
		    if (model.startsWith("brother") || (xmodel != null && xmodel.startsWith("brother")) || (tmodel != null && tmodel.startsWith("brother")) || (zmodel != null && zmodel.startsWith("brother"))) {
		    	boolean p_color = false;
		    	boolean p_inkjet = false;
		    	String[] mdn = {model, tmodel, zmodel, xmodel};
		    	// For each known name, reads the digit run after the first hyphen; the flags
		    	// accumulate across all four names. "brother hl-2270dw" yields 2270, four digits
		    	// with no c after them, so neither flag is set. "brother mfc-j470dw" skips the j
		    	// and yields 470, three digits, so p_inkjet is set. "brother hl-3170cdw" has a c
		    	// after 3170, so p_color is set.
		    	for (int i=0; i<mdn.length; i++) {
		    		if (mdn[i] == null) continue;
		    		int z, w;
		    		// A name without a hyphen is skipped: indexOf returns -1, so z becomes 0.
		    		if ((z=mdn[i].indexOf("-") + 1) == 0) continue;
		    		while (z < mdn[i].length() && !(mdn[i].charAt(z) >= '0' && mdn[i].charAt(z) <= '9')) z++;
		    		w=z;
		    		while (z < mdn[i].length() && mdn[i].charAt(z) >= '0' && mdn[i].charAt(z) <= '9') z++;
		    		// A hyphen followed by no digits gives a run of zero and also counts as
		    		// inkjet.
		    		if (z - w < 4) p_inkjet=true;
		    		// Any c after the digit run sets p_color, not only one directly after the
		    		// number.
		    		while (z < mdn[i].length()) {
		    			if (mdn[i].charAt(z) == 'c') p_color=true;
		    			z++;
		    		}
		    	}
		    	// An inkjet without a PCL hint loses the generic choice entirely. Otherwise a
		    	// colour model switches to the 5c name and clears sgeneric.
		    	if (p_inkjet && !sgeneric) {
		    		gmodel = null;
		    	} else if (p_color) {
		    		gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
		    		sgeneric=false;
		    	}
		    }
		}

		// Canon iR rules run after the PCL block and override any earlier choice with no pdl or
		// cmd condition. "canon ir" also covers "canon ir-adv" names.
		if ((model.startsWith("canon ir") || (xmodel != null && xmodel.startsWith("canon ir")) || (tmodel != null && tmodel.startsWith("canon ir")) || (zmodel != null && zmodel.startsWith("canon ir"))) ||
			(model.startsWith("canon ir-adv") || (xmodel != null && xmodel.startsWith("canon ir-adv")) || (tmodel != null && tmodel.startsWith("canon ir-adv")) || (zmodel != null && zmodel.startsWith("canon ir-adv")))) { 
		    gmodel = ("Generic PCL 5e/PCL XL Printer").toLowerCase();
		}
		// "canon ir c..." names also matched the rule above, so running this rule later is what
		// gives them the 5c name.
		if ((model.startsWith("canon ir c") || (xmodel != null && xmodel.startsWith("canon ir c")) || (tmodel != null && tmodel.startsWith("canon ir c")) || (zmodel != null && zmodel.startsWith("canon ir c"))) ||
		    (model.startsWith("canon ir-adv c") || (xmodel != null && xmodel.startsWith("canon ir-adv c")) || (tmodel != null && tmodel.startsWith("canon ir-adv c")) || (zmodel != null && zmodel.startsWith("canon ir-adv c")))) { 
		    gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
		}
		// Ricoh Aficio MP and SP lines get the 5e name. As in the PCL block, sgeneric is set only
		// with an explicit PCL hint.
		if ((model.startsWith("ricoh aficio mp") || (xmodel != null && xmodel.startsWith("ricoh aficio mp")) || (tmodel != null && tmodel.startsWith("ricoh aficio mp")) || (zmodel != null && zmodel.startsWith("ricoh aficio mp"))) ||
		    (model.startsWith("ricoh aficio sp") || (xmodel != null && xmodel.startsWith("ricoh aficio sp")) || (tmodel != null && tmodel.startsWith("ricoh aficio sp")) || (zmodel != null && zmodel.startsWith("ricoh aficio sp")))) {
		    gmodel = ("Generic PCL 5e/PCL XL Printer").toLowerCase();
			if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (cmd.indexOf("PCL") >= 0)) sgeneric=true;		
		}
		// The colour lines also matched the rule above, so this later rule turns them to 5c.
		if ((model.startsWith("ricoh aficio mp c") || (xmodel != null && xmodel.startsWith("ricoh aficio mp c")) || (tmodel != null && tmodel.startsWith("ricoh aficio mp c")) || (zmodel != null && zmodel.startsWith("ricoh aficio mp c"))) || 
		    (model.startsWith("ricoh aficio sp c") || (xmodel != null && xmodel.startsWith("ricoh aficio sp c")) || (tmodel != null && tmodel.startsWith("ricoh aficio sp c")) || (zmodel != null && zmodel.startsWith("ricoh aficio sp c")))) {
		    gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
			if ((pdl.indexOf("application/vnd.hp-PCL") >= 0) || (cmd.indexOf("PCL") >= 0)) sgeneric=true;		
		}

		// From here, rules match by substring: one of the four names must contain both the brand
		// and the model token anywhere. "canon pixma ip90" sets gmodel to "canon pixma mp140" and
		// sgeneric to true. A token also matches inside a longer number, as "ip100" does in
		// "ip1000".
		if (((model != null && ((model.indexOf("canon") >= 0) && (model.indexOf("ip90") >= 0)))) ||
			((xmodel != null && ((xmodel.indexOf("canon") >= 0) && (xmodel.indexOf("ip90") >= 0)))) ||
			((tmodel != null && ((tmodel.indexOf("canon") >= 0) && (tmodel.indexOf("ip90") >= 0)))) ||
			((zmodel != null && ((zmodel.indexOf("canon") >= 0) && (zmodel.indexOf("ip90") >= 0))))) {
			gmodel = ("Canon PIXMA MP140").toLowerCase();
			sgeneric = true;
		}
		// ip100 and ip110 map to the same target name.
		if (((model != null && ((model.indexOf("canon") >= 0) && (model.indexOf("ip100") >= 0)))) ||
				((xmodel != null && ((xmodel.indexOf("canon") >= 0) && (xmodel.indexOf("ip100") >= 0)))) ||
				((tmodel != null && ((tmodel.indexOf("canon") >= 0) && (tmodel.indexOf("ip100") >= 0)))) ||
				((zmodel != null && ((zmodel.indexOf("canon") >= 0) && (zmodel.indexOf("ip100") >= 0))))) {
				gmodel = ("Canon PIXMA iP5000").toLowerCase();
				sgeneric = true;
		}
		if (((model != null && ((model.indexOf("canon") >= 0) && (model.indexOf("ip110") >= 0)))) ||
				((xmodel != null && ((xmodel.indexOf("canon") >= 0) && (xmodel.indexOf("ip110") >= 0)))) ||
				((tmodel != null && ((tmodel.indexOf("canon") >= 0) && (tmodel.indexOf("ip110") >= 0)))) ||
				((zmodel != null && ((zmodel.indexOf("canon") >= 0) && (zmodel.indexOf("ip110") >= 0))))) {
				gmodel = ("Canon PIXMA iP5000").toLowerCase();
				sgeneric = true;
		}
		// Epson L350, L210 and L110 map to the CX5400 name with sgeneric set.
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l350") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l210") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l110") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l350") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l210") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l110") >= 0)))) || 
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l350") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l210") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l110") >= 0)))) || 
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l350") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l210") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l110") >= 0))))) {
			gmodel = ("Epson Stylus CX5400").toLowerCase();
			sgeneric = true;
		}
		// Same target as the rule above, but sgeneric is left as it was, so it keeps whatever an
		// earlier rule set.
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l100") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l120") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l200") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l220") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l300") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l100") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l120") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l200") >= 0))) ||
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l220") >= 0))) ||
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l300") >= 0)))) || 
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l100") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l120") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l200") >= 0))) ||
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l220") >= 0))) ||
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l300") >= 0)))) ||
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l100") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l120") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l200") >= 0))) ||
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l220") >= 0))) ||
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l300") >= 0))))) {
			gmodel = ("Epson Stylus CX5400").toLowerCase();
		}
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l800") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l830") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l850") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l800") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l830") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l850") >= 0)))) ||
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l800") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l830") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l850") >= 0)))) ||
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l800") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l830") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l850") >= 0))))) {
			gmodel = ("Epson Artisan 50").toLowerCase();
			sgeneric = true;
		}
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l1300") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l1300") >= 0)))) ||
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l1300") >= 0)))) ||
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l1300") >= 0))))) {
			gmodel = ("Epson WorkForce 1100").toLowerCase();
			sgeneric = true;
		}
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l1800") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l1800") >= 0)))) ||
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l1800") >= 0)))) ||
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l1800") >= 0))))) {
			gmodel = ("Epson Stylus Photo 1400").toLowerCase();
			sgeneric = true;
		}
		// These four models take the ESC/P-R name even when the command set lacks ESCPR,
		// overriding any earlier rule.
		if (((model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l355") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l550") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l555") >= 0))) || 
			 (model != null && ((model.indexOf("epson") >= 0) && (model.indexOf("l565") >= 0)))) || 
			((xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l355") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l550") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l555") >= 0))) || 
			 (xmodel != null && ((xmodel.indexOf("epson") >= 0) && (xmodel.indexOf("l565") >= 0)))) || 
			((tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l355") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l550") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l555") >= 0))) || 
			 (tmodel != null && ((tmodel.indexOf("epson") >= 0) && (tmodel.indexOf("l565") >= 0)))) || 
			((zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l355") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l550") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l555") >= 0))) || 
			 (zmodel != null && ((zmodel.indexOf("epson") >= 0) && (zmodel.indexOf("l565") >= 0))))) {
			gmodel = ("Generic Epson ESC/P-R").toLowerCase();
			sgeneric = true;
		}

		// Needs a "kyocera" prefix on at least one name, then tests every list entry against every
		// name. A hit needs an index above zero, which a "kyocera " prefix provides.
		if (model.startsWith("kyocera") || (xmodel != null && xmodel.startsWith("kyocera")) || (tmodel != null && tmodel.startsWith("kyocera")) || (zmodel != null && zmodel.startsWith("kyocera"))) {
		    for (int i = 0; i < kyocera_pcl5e_models.length; i++) {
			    String md = kyocera_pcl5e_models[i].toLowerCase();
			    if (model.indexOf(md) > 0 || (xmodel != null && xmodel.indexOf(md) > 0) || (tmodel != null && tmodel.indexOf(md) > 0) || (zmodel != null && zmodel.indexOf(md) > 0)) {
			    	gmodel = ("Generic PCL 5e/PCL XL Printer").toLowerCase();
			    	sgeneric=true;
			    }
		    }
		    // Runs after the 5e loop, so a model listed in both ends with the 5c name; "kyocera
		    // fs-1370dn" matches "fs-1370dn" in both lists.
		    for (int i = 0; i < kyocera_pcl5c_models.length; i++) {
			    String md = kyocera_pcl5c_models[i].toLowerCase();
			    if (model.indexOf(md) > 0 || (xmodel != null && xmodel.indexOf(md) > 0) || (tmodel != null && tmodel.indexOf(md) > 0) || (zmodel != null && zmodel.indexOf(md) > 0)) {
			    	gmodel = ("Generic PCL 5c/PCL XL Printer").toLowerCase();
			    	sgeneric=true;
			    }
		    }
		}
	}

}

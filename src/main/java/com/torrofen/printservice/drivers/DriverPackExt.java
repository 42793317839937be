/*
 * Matches printers against a model catalog read from the asset printservice/<ext_drivers>.dat and
 * creates DriverEscpr or DriverIJS drivers. The constructor parses the catalog's first line into
 * execName, driverPackName, version and id. The second line is skipped, and each later line lists
 * ';'-separated model names before its first '|'. getDriverHandle derives several lowercased model
 * strings from the Printer, guesses a generic fallback entry, then scans the catalog.
 * getDriverHandlesList lists every entry for manual selection. Handle ids take the form
 * ext_drivers|version|model|lineNumber, and both getDriver overloads pick the driver class from
 * the id.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class DriverPackExt extends DriverPack {
	
	/**
	 * Kyocera models that steer a printer to the monochrome PCL generic entry when found inside
	 * its model strings. getDriverHandlesList also lists them under that entry.
	 */
	static String[] kyocera_pcl5e_models = new String[] {"TASKalfa 180", "TASKalfa 255", "TASKalfa 300i", "TASKalfa 420i", "TASKalfa 520i",
		"TASKalfa 3500i", "TASKalfa 5500i", "TASKalfa 6500i", "FS-820", "FS-1028MFP", "FS-1100", "FS-1118MFP", "FS-1120D",
		"FS-1030D", "FS-1128MFP", "FS-1300D", "FS-1320D", "FS-1370DN", "FS-2000D", "FS-4020DN", "FS-6025MFP", "FS-6525MFP",
		"CS 255", "CS 4500i", "CS 6500i", "KM-2550", "KM-2810", "KM-3530", "KM-5050"
	};
	
	/**
	 * Kyocera models that steer a printer to the color PCL generic entry. This list is checked
	 * after the 5e list, so a name in both, such as FS-1370DN, ends on 5c.
	 */
	static String[] kyocera_pcl5c_models = new String[] {"TASKalfa 250ci", "TASKalfa 300ci", "TASKalfa 400ci", "TASKalfa 3050ci", "TASKalfa 3551ci",
		"TASKalfa 4550ci", "TASKalfa 7550ci", "FS-1030MFP", "FS-1035MFP", "FS-1130MFP", "FS-1135MFP",
		"FS-1370DN", "FS-3140MFP", "FS-3640MFP", "FS-C2026MFP", "FS-C2126MFP", "FS-C2626MFP", "FS-C5015N", "FS-C5100DN", "FS-C5150DN",
		"FS-C5250DN", "FS-C5400DN", "FS-C8025MFP", "FS-C8525MFP", "CS 3050ci", "CS 3550ci"
	};

	/**
	 * Catalog asset base name, for example drv_hplip. It is also the leading part of every handle
	 * id built here and is what getDriver(String, ...) looks for.
	 */
	protected String ext_drivers;
	
	/**
	 * Default constructor
	 * @param context
	 * @param ext_drivers id of drivers in format: drv_XXX
	 */
	public DriverPackExt(Context context, String ext_drivers) {
		super(context, "", "", "", "");
		this.ext_drivers = ext_drivers;
		try {
			AssetManager am = context.getAssets();
			// Header example: "drv_escpr|3.1|abc" gives execName "drv_escpr", driverPackName
			// "escpr" (between the first '_' and the first '|'), version "3.1" (between the first
			// and last '|') and id "abc". On IOException only the trace is printed, and these four
			// fields are not set here.
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String drv = br.readLine();
			execName = drv.substring(0, drv.indexOf("|"));
			driverPackName = drv.substring(drv.indexOf("_") + 1, drv.indexOf("|"));
			version = drv.substring(drv.indexOf("|") + 1, drv.lastIndexOf("|"));
			id = drv.substring(drv.lastIndexOf("|") + 1, drv.length());
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		AssetManager am = context.getAssets();
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		// xmodel drops a trailing " series", so "epson et-2710 series" becomes "epson et-2710".
		int pos = model.indexOf(" series");
		if (pos >= 0) {
			xmodel = model.substring(0, pos).trim();
		}
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		// zmodel joins maker and model from the device-ID capabilities, taking the usb_ keys
		// first. Hewlett-Packard is shortened to hp, and the maker is not repeated when the model
		// already starts with it.
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if (zmodel != null && zmodel.length() > 0 && mdl.startsWith(zmodel)) {
					zmodel = mdl;
				} else if (zmodel != null) {
					zmodel += " " + mdl; 
				} else {
					zmodel = mdl;
				}	
			}
		}
		// genericModel names the catalog entry to fall back on. silentGeneric makes that
		// fallback's handle carry false for the generic flag.
		boolean silentGeneric = false;
		String genericModel = null;
		
		String pdl = "";
		if (printer.capabilities != null) pdl = printer.capabilities.get("pdl");
		if (pdl == null) pdl = "";
		String cmd = "";
		if (printer.capabilities != null) cmd = printer.capabilities.get("usb_CMD");
		if (cmd == null) cmd = "";
		// Guesses PCL from an advertised PCL pdl or command set, from "pcl" in any name, or from a
		// name starting with one of several brands. Because && binds tighter than ||, each brand's
		// exclusion applies only to its own term. Brother counts unless the name is QL or shows
		// HBP, "pj" or "mw"; HP counts unless pdl lists zjs; Samsung counts unless pdl lists QPDL.
		if (pdl.indexOf("application/vnd.hp-PCL") >= 0 || cmd.indexOf("PCL") >= 0 || 
				model.indexOf("pcl") >= 0 ||
				(tmodel != null && tmodel.indexOf("pcl") >= 0) ||
				(zmodel != null && zmodel.indexOf("pcl") >= 0) ||
				// not QL series, printer family only
				(model.startsWith("brother") || 
						(tmodel != null && tmodel.startsWith("brother")) ||
						(zmodel != null && zmodel.startsWith("brother"))) && !(model.startsWith("brother ql") || 
								(tmodel != null && tmodel.startsWith("brother ql")) ||
								(zmodel != null && zmodel.startsWith("brother ql"))) &&
								!(pdl.indexOf("application/vnd.brother-hbp") >= 0 || cmd.indexOf("HBP") >= 0 || model.contains("pj") || model.contains("mw")) ||
				(model.startsWith("canon mf") || 
						(tmodel != null && tmodel.startsWith("canon mf")) ||
						(zmodel != null && zmodel.startsWith("canon mf"))) ||
				(model.startsWith("canon lbp") || 
						(tmodel != null && tmodel.startsWith("canon lbp")) ||
						(zmodel != null && zmodel.startsWith("canon lbp"))) ||
				(model.startsWith("lexmark") || 
						(tmodel != null && tmodel.startsWith("lexmark")) ||
						(zmodel != null && zmodel.startsWith("lexmark"))) ||
				(model.startsWith("xerox") || 
						(tmodel != null && tmodel.startsWith("xerox")) ||
						(zmodel != null && zmodel.startsWith("xerox"))) ||
						(model.startsWith("hp") || 
								(tmodel != null && tmodel.startsWith("hp")) ||
								(zmodel != null && zmodel.startsWith("hp"))) && (pdl.indexOf("application/vnd.zeno-zjs") < 0) ||
				(model.startsWith("samsung") || 
						(tmodel != null && tmodel.startsWith("samsung")) ||
						(zmodel != null && zmodel.startsWith("samsung"))) && (pdl.indexOf("application/x-QPDL") < 0) ||
				(model.startsWith("dell") || 
						(tmodel != null && tmodel.startsWith("dell")) ||
						(zmodel != null && zmodel.startsWith("dell")))
						
				) {
			genericModel = "Generic PCL 5e/PCL XL Printer".toLowerCase();
			// The generic match is silent only when the printer itself advertises PCL.
			if (pdl.indexOf("application/vnd.hp-PCL") >= 0 || cmd.indexOf("PCL") >= 0){
				silentGeneric = true;
			}
			// indexOf(...) > 0 needs "color" after the first character, as in "hp color laserjet".
			if (model.indexOf("color") > 0 || 
					(tmodel != null && tmodel.indexOf("color") > 0) || 
					(zmodel != null && zmodel.indexOf("color") > 0) || 
					printer.capabilities != null && "T".equals(printer.capabilities.get("Color"))) {
				genericModel = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			}
			if (model.startsWith("brother") || 
					(xmodel != null && xmodel.startsWith("brother")) ||
					(tmodel != null && tmodel.startsWith("brother")) ||
					(zmodel != null && zmodel.startsWith("brother"))) {
				// mdl takes the Brother-prefixed string in priority order: model wins over xmodel,
				// xmodel over the title, and the title over zmodel.
				String mdl = zmodel;
				if (tmodel != null && tmodel.startsWith("brother")) mdl = tmodel;
				if (xmodel != null && xmodel.startsWith("brother")) mdl = xmodel;
				if (model.startsWith("brother")) mdl = model;
				// Scans back to the last digit and steps past it; a following 'c' marks color.
				// Example: in "brother hl-3170cdw" the digits end at '0' and the next char is 'c',
				// so 5c is chosen. The later "hl" test then sets silentGeneric back to true.
				for (pos = mdl.length() - 1; pos >= 0 && (mdl.charAt(pos) < '0' || mdl.charAt(pos) > '9'); pos--);
				pos++;
				if (pos < mdl.length() && "c".equalsIgnoreCase(mdl.substring(pos, pos + 1))) {
					genericModel = "Generic PCL 5c/PCL XL Printer".toLowerCase();
					silentGeneric = false;
				}
				if (mdl.toLowerCase().contains("hl")) {
					silentGeneric = true;
				}
			}
		} else if (pdl.indexOf("application/postscript") >= 0) {
			genericModel = "Generic PostScript Level 2".toLowerCase();
		}
		// Canon ir names override the earlier guess with 5e. The "canon ir c" test below runs
		// afterwards, so color variants end on 5c.
		if (model.startsWith("canon ir") || 
				(xmodel != null && xmodel.startsWith("canon ir")) ||
				(tmodel != null && tmodel.startsWith("canon ir")) ||
				(zmodel != null && zmodel.startsWith("canon ir")) ||
				model.startsWith("canon ir-adv") || 
				(xmodel != null && xmodel.startsWith("canon ir-adv")) ||
				(tmodel != null && tmodel.startsWith("canon ir-adv")) ||
				(zmodel != null && zmodel.startsWith("canon ir-adv"))) {
			genericModel = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		}
		if (model.startsWith("canon ir c") || 
				(xmodel != null && xmodel.startsWith("canon ir c")) ||
				(tmodel != null && tmodel.startsWith("canon ir c")) ||
				(zmodel != null && zmodel.startsWith("canon ir c")) ||
				model.startsWith("canon ir-adv c") || 
				(xmodel != null && xmodel.startsWith("canon ir-adv c")) ||
				(tmodel != null && tmodel.startsWith("canon ir-adv c")) ||
				(zmodel != null && zmodel.startsWith("canon ir-adv c"))) {
			genericModel = "Generic PCL 5c/PCL XL Printer".toLowerCase();
		}
		// For Kyocera, each listed model found after the first character of a name forces the
		// matching PCL entry and makes it silent. A later hit in either list overwrites an earlier
		// one.
		if (model.startsWith("kyocera") || 
				(xmodel != null && xmodel.startsWith("kyocera")) ||
				(tmodel != null && tmodel.startsWith("kyocera")) ||
				(zmodel != null && zmodel.startsWith("kyocera"))) {
			for (int i=0; i<kyocera_pcl5e_models.length; i++) {
				String kyoceraModel = kyocera_pcl5e_models[i].toLowerCase();
				if (model.indexOf(kyoceraModel) > 0 || 
						(xmodel != null && xmodel.indexOf(kyoceraModel) > 0) || 
						(tmodel != null && tmodel.indexOf(kyoceraModel) > 0) || 
						(zmodel != null && zmodel.indexOf(kyoceraModel) > 0)) {
					genericModel = "Generic PCL 5e/PCL XL Printer".toLowerCase();
					silentGeneric = true;
				}					
			}
			
			for (int i=0; i<kyocera_pcl5c_models.length; i++) {
				String kyoceraModel = kyocera_pcl5c_models[i].toLowerCase();
				if (model.indexOf(kyoceraModel) > 0 || 
						(xmodel != null && xmodel.indexOf(kyoceraModel) > 0) || 
						(tmodel != null && tmodel.indexOf(kyoceraModel) > 0) || 
						(zmodel != null && zmodel.indexOf(kyoceraModel) > 0)) {
					genericModel = "Generic PCL 5c/PCL XL Printer".toLowerCase();
					silentGeneric = true;
				}					
			}
		}
		
		String canon = "canon";
		String ip90 = "ip90";
		String ip100 = "ip100";
		// Canon ip90 and ip100 names are sent to the "canon pixma ip5000" catalog entry,
		// overriding every earlier guess.
		if ((model != null && model.indexOf(canon) >= 0 && (model.indexOf(ip100) >= 0 || model.indexOf(ip90) >= 0)) ||
				(xmodel != null && xmodel.indexOf(canon) >= 0 && (xmodel.indexOf(ip100) >= 0 || xmodel.indexOf(ip90) >= 0)) ||
				(tmodel != null && tmodel.indexOf(canon) >= 0 && (tmodel.indexOf(ip100) >= 0 || tmodel.indexOf(ip90) >= 0)) ||
				(zmodel != null && zmodel.indexOf(canon) >= 0 && (zmodel.indexOf(ip100) >= 0 || zmodel.indexOf(ip90) >= 0))
				) {
			genericModel = ("Canon PIXMA iP5000").toLowerCase();
		}
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		// lineNum counts the lines read, so the first model line is 3. This matches
		// getDriverHandlesList, so both methods build the same ids.
		int lineNum = 0;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String line = br.readLine();
			lineNum++;
			line = br.readLine();
			lineNum++;
			boolean exactFound = false;
			int result = DRIVERHANDLE_NOT_FOUND;
			// The scan stops at end of file or at the first empty line. After an exact match, the
			// remaining lines are only counted.
			while ((line = br.readLine()) != null && line.length() > 0) {
				lineNum++;
				if (exactFound) {
					continue;
				}
				String mdls = line.substring(0, line.indexOf("|"));
				int start = -1;
				int end = -1;
				String mdl = null;
				String lastModel = null;
				// Splits the names before '|' on ';'. A name starting with '*' is a suffix of the
				// last full name, so "canon pixma ip4000;*r" yields "canon pixma ip4000" and
				// "canon pixma ip4000 r".
				do {
					start = end + 1;
					end = mdls.indexOf(";", start);
					if (end < 0) {
						mdl =  mdls.substring(start);
					} else {
						mdl =  mdls.substring(start, end);
					}
					mdl = mdl.toLowerCase();
					if (mdl.startsWith("*")) {
						mdl = lastModel + " " + mdl.substring(1);
					} else {
						lastModel = mdl;
					}
					// An exact model match goes to the front of the list and stops the scan of
					// this line and all later ones.
					if (mdl.equalsIgnoreCase(model)) {
						result = DRIVERHANDLE_FOUND;
			        		DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
			        		list.add(0, driverHandle);
						exactFound = true;
						break;
					} else if (mdl.equalsIgnoreCase(xmodel)) {
						result = DRIVERHANDLE_FOUND;
			        		DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
			        		list.add(driverHandle);
					} else if (result < DRIVERHANDLE_FOUND && (mdl.equalsIgnoreCase(tmodel) || mdl.equalsIgnoreCase(zmodel))) {
						result = DRIVERHANDLE_FOUND;
			        		DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
			        		list.add(driverHandle);						
					} else if (result == DRIVERHANDLE_NOT_FOUND && mdl.equalsIgnoreCase(genericModel)) {
						if (silentGeneric) {
							result = DRIVERHANDLE_FOUND_GENERIC_SILENT;
						} else {
							result = DRIVERHANDLE_FOUND_GENERIC;
						}
			        		DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
			        		list.add(driverHandle);
					}
					// special handling for Canon models
					if (mdl.startsWith("canon pixma ")) {
						mdls += ";canon inkjet " + mdl.substring(12) + ";canon " + mdl.substring(12);
						end = mdls.indexOf(";", start);
					} else if (mdl.startsWith("canon pixus ")) {
						mdls += ";canon pixma " + mdl.substring(12);
						end = mdls.indexOf(";", start);
					}
				} while (end != -1);
			}
			br.close();
			// Any non-generic handle in the list counts as a real match, which blocks the Epson
			// fallback below.
			if (result != DRIVERHANDLE_FOUND) {
				for (DriverHandle item : list) {
					if (!item.isGeneric()) result = DRIVERHANDLE_FOUND;
				}
			}
			// For the escpr catalog only, an unmatched Epson L printer gets a handle flagged
			// generic. Its id carries no version or line number.
			if (result == DRIVERHANDLE_NOT_FOUND && "drv_escpr".equals(ext_drivers) && (
					model.startsWith("epson l") 
					|| (tmodel != null && tmodel.startsWith("epson l")) 
					|| (zmodel != null && zmodel.startsWith("epson l")))) {
				int i = DRIVERHANDLE_FOUND_GENERIC;
				String mdl = zmodel;
				if ((tmodel != null && tmodel.startsWith("epson l"))) mdl = tmodel;
				if (model.startsWith("epson l")) mdl = model;
        			DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + mdl, mdl, true, this);
        			list.add(driverHandle);	
			}
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		AssetManager am = context.getAssets();
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		// Starts at 2 and is incremented before use, so ids carry the same line numbers as in
		// getDriverHandle.
		int lineNum = 2;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String line = br.readLine();
			line = br.readLine();
			while ((line = br.readLine()) != null && line.length() > 0) {
				lineNum++;
				String mdls = line.substring(0, line.indexOf("|"));
				int start = -1;
				int end = -1;
				do {
					start = end + 1;
					end = mdls.indexOf(";", start);
					String mdl;
					if (end < 0) {
						mdl = mdls.substring(start);
					} else {
						mdl = mdls.substring(start, end);
					}
					
					// Suffix entries starting with '*' are not listed, and names keep their
					// catalog case.
					if (!mdl.startsWith("*")) {
			        		DriverHandle driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, false, this);
			        		list.add(driverHandle);
			        		
			        		// Under each generic PCL entry, every Kyocera model from the matching
			        		// array is added with that entry's id and flagged true.
			        		if ("Generic PCL 5e/PCL XL".equals(mdl)) {
			        			for (int i=0; i<kyocera_pcl5e_models.length; i++) {
			        				DriverHandle driverHandleKyocera = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), ("Kyocera " + kyocera_pcl5e_models[i]), true, this);
			        				list.add(driverHandleKyocera);
			        			}
			        		} else if ("Generic PCL 5c/PCL XL".equals(mdl)) {
			        			for (int i=0; i<kyocera_pcl5c_models.length; i++) {
			        				DriverHandle driverHandleKyocera = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), ("Kyocera " + kyocera_pcl5c_models[i]), true, this);
			        				list.add(driverHandleKyocera);
			        			}
			        		}
					}
				} while (end != -1);
			}
			br.close();
			return list;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		// Ids containing "drv_escpr" get DriverEscpr; every other id gets DriverIJS.
		if (driverHandle.getPrinterId().contains("drv_escpr")) {
			return new DriverEscpr(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		} else {
			return new DriverIJS(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		}
	}
	
	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		
		// An id that does not contain this pack's ext_drivers belongs to another pack and yields
		// null.
		if (driverId.contains(ext_drivers)) {
			if (driverId.contains("drv_escpr")) {
				return new DriverEscpr(driverId, printerName, transport, context);						
			} else {
				return new DriverIJS(driverId, printerName, transport, context);
			}
		} else {
			return null;
		}
	}
}

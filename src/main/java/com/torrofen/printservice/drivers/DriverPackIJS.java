/*
 * Driver pack whose catalogue is the text asset printservice/<ijs_drivers>.dat, read afresh on
 * each query. The constructor takes the exec name, pack name, version and id from the first line.
 * getDriverHandle matches a printer against the model lists on the data lines, and
 * getDriverHandlesList lists every named model. Handle ids start with ijs_drivers, which
 * getDriver(String, ...) checks before building a DriverIJS.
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
import java.util.Collections;
import java.util.List;

public abstract class DriverPackIJS extends DriverPack {
	
	private Context context;
	
	protected String ijs_drivers;
	
	public DriverPackIJS(Context context, String ijs_drivers) {
		this.context = context;
		this.ijs_drivers = ijs_drivers;
		
		try {
			AssetManager assetManager = context.getAssets();
			BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + ijs_drivers + ".dat")), 8 * 1024);
			// The header is split on '|': for 'ijs_foo|2.1|abc', execName is 'ijs_foo',
			// driverPackName is 'foo' (the text after the first '_'), version is '2.1' (everything
			// between the first and last '|') and id is 'abc'. On IOException none of these are
			// set here.
			String line = br.readLine();
			execName = line.substring(0, line.indexOf("|"));
			driverPackName = line.substring(line.indexOf("_") + 1, line.indexOf("|"));
			version = line.substring(line.indexOf("|") + 1, line.lastIndexOf("|"));
			id = line.substring(line.lastIndexOf("|") + 1, line.length());
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		AssetManager assetManager = context.getAssets();
		
		// Up to five lower-cased names are compared with catalogue entries: model, xmodel (model
		// before ' series'), tmodel (the title), zmodel (maker plus model from the capabilities)
		// and gmodel (a generic fallback).
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		int ii = model.indexOf(" series");
		if (ii >= 0)
			xmodel = model.substring(0, ii).trim();
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;

		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null)
				mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null)
				mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard"))
					mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				// The maker is prefixed only when MDL does not already start with it. MFG
				// 'Hewlett-Packard' with MDL 'LaserJet 1020' gives 'hp laserjet 1020', and MDL 'HP
				// LaserJet 1020' gives the same name directly.
				if (zmodel != null && (zmodel.length() <= 0 || !mdl.startsWith(zmodel)))
					zmodel = zmodel + " " + mdl;
				else
					zmodel = mdl;
			}
		}
		
		String gmodel = null;
		String pdl = printer.capabilities != null ? printer.capabilities.get("pdl") : null;
		if (pdl == null)
			pdl = "";
		String cmd = printer.capabilities != null ? printer.capabilities.get("usb_CMD") : null;
		if (cmd == null)
			cmd = "";
		// PostScript wins. Otherwise a PCL generic is chosen when pdl or usb_CMD lists PCL, or
		// when the printer is a Brother, Lexmark, HP or Samsung without its vendor language in
		// pdl. Brother also needs no HBP and no 'pj' or 'mw' in the model. A Dell qualifies when
		// 'laser' appears in its name.
		if (pdl.indexOf("application/postscript") >= 0) {
			gmodel = "Generic PostScript Level 2".toLowerCase();
		} else
		if (pdl.indexOf("application/vnd.hp-PCL") >= 0 || cmd.indexOf("PCL") >= 0 || 
				((model.startsWith("brother") || 
						tmodel != null && tmodel.startsWith("brother") || 
						zmodel != null && zmodel.startsWith("brother")) && 
						pdl.indexOf("application/vnd.brother-hbp") < 0 && 
						cmd.indexOf("HBP") < 0 && 
						!model.contains("pj") && 
						!model.contains("mw")) || 
				((model.startsWith("lexmark") || 
						tmodel != null && tmodel.startsWith("lexmark") || 
						zmodel != null && zmodel.startsWith("lexmark")) && 
						pdl.indexOf("application/vnd.lxk") < 0) || 
				((model.startsWith("hp") || 
						tmodel != null && tmodel.startsWith("hp") || 
						zmodel != null && zmodel.startsWith("hp")) && 
						pdl.indexOf("application/vnd.zeno-zjs") < 0) || 
				((model.startsWith("samsung") || 
						tmodel != null && tmodel.startsWith("samsung") || 
						zmodel != null && zmodel.startsWith("samsung")) && 
						pdl.indexOf("application/x-QPDL") < 0) 
				||
				((model.startsWith("dell") || 
						tmodel != null && tmodel.startsWith("dell") || 
						zmodel != null && zmodel.startsWith("dell")) && 
						(model.indexOf("laser") > 0 || 
								tmodel != null && tmodel.indexOf("laser") > 0 || 
								zmodel != null && zmodel.indexOf("laser") > 0)))
		{
			// indexOf > 0 needs 'color' after the first character, so 'hp color laserjet' picks
			// PCL 5c.
			if (model.indexOf("color") > 0 || tmodel != null && tmodel.indexOf("color") > 0 || zmodel != null && zmodel.indexOf("color") > 0)
				gmodel = "Generic PCL 5c/PCL XL Printer".toLowerCase();
			else
				gmodel = "Generic PCL 5e/PCL XL Printer".toLowerCase();
		}
		
		
		// These overrides map the named models onto another catalogue entry, replacing any generic
		// choice made above.
		if (model != null && model.indexOf("officejet 150 mobile") > 0 || xmodel != null && xmodel.indexOf("officejet 150 mobile") > 0 || tmodel != null && tmodel.indexOf("officejet 150 mobile") > 0 || zmodel != null && zmodel.indexOf("officejet 150 mobile") > 0) 
			gmodel = "HP OfficeJet 100 Mobile l411".toLowerCase();
		if (model != null && model.indexOf("canon") >= 0 && (model.indexOf("ip100") >= 0 || model.indexOf("ip90") >= 0) ||
				xmodel != null && xmodel.indexOf("canon") >= 0 && (xmodel.indexOf("ip100") >= 0 || xmodel.indexOf("ip90") >= 0)||
				tmodel != null && tmodel.indexOf("canon") >= 0 && (tmodel.indexOf("ip100") >= 0 || tmodel.indexOf("ip90") >= 0)||
				zmodel != null && zmodel.indexOf("canon") >= 0 && (zmodel.indexOf("ip100") >= 0 || zmodel.indexOf("ip90") >= 0))
			gmodel = "Canon PIXMA iP5000".toLowerCase();
		
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		
		int result = DRIVERHANDLE_NOT_FOUND;
		int lineNum = 0;
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + ijs_drivers + ".dat")), 8 * 1024);
			// The first two lines are headers. lineNum holds the 1-based line number, so each
			// handle records the catalogue line it came from.
			String line = br.readLine();
			lineNum++;
			line = br.readLine();
			lineNum++;
			boolean notgeneric = false;
			// Reading ends at end of file or at the first empty line. Once an exact model or
			// xmodel match sets notgeneric, later lines are still read but no longer examined.
			while ((line = br.readLine()) != null && line.length() > 0) {
				lineNum++;
				if (!notgeneric) {
					int pos0 = line.indexOf("|");
					int pos1 = line.indexOf("|", pos0 + 1);
					// The second '|'-delimited field holds ';'-separated names. An entry starting
					// with '*' is a suffix for the last full name, so 'Canon;*iP100' yields
					// 'canon' and 'canon ip100'.
					String mdls = line.substring(pos0 + 1, pos1);
					pos1 = -1;
					String mdlId = null;
					do {
						pos0 = pos1 + 1;
						pos1 = mdls.indexOf(";", pos0);
						String mdlt = null;
						if (pos1 < 0)
							mdlt = mdls.substring(pos0);
						else
							mdlt = mdls.substring(pos0, pos1);
						String mdl = mdlt.toLowerCase();
						if (mdl.startsWith("*")) {
							mdl = mdlId + " " + mdl.substring(1);
						} else {
							mdlId = mdl;
						}
						// An exact model or xmodel match always adds a handle and stops the
						// search. A title or zmodel match is taken only until result reaches
						// DRIVERHANDLE_FOUND, so only the first one is kept. The generic name is
						// taken only while nothing has matched, and its handle is the one flagged
						// generic.
						if (mdl.equalsIgnoreCase(model) || mdl.equalsIgnoreCase(xmodel)) {
							notgeneric = true;
							result = DRIVERHANDLE_FOUND;
							DriverHandle driverHandle = new DriverHandle(ijs_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), getId() + "|" + version + "|" + mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
							list.add(driverHandle);
							break;
						} else if (result < DRIVERHANDLE_FOUND && (mdl.equalsIgnoreCase(tmodel) || mdl.equalsIgnoreCase(zmodel))) {
							result = DRIVERHANDLE_FOUND;
							DriverHandle driverHandle = new DriverHandle(ijs_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), getId() + "|" + version + "|" + mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
							list.add(driverHandle);
						} else if (result == DRIVERHANDLE_NOT_FOUND && mdl.equalsIgnoreCase(gmodel)) {
							result = DRIVERHANDLE_FOUND_GENERIC;
							DriverHandle driverHandle = new DriverHandle(ijs_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), getId() + "|" + version + "|" + mdl, result == DRIVERHANDLE_FOUND_GENERIC, this);
							list.add(driverHandle);
						}
						// "canon pixma xxx" is also matched as "canon xxx"
						if (mdl.startsWith("canon pixma ")) {
							// Appending the alias and recomputing pos1 keeps the loop running to
							// the new entry. For example, 'canon pixma mg3600' adds ';canon
							// mg3600', which does not itself start with 'canon pixma ', so no
							// further alias follows.
							mdls = mdls + ";canon " + mdl.substring(12);
							pos1 = mdls.indexOf(";", pos0);
						}
					} while (pos1 != -1);
				}
			}
			br.close();
			if (result != DRIVERHANDLE_FOUND) {
				for (DriverHandle dh : list) {
					if (!dh.isGeneric()) {
						result = DRIVERHANDLE_FOUND;
						break;
					}
				}
			}
			// The order comes from DriverHandle's own comparison. If an IOException occurs
			// mid-read, the handles already collected are returned.
			Collections.sort(list);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		AssetManager assetManager = context.getAssets();
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		// Starts at 2 because the two header lines are skipped, so the first data line is numbered
		// 3, as in getDriverHandle.
		int lineNum = 2;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + ijs_drivers + ".dat")), 8 * 1024);
			String line = br.readLine();
			line = br.readLine();
			while ((line = br.readLine()) != null && line.length() > 0) {
				lineNum++;
				int pos0 = line.indexOf("|");
				int pos1 = line.indexOf("|", pos0 + 1);
				String mdls = line.substring(pos0 + 1, pos1);
				pos1 = -1;
				do {
					pos0 = pos1 + 1;
					pos1 = mdls.indexOf(";", pos0);
					String mdlt = null;
					if (pos1 < 0)
						mdlt = mdls.substring(pos0);
					else
						mdlt = mdls.substring(pos0, pos1);
					// Only full names are listed, in their original case and never marked generic.
					// '*' suffixes and Canon PIXMA aliases are not expanded here.
					if (!mdlt.startsWith("*")) {
						DriverHandle driverHandle = new DriverHandle(ijs_drivers + "|" + version + "|" + mdlt + "|" + Integer.toString(lineNum), mdlt, false, this);
						list.add(driverHandle);
					}
				} while (pos1 != -1);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		DriverIJS driver = new DriverIJS(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		return driver;
	}
	
	@Override
	public Driver getDriver(String driverId, String printerId, Transport transport) {
		// Handle ids made by this pack begin with ijs_drivers, so this substring test accepts
		// them; any other id gets null.
		if (driverId.contains(ijs_drivers)) {
			DriverIJS driver = new DriverIJS(driverId, printerId, transport, context);
			return driver;
		}
		return null;
	}

}

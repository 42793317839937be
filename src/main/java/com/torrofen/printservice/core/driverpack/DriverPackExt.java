/*
 * Matches printers against a model list stored as the text asset printservice/<ext_drivers>.dat,
 * and creates drivers for the matches. The constructor takes the pack's exec name, pack name,
 * version and id from the asset's first line. The second line is skipped. Every later line, up to
 * the first empty one, lists ';'-separated model names before its first '|'. getDriverHandle and
 * getDriverHandlesList each reopen the asset and number model lines from 3, so both build the same
 * handle id, ext_drivers|version|name|line. The getDriver methods then pick DriverEscpr,
 * DriverSplix or DriverIJS by the pack name inside that id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverEscpr;
import com.torrofen.printservice.core.driver.DriverIJS;
import com.torrofen.printservice.core.driver.DriverSplix;
import com.torrofen.printservice.core.transport.Transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * DriverPack for external driver packs described by an asset list
 */
public abstract class DriverPackExt extends DriverPack {
	
	/** External driver pack name */		
	protected String ext_drivers;	
	
	public DriverPackExt(Context context, String ext_drivers) {

		super(context, "", "", "", "");		
		this.ext_drivers = ext_drivers;		

		try {
			AssetManager am = context.getAssets();
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String drv = br.readLine();			
			// The first line needs at least two '|' characters. For a line like "abc_def|1.0|xyz",
			// execName is "abc_def", driverPackName "def", version "1.0" and id "xyz".
			execName = drv.substring(0, drv.indexOf("|"));
			driverPackName = drv.substring(drv.indexOf("_")+1, drv.indexOf("|"));
			version = drv.substring(drv.indexOf("|")+1, drv.lastIndexOf("|"));
			id = drv.substring(drv.lastIndexOf("|")+1, drv.length());				
			br.close();
		} catch (IOException e) {
			// If the asset cannot be read, the stack trace is printed and the four fields stay as
			// they were before the read.
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Get driver handle by Printer
	 * @param printer Printer
	 * @return driver handle
	 */	
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		AssetManager am = context.getAssets();
		// The loop below compares each list name against model, xmodel, tmodel, zmodel and gmodel,
		// which are read after fillModels(printer).
		fillModels(printer);
		char[] cb = new char[1024];
		String mdls,mdl;
		int p,k,l,a,b,z;
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;
		int lineNum = 0;
 		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String ln;
			String mdl1;
			StringBuffer sb;
			boolean xfl = false;
			// The two header lines are counted but not matched, so the first model line gets
			// number 3, the same as in getDriverHandlesList.
			lineNum++;
			ln=br.readLine();
			lineNum++;
			ln=br.readLine();
			int res = DRIVERHANDLE_NOT_FOUND;
			while ((ln=br.readLine()) != null && ln.length()>0 ) {
				lineNum++;
				// Once a line's first name has matched model or xmodel, later lines are still read
				// to keep the count, but nothing more is matched.
				if (xfl) continue;
				a = ln.indexOf("|");
				mdls = ln.substring(0,a);
				// These two Canon entries also match an R variant, which is appended as an extra
				// name.
				if (mdls.startsWith("Canon")&&mdls.endsWith("MP600")) mdls+=";Canon PIXMA MP600R";
				if (mdls.startsWith("Canon")&&mdls.endsWith("iP5200")) mdls+=";Canon PIXMA iP5200R";
				b=-1;
				// words of the previous model name, substituted for '*' placeholders
				String lmd[] = null;
				do {
					a = b + 1;
					b = mdls.indexOf(";",a);
					if (b<0) mdl = mdls.substring(a);
					else mdl = mdls.substring(a,b);
					mdl = mdl.toLowerCase();
					z=mdl.length();
					mdl.getChars(0, z, cb, 0);
					l=0; 
					sb = new StringBuffer(1024);
					// Each '*' takes the word at the same position in the previous expanded name,
					// and a space closes a word. After "canon pixma mp600", the entry "**ip5200"
					// expands to "canon pixma ip5200" and "canon *mp610" to "canon pixma mp610".
					for (k=0, p=0; k<z ; k++) {
						if (cb[k]=='*') {
							if (k-l>0) { sb.append(' ').append(cb, l, k-l); p++; }
							sb.append(' ').append(lmd[p]); p++;
							l=k+1;
						} 
						else if (cb[k]==' ') {
							sb.append(' ').append(cb, l, k-l); p++;
							l=k+1;
						}
					}
					if (k-l>0) sb.append(' ').append(cb, l, k-l);
					mdl1 = sb.toString().trim();
					lmd = mdl1.split(" ");
					// A model or xmodel match is exact. A model match goes to the front of the
					// list, and a match on a line's first name ends the search.
					if (mdl1.equalsIgnoreCase(model) || mdl1.equalsIgnoreCase(xmodel)) {
                        res=DRIVERHANDLE_FOUND;
                        driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl1 + "|" + Integer.toString(lineNum), mdl1, res == DRIVERHANDLE_FOUND_GENERIC, this);
                        if (mdl1.equalsIgnoreCase(model)) {
                            list.add(0, driverHandle);
                        } else {
                            list.add(driverHandle);
                        }
                        if (a == 0) {
                            xfl = true;
                            break;
                        }
					} else if (res < DRIVERHANDLE_FOUND && (mdl1.equalsIgnoreCase(tmodel) || mdl1.equalsIgnoreCase(zmodel))) {
						res=DRIVERHANDLE_FOUND;
						driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl1 + "|" + Integer.toString(lineNum), mdl1, res == DRIVERHANDLE_FOUND_GENERIC, this);
						list.add(driverHandle);
					} else if (res == DRIVERHANDLE_NOT_FOUND && mdl1.equalsIgnoreCase(gmodel)) {
						if (sgeneric) res = DRIVERHANDLE_FOUND_GENERIC_SILENT;
						else res = DRIVERHANDLE_FOUND_GENERIC;
						driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl1 + "|" + Integer.toString(lineNum), mdl1, res == DRIVERHANDLE_FOUND_GENERIC, this);
						list.add(driverHandle);
					}
					// A PIXMA name also tries the "canon inkjet" and bare "canon" forms, and a
					// PIXUS name tries its PIXMA form, which is expanded again. For example,
					// "canon pixus mp600" leads on to "canon inkjet mp600" and "canon mp600".
					// Re-finding b keeps the loop going when the current name was the last one.
					if (mdl1.startsWith("canon pixma ")) {
						mdls += ";canon inkjet " + mdl1.substring(12);
						mdls += ";canon " + mdl1.substring(12);
						b = mdls.indexOf(";",a);
					} else
					if (mdl1.startsWith("canon pixus ")) {
						mdls += ";canon pixma " + mdl1.substring(12);
						b = mdls.indexOf(";",a);
					}
				} while (b!=-1);
			}
			br.close();
			// If the final result is not FOUND, any non-generic handle already in the list still
			// counts as found.
			if (res != DRIVERHANDLE_FOUND) {
				for (DriverHandle handle : list) {
					if (!handle.isGeneric()) res = DRIVERHANDLE_FOUND;
				}
			}
 			// With drv_escpr and no match, a name beginning "epson l" still gets a generic handle.
 			// model wins over tmodel, which wins over zmodel, and this handle's id has no version
 			// or line number.
 			if (res == DRIVERHANDLE_NOT_FOUND && "drv_escpr".equals(ext_drivers) && 
					(model.startsWith("epson l") || (tmodel != null && tmodel.startsWith("epson l")) || (zmodel != null && zmodel.startsWith("epson l")))) {
 				res = DRIVERHANDLE_FOUND_GENERIC;
 				mdl = zmodel;
 				if (tmodel != null && tmodel.startsWith("epson l")) mdl = tmodel;
 				if (model.startsWith("epson l")) mdl = model;
 				driverHandle = new DriverHandle(ext_drivers + "|" + mdl, mdl, true, this);
		        list.add(driverHandle);
 			}
		} catch (IOException e) {
			// On a read error, the handles collected so far are returned.
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Get driver handles list
	 * @return driver handle list
	 */
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		AssetManager am = context.getAssets();
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;
		// Starts at 2 so that the first model line is numbered 3, matching getDriverHandle.
		int lineNum = 2;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/" + ext_drivers + ".dat")), 8192);
			String ln;
			ln = br.readLine();
			ln = br.readLine();
			while ((ln = br.readLine()) != null && ln.length()>0 ) {
				lineNum++;
				int a = ln.indexOf("|");
				String mdls = ln.substring(0,a);
				int b=-1;
				do {
					a = b + 1;
					b = mdls.indexOf(";",a);
					String mdl;
					if (b<0) mdl = mdls.substring(a);
					else mdl = mdls.substring(a,b);
					// Names starting with '*' are left out because they are not expanded here.
					// continue jumps to the while test, so the next name on the line is still
					// processed.
					if (mdl.startsWith("*")) continue;
					// Names keep their spelling from the asset here, with no lowercasing and no
					// Canon aliases.
					driverHandle = new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), mdl, false, this);
					list.add(driverHandle);
					// Each generic PCL entry also lists every Kyocera model from DriverPack,
					// marked generic and sharing that entry's id.
					if ("Generic PCL 5e/PCL XL".equals(mdl)) {
						for (int i=0; i<DriverPack.kyocera_pcl5e_models.length; i++) {
							driverHandle=new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), "Kyocera " + DriverPack.kyocera_pcl5e_models[i],true, this);
							list.add(driverHandle);
							}							
					} else
					if ("Generic PCL 5c/PCL XL".equals(mdl)) {
						for (int i=0; i<DriverPack.kyocera_pcl5c_models.length; i++) {
							driverHandle=new DriverHandle(ext_drivers + "|" + version + "|" + mdl + "|" + Integer.toString(lineNum), "Kyocera " + DriverPack.kyocera_pcl5c_models[i],true, this);
							list.add(driverHandle);
							}							
					}
				} while (b!=-1);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Get driver
	 * @param driverHandle DriverHandle
	 * @param transport Transport
	 * @return Driver
	 */
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		// The driver is chosen by the pack name the id contains. Anything other than drv_escpr or
		// drv_splix, such as drv_gutenprint or drv_hplip, goes to DriverIJS.
		if(driverHandle.getPrinterId().contains("drv_escpr")) {
			return new DriverEscpr(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		} else if(driverHandle.getPrinterId().contains("drv_splix")) {
			return new DriverSplix(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		} else {
			return new DriverIJS(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
		}
	}
	
	
	/**
	 * Get driver
	 * @param driverId Driver Id
	 * @param printerName Printer name
	 * @param transport Transport
	 * @return Driver
	 */	
	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Ids from another pack return null, so the caller can try other packs.
		if (driverId.contains(ext_drivers)) { 
			if(driverId.contains("drv_escpr")) {
				return new DriverEscpr(driverId, printerName, transport, context);
			} else if(driverId.contains("drv_splix")) {
				return new DriverSplix(driverId, printerName, transport, context);
			} else {
				return new DriverIJS(driverId, printerName, transport, context);
			}
		}
		return null;
	}

}

/*
 * Builds printer catalogues and drivers from a text asset named after the driver plus ".dat". The
 * constructor reads the file's first line into the label, ID, connection type and printer name.
 * getPrinters lists every model on the lines after the two header lines, while getPrintersFor
 * rescans those lines and keeps only models that match the given printer. Entries carry device IDs
 * such as asset|connection|model|lineNumber, and the create methods pick the driver class from the
 * asset name inside that ID.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printservice.core.driver.DatPrinterDriver;
import com.torrofen.printservice.core.driver.DriverIJS;
import com.torrofen.printservice.core.driver.HplipDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class ExternalDriverBase extends PrinterDriverResolver {
	
	/**
	 * Base name of the catalogue asset. It is the first field of every device ID built here and
	 * the key that createDriverByName checks IDs against.
	 */
	protected String assetName;
	
	public ExternalDriverBase(Context context, String assetName) {
		super(context, "", "", "", "");
		
		this.assetName = assetName;
		
		try {
			AssetManager assets = context.getAssets();
			BufferedReader dis = new BufferedReader(new InputStreamReader(assets.open(assetName + ".dat")), 8192);
			
			String descr = dis.readLine();
			
			// The header is split on its first and last '|'. For a made-up header
			// "drv_abc|net|Name" this gives deviceLabel "drv_abc", deviceId "abc" (the text after
			// the first '_'), connectionType "net" and printerName "Name".
			deviceLabel = descr.substring(0, descr.indexOf("|"));
			deviceId = descr.substring(descr.indexOf("_") + 1, descr.indexOf("|"));
			connectionType = descr.substring(descr.indexOf("|") + 1, descr.lastIndexOf("|"));
			printerName = descr.substring(descr.lastIndexOf("|") + 1, descr.length());
			
			dis.close();
			
		} catch (IOException e) {
			// On a read failure the stack trace is printed and these fields keep whatever the base
			// constructor set.
			e.printStackTrace();
		}
	}
	
	
    @Override
	public List<DiscoveredPrinter> getPrinters() {
		
		AssetManager assets = context.getAssets();
		
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		
		try {						
			BufferedReader dis = new BufferedReader(new InputStreamReader(assets.open(assetName + ".dat")), 8192);
			
			// skip the two header lines
			dis.readLine();
			dis.readLine();
			// Lines are counted from one, so the first model line gets number 3. That number ends
			// each device ID and ties the entry to its line.
			int line = 2;
			String descr = dis.readLine();
			
			while ((descr != null) && (descr.length() > 0)) {
				line++;
				// Only the text before the first '|' holds names, and several names on one line
				// are separated by ';'. If a line mentions "mobile" in any case, all entries from
				// that line are selected.
				String model = descr.substring(0, descr.indexOf("|"));
				boolean preferred = model.toLowerCase().contains("mobile");
				
				int space = -1;
				do {
					int titleStart = space + 1;
					space = model.indexOf(";", titleStart);
					String title;
					if (space < 0) {
						title = model.substring(titleStart);
					} else {
						title = model.substring(titleStart, space);
					}
					if (!title.startsWith("*")) {
						DiscoveredPrinter printer = new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), title, false, this);
						printer.setSelected(preferred);
						result.add(printer);
						
						if ("Generic PCL 5e/PCL XL Printer".equals(title)) {
							// Each Kyocera model reuses the generic PCL 5e entry's device ID, so
							// it gets that entry's driver and line. The colour list below does the
							// same for PCL 5c.
							for (int ii = 0; ii < kyoceraModels.length; ii++) {
								DiscoveredPrinter printer1 = new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), "Kyocera " + kyoceraModels[ii], true, this);
								printer1.setSelected(preferred);
								result.add(printer1);
							}
						}
						if ("Generic PCL 5c/PCL XL Printer".equals(title)) {
							for (int ii = 0; ii < kyoceraColorModels.length; ii++) {
								DiscoveredPrinter printer1 = new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), "Kyocera " + kyoceraColorModels[ii], true, this);
								printer1.setSelected(preferred);
								result.add(printer1);
							}
						}
					}
				} while (space != -1);
				
				descr = dis.readLine();
			}
			
			dis.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// knownDrivers entries whose driverFile names this asset, ignoring case, are appended
		// after the file's models. Their IDs end with the entry's description and carry no line
		// number.
		for (int j = 0; j < knownDrivers.length; j++) {
			DriverEntry driver = knownDrivers[j]; 
			if (driver.driverFile.equalsIgnoreCase(assetName)) {
				result.add(new DiscoveredPrinter(assetName + "|" + connectionType + "|" + driver.description, driver.manufacturer + " " + driver.model, true, this));
			}
		}
		
		return result;
		
	}
	
	
    @Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		AssetManager assets = context.getAssets();
		// The comparisons below read fullName, shortName, description, manufacturer, driverName
		// and exactMatch from the base. matchPrinter is given this printer before any of them is
		// used.
		matchPrinter(printer);
		char[] buffer = new char[1024];
		
		List<DiscoveredPrinter> result = new ArrayList<DiscoveredPrinter>();
		
		try {			
			
			BufferedReader dis = new BufferedReader(new InputStreamReader(assets.open(assetName + ".dat")), 8192);
			
			// skip the two header lines
			dis.readLine();
			dis.readLine();
			
			int line = 2;
			int matched = typeNone;
			// Set once a name matching fullName or shortName is the first name on its line. Later
			// lines are still read but are no longer examined.
			boolean isGeneric = false;
			String descr = dis.readLine();
			while ((descr != null) && (descr.length() > 0)) {
				line++;
				if (!isGeneric) {
					String model = descr.substring(0, descr.indexOf("|"));
					
					// additional names for some models
					if (model.startsWith("Canon") && model.contains("MP600")) model += ";Canon PIXMA MP600R";
					if (model.startsWith("Canon") && model.contains("iP5200")) model += ";Canon PIXMA iP5200R";
					if (model.startsWith("HP") && model.contains("p 1102w")) model += ";HP LaserJet Professional p1102w";
					
					int space = -1;
					String[] modelParts = null;
					do {
						int titleStart = space + 1;
						space = model.indexOf(";", titleStart);
						String title;
						if (space < 0) {
							title = model.substring(titleStart);
						} else {
							title = model.substring(titleStart, space);
						}
						title = title.toLowerCase();
						int length = title.length();
						title.getChars(0, length, buffer, 0);
						
						// each '*' is replaced by the word at the same position in the previous name
						StringBuffer buf = new StringBuffer(1024);
						int item = 0;
						int start = 0;
						int i;
						// Trace: after "canon pixma mp600", the name "**mp610" copies parts 0 and
						// 1 for the two stars and then appends the rest, giving "canon pixma
						// mp610". A space also moves the word index forward.
						for (i = 0; i < length; i++) {
							if (buffer[i] == '*') {
								int len = i - start;
								if (len > 0) {
									buf.append(' ');
									buf.append(buffer, start, len);
									item++;
								}
								buf.append(' ');
								buf.append(modelParts[item]);
							} else if (buffer[i] == ' ') {
								buf.append(' ');
								buf.append(buffer, start, i - start);
							} else {
								continue;
							}
							item++;
							start = i + 1;
						}
						{
							int len = i - start;
							if (len > 0) {
								buf.append(' ');
								buf.append(buffer, start, len);
							}
						}
						title = buf.toString().trim();
						modelParts = title.split(" ");
						
						// A full-name or short-name match always sets typeThird. A full-name match
						// goes to the front of the result and a short-name match goes to the end.
						if (title.equalsIgnoreCase(fullName) ||	title.equalsIgnoreCase(shortName)) {
							matched = typeThird;
							DiscoveredPrinter discovered = new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), title, matched == typeFirst, this);
							if (title.equalsIgnoreCase(fullName)) {
								result.add(0, discovered);
							} else {
								result.add(discovered);
							}
							if (titleStart == 0) {
								isGeneric = true;
								break;
							}
							
						} else if ((matched < typeThird) && (title.equalsIgnoreCase(description) || title.equalsIgnoreCase(manufacturer))) {
							matched = typeThird;
							result.add(new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), title, matched == typeFirst, this));
							
						} else if ((matched == typeNone) && (title.equalsIgnoreCase(driverName))) {
							if (exactMatch) {
								matched = typeSecond;
							} else {
								matched = typeFirst;
							}
							result.add(new DiscoveredPrinter(assetName + "|" + connectionType + "|" + title + "|" + Integer.toString(line), title, matched == typeFirst, this));
						}
						String titleTmp = title;
						// A pixma name adds "canon inkjet" and bare "canon" variants, and a pixus
						// name adds a pixma variant. For example, "canon pixma ip4200" appends
						// ";canon inkjet ip4200;canon ip4200". The 12 is the length of either
						// prefix. Recomputing space keeps the loop running into the appended
						// names, even after the line's last name.
						if (titleTmp.startsWith("canon pixma ")) {
							model += ";canon inkjet " + titleTmp.substring(12) + ";canon " + titleTmp.substring(12);
							space = model.indexOf(";", titleStart);
						} else if (titleTmp.startsWith("canon pixus ")) {
							model += ";canon pixma " + titleTmp.substring(12);
							space = model.indexOf(";", titleStart);
						}
					} while (space != -1);
				
				}
				
				descr = dis.readLine();
			}
			dis.close();
			
			if (matched != typeThird) {
				for (DiscoveredPrinter discovered : result) {
					if (!discovered.isGeneric()) {
						matched = typeThird;
					}
				}
			}
			
			// When nothing matched, an Epson L model still gets one entry from the escpr asset.
			// The model comes from fullName, else description, else manufacturer, and its ID
			// "asset|model" has no connection type or line number.
			if (matched == typeNone &&
					"drv_escpr".equals(assetName) && 
					(fullName.startsWith("epson l") || (description != null && description.startsWith("epson l")) || (manufacturer != null && manufacturer.startsWith("epson l")))) {
				String model = manufacturer;
				if (description != null && description.startsWith("epson l")) model = description;
				if (fullName.startsWith("epson l")) model = fullName;
				result.add(new DiscoveredPrinter(assetName + "|" + model, model, true, this));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
    
    
	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer,
			Transport transport) {
		
		// The driver class follows the asset name inside the ID. hplip and splix IDs use
		// HplipDriver, escpr IDs use DatPrinterDriver, and every other ID falls back to DriverIJS.
		if (printer.getDeviceId().contains("drv_hplip")) {
			return new HplipDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);			
		} else if (printer.getDeviceId().contains("drv_escpr")) {
			return new DatPrinterDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);			
		} else if (printer.getDeviceId().contains("drv_splix")) {
			return new HplipDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);			
		}
		return new DriverIJS(printer.getDeviceId(), printer.getDisplayName(), transport, context);
		
	}
	
	
	@Override
	public PrinterDriver createDriverByName(
			String deviceId, 
			String displayName,
			Transport transport) {
		
		if (deviceId.contains(assetName)) {
			if (deviceId.contains("drv_hplip")) {
				return new HplipDriver(deviceId, displayName, transport, context);			
			} else if (deviceId.contains("drv_escpr")) {
				return new DatPrinterDriver(deviceId, displayName, transport, context);			
			} else if (deviceId.contains("drv_splix")) {
				return new HplipDriver(deviceId, displayName, transport, context);			
			}
			return new DriverIJS(deviceId, displayName, transport, context);
		}
		return null;
		
	}	

}

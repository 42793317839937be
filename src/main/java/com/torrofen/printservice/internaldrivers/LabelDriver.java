/*
 * Resolves Fujitsu FTP thermal printers to FtpThermalPrinterDriver. It offers a fixed catalogue of
 * a generic entry plus the models in fujitsuModels, matches discovered printers by name, and
 * creates the driver from an entry or from a stored device ID containing printerName.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.FtpThermalPrinterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class LabelDriver extends PrinterDriverResolver {
	/**
	 * Model names listed after the generic entry in getPrinters, each shown as "Fujitsu " plus the
	 * name.
	 */
	protected static String[] fujitsuModels = {
		"FTP-628",
		"FTP-638"
	};

	public LabelDriver(Context context) {
		super(context, "internal|||generic_fujitsu", "Internal Fujitsu driver","","");
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new FtpThermalPrinterDriver(printer.getDeviceId(),printer.getDisplayName(), transport,context);
		
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printerInfo) {
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		int matched = typeNone;
		matchPrinter(printerInfo);
		// A Fujitsu prefix on fullName, description or manufacturer selects this driver. A generic
		// name, or one containing ftp-628 or ftp-638, counts as typeThird; any other Fujitsu name
		// counts as typeFirst.
		if (  fullName.startsWith("generic fujitsu") ||
				fullName.startsWith("fujitsu") ||
				description != null && description.startsWith("fujitsu") ||
				manufacturer != null && manufacturer.startsWith("fujitsu") ) {
			matched = typeFirst;
			if (fullName.startsWith("generic fujitsu")) {
				matched = typeThird;
			}
			int pos = fullName.indexOf("ftp-628"); 
			if (pos >=0) {
				matched = typeThird;
			}
			
			pos = fullName.indexOf("ftp-638"); 
			if (pos >= 0) {
				matched = typeThird;	
			}			
			
			if (matched <= 0 || matched < typeNone){
				matched = typeNone;
			}
		}
		
		if (matched != typeNone){
			// Any match gives one entry named after fullName, with the third argument true only at
			// typeFirst. No match gives an empty list.
			ret.add(new DiscoveredPrinter(printerName,fullName, matched == typeFirst, this));
		}
		return ret;
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		// All catalogue entries share the single device ID printerName, so they differ only in
		// display name.
		DiscoveredPrinter pr = 	new DiscoveredPrinter(printerName, "Generic Fujitsu mobile printer", true, this);
		pr.setSelected(true);
		ret.add(pr);
		
		for (int i = 0; i < fujitsuModels.length; i++) {
			DiscoveredPrinter pr1 = new DiscoveredPrinter(printerName, "Fujitsu " + fujitsuModels[i], false, this);
			pr1.setSelected(true);
			ret.add(pr1);
		}
		
		return ret;
	}

	@Override
	public PrinterDriver createDriverByName(String deviceID, String driverName,
			Transport transport) {

		if (deviceID.contains(printerName)){
			return new FtpThermalPrinterDriver(deviceID,driverName, transport,context);
		}
		return null;
	}

}

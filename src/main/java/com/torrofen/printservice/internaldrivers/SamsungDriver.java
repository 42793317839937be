/*
 * Resolves OKI ML dot-matrix printers to EscPRasterDriver. getPrintersFor checks the model, its
 * text before " series", the title and a USB identity for an "oki ml" prefix and for the model
 * numbers in okiMlModels. getPrinters lists a generic entry and every model, and both create
 * methods build the same driver.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.EscpRasterDriver.EscPRasterDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class SamsungDriver extends PrinterDriverResolver {
	
	static String[] okiMlModels = {
		"186",
		"320",
		"420",
		"600",
		"1120"
	};

	public SamsungDriver(Context context) {
		super(context, "internal|||generic_oki9pin", "Internal generic OKI ML","","");
	}

	 
	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		// Only the generic entry sets the third argument to true. Every entry shares the device ID
		// printerName.
		ret.add(new DiscoveredPrinter(printerName, "Generic OKI ML (9 pin dot matrix)", true, this));

		for (int i = 0; i < okiMlModels.length; i++) {
			ret.add(new DiscoveredPrinter(printerName, "OKI ML " + okiMlModels[i], false, this));
		}
		
		return ret;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printerInfo) {
		
		List<DiscoveredPrinter> ret = new ArrayList<DiscoveredPrinter>();
		
		int matched = typeNone;
		
		String name = (printerInfo.model != null ? printerInfo.model.toLowerCase().trim() : "");
		String series = null;
		int seriesSpace = name.indexOf(" series");
		if (seriesSpace >= 0) {
			series = name.substring(0, seriesSpace).trim();
		}
		// Unlike model, title is dereferenced directly, so callers must supply a non-null title.
		String title = printerInfo.title.toLowerCase().trim();
		String usbID = null;
		if (printerInfo.capabilities != null) {
			// The USB identity prefers usb_MFG and usb_MDL and falls back to MFG and MDL.
			// Hewlett-Packard in either spelling becomes "hp".
			String usbManufacturer = printerInfo.capabilities.get("usb_MFG");
			if (usbManufacturer == null) {
				usbManufacturer = printerInfo.capabilities.get("MFG");
			}
			String usbModel = printerInfo.capabilities.get("usb_MDL");
			if (usbModel == null) {
				usbModel = printerInfo.capabilities.get("MDL");
			}
			if (usbManufacturer != null) {
				usbID = usbManufacturer;
				
				if (usbID.equalsIgnoreCase("Hewlett-Packard") || usbID.equalsIgnoreCase("Hewlett Packard")) {
					usbID = "HP";
				}
				
				usbID = usbID.toLowerCase();
			}
			if (usbModel != null) {
				usbModel = usbModel.toLowerCase();
				// The manufacturer is added only when the model does not already start with it.
				// MFG "OKI" with MDL "ML320" gives "oki ml320", and MDL "OKI ML320" also stays
				// "oki ml320".
				if (usbID != null && (usbID.length() <= 0 || !usbModel.startsWith(usbID))) {
					usbID += " " + usbModel;
				} else {
					usbID = usbModel;
				}
			}
		}
		
		if (name.startsWith("oki ml") ||
				series != null && series.startsWith("oki ml") ||
				title != null && title.startsWith("oki ml") ||
				usbID != null && usbID.startsWith("oki ml")) {
			String result = null;
			for (int i = 0; i < okiMlModels.length; i++) {
				String model = okiMlModels[i];
				// A number must appear after position 0 in one of the sources. When several listed
				// numbers match, the last one in okiMlModels wins; for example, "oki ml 320 turbo"
				// gives one entry "OKI ML 320".
				if (name.indexOf(model) > 0 ||
						series != null && series.indexOf(model) > 0 ||
						title != null && title.indexOf(model) > 0 ||
						usbID != null && usbID.indexOf(model) > 0) {
					matched = typeThird;
					result = "OKI ML " + model;
				}
			}
			if (matched == typeThird) {
				ret.add(new DiscoveredPrinter(printerName, result, false, this));
			}
		}
		
		return ret;
		
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {

		return new EscPRasterDriver(printer.getDeviceId(), printer.getDisplayName(), transport, context);
		
	}

	@Override
	public PrinterDriver createDriverByName(String deviceID, String driverName,
			Transport transport) {
		
		if (deviceID.contains(printerName)){
				return new EscPRasterDriver(deviceID, driverName, transport, context);
		}
		return null;
	}
	
}

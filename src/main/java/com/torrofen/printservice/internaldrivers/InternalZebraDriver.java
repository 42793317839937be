/*
 * Matches printers to the label driver for Zebra devices in two command families, plus Zicox
 * models. As the generic entry titles show, the driver name printerName + "_zpl" marks ZPL, and
 * plain printerName marks CPCL or Zicox. Because "_zpl" names still contain printerName,
 * createDriverByName accepts both, and both factory methods build a LabelDriver. getPrintersFor
 * runs matchPrinter and then tests the name with matchesPrefix and matchesSubstring.
 */
package com.torrofen.printservice.internaldrivers;

import android.content.Context;

import com.torrofen.printservice.core.driver.LabelDriver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;

import java.util.ArrayList;
import java.util.List;

public class InternalZebraDriver extends PrinterDriverResolver {
	
	/**
	 * These model names serve both the fixed list and substring matching. cpclModels and
	 * zicoxModels are listed under plain printerName, and zplModels under the "_zpl" name.
	 */
	private static final String[] cpclModels = new String[] { "iMZ220", "iMZ320", "P4T", "QLn220", "QLn320", "ZQ510", "ZQ520", "ZQ320", "RW420" };
	/**
	 * Tried with a leading space, and only when no named model has matched.
	 */
	private static final String[] modelPrefixes = new String[] { "mz", "imz", "rw" };
	private static final String[] zplModels = new String[] { "ZP 450" };
	
	private static final String[] zicoxModels = new String[] { "XT4131A", "HDT312A", "HDM322A", "HDT322" };
	
	public InternalZebraDriver(Context context) {
		super(context, "internal|||generic_zebra", "Internal generic Zebra", "", "");
	}

	@Override
	public List<DiscoveredPrinter> getPrinters() {
		List<DiscoveredPrinter> retval = new ArrayList<DiscoveredPrinter>();
		DiscoveredPrinter discoveredPrinter = new DiscoveredPrinter(printerName + "_zpl", "Generic Zebra mobile printer (ZPL)", true, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		for (String model : zplModels) {
			discoveredPrinter = new DiscoveredPrinter(printerName + "_zpl", "Zebra " + model, false, this);
			discoveredPrinter.setListed(true);
			retval.add(discoveredPrinter);
		}
		
		discoveredPrinter = new DiscoveredPrinter(printerName, "Generic Zebra mobile printer (CPCL)", true, this);
		discoveredPrinter.setListed(true);
		retval.add(discoveredPrinter);
		for (String model : cpclModels) {
			discoveredPrinter = new DiscoveredPrinter(printerName, "Zebra " + model, false, this);
			discoveredPrinter.setListed(true);
			retval.add(discoveredPrinter);
		}
		
		for (String model : zicoxModels) {
			discoveredPrinter = new DiscoveredPrinter(printerName, "Zicox " + model, false, this);
			discoveredPrinter.setListed(true);
			retval.add(discoveredPrinter);
		}
		return retval;
	}

	@Override
	public List<DiscoveredPrinter> getPrintersFor(Printer printer) {
		List<DiscoveredPrinter> list = new ArrayList<DiscoveredPrinter>();
		matchPrinter(printer);
		if (matchesPrefix("generic zebra")) {
			// A generic Zebra entry takes the plain name when "cpcl" appears and the "_zpl" name
			// otherwise.
			list.add(new DiscoveredPrinter(printerName + (matchesSubstring("cpcl") ? "" : "_zpl"), null, true, this));
		}
		if (matchesPrefix("zebra")) {
			for (String cpclModel : cpclModels) {
				if (matchesSubstring(cpclModel)) {
					list.add(new DiscoveredPrinter(printerName, "Zebra " + cpclModel, false, this));
				}
			}
			for (String zplModel : zplModels) {
				if (matchesSubstring(zplModel)) {
					list.add(new DiscoveredPrinter(printerName + "_zpl", "Zebra " + zplModel, false, this));
				}
			}
			// The size check counts entries from every earlier block in this call, not only from
			// the model loops.
			if (list.size() == 0) {
				for (String model : modelPrefixes) {
					// The leading space keeps " mz" from matching inside " imz". Each matching
					// prefix adds its own generic CPCL entry, so more than one can appear.
					if (matchesSubstring(" " + model)) {
						list.add(new DiscoveredPrinter(printerName, null, true, this));
					}
				}
			}
			if (list.size() == 0) {
				// As a final fallback, any name that passes the "zebra" prefix test gets at least
				// one entry, the generic ZPL one.
				list.add(new DiscoveredPrinter(printerName + "_zpl", null, true, this));
			}
			
		}
		if (matchesPrefix("zicox")) {
			for (String model : zicoxModels) {
				if (matchesSubstring(model)) {
					list.add(new DiscoveredPrinter(printerName, "Zicox " + model, false, this));
				}				
			}
		}
		return list;
	}

	@Override
	public PrinterDriver createDriver(DiscoveredPrinter printer, Transport transport) {
		return new LabelDriver(printer.getDriverName(), printer.getPrinterName(), transport, context);
	}

	@Override
	public PrinterDriver createDriverByName(String driverName, String printerName, Transport transport) {
		if (driverName.contains(this.printerName)) {
			return new LabelDriver(driverName, printerName, transport, context);
		} else {
			return null;
		}
	}


}

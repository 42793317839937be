/*
 * Offers the HBP driver for Brother inkjet DCP/MFC printers. getDriverHandle decides from a
 * discovered printer's model, title and capability strings whether this driver fits, and
 * getDriverHandlesList lists every known model for manual choice. The two getDriver methods build
 * a DriverBrotherHbp. Both handle methods add a "|||prof" or "|||lf" suffix to the pack id for J
 * models with a four-digit number, and getDriver(String, ...) accepts such suffixed ids.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackBrotherHbp extends DriverPack {

	/**
	 * Names are stored without the brand; matching puts "Brother " in front and compares ignoring
	 * case, and getDriverHandlesList emits them in this order.
	 */
	static String[] brother_models = new String[] { "DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN", "DCP-535CN", "DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW", "DCP-J140W", "DCP-J152W", "DCP-J315W", "DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W", "MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW",
		"MFC-495CN", "MFC-495CW", "MFC-695CDN", "MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW", "MFC-J245", "MFC-J265W", "MFC-J270W", "MFC-J280W", "MFC-J285DW", "MFC-J410W", "MFC-J415W", "MFC-J425W", "MFC-J430W", "MFC-J435W", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW", "MFC-J615N", "MFC-J615W", "MFC-J625DW", "MFC-J630W", "MFC-J650DW", "MFC-J825DW",
		"MFC-J835DW", "MFC-J850DN", "MFC-J870DW", "MFC-J875DW", "MFC-J950DN", "DCP-6690CW", "MFC-5490CN", "MFC-5890CN", "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW", "MFC-J4310DW", "MFC-J4410DW", "MFC-J4510DW", "MFC-J4610DW", "MFC-J4710DW", "MFC-J5910DW", "MFC-J6510DW", "MFC-J6520DW", "MFC-J6710DW", "MFC-J6720DW", "MFC-J6910DW", "MFC-J6920DW" };

	public DriverPackBrotherHbp(Context context) {
		super(context, "internal|||generic_hbp_jpeg", "Internal HBP driver", "", "");
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBrotherHbp(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		String model = printer.model.toLowerCase().trim();
		String xmodel = null;
		// xmodel is the model cut before " series", so "brother mfc-j470dw series" still equals a
		// list entry exactly.
		int z = model.indexOf(" series");
		if (z >= 0) {
			xmodel = model.substring(0, z).trim();
		}
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;
		// zmodel joins the manufacturer (MFG) and model (MDL) fields, preferring the usb_ keys,
		// and drops the maker when the model already starts with it: MFG "Brother" with MDL
		// "MFC-J4410DW" gives "brother mfc-j4410dw".
		if (printer.capabilities != null) {
			String mfg = printer.capabilities.get("usb_MFG");
			if (mfg == null) mfg = printer.capabilities.get("MFG");
			String mdl = printer.capabilities.get("usb_MDL");
			if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null) {
				if (mfg.equalsIgnoreCase("Hewlett-Packard")) mfg = "HP";
				zmodel = mfg.toLowerCase();
			}
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				if (zmodel == null || (zmodel.length() > 0 && mdl.startsWith(zmodel))) {
					zmodel = mdl;
				} else {
					zmodel += " " + mdl;
				}
			}
		}
		String pdl;
		if (printer.capabilities != null) {
			pdl = printer.capabilities.get("pdl");
		} else {
			pdl = null;
		}
		// pdl and cmd default to empty strings so the indexOf tests below need no null checks.
		if (pdl == null) pdl = "";
		String cmd;
		if (printer.capabilities != null) {
			cmd = printer.capabilities.get("usb_CMD");
		} else {
			cmd = null;
		}
		if (cmd == null) cmd = "";
		// Only printers whose model, title or zmodel starts with "brother" are considered; all
		// others get an empty list.
		if (model.startsWith("brother") || (tmodel != null && tmodel.startsWith("brother")) || (zmodel != null && zmodel.startsWith("brother"))) {
			int res = DRIVERHANDLE_NOT_FOUND;
			String res_mdl = null;
			// A Brother printer that advertises HBP in its pdl or usb_CMD is accepted silently as
			// generic, with res_mdl "generic hbp".
			if ((pdl.indexOf("application/vnd.brother-hbp") >= 0) || (cmd.indexOf("HBP") >= 0)) {
				res = DRIVERHANDLE_FOUND_GENERIC_SILENT;
				res_mdl = "generic hbp";
			}
			// A "dcp-j" or "mfc-j" found after the first character of any name upgrades the result
			// to a full match; indexOf > 0 needs text, such as the brand, before it.
			if ((model.indexOf("dcp-j") > 0) ||
					(tmodel != null && tmodel.indexOf("dcp-j") > 0) ||
					(zmodel != null && zmodel.indexOf("dcp-j") > 0) ||
					(model.indexOf("mfc-j") > 0) ||
					(tmodel != null && tmodel.indexOf("mfc-j") > 0) ||
					(zmodel != null && zmodel.indexOf("mfc-j") > 0)) {
				res = DRIVERHANDLE_FOUND;
				res_mdl = "generic hbp";
			}
			int i;
			// An exact list match overrides both earlier results and records the listed name in
			// its own case; the loop does not break, so the last matching entry wins.
			for (i = 0; i < brother_models.length; i++) {
				String md = "Brother " + brother_models[i];
				if (md.equalsIgnoreCase(model) || md.equalsIgnoreCase(xmodel) || md.equalsIgnoreCase(tmodel) || md.equalsIgnoreCase(zmodel)) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
				}
			}
			// J models with a four-digit number get the "prof" suffix, or "lf" when a '4' follows the J
			boolean prof = false;
			boolean lf = false;
			// Names are checked in this order, and the loop stops at the first one with a
			// four-digit J number. For "brother mfc-j4410dw" the character after '-' is 'j', zz
			// points at '4', and the digit run "4410" has length 4, so both prof and lf are set.
			String[] mdn = new String[] { model, tmodel, zmodel, xmodel };
			for (i = 0; i < mdn.length; i++) {
				if (mdn[i] == null) continue;
				// Without a '-', indexOf gives -1 and z becomes 0, so the first character is
				// tested for 'J'.
				z = mdn[i].indexOf("-") + 1;
				if (z < mdn[i].length() && (mdn[i].charAt(z) == 'J' || mdn[i].charAt(z) == 'j')) {
					// zz keeps the index just after the J for the '4' test; the first loop skips
					// letters up to the digits, and the second measures the digit run starting at
					// w.
					int zz = ++z;
					while (z < mdn[i].length()) {
						if (mdn[i].charAt(z) >= '0' && mdn[i].charAt(z) <= '9') break;
						z++;
					}
					int w = z;
					while (z < mdn[i].length()) {
						if (mdn[i].charAt(z) < '0' || mdn[i].charAt(z) > '9') break;
						z++;
					}
					if (z - w == 4) {
						prof = true;
						if (mdn[i].charAt(zz) == '4') {
							lf = true;
						} else {
							lf = false;
						}
						break;
					}
				}
			}
			String suffix = "";
			// lf takes precedence over prof, so a J4xxx model gets only "|||lf"; a three-digit
			// model such as "mfc-j870dw" gets no suffix.
			if (lf) {
				suffix = "|||lf";
			} else if (prof) {
				suffix = "|||prof";
			}
			// When no test above matched, nothing is added and the caller gets an empty list.
			if ((res == DRIVERHANDLE_FOUND) || (res == DRIVERHANDLE_FOUND_GENERIC) || (res == DRIVERHANDLE_FOUND_GENERIC_SILENT)) {
				DriverHandle driverHandle = new DriverHandle(id + suffix, res_mdl, (res == DRIVERHANDLE_FOUND_GENERIC ? true : false), this);
				driverHandleList.add(driverHandle);
			}
		}
		return driverHandleList;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The generic entry comes first, with no suffix and its flag set to true; every listed
		// model follows with the flag false.
		DriverHandle driverHandle = new DriverHandle(id, "Generic Brother DCP/MFC (HBP)", true, this);
		driverHandleList.add(driverHandle);
		for (int i = 0; i < brother_models.length; i++) {
			boolean prof = false;
			boolean lf = false;
			// Same suffix rule as in getDriverHandle, applied to each entry: "MFC-J6510DW" gets
			// "|||prof", "MFC-J4310DW" gets "|||lf", "DCP-J140W" gets none.
			int z = brother_models[i].indexOf("-") + 1;
			if (brother_models[i].charAt(z) == 'J' || brother_models[i].charAt(z) == 'j') {
				int zz = ++z;
				while (z < brother_models[i].length()) {
					if (brother_models[i].charAt(z) >= '0' && brother_models[i].charAt(z) <= '9') break;
					z++;
				}
				int w = z;
				while (z < brother_models[i].length()) {
					if (brother_models[i].charAt(z) < '0' || brother_models[i].charAt(z) > '9') break;
					z++;
				}
				if (z - w == 4) {
					prof = true;
					if (brother_models[i].charAt(zz) == '4') {
						lf = true;
					} else {
						lf = false;
					}
				}
			}
			String suffix = "";
			if (lf) {
				suffix = "|||lf";
			} else if (prof) {
				suffix = "|||prof";
			}
			driverHandle = new DriverHandle(id + suffix, "Brother " + brother_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// contains, not equals, lets ids carrying a "|||prof" or "|||lf" suffix resolve to this
		// pack; any other id yields null.
		return (driverId.contains(id) ? new DriverBrotherHbp(driverId, printerName, transport, context) : null);
	}

}

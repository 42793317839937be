/*
 * Recognises Brother inkjet printers that take the HBP format and hands out DriverBrotherHbp
 * instances for them. getDriverHandle fills the inherited model strings and returns nothing unless
 * it sees a Brother name or an HBP hint. It then settles on an exact match, a generic match or
 * none, and encodes the chosen model and its BH9, BH11 or BHS13 family into the handle id.
 * getDriverHandlesList exposes the static tables as selectable handles. The getDriver overloads
 * build the driver from a handle or from a stored id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverBrotherHbp;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackBrotherHbp extends DriverPack {

	/**
	 * Flat model list offered by getDriverHandlesList without a family suffix; detection in
	 * getDriverHandle does not read it.
	 */
	static String[] brother_models = {
		"DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN", "DCP-535CN",
		"DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW",
		"DCP-J140W", "DCP-J152W", "DCP-J315W", "DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W",
		"MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN", "MFC-495CW", "MFC-695CDN",
		"MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW", "MFC-J245", "MFC-J265W", "MFC-J270W", "MFC-J280W", "MFC-J285DW",
		"MFC-J410W", "MFC-J415W", "MFC-J425W", "MFC-J430W", "MFC-J435W", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW",
		"MFC-J615N", "MFC-J615W", "MFC-J625DW", "MFC-J630W", "MFC-J650DW", "MFC-J825DW", "MFC-J835DW", "MFC-J850DN", "MFC-J870DW", "MFC-J875DW", "MFC-J950DN",
		"DCP-6690CW", "MFC-5490CN", "MFC-5890CN", "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW",
		"MFC-J4310DW", "MFC-J4410DW", "MFC-J4510DW", "MFC-J4610DW", "MFC-J4710DW",
		"MFC-J5910DW",
		"MFC-J6510DW", "MFC-J6520DW",
		"MFC-J6710DW", "MFC-J6720DW",
		"MFC-J6910DW", "MFC-J6920DW",
	};
	/**
	 * Models whose exact name selects the BH9 family. Each entry is compared as "Brother " plus
	 * the entry, ignoring case, against all four model strings.
	 */
	static String[] brother_inkjet_models_bh9 = {
		"DCP-365CN", "DCP-373CW", "DCP-375CW", "DCP-377CW", "DCP-390CN", "DCP-391CN", "DCP-395CN", "DCP-535CN",
		"DCP-585CW", "DCP-593CW", "DCP-595CN", "DCP-595CW", "DCP-597CW",
		"DCP-J140W", "DCP-J315W", "DCP-J515N", "DCP-J515W", "DCP-J715N", "DCP-J715W",
		"MFC-253CW", "MFC-255CW", "MFC-257CW", "MFC-295CN", "MFC-490CN", "MFC-490CW", "MFC-495CN", "MFC-495CW", "MFC-695CDN",
		"MFC-790CW", "MFC-795CW", "MFC-930CDN", "MFC-935CDN", "MFC-990CW", "MFC-J265W", "MFC-J270W", "MFC-J410W", "MFC-J415W",
		"MFC-J615N", "MFC-J615W", "MFC-J630W", "MFC-J850DN", "MFC-J885DW", "MFC-J950DN",
		"MFC-5490CN", "DCP-6690CW", "MFC-5890CN", "MFC-5895CW", "MFC-6490CN", "MFC-6490CW", "MFC-6890CN", "MFC-6890CDW",
		"DCP-135C", "DCP-195C",
		"DCP-J100", "DCP-J105", "DCP-J125",
		"DCP-J132W", "DCP-J152W", "DCP-J172W",
		"DCP-J552DW", "DCP-J752DW",
		"DCP-T300", "DCP-T500W", "DCP-T700W", "MFC-T800W",
		"MFC-290C", "MFC-870CDN",
		"MFC-J200", "MFC-J220",
		"MFC-J285DW", "MFC-J450DW", "MFC-J470DW", "MFC-J475DW",
		"MFC-J650DW", "MFC-J680DW",
		"MFC-J745DW", "MFC-J870DW", "MFC-J875DW",
	};
	/**
	 * Models that select the BH11 family; they are checked after the BH9 table, so a name present
	 * in both ends up as BH11.
	 */
	static String[] brother_inkjet_models_bh11 = {
		"DCP-J525N", "DCP-J525W", "DCP-J725N", "DCP-J725DW",
		"DCP-J925N", "DCP-J925DW",
		"MFC-J275W", "MFC-J280W", "MFC-J425W", "MFC-J430W", "MFC-J432W", "MFC-J435W",
		"MFC-J540N", "MFC-J625DW", "MFC-J635DW",
		"MFC-J705D", "MFC-J740N", "MFC-J810DN",
		"MFC-J825N", "MFC-J825DW", "MFC-J835DW", "MFC-J840N",
		"MFC-J860DN",
		"MFC-J940N", "MFC-J955DN", "MFC-J960DN",
		"MFC-J5910DW", "MFC-J5910CDW",
		"MFC-J6310W",
		"MFC-J6510DW",
		"MFC-J6710DW", "MFC-J6710CDW",
		"MFC-J6910DW", "MFC-J6910CDW",
	};
	/**
	 * Models that select the BHS13 family; they are checked last, so this table wins over BH9 and
	 * BH11 for any shared name.
	 */
	static String[] brother_inkjet_models_bhs13 = {
		"DCP-J4110DW",
		"DCP-J4120DW", "DCP-J4120N",
		"DCP-J4210N", "DCP-J4215N", "DCP-J4220N", "DCP-J4225N",
		"MFC-J2310", "MFC-J2320",
		"MFC-J2510",
		"MFC-J2720",
		"MFC-J3520", "MFC-J3720",
		"MFC-J4305DW", "MFC-J4310DW", "MFC-J4315DW", "MFC-J4320DW",
		"MFC-J4405DW", "MFC-J4410DW", "MFC-J4415DW", "MFC-J4420DW",
		"MFC-J4505DW", "MFC-J4510DW", "MFC-J4515DW", "MFC-J4510N",
		"MFC-J4605DW", "MFC-J4610DW", "MFC-J4615DW", "MFC-J4620DW", "MFC-J4625DW",
		"MFC-J4710DW", 
		"MFC-J4720N", "MFC-J4725N",
		"MFC-J4810DN",
		"MFC-J4910CDW",
		"MFC-J5320DW",
		"MFC-J5520DW",
		"MFC-J5620DW", "MFC-J5620CDW", "MFC-J5625DW",
		"MFC-J5720DW", "MFC-J5720CDW",
		"MFC-J5820DN",
		"MFC-J5920DW",
		"MFC-J6520DW",
		"MFC-J6720DW",
		"MFC-J6920DW", "MFC-J6925DW",
	};

	public DriverPackBrotherHbp(Context context) {
		super(context, "internal|||generic_hbp_jpeg", "Internal HBP driver", "", "");
	}

	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		// Must run before the tests below, which read the inherited model, tmodel, zmodel, xmodel,
		// pdl and cmd values for this printer.
		fillModels(printer);
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		// A printer with no Brother name and no HBP hint in pdl or cmd gets an empty list, without
		// any table lookup.
		if ((model.startsWith("generic brother inkjet")) || 
			(model.startsWith("brother")) || 
			((tmodel != null) && (tmodel.startsWith("brother"))) ||
			((zmodel != null) && (zmodel.startsWith("brother"))) || 
			(pdl.indexOf("application/vnd.brother-hbp") >= 0) || (cmd.indexOf("HBP") >= 0)) {

			int res = DRIVERHANDLE_NOT_FOUND;
			// Defaults used when no table matches: the handle is named as the generic driver and
			// has no family suffix unless the model string names one.
			String res_mdl = "generic brother inkjet";
			String e_type = "";

			boolean p_inkjet = false;

			// a model number with fewer than four digits after the dash is taken as an inkjet
			String[] mdn = {model, tmodel, zmodel, xmodel};
			// Trace: "brother mfc-j410w" moves to the 'j' after the dash, steps past it, counts
			// the digits 410 (length 3) and sets p_inkjet. "mfc-j4410dw" counts 4 digits and
			// leaves it unset. A string with a dash but no digits counts 0 and also sets it, and a
			// string without a dash is skipped.
			for (int i=0; i<mdn.length; i++) {
				if (mdn[i] == null) continue;
				int z = mdn[i].indexOf("-")+1;
				if (z == 0) continue;
				while ((z < mdn[i].length()) && ((mdn[i].charAt(z) < '0') || (mdn[i].charAt(z) > '9'))) z += 1;
				int w = z;
				while ((z < mdn[i].length()) && ((mdn[i].charAt(z) >= '0') && (mdn[i].charAt(z) <= '9'))) z += 1;
				if (z-w < 4) p_inkjet = true;
				while (z < mdn[i].length()) {
					if (mdn[i].charAt(z) == 'd') {
					}
					z += 1;
				}
			}

			// A model already named as the generic driver is an exact match. Its family comes from
			// a trailing tag, e.g. "generic brother inkjet (bh11)" gives BH11, and no tag falls
			// back to BH9.
			if (model.startsWith("generic brother inkjet")) {
				res = DRIVERHANDLE_FOUND;
				if (model.endsWith("(bhs13)")) e_type = "BHS13";
				else if (model.endsWith("(bh11)")) e_type = "BH11";
				else e_type = "BH9";
			} else if ((pdl.indexOf("application/vnd.brother-hbp") >= 0) || (cmd.indexOf("HBP") >= 0) || (p_inkjet)) {
				// Otherwise an HBP pdl entry, an HBP command set or a short model number gives
				// only a generic match, which the table loops below can still raise to an exact
				// one.
				res = DRIVERHANDLE_FOUND_GENERIC;
			}

			// Within each table the first hit breaks out, but all three tables are always scanned,
			// so a later table overrides the res_mdl and e_type set by an earlier one.
			for (int i=0; i<brother_inkjet_models_bh9.length; i++) {
				String md = "Brother " + brother_inkjet_models_bh9[i];
				if ((md.equalsIgnoreCase(model)) || 
					(md.equalsIgnoreCase(xmodel)) || 
					(md.equalsIgnoreCase(tmodel)) || 
					(md.equalsIgnoreCase(zmodel))) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
					e_type = "BH9";
					break;
				}
			}
			for (int i=0; i<brother_inkjet_models_bh11.length; i++) {
				String md = "Brother " + brother_inkjet_models_bh11[i];
				if ((md.equalsIgnoreCase(model)) || 
					(md.equalsIgnoreCase(xmodel)) || 
					(md.equalsIgnoreCase(tmodel)) || 
					(md.equalsIgnoreCase(zmodel))) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
					e_type = "BH11";
					break;
				}
			}
			for (int i=0; i<brother_inkjet_models_bhs13.length; i++) {
				String md = "Brother " + brother_inkjet_models_bhs13[i];
				if ((md.equalsIgnoreCase(model)) || 
					(md.equalsIgnoreCase(xmodel)) || 
					(md.equalsIgnoreCase(tmodel)) || 
					(md.equalsIgnoreCase(zmodel))) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = md;
					e_type = "BHS13";
					break;
				}
			}
			// The handle id joins pack id, model and family, e.g. id + "Brother MFC-J430W" +
			// "BH11". The generic flag is set only for a FOUND_GENERIC result.
			if ((res == DRIVERHANDLE_FOUND) || (res == DRIVERHANDLE_FOUND_GENERIC) || (res == DRIVERHANDLE_FOUND_GENERIC_SILENT)) {
				DriverHandle driverHandle = new DriverHandle(id + res_mdl + e_type, res_mdl, (res == DRIVERHANDLE_FOUND_GENERIC), this);
				list.add(driverHandle);
			}
		}
		return list;
	}

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		// The first entry reuses the bare pack id and is flagged generic, standing for the generic
		// inkjet choice.
		DriverHandle driverHandle0 = new DriverHandle(id, "generic brother inkjet", true, this);
		driverHandleList.add(driverHandle0);
		for (int i = 0; i < brother_models.length; ++i) {
			// Ids here take the form "brother_" + model, plus the family in the loops below, e.g.
			// "brother_DCP-J140WBH9". A model listed in several tables yields one entry per table.
			DriverHandle driverHandle = new DriverHandle("brother_" + brother_models[i],  "Brother " + brother_models[i], false, this);
			driverHandleList.add(driverHandle);
		}
		for (int i = 0; i < brother_inkjet_models_bh9.length; ++i) {
			DriverHandle driverHandle = new DriverHandle("brother_" + brother_inkjet_models_bh9[i]  + "BH9", "Brother " + brother_inkjet_models_bh9[i], false, this);
			driverHandleList.add(driverHandle);
		}
		for (int i = 0; i < brother_inkjet_models_bh11.length; ++i) {
			DriverHandle driverHandle = new DriverHandle("brother_" + brother_inkjet_models_bh11[i]  + "BH11", "Brother " + brother_inkjet_models_bh11[i], false, this);
			driverHandleList.add(driverHandle);
		}
		for (int i = 0; i < brother_inkjet_models_bhs13.length; ++i) {
			DriverHandle driverHandle = new DriverHandle("brother_" + brother_inkjet_models_bhs13[i]  + "BHS13", "Brother " + brother_inkjet_models_bhs13[i], false, this);
			driverHandleList.add(driverHandle);
		}
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverBrotherHbp(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Only ids containing the pack id give a driver, which holds for every handle
		// getDriverHandle produces; any other id returns null.
		if (driverId.contains(id))
			return new DriverBrotherHbp(driverId, printerName, transport, context);
		else
			return null;
	}

}

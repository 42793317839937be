/*
 * Offers the built-in OKI ML 9-pin driver. getDriverHandle builds four lowercased name candidates:
 * the model, the model without " series", the title, and manufacturer plus model from the
 * capabilities. It returns one non-generic handle named "OKI ML" plus a known model number when
 * these match. getDriverHandlesList lists a generic entry followed by each known model, and both
 * getDriver methods create a DriverOKI.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverOKI;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * DriverPack for OKI ML driver
 */
public class DriverPackOKI extends DriverPack {		
	

	/** OKI ML printers models */
	static String []oki_ml_9pin_models = {"186","320","420","600","1120"};
	
	public DriverPackOKI(Context context) {
		super(context, "internal|||generic_oki9pin", "Internal generic OKI ML", "", "");
	}	

	
	/**
	 * Get driver handle by Printer
	 * @param printer Printer
	 * @return driver handle
	 */
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		List<DriverHandle> list = new ArrayList<>();
		DriverHandle driverHandle;	

		int res = DRIVERHANDLE_NOT_FOUND;
		
		String  model = printer.model.toLowerCase().trim();
		String  xmodel = null;
		
		// xmodel is the model cut off before " series", so "oki ml 320 series" gives "oki ml 320".
		int z=model.indexOf(" series");
		if (z>=0) {
			xmodel = model.substring(0, z).trim();
		}
		
		String tmodel = printer.title.toLowerCase().trim();
		String zmodel = null;		
		
		if (printer.capabilities != null) {
			String mfg, mdl;
			// The usb_ prefixed capability keys are tried first, then the plain ones. Both
			// spellings of Hewlett-Packard are shortened to HP.
			mfg = printer.capabilities.get("usb_MFG"); 	if (mfg == null) mfg = printer.capabilities.get("MFG");
			mdl = printer.capabilities.get("usb_MDL"); 	if (mdl == null) mdl = printer.capabilities.get("MDL");
			if (mfg != null)  {				
				if (mfg.equalsIgnoreCase("Hewlett-Packard") || mfg.equalsIgnoreCase("Hewlett Packard")) mfg = "HP";								
				zmodel = mfg.toLowerCase();			
			}		
			if (mdl != null) {
				mdl = mdl.toLowerCase();
				// The manufacturer is prepended unless the model already starts with it. MFG "OKI"
				// with MDL "ML 320" gives "oki ml 320", and MDL "OKI ML 320" alone also gives "oki
				// ml 320".
				if (zmodel != null && (zmodel.length() <= 0 || !mdl.startsWith(zmodel))) zmodel+=" "+mdl;
				else zmodel=mdl;
			}	
		} 
		
		String res_mdl = null;
		
		// One candidate must start with "oki ml", but the model number may be found in any
		// candidate.
		if (model.startsWith("oki ml") || 
				(xmodel != null && xmodel.startsWith("oki ml")) ||
				(tmodel != null && tmodel.startsWith("oki ml")) ||
				(zmodel != null && zmodel.startsWith("oki ml"))
			) {
			for (int i=0; i<oki_ml_9pin_models.length; i++) {
				String md = oki_ml_9pin_models[i];
				// indexOf > 0 rejects a number at the very start of a name. When several numbers
				// match, the last one in list order names the handle.
				if (model.indexOf(md) > 0 || (xmodel != null && xmodel.indexOf(md) > 0) || 
						(tmodel != null && tmodel.indexOf(md) > 0) ||  (zmodel != null && zmodel.indexOf(md) > 0) ) {
					res = DRIVERHANDLE_FOUND;
					res_mdl = "OKI ML " + md;
				}
			}
		}
	
		if (res == DRIVERHANDLE_FOUND) {
			driverHandle = new DriverHandle(id, res_mdl, false, this);
			list.add(driverHandle);
		}
	
		return list;
	}	
	
	
	/**
	 * Get driver handles list
	 * @return driver handle list
	 */
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<>();
		DriverHandle driverHandle;
		
		// The generic entry comes first and shares the same id as the specific models.
		driverHandle = new DriverHandle(id, "Generic OKI ML (9 pin dot matrix)", true, this);		
		driverHandleList.add(driverHandle);
		
		
		for (int i=0; i<oki_ml_9pin_models.length; i++) {
			driverHandle = new DriverHandle(id, "OKI ML " + oki_ml_9pin_models[i], false, this);		
			driverHandleList.add(driverHandle);
		}
			
		return driverHandleList;
	}
	
	
	/**
	 * Get driver
	 * @param driverHandle DriverHandle
	 * @param transport Transport
	 * @return Driver
	 */
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverOKI(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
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
		// Ids that do not contain this pack's id return null.
		if (driverId.contains(id)) {
			return new DriverOKI(driverId, printerName, transport, context);
		}
		return null;
	}	
	
}

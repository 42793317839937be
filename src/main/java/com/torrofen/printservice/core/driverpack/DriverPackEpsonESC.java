/*
 * Matches ESC/POS receipt printers, chiefly the Epson TM-P80, after fillModels has filled the
 * shared model strings. Builds DriverEpsonESC instances from a handle or a stored driver id.
 */
package com.torrofen.printservice.core.driverpack;

import android.content.Context;

import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverEpsonESC;
import com.torrofen.printservice.core.transport.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackEpsonESC extends DriverPack {

	public DriverPackEpsonESC(Context context) {
		super(context, "internal|||generic_escpos", "Internal generic Epson ESC/POS", "", "");
	}
	
    @Override
    public List<DriverHandle> getDriverHandle(Printer printer) {
        fillModels(printer);
        List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
        String res_mdl = null;
        // The "ESC/POS" test is case-sensitive and can match anywhere in model. "epson tm-p80" is
        // sought anywhere in model or zmodel, but only at the start of the title.
        if (model != null && model.startsWith("Epson TM-P80") ||
        		model.indexOf("ESC/POS") > 0 || model.indexOf("ESC/POS") >= 0 ||
        		model.indexOf("epson tm-p80") >= 0 ||
        		tmodel != null && tmodel.startsWith("epson tm-p80") ||
        		zmodel != null && zmodel.indexOf("epson tm-p80") >= 0) {
			res_mdl = "Internal Generic Epson ESC/POS";
            // Detection produces a non-generic handle, whereas the manual list entry below is
            // flagged generic.
            DriverHandle driverHandle = new DriverHandle(id, res_mdl, false, this);
            driverHandleList.add(driverHandle);
        }
        return driverHandleList;
    }

	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> driverHandleList = new ArrayList<DriverHandle>();
		driverHandleList.add(new DriverHandle(id, "Internal generic Epson ESC/POS", true, this));
		return driverHandleList;
	}

	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return new DriverEpsonESC(driverHandle.getPrinterId(), driverHandle.getPrinterName(), transport, context);
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		// Any stored id that contains "internal|||generic_escpos" maps back to this driver. Other
		// ids get null.
		if (driverId.contains(id)) {
			return new DriverEpsonESC(driverId, printerName, transport, context);
		} else {
			return null;
		}
	}

}

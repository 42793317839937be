/*
 * Registers the SANE scan library as a driver pack, passing its library path, display name and
 * version to DriverPack, and hands out one generic driver handle.
 */
package com.torrofen.printservice.scan;

import android.content.Context;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.core.DriverPack;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.Transport;

import java.util.ArrayList;
import java.util.List;

public class DriverPackSANE extends DriverPack {

	public static final String libName = "lib_sane";
	public DriverPackSANE(Context context) {
		super(context, "lib/libsanejni.so", "SANE scan driver", "0.1", libName );
	}
	
	/**
	 * The printer is ignored; every scanner gets the same one-handle list.
	 */
	@Override
	public List<DriverHandle> getDriverHandle(Printer printer) {
		return getDriverHandlesList();
	}
	
	@Override
	public List<DriverHandle> getDriverHandlesList() {
		List<DriverHandle> list = new ArrayList<DriverHandle>();
		DriverHandle driverHandle = new DriverHandle(id, "", false, this); 
		list.add(driverHandle);
		return list;
	}
	
	@Override
	public Driver getDriver(DriverHandle driverHandle, Transport transport) {
		return null;
	}

	@Override
	public Driver getDriver(String driverId, String printerName, Transport transport) {
		return null;
	}
	
	public String getPrinterDriverPack()
	{
		return this.getExecName() + "|" + this.getVersion();
	}
	
	public String getLibPath()
	{
		// Resolves to a file named lib_sane directly inside the app's private files directory.
		return context.getFilesDir().getAbsolutePath() + "/" + libName;
	}
	
}

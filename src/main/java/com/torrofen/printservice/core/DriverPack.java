/*
 * Describes a package of drivers by id, name, version and executable name. Subclasses list its
 * driver handles, find the handles suited to a printer, and build a Driver either from a pid and
 * name or from a handle, each with a transport.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import java.util.List;

public abstract class DriverPack {

	protected static int DRIVERHANDLE_NOT_FOUND = 0;
	protected static int DRIVERHANDLE_FOUND_GENERIC = 1;
	protected static int DRIVERHANDLE_FOUND = 2;
	protected static int DRIVERHANDLE_FOUND_GENERIC_SILENT = 3;
		
	protected Context context;
	protected String id;
	protected String version;
	protected String driverPackName;	//Name Driver package
	protected String execName;
	
	public DriverPack(Context context, String id, String driverPackName, String version, String execName) {
		this.context = context;
		this.id = id;
		this.driverPackName = driverPackName;
		this.version = version;
		this.execName = execName;
	}

	public String getId() {
		return id;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getName() {
		return driverPackName;
	}
	
	public String getExecName() {
		return execName;
	}

	public abstract List<DriverHandle> getDriverHandlesList();	
	/**
	 * Returns a list, so one printer can map to several handles.
	 */
	public abstract List<DriverHandle> getDriverHandle(Printer printer);
	public abstract Driver getDriver(String pid, String printerName, Transport transport);
	public abstract Driver getDriver(DriverHandle driverHandle, Transport transport);
	
}

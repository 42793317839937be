/*
 * Tree node pairing a name and a driver handle; a group node becomes a folder with a child list.
 */
package com.torrofen.printservice;

import java.util.Vector;

public class DriverHandleEntry {

	public IDriverHandle driverHandle;
	
	public String name;
	public int type_rid;
	
	/**
	 * Null for driver entries; it is created only when is_group is true.
	 */
	public Vector<DriverHandleEntry> data;
	
	public static int TYPE_DRIVER = 0;
	public static int TYPE_FOLDER = 1;

	public DriverHandleEntry(String name, boolean is_group, IDriverHandle driverHandle) {
		this.driverHandle = driverHandle;
		this.name = name;
		this.type_rid = TYPE_DRIVER;
		if (is_group) {
			data = new Vector<DriverHandleEntry>();
			type_rid = TYPE_FOLDER;
		}
	}

}

package com.torrofen.printservice.util;

import com.torrofen.printservice.IDriverHandle;

import java.util.Vector;

/**
 * One node of a driver tree: a folder entry holds children in data, a driver entry holds its
 * handle; type_rid tells which.
 */
public class DriverHandleEntry {
	public String name;
	public static int TYPE_DRIVER = 0;
	public static int TYPE_FOLDER = 1;
	public int type_rid;
	public IDriverHandle driverHandle; // not null if this entry is driver handle
	public Vector<DriverHandleEntry> data; // not null if this entry is folder
	
	public DriverHandleEntry(String name, boolean is_group, IDriverHandle driverHandle) {
		this.driverHandle = driverHandle;
		this.name = name;
		this.type_rid = TYPE_DRIVER;
		// A group keeps any driverHandle passed in, so both fields can be non-null; only groups
		// get a data list.
		if (is_group) {
			data = new Vector<DriverHandleEntry>();
			this.type_rid = TYPE_FOLDER;
		}
	}
}

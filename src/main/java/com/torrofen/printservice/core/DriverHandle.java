/*
 * Holds one driver's id, printer name, generic flag and driver pack, and offers two orderings:
 * compareTo puts non-generic handles before generic ones, and checkDriverPack puts HPLIP-pack
 * handles before Gutenprint-pack ones.
 */
package com.torrofen.printservice.core;

import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.core.driverpack.DriverPack;
import com.torrofen.printservice.core.driverpack.DriverPackGutenprint;
import com.torrofen.printservice.core.driverpack.DriverPackHplip;

public class DriverHandle implements IDriverHandle, Comparable<DriverHandle> {

	protected String printerName;
	protected String id;
	protected boolean isGeneric;
	protected DriverPack driverPack;
	
	public DriverHandle(String id, String printerName, boolean isGeneric, DriverPack driverPack) {
		this.printerName = printerName;
		this.id = id;
		this.isGeneric = isGeneric;
		this.driverPack = driverPack;
	}
	
	public DriverPack getDriverPack() {
		return driverPack;
	}
	
	@Override
	public String getPrinterName() {
		return printerName;
	}
	
	@Override
	public String getPrinterId() {
		return id;
	}

	@Override
	public boolean isGeneric() {
		return isGeneric;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof DriverHandle) {
			// Only the printer name is compared, so handles with different ids or packs still
			// count as equal.
			return ((DriverHandle) obj).getPrinterName().equals(printerName);
		}
		return false;
	}
	
	@Override
	public int compareTo(DriverHandle another) {
		// Handles with the same generic flag give 0; a generic handle against a non-generic one
		// gives 1, so it sorts later.
		int result = 0;
		if (isGeneric) {
			if (!another.isGeneric)	result = 1; 
		} else {
			if (another.isGeneric) result = -1;
		}
		return result;
	}
	
	public int checkDriverPack(DriverHandle another) {
		// Any other pairing, including two packs of the same kind, gives 0.
		int result = 0;
		if (driverPack instanceof DriverPackHplip) {
			if (another.driverPack instanceof DriverPackGutenprint) result = -1;					
		} else if (driverPack instanceof DriverPackGutenprint) {
			if (another.driverPack instanceof DriverPackHplip) result = 1;
		}
		return result;
	}
}

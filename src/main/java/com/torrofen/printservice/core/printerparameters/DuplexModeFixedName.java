/*
 * Duplex mode whose display name is given at construction, passing null and 0 for the superclass's
 * first and third arguments; getName returns that stored name.
 */
package com.torrofen.printservice.core.printerparameters;

public class DuplexModeFixedName extends DuplexMode {
	
	private String name;

	public DuplexModeFixedName(String id, String name, String drv_params) {
		super(null, id, 0, drv_params);
		this.name = name;
	}
	
	public DuplexModeFixedName(String id, String name) {
		super(null, id, 0);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
}

/*
 * Printout mode with a fixed display name and a resolution string, passing null and 0 for the
 * superclass's first and third arguments; getName returns the stored name.
 */
package com.torrofen.printservice.core.printerparameters;

public class PrintoutModeFixedName extends PrintoutMode {
	
	private String name;

	public PrintoutModeFixedName(String id, String name, String resolution, String drv_params) {
		super(null, id, 0, resolution, drv_params);
		this.name = name;
	}
	
	public PrintoutModeFixedName(String id, String name, String resolution) {
		super(null, id, 0, resolution);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
}

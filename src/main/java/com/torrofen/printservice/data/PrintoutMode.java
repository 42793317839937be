/*
 * Print-mode option value with a resolution string and driver parameters; the three-argument
 * constructor leaves drv_params null.
 */
package com.torrofen.printservice.data;

public class PrintoutMode extends PrinterOptionValue {

	public String resolution;
	public String drv_params;
	
	public PrintoutMode(String id, String name, String resolution, String drv_params) {
		super(id, name);
		
		this.resolution = resolution;
		this.drv_params = drv_params;
	}
	
	public PrintoutMode(String id, String name, String resolution) {
		super(id, name);
		
		this.resolution = resolution;
	}
	
}

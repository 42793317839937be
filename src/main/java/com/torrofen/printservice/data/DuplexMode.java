/*
 * Duplex option value carrying a drv_params string, which the two-argument constructor leaves
 * null.
 */
package com.torrofen.printservice.data;

public class DuplexMode extends PrinterOptionValue {

	public String drv_params;
	
	public DuplexMode(String id, String name, String drv_params) {
		super(id, name);
		
		this.drv_params = drv_params;
	}
	
	public DuplexMode(String id, String name) {
		super(id, name);
	}
	
}

/*
 * Base for scanner option values: a supported flag that starts true, package-private accessors for
 * it, and getBytes for the raw value that each subclass holds.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.IPrinterOptionValue;

abstract public class IScannerOptionValue implements IPrinterOptionValue {
	
	boolean supported = true;
	
	void setSupported(boolean supported) {
		this.supported = supported;
	}
	
	boolean isSupported() {
		return supported;
	}
	
	abstract byte[] getBytes();
}

/*
 * Base for scanner option values: each starts supported, can be marked otherwise, and gives its
 * bytes.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.IPrinterOptionValue;

public abstract class IScannerOptionValue implements IPrinterOptionValue {
	boolean supported = true;
	void setSupported(boolean supp) { supported = supp; }
	boolean isSupported() { return supported; }
	abstract byte[] getBytes();
}

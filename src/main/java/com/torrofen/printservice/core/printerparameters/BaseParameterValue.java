package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.Parameter;

/**
 * A scanner option value: a Parameter that also has the raw bytes the native SANE calls take,
 * and that can be marked unsupported.
 */
abstract class BaseParameterValue implements Parameter {
	/**
	 * Values start out supported.
	 */
	boolean supported = true;

	void setSupported(boolean supported) {
		this.supported = supported;
	}

	boolean isSupported() {
		return supported;
	}

	/**
	 * The raw bytes for the native call; each subclass defines their layout.
	 */
	abstract byte[] getBytes();
}

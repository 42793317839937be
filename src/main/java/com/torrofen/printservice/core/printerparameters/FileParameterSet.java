package com.torrofen.printservice.core.printerparameters;

/**
 * The options a driver uses for documents (files).
 */
public class FileParameterSet extends ParameterSet {
	/**
	 * Has no options of its own; everything comes from ParameterSet.
	 */
	public FileParameterSet() {
		super();
	}
}

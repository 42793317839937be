package com.torrofen.printservice;

/**
 * One value of a printer option (a paper size, a print-out mode, a duplex mode, a tray ...).
 * Values are told apart by their id; the name is what the user sees.
 */
public interface Parameter extends Comparable<Parameter> {
	String getId();

	String getName();

	@Override
	default int compareTo(Parameter another) {
		// Ordered by id, not by the shown name; a null id on either side throws
		// NullPointerException.
		return getId().compareTo(another.getId());
	}
}

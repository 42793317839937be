package com.rensalix.n5library;

/**
 * Name and version of this client library, as N5Information reports them.
 */
public final class LibraryInfo {
	public static final String NAME = "N5 Library";
	public static final String VERSION = "1.0";

	/**
	 * No instances: the class only holds constants.
	 */
	private LibraryInfo() {
	}
}

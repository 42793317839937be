package com.rensalix.n5library.printer;

/**
 * Print darkness; the value is the byte sent to the printer.
 */
public enum PrtContrastLevel {
	/**
	 * All values fit the byte that setPrintContrast takes.
	 */
	CONTRAST_LOW(0),
	CONTRAST_NORMAL(1),
	CONTRAST_HIGH(2);

	private final int value;

	PrtContrastLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

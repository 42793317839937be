package com.rensalix.n5library.printer;

/**
 * Code 128 printer forced codeset-selection characters.
 * Use these to force W41-specific barcode printing codesets.
 * To select the code set mode, a control character (shown below) is required as the first
 * character of the data. This character is not included in the number of characters specified in
 * the transmission size field, however it is still required in the barcode string sent to the W41.
 *
 * Note that there is more flexibility in the below format than the W41:
 *  1) Do  *not* prepend "1P" to the data.
 *  2) If "1P" is passed as the first data characters of the data stream, those characters will not
 *     be interpreted as the start of an in-stream codeset selection, and will be printed.
 */
public enum Code128CodeSets
{
	/**
	 * The raw value becomes the first byte of the Code 128 data sent to the printer and is not
	 * counted in the transmitted length.
	 */
	CODE128_CODESET_A (0x87),
	CODE128_CODESET_B (0x88),
	CODE128_CODESET_C (0x89),
	/**
	 * NONE sends a 0 byte as the codeset selector.
	 */
	NONE (0);

	private final static Code128CodeSets DEFAULT = NONE;
	private final int value;

	/**
	 * Initializes a new instance.
	 *
	 * @param val
	 *            raw value
	 */
	private Code128CodeSets(int val)
	{
		this.value = val;
	}

	/**
	 * Get the enum value, given the enumeration value.
	 *
	 * @param value raw value
	 * @return enum value or default value if not found
	 */
	public static Code128CodeSets getByValue(int value)
	{
		for (Code128CodeSets reg : values())
		{
			if (reg.getValue() == value)
			{
				return reg;
			}
		}

		// Unknown raw values map to NONE, so a bad value never throws.
		return DEFAULT;
	}

	/**
	 * Get the raw enum value.
	 *
	 * @return raw underlying enum value
	 */
	public final int getValue()
	{
		return value;
	}
}

package com.rensalix.n5library.printer;

/**
 * Available start/stop characters for Codabar symbologies. This indicates the characters used in the
 * barcode while the data content is only the portion in between.
 */
public enum CodabarStartStop
{
	/**
	 * Each raw value is the ASCII code of the pair's start character, so 65 is 'A'.
	 */
	PAIR_A_T (65),
	PAIR_B_N (66),
	PAIR_C_ASTERISK (67),
	PAIR_D_E (68),
	/**
	 * NONE still prints the A/T pair in PrtBarcodeRequest.Codabar.
	 */
	NONE (0);

	private final static CodabarStartStop DEFAULT = PAIR_A_T;
	private final int value;

	private CodabarStartStop(int val)
	{
		this.value = val;
	}

	/**
	 * Get the enum value, given the enumeration value.
	 *
	 * @param value raw value
	 * @return enum value or default value if not found
	 */
	public static CodabarStartStop getByValue(int value)
	{
		for (CodabarStartStop reg : values())
		{
			if (reg.getValue() == value)
			{
				return reg;
			}
		}

		// Unknown values map to PAIR_A_T rather than failing.
		return DEFAULT;
	}

	/**
 	 * Get the raw enum value.
 	 *
 	 * @return raw underlying enum value
 	 */
	public final int getValue()
	{
		return this.value;
	}
}

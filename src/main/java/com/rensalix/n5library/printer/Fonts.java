package com.rensalix.n5library.printer;

/**
 * Available printing font selections. C.P.I. means Characters Per Inch.
 */
public enum Fonts
{
	/**
	 * Raw values are the font numbers sent in the font select command, not ordinal positions; the
	 * final entry is 15 even though it is listed last.
	 */
	SAN_SERIF_5_5_CPI (0),
	SAN_SERIF_10_2_CPI (1),
	SAN_SERIF_10_7_CPI (2),
	COURIER_12_7_CPI (3),
	COURIER_13_5_CPI (4),
	COURIER_14_5_CPI (5),
	COURIER_15_6_CPI (6),
	COURIER_16_9_CPI (7),
	COURIER_18_5_CPI (8),
	COURIER_20_3_CPI (9),
	COURIER_22_6_CPI (10),
	COURIER_25_4_CPI (11),
	SAN_SERIF_16_9_CPI (12),
	SAN_SERIF_18_5_CPI (13),
	SAN_SERIF_20_3_CPI (14),
	SAN_SERIF_4_2_CPI (15);

	/**
	 * Unmatched raw values fall back to this font instead of throwing.
	 */
	private final static Fonts DEFAULT = SAN_SERIF_10_7_CPI;
	private final int value;

	/**
	 * Initializes a new instance.
	 *
	 * @param val
	 *            raw value
	 */
	private Fonts(int val)
	{
		this.value = val;
	}

	/**
	 * Get the enum value, given the enumeration value.
	 *
	 * @param value raw value
	 * @return enum value or default value if not found
	 */
	public static Fonts getByValue(int value)
	{
		for (Fonts reg : values())
		{
			if (reg.getValue() == value)
			{
				return reg;
			}
		}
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

package com.rensalix.n5library.printer;

/**
 * Print Formatting
 */
public class PrtFormatting
{
	/**
	 * Causes the W41 to print the next sequence of characters at double height.
	 *
	 * @param enabled if false turns off this method of printing and starts normal printing; otherwise starts printing double-height text
	 */
	public static void setDoubleHeight(boolean enabled)
	{
		// Single control bytes: 0x1C turns double height on and 0x1D turns it off.
		byte useThisCommand = (byte)(enabled ? '\u001c' : '\u001d');
		PrtTextStream.writeRaw(new byte[] { useThisCommand });
	}

	/**
	 * Causes the W41 printer to print the next sequence of characters at double height and double width.
	 * Data positions requiring a height, width, both or neither to be printed (where a blank is a valid printable character) can be set by inserting
	 * (in inverse order to how they get inserted) <br><br>
	 * &emsp; &emsp; <i>1) a character digit (1 for the least significant digit, 2 for the next, 3 for the next-most significant digit, etc.) with the
	 * exact same size of the digit finally required to be printed, and <br><br>
	 * &emsp; &emsp; 2) a completely blank marker character immediately to the left of the character digit, to signify the character is required to be
	 * printed as double height, double width, or both.<br>
	 * <br>
	 * </i>Without the digit (either the same digit inserted in each position required to be double size, or a digit incremented in the proper
	 * direction in succeeding locations), the characters immediately following the digit that require to be double size will be non-blank, and making
	 * editing the text in situ difficult. Therefore, a well-thought through system of adding non-blank character digits at the correct positions in the
	 * text, starting with the least significant, will lead to a more easily modifiable scheme if it is to be used when printing multiple-sized
	 * characters.
	 *
	 * @param enabled if false turns off double sized printing and starts normal printing; otherwise starts printing at double height and width
	 */
	public static void setDoubleSize(boolean enabled)
	{
		// DC2 followed by 'D' turns double size on, and DC2 followed by 'd' turns it off.
		byte useThisCommand = (byte)(enabled ? '\u0044' : '\u0064');
		PrtTextStream.writeRaw(new byte[] { '\u0012', useThisCommand });
	}

	/**
	 * Sets the use of emphasized printing on the W41.
	 *
	 * @param turnOnEmphasis
	 *            the emphasis selector
	 */
	public static void setEmphasize(boolean turnOnEmphasis)
	{
		// <ESC> <EMPHASIZED MODE + SETTING>
		byte useThisCommand = (byte)(turnOnEmphasis ? '\u0031' : '\u0030');
		// ESC U followed by ASCII '1' or '0' switches emphasis on or off.
		PrtTextStream.writeRaw(new byte[] { '\u001B', '\u0055', useThisCommand });
	}

	/**
	 * Sets the W41 printer font.
	 *
	 * @param font
	 *            the font to select
	 */
	public static void setFont(Fonts font)
	{
		// ESC K followed by the font's raw value; a null font throws here.
		PrtTextStream.writeRaw(new byte[] { '\u001B', '\u004B',
			(byte)font.getValue() });
	}

	/**
	 * Sets the line spacing in dots, limited to the range 0 to 255.
	 *
	 * @param spacingInDots the line spacing
	 */
	public static void setLineSpacing(int spacingInDots)
	{
		// Clamped into 0 to 255 so it fits the single parameter byte; -5 becomes 0 and 300 becomes
		// 255.
		if(spacingInDots < 0)
			spacingInDots = 0;
		if(spacingInDots > 255)
			spacingInDots = 255;
		byte bytesToSend = (byte)(spacingInDots & 0xFF);
		// ESC a n sets the line spacing to n dots.
		PrtTextStream.writeRaw(new byte[]{'\u001B', '\u0061', bytesToSend });
	}


}

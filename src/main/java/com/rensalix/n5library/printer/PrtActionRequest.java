package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Manager;

import java.io.IOException;

/**
 * Print Actions
 */
public class PrtActionRequest
{
	/**
	 * Cancels the current and pending print requests, flushing the W41 buffer and waiting 
	 * for the data already in the W41 pipeline to send before initializing the W41 printer.<br>
	 * <br>
	 * Note that if this command is issued during the printing of a barcode, resultant 
	 * printing may indicate a blank printout.
	 *
	 */
	public static void cancelPrinting()
	{
		try
		{
			// Buffered text is flushed first so it reaches the printer before the cancel and is
			// not overtaken by it.
			PrtTextStream.flush();
			N5Manager.getPrinter().cancelPrinting();
		}
		catch (IOException e)
		{}
	}
	
	/**
	 * Enables the W41 to feed paper forward (toward the back of the printer, like a linefeed)
	 * by the specified number of lines (255 maximum)
	 * @param count the lines to feed
	 * @return true if the requested number of lines to be fed is valid, otherwise false. false will
	 * be returned for lines &lt; 1; counts above 255 are limited to 255.
	 */
	public static boolean forwardFeed(int count)
	{
		boolean result = false;
		if (count < 1)
		{
			result = false;
		}
		else
		{
			//Limit maximum count to 255 if count > 255
			byte countByte = (byte) ((count > 255) ? 255 : count);

			//Use Epson command to "print and feed"
			byte[] seq = new byte[3];
			// ESC J n, print and feed forward n lines.
			seq[0] = '\u001b';
			seq[1] = 'J';
			// The clamp keeps 1 to 255; casting 200 gives byte -56, which goes out as 0xC8 on the
			// wire.
			seq[2] = countByte;
			PrtTextStream.writeRaw(seq);

			result = true;
		}

		return result;
	}
	
	/**
	 * Marks declares print data complete to the W41, flushes the W41 buffer and waits for the 
	 * data already in the W41 pipeline to send before initializing the W41 printer.
	 * 
	 */
	public static void markEOJ()
	{
		try
		{
			// Pending text must go out before the end of job mark; a flush failure is ignored and
			// the mark is still sent.
			PrtTextStream.flush();
		}
		catch (IOException e)
		{}
		// Completion is reported asynchronously through PrtEOJListener.
		N5Manager.getPrinter().markEOJ();		
	}

	/**
	 * Enables the W41 printer to refresh its status.
	 */
	public static void refreshStatus()
	{
		N5Manager.getPrinter().refreshStatus();
	}

	/**
	 * Enables the W41 printer to reset its elapsed print time field.
	 */
	public static void resetElapsedTime()
	{
		N5Manager.getPrinter().resetElapsedTime();
	}
	
	/**
	 * Clears the W41 receive buffer, the W41 print buffer and initializes the W41 printer.
	 */
	public static void resetPrinter()
	{
		try
		{
			// Buffered text is flushed first, so the reset clears it in the printer instead of
			// leaving it to arrive afterwards.
			PrtTextStream.flush();
			N5Manager.getPrinter().resetPrinter();
		}
		catch (IOException ex)
		{}		
	}
		
	/**
	 * Enables the W41 printer to perform a reverse feed (toward the front of the printer)
	 * by the specified number of lines (255 maximum)
	 * @param count the lines to reverse feed
	 * @return true if the requested number of lines to be fed is valid, otherwise false. false will
	 * be returned for lines &lt; 1; counts above 255 are limited to 255.
	 */
	public static boolean reverseFeed(int count)
	{
		boolean result = false;
		if (count < 1)
		{
			result = false;
		}
		else
		{
			//Limit maximum count to 255 if count > 255
			byte countByte = (byte) ((count > 255) ? 255 : count);

			//Use Epson command to "print and perform r*everse* feed"
			byte[] seq = new byte[4];
			// ESC Q J n, print and reverse feed n lines; this is one byte longer than the forward
			// feed.
			seq[0] = '\u001b';
			seq[1] = 'Q';
			seq[2] = 'J';
			seq[3] = countByte;
			PrtTextStream.writeRaw(seq);

			result = true;
		}
		return result;
	}

	/**
	 * Instructs the W41 to send the specified print contrast level to the printer.
	 *
	 * @param printContrastLevel
	 *            the contrast level to select
	 * @return always true
	 */
	public static boolean setPrintContrast(PrtContrastLevel printContrastLevel)
	{
		// The contrast level's raw value is truncated to one byte, so only its low 8 bits reach
		// the printer.
		byte byteLevel = (byte) printContrastLevel.getValue();
		N5Manager.getPrinter().setPrintContrast(byteLevel);
		return true;
	}
}

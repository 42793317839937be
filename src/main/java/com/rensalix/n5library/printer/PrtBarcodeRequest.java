package com.rensalix.n5library.printer;

import com.rensalix.n5library.N5Manager;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Print Barcode Actions Helper
 */
public class PrtBarcodeRequest
{
	/**
	 * Instructs the W41 to print a barcode of type Codabar.
	 * Characters allowed in data to encode: 0-9 : $ / +
	 * @param data
	 *            ASCII string of characters allowed for Codabar
	 *            format
	 * @param printHRI
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @param startStopSelection
	 *            selection of allowed start stop pairs required to surround the
	 *            barcode data
	 * @return true if the barcode request was successful
	 */
	public static boolean Codabar(String data, boolean printHRI,
			int barHeightDots, CodabarStartStop startStopSelection)
	{
		// getBytes uses the platform charset; only ASCII input survives the character check
		// unchanged.
		return PrtBarcodeRequest.Codabar(data.getBytes(), printHRI,
				barHeightDots, startStopSelection);
	}

	/**
	 * Instructs the W41 to print a barcode of type Codabar.
	 * Characters allowed in data to encode: 0-9 : $ / +
	 * @param data
	 *            ASCII bytes of characters allowed for Codabar
	 *            format
	 * @param printHRI
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @param startStopSelection
	 *            selection of allowed start stop pairs required to surround the
	 *            barcode data
	 * @return true if the barcode request was successful
	 */
	public static boolean Codabar(byte[] data, boolean printHRI,
			int barHeightDots, CodabarStartStop startStopSelection)
	{
		// Check validity of the data before printing
		if (data.length < 1)
		{
			// Empty data is rejected before any start/stop bytes are added.
			return false;
		}

		String dataAsStr = new String(data);

		// Finds any character outside digits and : $ / +, so one bad character rejects the whole
		// request.
		Pattern pattern = Pattern.compile("[^0-9\\$\\:\\/\\+]");
		Matcher matcher = pattern.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}

		// Build the new array and send:
		byte ssLeft = 0x41;
		byte ssRight = 0x54;

		// A null selection throws a NullPointerException in this switch.
		switch (startStopSelection)
		{
			case PAIR_A_T:
				ssLeft = 0x41;
				ssRight = 0x54;
				break;
			case PAIR_B_N:
				ssLeft = 0x42;
				ssRight = 0x4E;
				break;
			case PAIR_C_ASTERISK:
				ssLeft = 0x43;
				ssRight = 0x2A;
				break;
			case PAIR_D_E:
				ssLeft = 0x44;
				ssRight = 0x45;
				break;
			case NONE:
				// Falls back to the A/T pair
				break;
		}

		// Wraps the data in the start/stop pair, so "123" with PAIR_B_N becomes "B123N", and the
		// length byte sent is 5.
		byte[] dataPlusStartStop = new byte[data.length + 2];
		dataPlusStartStop[0] = ssLeft;
		System.arraycopy(data, 0, dataPlusStartStop, 1, data.length);
		dataPlusStartStop[(dataPlusStartStop.length - 1)] = ssRight;

		// 0x35 is the barcode type byte for Codabar.
		return sendBarcode(dataPlusStartStop, printHRI, barHeightDots,
				(byte)0x35);
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code128(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots,
			Code128CodeSets codeSet)
	{
		return PrtBarcodeRequest.code128(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots, codeSet);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code128(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots,
			Code128CodeSets codeSet)
	{
		// Check validity of the data before printing
		if (barcodeData.length < 1)
		{
			// Empty data is rejected.
			return false;
		}

		String dataAsStr = new String(barcodeData);
		// Only uppercase letters, digits, space and . - $ / + % pass; lowercase is rejected even
		// though Code 128 could encode it.
		Pattern pat = Pattern.compile("[^A-Z0-9\\.\\-\\ \\$\\/\\+\\%]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}

		// Prepare the data for sending:
		byte[] dataAndCodeSet = new byte[barcodeData.length + 1];
		// The codeset byte is always prepended, including 0 for NONE, and it is counted in the
		// length byte that sendBarcode sends.
		dataAndCodeSet[0] = (byte)codeSet.getValue();
		System.arraycopy(barcodeData, 0, dataAndCodeSet, 1,
				barcodeData.length);

		// 0x32 is the type byte for Code 128.
		return sendBarcode(dataAndCodeSet, printHumanReadableInformation,
				barcodeHeightDots, (byte)0x32);
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode. 2
	 * of 5 format: This encoding is generally used on a solid black printed
	 * background, using the white paper background to encode the spaces between
	 * the lines of the barcode (whose line widths vary depending on the
	 * characters being encoded). Therefore, using this format, take extra care
	 * if the W41 is to be programmed to print a background image and have black
	 * ink fill the printer. If a black background or a background image
	 * containing large portions of black ink is to be set, the 2 of 5 format
	 * should not be used in case the background ink is misinterpreted by the
	 * barcode scanner as the spaces between lines of the barcode. The printing
	 * is still quicker than Code 39, however, so it is more efficient if the
	 * barcode data values contain only even-numbered digits.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code2of5(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.code2of5(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode. 2
	 * of 5 format: This encoding is generally used on a solid black printed
	 * background, using the white paper background to encode the spaces between
	 * the lines of the barcode (whose line widths vary depending on the
	 * characters being encoded). Therefore, using this format, take extra care
	 * if the W41 is to be programmed to print a background image and have black
	 * ink fill the printer. If a black background or a background image
	 * containing large portions of black ink is to be set, the 2 of 5 format
	 * should not be used in case the background ink is misinterpreted by the
	 * barcode scanner as the spaces between lines of the barcode. The printing
	 * is still quicker than Code 39, however, so it is more efficient if the
	 * barcode data values contain only even-numbered digits.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code2of5(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// Check validity of the data before printing
		if (barcodeData.length < 2 || barcodeData.length % 2 != 0)
		{
			// Interleaved 2 of 5 encodes digits in pairs, so the length must be even and at least
			// 2: "1234" passes, while "123" fails.
			return false;
		}

		String dataAsStr = new String(barcodeData);
		// Only digits are allowed; anything else rejects the request.
		Pattern pat = Pattern.compile("[^0-9]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			// 0x33 is the type byte for 2 of 5; the data is sent without any prefix.
			return sendBarcode(barcodeData, printHumanReadableInformation,
					barcodeHeightDots, (byte)0x33);
		}
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode. 
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code39(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.code39(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode. 
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean code39(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// Check validity of the data before printing
		if (barcodeData.length < 1)
		{
			return false;
		}

		String dataAsStr = new String(barcodeData);

		// This is the same character set as code128; lowercase and * are rejected.
		Pattern pat = Pattern.compile("[^A-Z0-9\\.\\-\\ \\$\\/\\+\\%]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			// 0x31 is the type byte for Code 39.
			return sendBarcode(barcodeData, printHumanReadableInformation,
					barcodeHeightDots, (byte)0x31);
		}
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode, with
	 * EAN-13 format, which is compatible with international merchandising.
	 * Assigned to indicate the number system to be used for UPC numbers for the
	 * identification of the manufacturer and product. The first two digits of
	 * the product code specify the format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeEAN13(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.codeEAN13(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode, with
	 * EAN-13 format, which is compatible with international merchandising.
	 * Assigned to indicate the number system to be used for UPC numbers for the
	 * identification of the manufacturer and product. The first two digits of
	 * the product code specify the format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeEAN13(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// EAN-13 has 12 digits of data.
		if (barcodeData.length != 12)
		{
			// Exactly 12 digits are required; the check digit is not supplied by the caller.
			return false;
		}

		String dataAsStr = new String(barcodeData);
		Pattern pat = Pattern.compile("[^0-9]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			// EAN13 codeset = '9'
			byte[] a13LengthBytes = Arrays.copyOf(barcodeData, 13);
			a13LengthBytes[(a13LengthBytes.length - 1)] = 0x39;

			// EAN-13, EAN-8, UPC-A and UPC-E all share type byte 0x34 and are told apart by length
			// and the trailing byte.
			return sendBarcode(a13LengthBytes, printHumanReadableInformation,
					barcodeHeightDots, (byte)0x34);
		}
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode, with
	 * EAN-8 format, which is compatible with international merchandising.  Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeEAN8(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.codeEAN8(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode, with
	 * EAN-8 format, which is compatible with international merchandising.  Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeEAN8(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// EAN-8 has 7 digits of data.
		if (barcodeData.length != 7)
		{
			// Exactly 7 digits are required.
			return false;
		}

		String dataAsStr = new String(barcodeData);
		Pattern pat = Pattern.compile("[^0-9]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			// EAN8 codeset = '9'
			byte[] a8LengthByteAddedToCodeSet = Arrays.copyOf(barcodeData, 8);
			// '9' is appended as the eighth byte, giving a length of 8.
			a8LengthByteAddedToCodeSet[(a8LengthByteAddedToCodeSet.length - 1)] = 0x39;

			return sendBarcode(a8LengthByteAddedToCodeSet,
					printHumanReadableInformation, barcodeHeightDots,
					(byte)0x34);
		}
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode, with
	 * UPC-A format. UPC-A is compatible with international merchandising. Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeUPC_A(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.codeUPC_A(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode, with
	 * UPC-A format. UPC-A is compatible with international merchandising. Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeUPC_A(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// UPC-A must have 11 digits of barcode data provided.
		if (barcodeData.length != 11)
		{
			// Exactly 11 digits are required.
			return false;
		}
		String dataAsStr = new String(barcodeData);
		Pattern pat = Pattern.compile("[^0-9]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			// UPC-A codeset = '0'
			byte[] u12LengthBytes = Arrays.copyOf(barcodeData, 12);

			// '0' is appended as the twelfth byte, giving a length of 12.
			u12LengthBytes[(u12LengthBytes.length - 1)] = 0x30;

			return sendBarcode(u12LengthBytes, printHumanReadableInformation,
					barcodeHeightDots, (byte)0x34);
		}
	}

	/**
	 * Takes a string of proper characters and encodes its data on a barcode, with
	 * UPC-E format. UPC-E is compatible with international merchandising. Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeUPC_E(String barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		return PrtBarcodeRequest.codeUPC_E(barcodeData.getBytes(),
				printHumanReadableInformation, barcodeHeightDots);
	}

	/**
	 * Takes an array of proper characters and encodes its data on a barcode, with
	 * UPC-E format. UPC-E is compatible with international merchandising. Assigned to
	 * indicate the number system to be used for UPC numbers for the identification of the
	 * manufacturer and product. The first two digits of the product code specify the
	 * format.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the barcode
	 * @param printHumanReadableInformation
	 *            parameter: Send this to the W41 if a visual representation of the barcode data is
	 *            to be printed
	 * @param barcodeHeightDots
	 *            parameter: Must be set to the intended barcode image height in dots
	 * @return true if the barcode request was successful, otherwise false
	 */
	public static boolean codeUPC_E(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots)
	{
		// UPC-E must have 7 digits of barcode data provided.
		if (barcodeData.length != 7)
		{
			// Exactly 7 digits are required; unlike EAN-8, no trailing byte is appended, so the
			// length sent is 7.
			return false;
		}
		String dataAsStr = new String(barcodeData);
		Pattern pat = Pattern.compile("[^0-9]");
		Matcher matcher = pat.matcher(dataAsStr);
		boolean found = matcher.find();

		if (found)
		{
			return false;
		}
		else
		{
			return sendBarcode(barcodeData, printHumanReadableInformation,
					barcodeHeightDots, (byte)0x34);
		}
	}

	/**
	 * Sends the barcode data to the W41 with the correct parameters.
	 *
	 * @param barcodeData
	 *            the data required to encode itself in the printed barcode
	 * @param printHumanReadableInformation
	 *            parameter sent if the HRI text should appear during printing
	 * @param barcodeHeightDots
	 *            parameter sent if height of the image is to be specified in
	 *            dots
	 * @param specificCommand
	 *            the operative barcode command determined from the barcode type
	 * @return true if the barcode request was sent, false if the height is below 1
	 */
	private static boolean sendBarcode(byte[] barcodeData,
			boolean printHumanReadableInformation, int barcodeHeightDots,
			byte specificCommand)
	{
		// Flush before send:
		try
		{
			// Pending text is flushed ahead of the barcode so output order is kept; this runs even
			// when the height check below then rejects the request.
			PrtTextStream.flush();
		}
		catch (IOException e)
		{}

		// A height below 1 returns false without sending, after the flush has already happened.
		if (barcodeHeightDots < 1)
		{
			return false;
		}

		// Limit height up to 255 if height > 255
		int heightAs255 = (barcodeHeightDots > 255) ? 255 : barcodeHeightDots;

		// Barcode header: ESC, HRI selector, barcode type, data length, height
		byte genericAlternateCommand = 0x7A;
		byte specificAlternateCommand = 0x5A;
		byte byteToSendCommand;

		// The HRI flag chooses between the two command bytes, 0x5A with readable text and 0x7A
		// without.
		if (printHumanReadableInformation)
		{
			byteToSendCommand = specificAlternateCommand;
		}
		else
		{
			byteToSendCommand = genericAlternateCommand;
		}

		// The header is 5 bytes, so 12 data bytes produce 17 bytes in total.
		byte[] outBytes = new byte[barcodeData.length + 5];

		outBytes[0] = 0x1B;
		outBytes[1] = byteToSendCommand;
		outBytes[2] = specificCommand;
		// The length is a single byte; data longer than 255 bytes wraps, for example 300 becomes
		// 44.
		outBytes[3] = (byte)barcodeData.length;
		outBytes[4] = (byte)heightAs255;
				
		System.arraycopy(barcodeData, 0, outBytes, 5, barcodeData.length);
		// sendData goes straight to the printer rather than through PrtTextStream, which is why
		// the flush above is needed.
		N5Manager.getPrinter().sendData(outBytes);

		return true;
	}
}

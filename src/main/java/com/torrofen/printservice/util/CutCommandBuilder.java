package com.torrofen.printservice.util;

import java.io.ByteArrayOutputStream;

/**
 * Builds the Star raster-mode commands that open and close a document: raster mode, print quality,
 * margins, page length and what the printer does at the end of the transmission (feed, cut).
 */
public class CutCommandBuilder {

	public enum Size { Small, Medium, Large }

	public enum CutMode { NoCut, Feed, FeedAndPartialCut, FeedAndFullCut }

	public enum Style { Standard, HighSpeed }

	private final Size size;
	private final CutMode endOfTransmission;
	private final CutMode formFeed;
	private final Style style;
	private final int leftMargin;
	private final int topMargin;
	private final int pageLength;

	public CutCommandBuilder(Size size, CutMode endOfTransmission, CutMode formFeed, Style style, int leftMargin, int topMargin, int pageLength) {
		this.size = size;
		this.endOfTransmission = endOfTransmission;
		this.formFeed = formFeed;
		this.style = style;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.pageLength = pageLength;
	}

	// ESC * r <letter> <decimal digits> NUL
	private static void rasterCommand(ByteArrayOutputStream out, char letter, String value) {
		out.write(0x1b);
		out.write('*');
		out.write('r');
		out.write(letter);
		// A null value sends only the four command bytes, with no digits and no NUL terminator.
		if (value != null) {
			byte[] digits = value.getBytes();
			out.write(digits, 0, digits.length);
			out.write(0);
		}
	}

	/**
	 * These are the mode numbers sent with the F and E commands. FeedAndFullCut takes the default,
	 * 9.
	 */
	private static String cutValue(CutMode mode) {
		switch (mode) {
		case NoCut:
			return "1";
		case Feed:
			return "2";
		case FeedAndPartialCut:
			return "13";
		default:
			return "9";
		}
	}

	public byte[] beginDocument() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rasterCommand(out, 'R', null);                                   // initialise raster mode
		rasterCommand(out, 'A', null);                                   // enter raster mode
		// High speed always sends quality 0. Otherwise Small, Medium and Large send 0, 1 and 2 by
		// enum order, so reordering the enum changes what is sent.
		rasterCommand(out, 'Q', String.valueOf(style == Style.HighSpeed ? 0 : size.ordinal())); // print quality
		// The value is the letter l followed by the number, so a margin of 10 sends "l10".
		rasterCommand(out, 'm', "l" + leftMargin);                       // left margin
		rasterCommand(out, 'T', String.valueOf(topMargin));              // top margin
		rasterCommand(out, 'P', String.valueOf(pageLength));             // page length, 0 = continuous
		rasterCommand(out, 'F', cutValue(formFeed));                     // form feed mode
		rasterCommand(out, 'E', cutValue(endOfTransmission));            // end of transmission mode
		return out.toByteArray();
	}

	public byte[] endDocument() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rasterCommand(out, 'B', null);                                   // quit raster mode: feed and cut
		return out.toByteArray();
	}

}

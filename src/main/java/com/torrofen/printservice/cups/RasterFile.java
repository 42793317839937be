package com.torrofen.printservice.cups;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes a CUPS raster stream (sync word "RaS3": version-2 page headers, rows not compressed) for
 * the CUPS/IJS filters, and holds the clustered-dot dither templates the raster drivers use.
 * The page header is filled from the job options ("PageSize=A4 Resolution=600dpi ColorModel=Gray
 * Duplex=DuplexNoTumble MediaType=... InputSlot=...") with the PPD's defaults where an option is
 * absent.
 */
public class RasterFile {

	// 4x4 clustered-dot order (0..15), grown from the centre outward.
	public static final int[][] cluster_template_4x = {
		{ 12,  5,  6, 13 },
		{  4,  0,  1,  7 },
		{ 11,  3,  2,  8 },
		{ 15, 10,  9, 14 },
	};

	// 3x3 clustered-dot order (0..8).
	public static final int[][] cluster_template_3x = {
		{ 6, 3, 7 },
		{ 2, 0, 4 },
		{ 8, 1, 5 },
	};

	/**
	 * Fixed size of a version-2 page header; every field not written below stays zero.
	 */
	private static final int HEADER_SIZE = 1796;
	private static final int CUPS_CSPACE_RGB = 1;
	private static final int CUPS_CSPACE_SW = 18;

	/**
	 * 300 dpi until the PPD or the options give a resolution; both values later feed the
	 * point-size arithmetic in writePageHeader.
	 */
	private int hResolution = 300;
	private int vResolution = 300;
	private boolean gray;
	private int duplex;
	private int tumble;
	private String mediaType = "";
	private String pageSizeName = "";
	private String inputSlot = "";
	/**
	 * Set by writePageHeader and read by writePageStripe, so a page header must be written before
	 * its stripes.
	 */
	private int pageWidth;

	public RasterFile(File ppdFile, String options) throws IOException {
		if (ppdFile != null && ppdFile.exists()) {
			readPpdDefaults(ppdFile);
		}
		if (options != null) {
			// Tokens are split on whitespace. A token with no '=' or one that starts with '=' is
			// skipped, so an empty string sets nothing. Options are applied after the PPD defaults
			// and so override them.
			for (String option : options.trim().split("\\s+")) {
				int eq = option.indexOf('=');
				if (eq <= 0) continue;
				applyOption(option.substring(0, eq), option.substring(eq + 1));
			}
		}
	}

	private void readPpdDefaults(File ppdFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(ppdFile));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("*Default")) continue;
				int colon = line.indexOf(':');
				if (colon < 0) continue;
				// 8 is the length of "*Default", so "*DefaultResolution: 600dpi" gives key
				// Resolution and value 600dpi.
				applyOption(line.substring(8, colon).trim(), line.substring(colon + 1).trim());
			}
		} finally {
			reader.close();
		}
	}

	private void applyOption(String key, String value) {
		if (key.equals("Resolution")) {
			String v = value.toLowerCase().replace("dpi", "");
			try {
				int x = v.indexOf('x');
				// "600x1200dpi" gives 600 across and 1200 down, while "300dpi" sets both to 300.
				if (x > 0) {
					hResolution = Integer.parseInt(v.substring(0, x));
					vResolution = Integer.parseInt(v.substring(x + 1));
				} else {
					hResolution = vResolution = Integer.parseInt(v);
				}
			} catch (NumberFormatException e) {
				// a resolution name the filter knows by itself: keep the last numeric one
			}
		} else if (key.equals("ColorModel")) {
			String v = value.toLowerCase();
			// Any other value clears gray, so the last ColorModel seen chooses between 8-bit gray
			// and 24-bit RGB.
			gray = v.contains("gray") || v.contains("grey") || v.equals("black") || v.equals("mono");
		} else if (key.equals("Duplex")) {
			// Every value other than "None" turns duplex on. Tumble is set only by DuplexTumble.
			duplex = value.equals("None") ? 0 : 1;
			tumble = value.equals("DuplexTumble") ? 1 : 0;
		} else if (key.equals("MediaType")) {
			mediaType = value;
		} else if (key.equals("PageSize")) {
			pageSizeName = value;
		} else if (key.equals("InputSlot")) {
			inputSlot = value;
		}
	}

	public int getHResolution() {
		return hResolution;
	}

	public int getVResolution() {
		return vResolution;
	}

	public void writeFileHeader(OutputStream out) throws IOException {
		out.write(new byte[] { 'R', 'a', 'S', '3' });
	}

	// width and height in device pixels
	public void writePageHeader(OutputStream out, int width, int height) throws IOException {
		pageWidth = width;
		int bitsPerPixel = gray ? 8 : 24;
		byte[] header = new byte[HEADER_SIZE];
		putString(header, 0, inputSlot);          // MediaClass
		putString(header, 128, mediaType);        // MediaType
		putInt(header, 272, duplex);              // Duplex
		putInt(header, 276, hResolution);         // HWResolution
		putInt(header, 280, vResolution);
		putInt(header, 340, 1);                   // NumCopies
		// Integer points, truncated: 4960 pixels at 600 dpi gives 4960 * 72 / 600 = 595.
		int pageWidthPt = width * 72 / hResolution;
		int pageHeightPt = height * 72 / vResolution;
		putInt(header, 352, pageWidthPt);         // PageSize
		putInt(header, 356, pageHeightPt);
		putInt(header, 368, tumble);              // Tumble
		putInt(header, 372, width);               // cupsWidth
		putInt(header, 376, height);              // cupsHeight
		putInt(header, 384, 8);                   // cupsBitsPerColor
		putInt(header, 388, bitsPerPixel);        // cupsBitsPerPixel
		// Matches the rows writePageStripe emits, 1 byte per pixel for gray and 3 for RGB, so 2480
		// RGB pixels take 7440 bytes.
		putInt(header, 392, width * bitsPerPixel / 8); // cupsBytesPerLine
		putInt(header, 396, 0);                   // cupsColorOrder: chunky
		putInt(header, 400, gray ? CUPS_CSPACE_SW : CUPS_CSPACE_RGB); // cupsColorSpace
		putInt(header, 420, gray ? 1 : 3);        // cupsNumColors
		putInt(header, 424, Float.floatToIntBits(1.0f)); // cupsBorderlessScalingFactor
		// The float fields carry the integer point sizes that were already truncated above.
		putInt(header, 428, Float.floatToIntBits(pageWidthPt));  // cupsPageSize
		putInt(header, 432, Float.floatToIntBits(pageHeightPt));
		putString(header, 1732, pageSizeName);    // cupsPageSizeName
		out.write(header);
	}

	/**
	 * Writes h rows of ARGB pixels, each the page width given to writePageHeader divided by scale,
	 * taken from pixels, which holds only this stripe (rows y to y + h - 1 of the page). Each source
	 * pixel is repeated scale times across.
	 */
	public void writePageStripe(OutputStream out, int[] pixels, int y, int h, int scale) throws IOException {
		if (scale < 1) scale = 1;
		// The row buffer is filled once and reused. Columns past rowPixels * scale are never
		// written and keep the 0xff fill, so width 1001 at scale 2 leaves the last column white.
		int rowPixels = pageWidth / scale;
		int bytesPerPixel = gray ? 1 : 3;
		byte[] row = new byte[pageWidth * bytesPerPixel];
		Arrays.fill(row, (byte) 0xff);
		for (int r = 0; r < h; r++) {
			int o = 0;
			for (int x = 0; x < rowPixels; x++) {
				// Stripe rows are rowPixels apart in the array. The alpha byte is ignored.
				int c = pixels[r * rowPixels + x];
				int red = (c >> 16) & 0xff, green = (c >> 8) & 0xff, blue = c & 0xff;
				for (int s = 0; s < scale; s++) {
					if (gray) {
						// The weights sum to 1000, so white (255, 255, 255) stays 255.
						row[o++] = (byte) ((red * 299 + green * 587 + blue * 114) / 1000);
					} else {
						row[o++] = (byte) red;
						row[o++] = (byte) green;
						row[o++] = (byte) blue;
					}
				}
			}
			out.write(row);
		}
	}

	/**
	 * Most significant byte first, the same order in which the "RaS3" sync word is written.
	 */
	private static void putInt(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >>> 24);
		b[offset + 1] = (byte) (value >>> 16);
		b[offset + 2] = (byte) (value >>> 8);
		b[offset + 3] = (byte) value;
	}

	private static void putString(byte[] b, int offset, String s) {
		byte[] bytes = s.getBytes();
		// At most 63 bytes go into each zeroed 64-byte field, so the text is always followed by a
		// zero byte.
		System.arraycopy(bytes, 0, b, offset, Math.min(bytes.length, 63));
	}

}

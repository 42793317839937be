/*
 * Drives a raster receipt printer: it registers paper-size and printout-mode choices, lets the
 * printer's status report resize the custom roll, and in checkLicense prints each page band by
 * band as 1-bit rows sent over the transport. checkLicense first sizes a reusable ARGB band bitmap
 * by halving the band height until memory allows, then builds a 6x6 ordered-dither threshold
 * matrix. For every copy and page it sends a width command, then for each band fetches the page
 * pixels, writes a band header and packs each row into wBytes_Y bytes. Progress, cancellation and
 * the final Result go through the PrintListener, and the selected paper's params string supplies
 * the row width in bytes.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.ErrorReporter;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Strings;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

/**
 * PrinterDriver whose paper sizes all share one printable rectangle and the params string "72",
 * which checkLicense reads as the row width in bytes.
 */
public class RasterPrinterDriver4 extends PrinterDriver {

	public RasterPrinterDriver4(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		
		// Paper sizes are in page units with a fixed image area; the last argument is the params
		// string parsed later as bytes per printed row, so 72 gives 576 dots per row.
		ListParameter parameter = new ListParameter(context, "paper", Strings.parameter_paper, true);
		parameter.add(new PaperSizeParameter(context, "", Strings.paper_3inch, 227, 297, new Rect(11, 22, 216, 291), "72"));
		parameter.add(new PaperSizeParameter(context, "", Strings.paper_3inch_x_11, 227, 792, new Rect(11, 22, 216, 291), "72"));
		parameter.add(new PaperSizeParameter(context, "", Strings.paper_3inch_x_24, 227, 1728, new Rect(11, 22, 216, 291), "72"));
		parameter.add(new PaperSizeParameter(context, "paper_roll", Strings.paper_roll_custom, 227, 297, new Rect(11, 22, 216, 291), "72"));
		// Three entries share the empty id, so this loop calls setDefaultValue and select once for
		// each of them in list order; the "paper_roll" entry is skipped here and is the one
		// onStatus rewrites.
		for (Parameter value : parameter.getValuesList()) {
			if (value.getId().equals("")) {
				parameter.setDefaultValue(value);
				try {
					// A failing select is reported and swallowed so it does not abort
					// construction.
					parameter.select(value, false);
				} catch (Exception e) {
					ErrorReporter.reportError(e);
				}
			}
		}
		parameter.updateOptions();
		
		// Registers the list with the driver; checkLicense later reads it back through
		// getParameters().getParameter("paper").
		applyParameters(parameter);
		
		// Printout mode has one choice, "normal", made the default the same way.
		parameter = new ListParameter(context, "printoutmode", Strings.parameter_printoutmode, false);
		parameter.add(new PrintoutModeParameter(context, "normal", Strings.printoutmode_normal, "", ""));

		for (Parameter value : parameter.getValuesList()) {
			if (value.getId().equals("normal")) {
				parameter.setDefaultValue(value);
				try {
					parameter.select(value, false);
				} catch (Exception e) {
					ErrorReporter.reportError(e);
				}
			}
		}
		
		applyParameters(parameter);
	}

	// Resizes the custom roll paper to the reported size
	@Override
	public void onStatus(int paperHeight, int paperWidth, int resolution) {
		// Converts the reported dot sizes to page units by 72/resolution with integer division,
		// e.g. width 576 at resolution 203 gives 41472/203 = 204; a resolution of 0 throws
		// ArithmeticException.
		for (Parameter value : getParameters().getParameter("paper").getValuesList()) {
			if (value.getId().equals("paper_roll")) {
				PaperSizeParameter paper = (PaperSizeParameter) value;
				paper.width = paperWidth * 72 / resolution;
				paper.height = paperHeight * 72 / resolution;
				// Left and top stay at 11 and 22 while right and bottom reach the full paper size,
				// so the roll keeps no right or bottom margin.
				paper.imageArea = new Rect(11, 22, paper.width, paper.height);
			}
		}
	}

	/**
	 * Runs the whole print job once the base check passes; failures become a Result passed to
	 * listener.finish rather than a false return, which happens only when super.checkLicense
	 * fails.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copiesCount, PrintListener listener) {
		if (!super.checkLicense(pages, copiesCount, listener)) return false;
		
		Result result = Result.OK;
		
		// Started before any allocation so that even a memory failure ends with listener.finish.
		listener.start();
		
		Bitmap bMutableBitmap = null;
		int countPrintedPages = 0;
		
		try {
			int hResolution = getParameters().getHResolution();
			int vResolution = getParameters().getVResolution();
			// Margins are scaled by resolution/72 into dots; e.g. at hResolution 144, left 11
			// gives area_x 22, width 227 with right 216 gives margin_right 22, so area_width = 454
			// - 22 - 22 = 410.
			int area_x = getParameters().getImageArea().left * hResolution / 72;
			int margin_right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
			int area_y = getParameters().getImageArea().top * vResolution / 72;
			int margin_bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
			int area_width = getParameters().getPaperWidth() * hResolution / 72 - area_x - margin_right;
			int full_paper_height = getParameters().getPaperHeight() * vResolution / 72;
			// Band height in rows, halved below until the band bitmap and the work buffer fit.
			int cBand = 1024;
			int area_height = full_paper_height - area_y - margin_bottom;
			int[] iData = null;
			bMutableBitmap = null;
			
			// Each pass recomputes the geometry and tries a width x cBand bitmap; success also
			// needs a 1024x256 probe, released at once, so it only tests for headroom. A break
			// keeps the cBand that worked; otherwise it halves, and once it reaches 4 the loop
			// ends.
			while (cBand > 4) {
				MemoryUtils.collectGarbage();
				try {
					area_x = getParameters().getImageArea().left * hResolution / 72;
					margin_right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
					area_y = getParameters().getImageArea().top * vResolution / 72;
					margin_bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
					area_width = getParameters().getPaperWidth() * hResolution / 72 - area_x - margin_right;
					area_height = getParameters().getPaperHeight() * vResolution / 72 - area_y - margin_bottom;
					// bitmap size limit is 16 MB (4 bytes per pixel * width * cBand)
					if ((area_width * 4 * cBand) < 16777216) {
						bMutableBitmap = Bitmap.createBitmap(area_width, cBand, Bitmap.Config.ARGB_8888);
						if (bMutableBitmap != null) {
							// Holds up to 128 rows of pixels, the most the packing loop reads at
							// once.
							iData = new int[area_width * 129];
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// Drops the partial allocation before the band height is halved and retried.
					if (bMutableBitmap != null) {
						bMutableBitmap.recycle();
						bMutableBitmap = null;
					}
					iData = null;
				}
				cBand = cBand / 2;
			}

			MemoryUtils.collectGarbage();
			// No band height fit, so the job is skipped and reported as a page-size memory error.
			if (bMutableBitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				listener.startingPrintJob();
				
				if (result == Result.OK) {
					// The try opened here closes the transport in its finally whatever happens
					// after the stream is opened.
					OutputStream transportStream = transport.openOutputStream(false);
					try {
					// tone correction table for dithering
					int[] k = new int[256];
					// Indexed by luminance 0..255; the mapped value is subtracted from 255 to get
					// the darkness compared with the dither thresholds.
					k[0] = 0;
					k[1] = 3;
					k[2] = 6;
					k[3] = 9;
					k[4] = 11;
					k[5] = 13;
					k[6] = 15;
					k[7] = 17;
					k[8] = 19;
					k[9] = 20;
					k[10] = 22;
					k[11] = 24;
					k[12] = 25;
					k[13] = 27;
					k[14] = 28;
					k[15] = 30;
					k[16] = 31;
					k[17] = 33;
					k[18] = 34;
					k[19] = 36;
					k[20] = 37;
					k[21] = 39;
					k[22] = 40;
					k[23] = 41;
					k[24] = 43;
					k[25] = 44;
					k[26] = 46;
					k[27] = 47;
					k[28] = 48;
					k[29] = 49;
					k[30] = 51;
					k[31] = 52;
					k[32] = 53;
					k[33] = 55;
					k[34] = 56;
					k[35] = 57;
					k[36] = 58;
					k[37] = 59;
					k[38] = 61;
					k[39] = 62;
					k[40] = 63;
					k[41] = 64;
					k[42] = 65;
					k[43] = 67;
					k[44] = 68;
					k[45] = 69;
					k[46] = 70;
					k[47] = 71;
					k[48] = 72;
					k[49] = 74;
					k[50] = 75;
					k[51] = 76;
					k[52] = 77;
					k[53] = 78;
					k[54] = 79;
					k[55] = 80;
					k[56] = 81;
					k[57] = 82;
					k[58] = 83;
					k[59] = 85;
					k[60] = 86;
					k[61] = 87;
					k[62] = 88;
					k[63] = 89;
					k[64] = 90;
					k[65] = 91;
					k[66] = 92;
					k[67] = 93;
					k[68] = 94;
					k[69] = 95;
					k[70] = 96;
					k[71] = 97;
					k[72] = 98;
					k[73] = 99;
					k[74] = 100;
					k[75] = 101;
					k[76] = 102;
					k[77] = 103;
					k[78] = 104;
					k[79] = 105;
					k[80] = 106;
					k[81] = 107;
					k[82] = 108;
					k[83] = 109;
					k[84] = 110;
					k[85] = 111;
					k[86] = 112;
					k[87] = 113;
					k[88] = 114;
					k[89] = 115;
					k[90] = 116;
					k[91] = 117;
					k[92] = 118;
					k[93] = 119;
					k[94] = 120;
					k[95] = 121;
					k[96] = 122;
					k[97] = 123;
					k[98] = 124;
					k[99] = 125;
					k[100] = 126;
					k[101] = 127;
					k[102] = 128;
					k[103] = 129;
					k[104] = 130;
					k[105] = 131;
					k[106] = 132;
					k[107] = 132;
					k[108] = 133;
					k[109] = 134;
					k[110] = 135;
					k[111] = 136;
					k[112] = 137;
					k[113] = 138;
					k[114] = 139;
					k[115] = 140;
					k[116] = 141;
					k[117] = 142;
					k[118] = 143;
					k[119] = 143;
					k[120] = 144;
					k[121] = 145;
					k[122] = 146;
					k[123] = 147;
					k[124] = 148;
					k[125] = 149;
					k[126] = 150;
					k[127] = 151;
					k[128] = 152;
					k[129] = 152;
					k[130] = 153;
					k[131] = 154;
					k[132] = 155;
					k[133] = 156;
					k[134] = 157;
					k[135] = 158;
					k[136] = 159;
					k[137] = 160;
					k[138] = 160;
					k[139] = 161;
					k[140] = 162;
					k[141] = 163;
					k[142] = 164;
					k[143] = 165;
					k[144] = 166;
					k[145] = 166;
					k[146] = 167;
					k[147] = 168;
					k[148] = 169;
					k[149] = 170;
					k[150] = 171;
					k[151] = 172;
					k[152] = 172;
					k[153] = 173;
					k[154] = 174;
					k[155] = 175;
					k[156] = 176;
					k[157] = 177;
					k[158] = 178;
					k[159] = 178;
					k[160] = 179;
					k[161] = 180;
					k[162] = 181;
					k[163] = 182;
					k[164] = 183;
					k[165] = 183;
					k[166] = 184;
					k[167] = 185;
					k[168] = 186;
					k[169] = 187;
					k[170] = 188;
					k[171] = 188;
					k[172] = 189;
					k[173] = 190;
					k[174] = 191;
					k[175] = 192;
					k[176] = 193;
					k[177] = 193;
					k[178] = 194;
					k[179] = 195;
					k[180] = 196;
					k[181] = 197;
					k[182] = 198;
					k[183] = 198;
					k[184] = 199;
					k[185] = 200;
					k[186] = 201;
					k[187] = 202;
					k[188] = 202;
					k[189] = 203;
					k[190] = 204;
					k[191] = 205;
					k[192] = 206;
					k[193] = 206;
					k[194] = 207;
					k[195] = 208;
					k[196] = 209;
					k[197] = 210;
					k[198] = 210;
					k[199] = 211;
					k[200] = 212;
					k[201] = 213;
					k[202] = 214;
					k[203] = 214;
					k[204] = 215;
					k[205] = 216;
					k[206] = 217;
					k[207] = 218;
					k[208] = 218;
					k[209] = 219;
					k[210] = 220;
					k[211] = 221;
					k[212] = 222;
					k[213] = 222;
					k[214] = 223;
					k[215] = 224;
					k[216] = 225;
					k[217] = 225;
					k[218] = 226;
					k[219] = 227;
					k[220] = 228;
					k[221] = 229;
					k[222] = 229;
					k[223] = 230;
					k[224] = 231;
					k[225] = 232;
					k[226] = 232;
					k[227] = 233;
					k[228] = 234;
					k[229] = 235;
					k[230] = 236;
					k[231] = 236;
					k[232] = 237;
					k[233] = 238;
					k[234] = 239;
					k[235] = 239;
					k[236] = 240;
					k[237] = 241;
					k[238] = 242;
					k[239] = 242;
					k[240] = 243;
					k[241] = 244;
					k[242] = 245;
					k[243] = 245;
					k[244] = 246;
					k[245] = 247;
					k[246] = 248;
					k[247] = 248;
					k[248] = 249;
					k[249] = 250;
					k[250] = 251;
					k[251] = 251;
					k[252] = 252;
					k[253] = 253;
					k[254] = 254;
					k[255] = 255;
					// base matrix cluster_template 6x6 4 diff combinations of 3x3 cluster_template
					int[][] m = new int[6][6];
					// Fills the four 3x3 quadrants from RasterFile.cluster_template_3x: top-left
					// and bottom-right use the template directly (bottom-right one step higher),
					// the other two a transposed, mirrored and inverted copy offset by 18 and 19.
					// Each step is scaled by 255/37 and subtracted from 254, so template value 0
					// in the top-left gives 254 - 6 = 248.
					for (int y = 0; y < 3; y++)
						for (int x = 0; x < 3; x++) {
							m[y][x] = 254 - ((RasterFile.cluster_template_3x[y][x] * 2 + 1) * 255 / 37);
						}
					for (int y = 0; y < 3; y++)
						for (int x = 0; x < 3; x++) {
							m[y + 3][x + 3] = 254 - ((RasterFile.cluster_template_3x[y][x] * 2 + 1 + 1) * 255 / 37);
						}
					for (int y = 0; y < 3; y++)
						for (int x = 0; x < 3; x++) {
							m[y + 3][x] = 254 - (((8 - RasterFile.cluster_template_3x[2 - x][2 - y]) * 2 + 1 + 18) * 255 / 37);
						}
					for (int y = 0; y < 3; y++)
						for (int x = 0; x < 3; x++) {
							m[y][x + 3] = 254 - (((8 - RasterFile.cluster_template_3x[2 - x][2 - y]) * 2 + 1 + 19) * 255 / 37);
						}
					transportStream.write(new byte[] {});
					transportStream.flush();
					// Printing caps bands at 512 rows even if a taller allocation succeeded; the
					// band height is sent as two bytes.
					if (cBand > 512) cBand = 512;
					// Row width in bytes from the selected paper's params; a non-numeric value
					// throws NumberFormatException, which ends as ERROR_INTERNAL.
					int wBytes_Y = Integer.parseInt(((PaperSizeParameter) getParameters().getParameter("paper").getValue()).params);
					countPrintedPages = 0;
					
					// Every copy resends all pages; cancellation is checked before each copy, page
					// and band.
					for (int cCopies = 0; cCopies < copiesCount; cCopies++) {
						if (listener.needCancel())
							break;
						for (int cPage = 0; cPage < pages.size(); cPage++) {
							if (listener.needCancel())
								break;
							listener.preparePage(cPage);
							Page page = pages.elementAt(cPage);
							transportStream.write(new byte[] {});
							// print width in dots
							int lineDots = wBytes_Y * 8;
							// Split little-endian: 576 dots become low 64 and high 2.
							byte lineDotsLow = (byte) (lineDots & 0xff);
							byte lineDotsHigh = (byte) (lineDots >> 8);
							transportStream.write(new byte[] { 29, 87, lineDotsLow, lineDotsHigh });
							transportStream.write(new byte[] {});
							transportStream.flush();
							listener.sendingPage(cPage, 0);
							// Rows of the image area already sent for this page.
							int cY = 0;
							while (true) {
								// A page counts as printed when its last band is sent or when
								// cancellation stops it partway.
								if (cY >= area_height || listener.needCancel()) {
									transportStream.write(new byte[] {});
									transportStream.flush();
									countPrintedPages++;
									break;
								}
								// E.g. area_height 1200 with cBand 512 sends bands of 512, 512 and
								// 176 rows.
								int cToGet = area_height - cY;
								if (cToGet > cBand)
									cToGet = cBand;
								// The previous band bitmap is recycled before fetching the next,
								// so only one band is held at a time.
								if (bMutableBitmap != null) {
									bMutableBitmap.recycle();
									bMutableBitmap = null;
									MemoryUtils.collectGarbage();
								}
								try {
									// Fetches just this band of the image area, offset by the left
									// and top margins.
									bMutableBitmap = page.getBitmap(new Rect(area_x, cY + area_y, area_width + area_x, cY + area_y
											+ cToGet));
								} catch (OutOfMemoryError e) {
									MemoryUtils.collectGarbage();
									// On memory failure the band height halves and the loop
									// retries the same cY; below 4 rows the job fails with the
									// localized out-of-memory message.
									cBand = cBand / 2;
									if (cBand < 4)
										throw new Exception(context.getString(Strings.error_oom));
									// retry the same band with a smaller height
									continue;
								}

								// band raster header: data length, line width and band height
								int nBytes = wBytes_Y * cToGet + 10;
								// Length counts the packed rows plus 10, e.g. 72 x 512 + 10 =
								// 36874, sent as low 10 and high 144 with the next two bytes zero.
								transportStream.write(new byte[] { 29, 56, 76, (byte) (nBytes & 0xff), (byte) (nBytes >> 8), 0, 0, 48, 112, 48,
										1, 1, 49, lineDotsLow, lineDotsHigh, (byte) (cToGet & 0xff), (byte) (cToGet >> 8) });
								
								int cLines = 0;
								while (true) {
									int linesToGet;
									// Rows are read in chunks of at most 128 to fit iData, e.g. a
									// 300-row band as 128, 128 and 44.
									if (cLines + 128 > cToGet)
										linesToGet = cToGet - cLines;
									else
										linesToGet = 128;
									bMutableBitmap.getPixels(iData, 0, bMutableBitmap.getWidth(), 0, cLines, bMutableBitmap.getWidth(),
											linesToGet);
									int iData_read_row = 0;
									for (int y = 0; y < linesToGet; y++, iData_read_row += area_width) {
										// A fresh zeroed buffer per row, so white pixels and
										// untouched bytes go out as 0 bits.
										byte[] byteArrayBuffer = new byte[wBytes_Y];
										// The dither row follows the absolute page row, so the 6x6
										// pattern continues across bands and chunks.
										int[] dither_row = m[(cY + cLines + y) % 6];
										int current_byte = 0;
										boolean in_white = false;
										int iData_write = 0;
										int current_bit = 128;
										// Pixels beyond lineDots are dropped so the row matches
										// the printer width.
										for (int x = 0; x < area_width && x < lineDots; x++) {
											int current_color = iData[iData_read_row + x];
											// Only exact opaque white skips ink; entering a white
											// run stores the pending byte once and stops tracking
											// bits.
											if (current_color == 0xFFFFFFFF) {
												// white run starts: store the pending byte
												if (!in_white) {
													byteArrayBuffer[iData_write] = (byte) current_byte;
													iData_write++;
													in_white = true;
												}
											} else {
												if (in_white) {
													// Leaving a white run re-derives bit and byte from x
													// and reloads that byte so bits set before the run
													// are kept; e.g. x 13 gives byte 1 and bit 128 >> 5
													// = 4.
													current_bit = 128 >> x % 8;
													iData_write = x / 8;
													current_byte = byteArrayBuffer[iData_write];
													in_white = false;
												}
												// Exact opaque black always prints; other colours go
												// through luminance weighted 299, 587, 114 per
												// thousand and the tone table. E.g. 0xFF808080 has
												// luminance 128, k[128] is 152, darkness 103, so it
												// prints only where the threshold is below 103.
												if (current_color == 0xFF000000) {
													current_byte |= current_bit;
												} else if (255 - k[((current_color >> 16 & 0xff) * 299 + (current_color >> 8 & 0xff) * 587
														+ (current_color & 0xff) * 114) / 1000] > dither_row[x % 6]) {
													// dithering
													current_byte |= current_bit;
												}
												// The leftmost of each 8 pixels lands in the high
												// bit; a full byte is stored and the next starts at
												// 128.
												current_bit >>= 1;
												if (current_bit == 0) {
													byteArrayBuffer[iData_write] = (byte) current_byte;
													iData_write++;
													current_byte = 0;
													current_bit = 128;
												}
											}
										}
										transportStream.write(byteArrayBuffer);
									}
									cLines += linesToGet;
									// Percent of the image-area height, e.g. 640 of 1200 rows
									// gives 53.
									listener.sendingPage(cPage, (cY + cLines) * 100 / area_height);
									if (cLines >= cToGet) {
										transportStream.write(new byte[] {});
										transportStream.flush();
										cY += cToGet;
										break;
									}
								}
							}
							// Released once all its bands are sent, also when a cancel ended the
							// page early.
							page.release();
						}
					}
						// The transport's error string is checked once after all copies and turns
						// the result into ERROR_TRANSPORT.
						String error = transport.getError();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType errorType = ResultType.ERROR_TRANSPORT;
							errorType.setMessage(error);
							result.setType(errorType);
						}
					} catch (Exception e) {
						// Rethrown so the outer catch classifies it, after the finally below has
						// closed the transport.
						e.printStackTrace();
						throw e;
					} finally {
						try {
							// A close failure overrides any earlier result with ERROR_INTERNAL.
							transport.close();
						} catch (Exception e) {
							e.printStackTrace();
							result = Result.PRINTING_ERROR;
							ResultType errorType = ResultType.ERROR_INTERNAL;
							errorType.setMessage(e.getMessage());
							result.setType(errorType);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType errorType = ResultType.ERROR_INTERNAL;
			// Connection failures recognised by message text become
			// ERROR_PRINTER_OFF_NETWORK_UNREACHABLE; every other exception, including the
			// out-of-memory one thrown above, stays ERROR_INTERNAL.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				errorType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errorType.setMessage(e.getMessage());
			result.setType(errorType);
			ErrorReporter.reportError(e);
		} finally {
			// Recycles whichever band bitmap is still held, on success or failure.
			if (bMutableBitmap != null)
				bMutableBitmap.recycle();
		}

		// A pending cancel replaces the result with CANCEL, and the printed count is reported next
		// to the total page count.
		listener.finish(listener.needCancel() ? Result.CANCEL : result, pages.size(), countPrintedPages);

		return true;
	}

}

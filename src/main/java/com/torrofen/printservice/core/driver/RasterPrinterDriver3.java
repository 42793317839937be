/*
 * Drives a raster printer: the constructor registers paper size, printout mode and duplex
 * parameters, and checkLicense, once the superclass check passes, prints the pages. It renders
 * each page in bitmap bands, dithers each band to one bit per pixel and compresses it in strips of
 * up to 128 lines with a bit-level encoder. Each strip goes to the transport with a block header.
 * Band height is probed first, halving from 1024 until the buffers fit in memory. On a
 * UsbTransport the method also exchanges length-prefixed status messages with the printer and
 * polls after each page, while progress, cancellation and the final result go through the
 * PrintListener.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.UsbTransport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.MemoryUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Holds no fields of its own; all job state lives in locals of checkLicense and in the parameters
 * built by the constructor.
 */
public class RasterPrinterDriver3 extends PrinterDriver {

	public RasterPrinterDriver3(String name, String address, Transport transport, Context context) {
		super(name, address, transport, context);

		// Paper sizes are in points (1/72 inch) with a printable Rect. The trailing "a,b" string
		// is split by checkLicense: the first field becomes paperW, which selects a header byte,
		// and the second becomes paperH, the byte length of each encoded line.
		ListParameter paperSize = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);

		PaperSizeParameter letter = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(14, 14, 598, 778), "1,608");
		paperSize.addValue(letter);
		PaperSizeParameter a4 = new PaperSizeParameter(context, "", ResourceIds.paper_a4, 595, 841, new Rect(13, 14, 582, 827), "9,592");
		paperSize.addValue(a4);
		paperSize.sortValues();
		// selectByLocale picks which of the two sizes is both default and current; a failure in
		// setValue is reported rather than thrown, so construction always finishes.
		PaperSizeParameter psp = selectByLocale(a4, letter);
		paperSize.setDefaultValue(psp);
		try {
			paperSize.setValue(psp, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}

		applyParameters(paperSize);

		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		String resolution = "";
		if (name.endsWith("")) {
			resolution = "";
		}
		PrintoutModeParameter customMode = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, resolution, "");
		printoutmode.addValue(customMode);
		// Only one value has been added, so this loop finds "normal" and makes it both default and
		// current; the duplex loop below does the same for "None".
		for (Parameter value : printoutmode.getValuesList()) {
			if (value.getId().equals("normal")) {
				printoutmode.setDefaultValue(value);
				try {
					printoutmode.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutmode);

		ListParameter duplexMode = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
		DuplexParameter duplexParameter = new DuplexParameter(context, "None", ResourceIds.off);
		duplexMode.addValue(duplexParameter);
		for (Parameter p : duplexMode.getValuesList()) {
			if (p.getId().equals("None")) {
				duplexMode.setDefaultValue(p);
				try {
					duplexMode.setValue(p, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(duplexMode);

	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int paperLimit, PrintListener listener) {
		// When the superclass refuses, the method returns before listener.start, so finish is
		// never called for that job.
		if (!super.checkLicense(pages, paperLimit, listener)) {
			return false;
		}
		// Stays OK unless a later step replaces it with an error stage; it decides whether
		// printing runs at all and what finish reports.
		OperationStage stage = OperationStage.OK;
		listener.start();
		Bitmap chunk = null;
		int printed = 0;
		try {
			// Margins and sizes are converted from points to device pixels. For example, at 300
			// dpi the letter left margin of 14 points becomes 14*300/72 = 58. The printable width
			// w is then 2550 - 58 - 58 = 2434, and h is 3300 - 58 - 58 = 3184.
			int hRes = getParameters().getHResolution();
			int vRes = getParameters().getVResolution();
			int mLeft = getParameters().getImageArea().left * hRes / 72;
			int mRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hRes / 72;
			int mTop = getParameters().getImageArea().top * vRes / 72;
			int mBottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vRes / 72;
			int w = getParameters().getPaperWidth() * hRes / 72 - mLeft - mRight;
			int h = getParameters().getPaperHeight() * vRes / 72 - mTop - mBottom;
			// Probes for a band height: each try needs the band bitmap under 32 MiB, an int strip
			// buffer of w*132 pixels (a 128-line strip plus slack), a 128 KiB output buffer and a
			// spare 1024x256 bitmap as headroom. For w = 2434 the first try costs 2434*4*1024 =
			// 9,969,664 bytes. After an OutOfMemoryError the partial allocations are dropped and
			// the height halves; 8 is the smallest size tried.
			int chunkHeight = 1024;
			byte[] chunkB = null;
			int[] chunkP = null;
			while (chunkHeight > 4) {
				MemoryUtils.collectGarbage();
				if (w * 4 * chunkHeight < 33554432) {
					try {
						chunk = Bitmap.createBitmap(w, chunkHeight, Bitmap.Config.ARGB_8888);
						if (chunk != null) {
							chunkP = new int[w * 132];
							chunkB = new byte[131072];
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					} catch (OutOfMemoryError e) {
						if (chunk != null) {
							chunk.recycle();
							chunk = null;
						}
						chunkB = null;
						chunkP = null;
					}
				}
				chunkHeight = chunkHeight / 2;
			}
			MemoryUtils.collectGarbage();
			// No band height down to 8 could be allocated, so the job is skipped and finish
			// reports the out-of-memory result.
			if (chunk == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (stage == OperationStage.OK) {
				int i, j;
				listener.startingPrintJob();
				if (stage == OperationStage.OK) {
					OutputStream out = transport.getOutputStream(false);

					// Only a UsbTransport has a readable input stream here, so this flag selects
					// the two-way handshake, the USB header layouts and the per-page status
					// polling.
					boolean cluster = transport instanceof UsbTransport;
					// 8x8 cluster dither matrix built from the 4x4 template
					int[][] dither_matrix = new int[8][8];
					// Thresholds use the same 0..255000 scale as the darkness value below. A
					// template entry t gives 254000 - (2t+1)*255000/65, so t = 0 gives 254000 -
					// 3923 = 250077. The four quadrants use levels 2t+1, 2t+2 and the transposed
					// complement 15-t shifted by 32 and 33, covering levels 1..64 once each if the
					// template holds 0..15 once each.
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < 4; l++) {
							dither_matrix[k][l] = 254000 - (RasterFile.cluster_template_4x[k][l] * 2 + 1) * 255000 / 65;
						}
					}
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < 4; l++) {
							dither_matrix[k + 4][l + 4] = 254000 - (RasterFile.cluster_template_4x[k][l] * 2 + 1 + 1) * 255000 / 65;
						}
					}
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < 4; l++) {
							dither_matrix[k + 4][l] = 254000 - ((15 - RasterFile.cluster_template_4x[3 - l][3 - k]) * 2 + 1 + 32) * 255000 / 65;
						}
					}
					for (int k = 0; k < 4; k++) {
						for (int l = 0; l < 4; l++) {
							dither_matrix[k][l + 4] = 254000 - ((15 - RasterFile.cluster_template_4x[3 - l][3 - k]) * 2 + 1 + 33) * 255000 / 65;
						}
					}

					byte[] mode = null;
					if (cluster) {
						// Each exchange writes a request, reads a 6-byte reply header whose bytes
						// 2 and 3 form a little-endian total length, then reads the remaining
						// length-6 payload bytes.
						InputStream in = ((UsbTransport)transport).getInputStream();
						byte[] gotHeader = new byte[6];
						int gotLen;
						int len;
						out.write(new byte[]{});
						out.flush();
						in.read(gotHeader);
						// For example, header bytes 0x20 and 0x00 give a total of 32, so 26
						// payload bytes follow.
						gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
						len = gotLen - 6;
						byte[] got = new byte[len];
						in.read(got);
						out.write(new byte[]{});
						out.flush();
						in.read(gotHeader);
						gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
						len = gotLen - 6;
						got = new byte[len];
						in.read(got);
						out.write(new byte[]{});
						out.flush();
						in.read(gotHeader);
						gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
						len = gotLen - 6;
						got = new byte[len];
						in.read(got);
						if (name.endsWith("")) {
							out.write(new byte[]{});
							out.flush();
							in.read(gotHeader);
							gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
							len = gotLen - 6;
							in.read(new byte[len]);
						}
						// The first two payload bytes of the third reply are copied into bytes 22
						// and 23 of this command. The array is kept so the job trailer can resend
						// it with byte 20 changed and echo those same two bytes.
						mode = new byte[]{(byte)0xa1, (byte)0xe1, (byte)0x4c,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0,
								(byte)0x01, (byte)0x01, got[0], got[1],
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
								0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						out.write(mode);
						out.flush();
						in.read(gotHeader);
						gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
						len = gotLen - 6;
						got = new byte[len];
						in.read(got);
						// Polls up to five times, one second apart, while the low nibble of reply
						// header byte 4 is nonzero; it stops as soon as the nibble is zero and
						// carries on after the fifth try either way.
						for (i = 0; i < 5; i++) {
							out.write(new byte[]{});
							out.flush();
							in.read(gotHeader);
							gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
							len = gotLen - 6;
							got = new byte[len];
							in.read(got);
							if ((gotHeader[4] & 0xf) != 0) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ie) {
								}
							} else {
								break;
							}
						}
						// Four more request/reply exchanges whose replies are read and discarded,
						// keeping the stream in step with the printer.
						for (int n = 0; n < 4; n++) {
							out.write(new byte[]{});
							out.flush();
							in.read(gotHeader);
							gotLen = (gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8);
							len = gotLen - 6;
							got = new byte[len];
							in.read(got);
						}
					} else {
						out.write(new byte[]{});
					}

					// The paper params string is split on commas; the letter entry "1,608" gives
					// paperW = 1 and paperH = 608. A malformed string throws
					// NumberFormatException, which the outer catch turns into an internal error.
					PaperSizeParameter psp = (PaperSizeParameter)getParameters().getParameter("paper").getValue();
					String value = psp.params;
					int paperW = Integer.parseInt(value.split(",")[0]);
					int paperH = Integer.parseInt(value.split(",")[1]);

					int current = 0;
					// The whole page set is sent paperLimit times. current counts every page sent
					// across all passes and is compared with the page counter the printer reports
					// on USB. Cancellation is checked before each pass, each page and each band.
					for (int k = 0; k < paperLimit; k++) {
						if (listener.needCancel()) {
							break;
						}
						for (i = 0; i < pages.size(); i++) {
							if (listener.needCancel()) {
								break;
							}
							listener.preparePage(i);
							current++;

							Page page = pages.elementAt(i);

							byte[] str;
							if (!cluster) {
								// Non-USB page header: byte 2 holds its length and byte 4 the low
								// byte of paperW. From offset 8 the paper name follows as
								// UTF-16LE, cut to 64 bytes (32 characters) so it stops before the
								// fixed fields at offset 72.
								str = new byte[name.endsWith("") ? 0x80 : 0x70];
								str[0] = (byte)0x02;
								str[1] = 0;
								str[2] = (byte)(str.length);
								str[3] = 0;
								str[4] = (byte)(paperW);
								str[5] = 0;
								str[6] = 0;
								str[7] = 0;
								byte[] printerName = psp.getName().getBytes("UTF-16LE");
								for (int n = 0; n < printerName.length; n++) {
									if (n >= 64) {
										break;
									}
									str[n+8] = printerName[n];
								}
								str[72] = 0x00;
								str[73] = 0x00;
								str[74] = 0x00;
								str[75] = 0x00;
								str[76] = (byte)0x07;
								str[77] = 0x00;
								str[78] = 0x00;
								str[79] = 0x00;
								str[80] = 0x00;
								str[81] = 0x00;
								str[82] = 0x00;
								str[83] = 0x00;
								str[84] = 0x01;
								str[85] = 0x00;
								str[86] = 0x00;
								str[87] = 0x00;
								str[88] = 0x01;
								str[89] = 0x00;
								str[90] = 0x00;
								str[91] = 0x00;
								str[92] = 0x01;
								str[93] = 0x00;
								str[94] = 0x00;
								str[95] = 0x00;
								str[96] = 0x00;
								str[97] = 0x00;
								str[98] = 0x00;
								str[99] = 0x00;
								str[100] = (byte)0xf9;
								str[101] = (byte)0x08;
								str[102] = (byte)0x00;
								out.write(str);
							} else {
								out.write(new byte[]{});
							}

							// Second page header, sent on both paths; byte 2 holds its length.
							// Byte 8 depends on whether paperW is 1, which is the letter entry's
							// value. From offset 26 the header carries margins, paperH, printable
							// height and full paper size in pixels as 16-bit little-endian fields,
							// so values above 65535 lose their high bits.
							str = new byte[name.endsWith("") ? 0x48 : 0x2c];
							str[0] = (byte)0xa0;
							str[1] = (byte)0xd0;
							str[2] = (byte)(str.length);
							str[3] = 0;
							str[6] = (byte)0xbc;
							str[7] = 0x09;
							str[8] = (byte)(paperW == 1 ? 0x0d : 0x02);
							str[16] = 1;
							str[17] = (byte)0x81;
							str[18] = (byte)0x04;
							str[19] = 0;
							str[20] = 1;
							str[21] = 1;
							str[22] = 2;
							str[23] = 0;
							str[24] = 0;
							str[25] = 0;
							str[26] = (byte)(mLeft & 0xff);
							str[27] = (byte)((mLeft >> 8) & 0xff);
							str[28] = (byte)(mTop & 0xff);
							str[29] = (byte)((mTop >> 8) & 0xff);
							str[30] = (byte)(paperH & 0xff);
							str[31] = (byte)((paperH >> 8) & 0xff);
							str[32] = (byte)(h & 0xff);
							str[33] = (byte)((h >> 8) & 0xff);
							str[34] = (byte)((psp.width * hRes / 72) & 0xff);
							str[35] = (byte)(((psp.width * hRes / 72) >> 8) & 0xff);
							str[36] = (byte)((psp.height * vRes / 72) & 0xff);
							str[37] = (byte)(((psp.height * vRes / 72) >> 8) & 0xff);
							if (cluster) {
								str[38] = 0x00;
								str[39] = 0x00;
								str[40] = 0x01;
							}
							out.write(str);

							if (!cluster) {
								out.write(new byte[]{});
								out.write(new byte[]{});
							} else {
								out.write(new byte[]{});
								out.write(new byte[]{});
								out.write(new byte[]{});
								out.flush();
							}

							listener.sendingPage(i, 0);
							// j is the first printable row of the current band; each band covers
							// at most chunkHeight rows. For h = 3184 and chunkHeight = 1024 the
							// bands are 1024, 1024, 1024 and 112 rows.
							j = 0;
							while (j < h) {
								if (listener.needCancel()) {
									break;
								}
								int rows = h - j;
								if (rows > chunkHeight) {
									rows = chunkHeight;
								}
								// The previous band bitmap is freed before the next one is
								// requested, so only one band is in memory at a time.
								if (chunk != null) {
									chunk.recycle();
									chunk = null;
									MemoryUtils.collectGarbage();
								}
								// The region is in device pixels shifted by the margins, so row 0
								// of the bitmap is printable row j. On OutOfMemoryError the band
								// height halves and the same j is retried; once the height falls
								// below 4 the job fails with the error_oom message.
								try {
									chunk = page.getBitmap(new Rect(mLeft, j + mTop, w + mLeft, j + mTop + rows));
								} catch (OutOfMemoryError e) {
									MemoryUtils.collectGarbage();
									chunkHeight = chunkHeight / 2;
									if (chunkHeight < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									continue;
								}
								int chunkRow = 0;
								// Each band is split into strips of up to 128 lines, e.g. 1024
								// rows give eight strips and 112 rows give one. Every strip starts
								// with a cleared output buffer, an empty cache and blank line
								// buffers, so it is encoded without any state from the strip
								// before it.
								do {
									// The encoder only ORs bits into chunkB, so the bytes must be
									// zero before a strip is encoded.
									for (int n = 0; n < chunkB.length; n++) {
										chunkB[n] = 0;
									}
									// most recently used literal bytes
									byte[] cache = new byte[16];
									// Lines are paperH bytes long, so at most paperH*8 pixels per
									// line are kept; with 608 that is 4864 pixels.
									byte[] emptyLine = new byte[paperH];
									byte[] prevLine = new byte[paperH];
									byte[] curLine = new byte[paperH];
									int stripHeight = chunkRow + 128 > rows ? rows - chunkRow : 128;
									chunk.getPixels(chunkP, 0, chunk.getWidth(), 0, chunkRow, chunk.getWidth(), stripHeight);
									int line = 0;
									int outPos = 0;
									int outMask = 128;
									int pixelOffset = 0;
									int cacheSize = 0;
									int prevLineMode = 0;
									int sameLineMode = 0;
									while (line < stripHeight) {
										// The finished line becomes prevLine before curLine is
										// cleared, so vertical matches compare against the line
										// above within this strip.
										System.arraycopy(curLine, 0, prevLine, 0, curLine.length);
										System.arraycopy(emptyLine, 0, curLine, 0, curLine.length);
										// The dither row comes from the absolute printable row
										// modulo 8 and the column from x modulo 8, so the pattern
										// continues across strip and band boundaries.
										int[] thresholds = dither_matrix[(j + chunkRow + line) % 8];
										int acc = 0;
										// Runs of white pixels are skipped: entering one flushes
										// the pending byte, and the next non-white pixel
										// recomputes bytePos and bitMask from x and reloads that
										// byte. For example, black pixels 0 to 2, white pixels 3
										// and 4, and a dark pixel 5 write byte 0, then reload it
										// and continue with mask 4. Skipped pixels stay zero
										// because curLine was cleared.
										boolean skipping = false;
										int bytePos = 0;
										int bitMask = 128;
										for (int x = 0; x < w && x < paperH * 8; x++) {
											int pixel = chunkP[pixelOffset + x];
											if (pixel == Color.WHITE) {
												if (!skipping) {
													curLine[bytePos] = (byte)acc;
													bytePos++;
													skipping = true;
												}
											} else {
												if (skipping) {
													bitMask = 128 >> x % 8;
													bytePos = x / 8;
													acc = curLine[bytePos];
													skipping = false;
												}
												if (pixel == Color.BLACK) {
													acc |= bitMask;
												} else if (255000 - ((pixel >> 16 & 0xff) * 299 + (pixel >> 8 & 0xff) * 587 + (pixel & 0xff) * 114) > thresholds[x % 8]) {
													acc |= bitMask;
												}
												bitMask >>= 1;
												if (bitMask == 0) {
													curLine[bytePos] = (byte)acc;
													bytePos++;
													acc = 0;
													bitMask = 128;
												}
											}
										}

										// encode the line as a bit stream of literals, cache hits and runs
										int pos = 0;
										// Four candidate match lengths are measured at each byte
										// position: equal to the line above, equal to the line
										// above shifted one byte right, equal to the previous
										// byte, and equal to the byte two back. A copy is coded
										// only when one of them exceeds 1.
										while (pos < curLine.length) {
											int run = 0;
											int shiftedRun;
											if (line > 0) {
												while (pos + run < paperH && curLine[pos + run] == prevLine[pos + run]) {
													run++;
												}
												shiftedRun = 0;
												while (pos + shiftedRun + 1 < paperH && curLine[pos + shiftedRun] == prevLine[pos + shiftedRun + 1]) {
													shiftedRun++;
												}
											} else {
												shiftedRun = 0;
											}
											int repeat1;
											if (pos > 0) {
												repeat1 = 0;
												while (pos + repeat1 < paperH && curLine[pos + repeat1] == curLine[pos + repeat1 - 1]) {
													repeat1++;
												}
											} else {
												repeat1 = 0;
											}
											int repeat2;
											if (pos > 1) {
												repeat2 = 0;
												while (pos + repeat2 < paperH && curLine[pos + repeat2] == curLine[pos + repeat2 - 2]) {
													repeat2++;
												}
											} else {
												repeat2 = 0;
											}
											// A cache hit costs 6 bits: 1, 0, then 15-idx in four
											// bits, most significant bit first, so index 0 gives
											// 101111. The hit entry then moves to the front of the
											// cache.
											if (shiftedRun <= 1 && run <= 1 && repeat1 <= 1 && repeat2 <= 1) {
												int idx;
												for (idx = 0; idx < cacheSize && cache[idx] != curLine[pos]; idx++) {
												}
												if (idx != cacheSize) {
													int bit = 8;
													for (int n = 0; n < 6; n++) {
														if (n == 0) {
															chunkB[outPos] |= outMask;
														} else if (n > 1) {
															if (((15 - idx) & bit) != 0) {
																chunkB[outPos] |= outMask;
															}
															bit >>= 1;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
													for (; idx > 0; idx--) {
														cache[idx] = cache[idx - 1];
													}
													cache[0] = curLine[pos];
												} else {
													// A literal that misses the cache costs 12 bits for
													// a nonzero byte (1101 plus the byte, most
													// significant bit first) or 8 bits for zero
													// (11111101). Either way the byte is pushed to the
													// front of the 16-entry cache, and the oldest entry
													// drops off once the cache is full.
													if (curLine[pos] != 0) {
														for (int n = 0; n < 4; n++) {
															if (n != 2) {
																chunkB[outPos] |= outMask;
															}
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
														int bit = 128;
														for (int n = 0; n < 8; n++) {
															if ((curLine[pos] & bit) != 0) {
																chunkB[outPos] |= outMask;
															}
															bit >>= 1;
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													} else {
														for (int n = 0; n < 8; n++) {
															if (n != 6) {
																chunkB[outPos] |= outMask;
															}
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													}
													if (cacheSize < 16) {
														cacheSize++;
													}
													for (int n = cacheSize - 1; n > 0; n--) {
														cache[n] = cache[n - 1];
													}
													cache[0] = curLine[pos];
												}
												pos++;
											} else {
												// The longest candidate wins; ties go to the
												// same-offset run, then the shifted run, then
												// repeat1, then repeat2. prevLineMode and
												// sameLineMode are toggles: op 2 and op 5 flip them,
												// so the code emitted for a given match kind depends
												// on the current toggle and a decoder must track the
												// same state.
												int op;
												if (run >= shiftedRun && run >= repeat1 && run >= repeat2) {
													if (prevLineMode != 0) {
														op = 2;
													} else {
														op = 0;
													}
												} else if (shiftedRun >= run && shiftedRun >= repeat1 && shiftedRun >= repeat2) {
													op = prevLineMode != 0 ? 0 : 2;
													run = shiftedRun;
												} else if (repeat1 >= run && repeat1 >= shiftedRun && repeat1 >= repeat2) {
													if (sameLineMode != 0) {
														op = 5;
													} else {
														op = 3;
													}
													run = repeat1;
												} else {
													if (sameLineMode != 0) {
														op = 3;
													} else {
														op = 5;
													}
													run = repeat2;
												}
												pos += run;
												// Lengths above 127 first emit 11111100 and the
												// quotient run/128 in the length code below. The
												// remainder follows after the op bits, and a
												// remainder of zero is sent as six ones.
												if (run > 127) {
													int high = run / 128;
													run %= 128;
													for (int n = 0; n < 8; n++) {
														if (n < 6) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
													int bits = 0;
													int limit;
													while (true) {
														limit = (1 << (bits + 2)) - 1;
														if (high <= limit) {
															break;
														}
														bits++;
													}
													for (int n = 0; n <= bits; n++) {
														if (n != bits) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
													if (high < 4) {
														for (int n = 0; n < (high == 1 ? 1 : 2); n++) {
															if (n == 0 && high != 1 || n == 1 && high == 2) {
																chunkB[outPos] |= outMask;
															}
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													} else {
														int rest = limit - high;
														int bit = 1 << bits;
														for (int n = 0; n <= bits; n++) {
															if ((rest & bit) != 0) {
																chunkB[outPos] |= outMask;
															}
															bit >>= 1;
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													}
												}
												// Op codes: op 0 is a single 0 bit, op 2 is 1100, op
												// 3 is 1110 and the last case (op 5) is 111110.
												if (op == 0) {
													outMask >>= 1;
													if (outMask == 0) {
														outPos++;
														outMask = 128;
													}
												} else if (op == 2) {
													prevLineMode ^= 1;
													for (int n = 0; n < 4; n++) {
														if (n < 2) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
												} else if (op == 3) {
													for (int n = 0; n < 4; n++) {
														if (n < 3) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
												} else {
													sameLineMode ^= 1;
													for (int n = 0; n < 6; n++) {
														if (n < 5) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
												}
												if (run != 0) {
													// Length code: bits is the smallest count with run
													// <= 2^(bits+2)-1, sent as bits ones and a zero.
													// Lengths 1, 2 and 3 then add 0, 11 or 10. Larger
													// lengths add limit-run in bits+1 bits, so run 5 is
													// encoded as 10 then 10.
													int bits = 0;
													int limit;
													while (true) {
														limit = (1 << (bits + 2)) - 1;
														if (run <= limit) {
															break;
														}
														bits++;
													}
													for (int n = 0; n <= bits; n++) {
														if (n != bits) {
															chunkB[outPos] |= outMask;
														}
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
													if (run < 4) {
														for (int n = 0; n < (run == 1 ? 1 : 2); n++) {
															if (n == 0 && run != 1 || n == 1 && run == 2) {
																chunkB[outPos] |= outMask;
															}
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													} else {
														int rest = limit - run;
														int bit = 1 << bits;
														for (int n = 0; n <= bits; n++) {
															if ((rest & bit) != 0) {
																chunkB[outPos] |= outMask;
															}
															bit >>= 1;
															outMask >>= 1;
															if (outMask == 0) {
																outPos++;
																outMask = 128;
															}
														}
													}
												} else {
													for (int n = 0; n < 6; n++) {
														chunkB[outPos] |= outMask;
														outMask >>= 1;
														if (outMask == 0) {
															outPos++;
															outMask = 128;
														}
													}
												}
											}
										}
										line++;
										// chunkP rows are w pixels apart, matching the stride
										// passed to getPixels, so the offset moves by w per line.
										pixelOffset += w;
									}
									// end of strip marker
									for (int n = 0; n < 10; n++) {
										if (n < 7) {
											chunkB[outPos] |= outMask;
										}
										outMask >>= 1;
										if (outMask == 0) {
											outPos++;
											outMask = 128;
										}
									}
									// pad with set bits to a multiple of four bytes
									while (outPos % 4 != 0 || outMask != 128) {
										chunkB[outPos] |= outMask;
										outMask >>= 1;
										if (outMask == 0) {
											outPos++;
											outMask = 128;
										}
									}
									// Every emitted byte, padding included, is XORed with 0x43
									// before it is sent.
									for (int n = 0; n < outPos; n++) {
										chunkB[n] ^= 0x43;
									}
									// Non-USB strips get an 8-byte header holding stripHeight and
									// a 32-bit little-endian size equal to the payload plus 8; the
									// two layouts differ in tag and field order. USB strips get a
									// 4-byte header with a 16-bit size equal to the payload plus
									// 4, and are flushed at once.
									if (!cluster) {
										if (name.endsWith("")) {
											byte[] block = new byte[8];
											block[0] = 0;
											block[1] = (byte)0x82;
											block[2] = (byte)(stripHeight & 0xff);
											block[3] = (byte)((stripHeight >> 8) & 0xff);
											int size = outPos + 8;
											block[4] = (byte)(size & 0xff);
											block[5] = (byte)((size >> 8) & 0xff);
											block[6] = (byte)((size >> 16) & 0xff);
											block[7] = (byte)((size >> 24) & 0xff);
											out.write(block);
										} else {
											byte[] block = new byte[8];
											block[0] = 0;
											block[1] = (byte)0x80;
											int size = outPos + 8;
											block[2] = (byte)(size & 0xff);
											block[3] = (byte)((size >> 8) & 0xff);
											block[4] = (byte)((size >> 16) & 0xff);
											block[5] = (byte)((size >> 24) & 0xff);
											block[6] = (byte)(stripHeight & 0xff);
											block[7] = (byte)((stripHeight >> 8) & 0xff);
											out.write(block);
										}
										out.write(chunkB, 0, outPos);
									} else {
										byte[] block = new byte[4];
										block[0] = (byte)0xa0;
										block[1] = (byte)0xc0;
										int size = outPos + 4;
										block[2] = (byte)(size & 0xff);
										block[3] = (byte)((size >> 8) & 0xff);
										out.write(block);
										out.write(chunkB, 0, outPos);
										out.flush();
									}
									chunkRow += stripHeight;
									// Progress counts finished rows of the page: j = 1024 and
									// chunkRow = 128 with h = 3184 give 1152*100/3184 = 36
									// percent.
									listener.sendingPage(i, (j + chunkRow) * 100 / h);
								} while (chunkRow < rows);
								j += rows;
							}

							if (cluster) {
								InputStream in = ((UsbTransport)transport).getInputStream();
								byte[] gotHeader = new byte[6];
								out.write(new byte[]{});
								out.flush();
								out.write(new byte[]{});
								out.flush();
								// wait until the printer reports the current page
								for (int n = 0; n < 15; n++) {
									out.write(new byte[]{});
									out.flush();
									in.read(gotHeader);
									byte[] got = new byte[(gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8) - 6];
									in.read(got);
									if ((got[12] & 0xff) + ((got[13] & 0xff) << 8) == current) {
										break;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException ie) {
									}
								}
								out.write(new byte[]{});
								out.flush();
								in.read(gotHeader);
								in.read(new byte[(gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8) - 6]);
								for (int n = 0; n < 15; n++) {
									out.write(new byte[]{});
									out.flush();
									in.read(gotHeader);
									byte[] got = new byte[(gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8) - 6];
									in.read(got);
									if ((gotHeader[4] & 0xf) == 0 && (got[14] & 0xff) + ((got[15] & 0xff) << 8) == current) {
										break;
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException ie) {
									}
								}
							} else {
								if (name.endsWith("")) {
									out.write(new byte[]{});
								} else {
									out.write(new byte[]{});
								}
								out.write(new byte[]{});
								out.write(new byte[]{});
								if (name.endsWith("")) {
									out.write(new byte[]{});
								} else {
									out.write(new byte[]{});
								}
							}
							// printed counts every page sent, copies included, and is passed to
							// finish.
							printed++;
							page.release();
						}
					}
					if (!cluster) {
						out.write(new byte[]{});
					} else {
						InputStream in = ((UsbTransport)transport).getInputStream();
						byte[] gotHeader = new byte[6];
						// Ends a USB job by resending the saved mode command with byte 20 set to
						// 6, then a 6-byte command carrying mode bytes 22 and 23, reading a reply
						// to each.
						mode[20] = 6;
						out.write(mode);
						out.flush();
						in.read(gotHeader);
						in.read(new byte[(gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8) - 6]);
						out.write(new byte[]{(byte)0xa9, (byte)0xe0, (byte)0x06, (byte)0x00, mode[22], mode[23]});
						out.flush();
						in.read(gotHeader);
						in.read(new byte[(gotHeader[2] & 0xff) + ((gotHeader[3] & 0xff) << 8) - 6]);
					}
					try {
						// A non-null transport error becomes a transport failure with that
						// message. The transport is closed in every case, and a failure while
						// closing replaces the stage with an internal error.
						String error = transport.getLastError();
						if (error != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_TRANSPORT;
							result.setMessage(error);
							stage.setResult(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							e.printStackTrace();
							stage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_INTERNAL;
							result.setMessage(e.getMessage());
							stage.setResult(result);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the job. Messages naming a connection failure, timeout or
			// unreachable host map to the network-unreachable result and everything else to an
			// internal error; either way the error is reported to PrintersManager.
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			String message = e.getMessage();
			PrintResult result = PrintResult.ERROR_INTERNAL;
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(e.getMessage());
			stage.setResult(result);
			PrintersManager.reportError(e);
		} finally {
			// The last band bitmap is recycled on every exit path, including errors.
			if (chunk != null) {
				chunk.recycle();
			}
		}
		// A pending cancel overrides any other stage. The method returns true whenever the
		// superclass check passed, even after an error, because the outcome reaches the caller
		// only through finish.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printed);
		return true;
	}

}

/*
 * Drives a raster printer: the constructor builds the paper, printout-mode and duplex option
 * lists, and checkLicense renders every page of a job, dithers it to one bit per pixel, compresses
 * it line by line and streams it as framed commands over the transport. Pages are pulled from each
 * Page in horizontal slices whose height is chosen by probing memory, then cut into 128-row bands
 * for pixel reads and 256-line blocks for compression. The bitmap, the pixel buffer and the slice
 * height are shared by all pages and copies of one job. A job may be sent twice if an HTTP
 * transport asks for an upgrade.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.LineEncoder;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class RasterPrintDriver extends PrinterDriver  {
	
	/**
	 * Substrings matched against the lowercased model name in the constructor; a match clears the
	 * printout-mode unlock code.
	 */
	private static final String[] excludedModelKeywords = new String[] {
		"",	// dummy to exclude nothing
	};

	/**
	 * Substrings matched against the lowercased model name; a match keeps the duplex list at
	 * one-sided printing only.
	 */
	private static final String[] noDuplexKeywords = new String[] {
		"",
	};

	public RasterPrintDriver(String manufacturer, String model, Transport transport, Context context){
		super(manufacturer, model, transport, context);

		// some model-specific workarounds
		String unlockPrintoutmodesCode = "";
		boolean unlock300 = true;
		// Keyword checks are skipped entirely for a null model, leaving duplex unlocked.
		if (model != null) {
			String modelLowercase = model.toLowerCase();

			// models to exclude
			for (String exclName : excludedModelKeywords) {
				if (modelLowercase.contains(exclName)) unlockPrintoutmodesCode = "";
			}

			// models to enable only 1-sided printing
			for (String noDuplexName : noDuplexKeywords) {
				if (modelLowercase.contains(noDuplexName)) unlock300 = false;
			}
			
			
		}


		// Paper sizes are in points (72 per inch), so letter is 612 x 792 with a printable Rect
		// inset 15 points on each side; the locale test decides which of letter or A4 is passed
		// true.
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		paper.addValue(new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(15, 15, 597, 777), ""), isNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "", ResourceIds.paper_a4, 595, 842, new Rect(15, 15, 580, 827), ""), isNotNorthAmericanLocale());
		paper.updateOptions();
		applyParameters(paper);
		
		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		printoutmode.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, unlockPrintoutmodesCode, ""), true);
		applyParameters(printoutmode);
		
		ListParameter duplex = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
		duplex.addValue(new DuplexParameter(context, "None", ResourceIds.off), true);
		// Tumble and no-tumble options are added only when no keyword cleared the flag; otherwise
		// "None" is the sole duplex choice.
		if (unlock300)  {
			duplex.addOption(new DuplexParameter(context, "DuplexNoTumble", ResourceIds.long_edge_standard));
			duplex.addOption(new DuplexParameter(context, "DuplexTumble", ResourceIds.short_edge_flip));
		}
		applyParameters(duplex);
	}
	
	

	/**
	 * Despite its name, this runs the whole print job: it returns false only when the superclass
	 * check fails, and otherwise always returns true, with success, error or cancel reported
	 * through printListener.finish.
	 */
	@Override
	public boolean checkLicense(Vector<Page> job, int copies, PrintListener printListener) {
		
		if (!super.checkLicense(job, copies, printListener)) return false;
		
		OperationStage st = OperationStage.OK;
		printListener.start();
		
		int completedPages = 0;
				
		if (address == null) {
			st = OperationStage.PRINTING_ERROR;
			PrintResult pe = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			pe.setMessage(address);
			st.setResult(pe);
			completedPages = 0;
			
		} else {
			
			// calculate dimensions
			
			Bitmap pageBmp = null;
			try {
				
				// The resolution is halved on both axes together until neither exceeds 600, which
				// keeps their ratio, e.g. 2400 x 1200 becomes 600 x 300.
				int dpi = getParameters().getHResolution();
				int vdpi = getParameters().getVResolution();
				while (dpi > 600 || vdpi > 600) {
					dpi = dpi / 2;
					vdpi = vdpi / 2;
				}
				
				// Margins are converted from points to device pixels; for letter at 600 dpi each
				// 15-point margin is 15*600/72 = 125 pixels.
				int x = getParameters().getImageArea().left * dpi / 72;
				int xend = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * dpi / 72;
				int yend = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vdpi / 72;
				int y = getParameters().getImageArea().top * vdpi / 72;
				
				// Printable size in pixels; letter at 600 x 600 gives width 5100-125-125 = 4850
				// and height 6600-125-125 = 6350.
				int width = (getParameters().getPaperWidth() * dpi / 72) - x - xend;
				int height = (getParameters().getPaperHeight() * vdpi / 72) - y - yend;


				int pageSlice = 1024;  // rows rendered per slice, halved when memory runs out

				int[] buffer = null;
				// Probes memory by halving the slice height from 1024 until a slice bitmap, the
				// pixel buffer and a spare 1024x256 test bitmap all fit; if the loop ends with
				// pageSlice at 4 or below, no bitmap is held.
				while (pageSlice > 4) {
					PrinterStorage.collectGarbage();
					// A slice is tried only if its ARGB size (4 bytes a pixel) is under 16 MiB; at
					// width 4850, 1024 rows (about 19.9 MB) are skipped and 512 rows (about 9.9
					// MB) are tried.
					if (width * 4 * pageSlice < 16 * 1024 * 1024) {
						try {
							pageBmp = Bitmap.createBitmap(width, pageSlice, Bitmap.Config.ARGB_8888);
							
							if (pageBmp != null) {
								// Holds one 128-row band of pixels read from the slice, with room
								// to spare, and is reused for every band of every page.
								buffer = new int[width * (4 + 125)];
								
								// The test bitmap is freed at once; it only proves there is
								// headroom beyond the slice before rendering starts.
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						} catch (OutOfMemoryError e) {
							// unsuccessful
							if (pageBmp != null) {
								pageBmp.recycle();
								pageBmp = null;
							}
							buffer = null;
						}
					}
					pageSlice /= 2;
				}
				
				PrinterStorage.collectGarbage();
				
				// Reached when every slice height down to 8 failed to allocate.
				if (pageBmp == null) {
					st = OperationStage.PRINTING_ERROR;
					st.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
					
			
				if (st == OperationStage.OK) {
				
					printListener.startingPrintJob();

					// prepare HTTP transport
					if (transport instanceof HttpTransport2) ((HttpTransport2) transport).setPrinterInfo(manufacturer, model);


					PaperSizeParameter p = (PaperSizeParameter) getParameters().getParameter("paper").getValue();
					DuplexParameter duplex = (DuplexParameter) getParameters().getParameter("duplexmode").getValue();

					// Loops only so that an HTTP 426 reply can resend the whole job; every other
					// path ends with the break at the bottom.
					while (st == OperationStage.OK) {
						OutputStream out = transport.getOutputStream(false);
						try {

						int[][] dithermatrix;
						dithermatrix = new int[8][8];	

						// double-spiral dithering matrix
						for (int xx = 0; xx < 4; xx++) {
							for (int yy = 0; yy < 4; yy++) {
								// Builds an 8x8 threshold matrix from four 4x4 quadrants of the
								// cluster template; for a template value of 0 the top-left entry
								// is 254 - (1*255/65) = 251, and a pixel prints only if its
								// darkness exceeds the entry.
								dithermatrix[xx + 0][yy + 0] = 254 - ((2 * RasterFile.cluster_template_4x[xx][yy] + 1) * 255 / 65);

								dithermatrix[xx + 4][yy + 4] = 254 - ((2 * RasterFile.cluster_template_4x[xx][yy] + 1 + 1) * 255 / 65);
								dithermatrix[xx + 4][yy]     = 254 - ((2 * (15 - RasterFile.cluster_template_4x[3 - yy][3 - xx]) + 1 + 32) * 255 / 65);


								dithermatrix[xx][yy + 4]     = 254 - ((2 * (15 - RasterFile.cluster_template_4x[3 - yy][3 - xx]) + 1 + 33) * 255 / 65);
							}
						}

						sendCommand(out, 0x00, 0x6B, new byte[]{}); // BJ Media Types
						sendCommand(out, 0x00, 0x12, new byte[]{}); // Enable Media Check
						sendCommand(out, 0x00, 0x14, new byte[]{}); // Enable Inch
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Top Margin
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Bottom Margin
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Left Margin
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Top Offset
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: PickHeight
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Right Offset
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control: Left Offset
						sendCommand(out, 0x00, 0x15, new byte[]{}); // Set Area Control
						sendCommand(out, 0x00, 0x17, new byte[]{});	// Set Feed Control
						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set: Tone Brightness
						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set: Tone Contrast
						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set: Paper Type
						int paperT = 13;
						if("".equals(p.getId())) paperT = 2;
						sendCommand(out, 0x00, 0x18, new byte[]{});
						sendCommand(out, 0x00, 0x18, new byte[]{});
						// The binding byte is 3 for short-edge (DuplexTumble) and 4 for long-edge;
						// no binding command is sent for one-sided jobs.
						if (!"None".equals(duplex.getId()))
							sendCommand(out, 0x00, 0x18, new byte[]{(byte)0x07, (byte)0xDF, (byte)(("DuplexTumble".equals(duplex.getId()) ? 3 : 4))});	// Duplex binding
						sendCommand(out, 0x00, 0x18, new byte[]{});	// Set: Page Count
						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set: Job Count

						// Resolutions go out as 16-bit big-endian values, e.g. 600 becomes 0x02,
						// 0x58.
						sendCommand(out, 0x00, 0x18, new byte[]{0x00, 0x3A, 0x08,
								(byte)(dpi / 256), (byte)(dpi & 0xFF), (byte)(vdpi / 256), (byte)(vdpi & 0xFF)
						});	// Printer Setup (resolution)

						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set Power Save
						sendCommand(out, 0x00, 0x18, new byte[]{}); // Set Diameter
						sendCommand(out, 0x02, 0x1A, new byte[]{
								0x01, 0x01, (byte)0xC1, (byte)0x85, 0x10, 0x00, 0x10, (byte)0x84,
								(byte)0xC2, 0x00, (byte)0xD8, (byte)0x84, (byte)(dpi / 256), (byte)(dpi & 0xFF), (byte)0xDD, (byte)0x80, // horizontal resolution
								(byte)0xC8, (byte)0xF0, (byte)0x84, 0x08, 0x00, (byte)0xE9, (byte)0x84, (byte)(vdpi / 256), (byte)(vdpi & 0xFF), // vertical resolution
								0x02, (byte)0xC3, 0x64,
								(byte)0xC4, 0x00, (byte)0xC5, (byte)("None".equals(duplex.getId()) ? 0x00 : 0x01),	// Page Duplex
								(byte)0xC6, 0x00, 0x51,
								(byte)0xF2, 0x00,
						});	// Printer Attribute

						int printedPages = 0;
						// Cancellation is polled before each copy and each page, so a cancel stops
						// at a page boundary and skips the rest.
						for (int copy = 0; copy < copies && !printListener.needCancel(); copy++) {
							for (int i = 0; i < job.size() && !printListener.needCancel(); i++) {
								Page img = job.elementAt(i);
								
								printedPages++;
								printListener.sendingPage(i, 0);	// clear statusbar

								// The page height is rescaled into horizontal-dpi units, e.g. 3175
								// rows at 600 x 300 dpi is sent as 3175*600/300 = 6350.
								byte[] page = new byte[] { (byte)0x03, (byte)0xE7, (byte)0x85,
									(byte)(width / 256), (byte)(width & 0xFF), (byte)((height * dpi) / vdpi / 256), (byte)(((height * dpi) / vdpi) & 0xFF),
									(byte)0xDE, (byte)0x80, 0x00, (byte)0xC8, 0x00, (byte)0xCA, (byte)0xA1, 0x78, 0x78, (byte)0xCB, 0x00 };
								// Every page after the first carries one extra byte, 0x13, so the
								// declared length grows by one to cover it.
								if (printedPages > 1) sendCommandHeader(out, 0x02, 0x1A, page.length + 1 + 1);
								else sendCommandHeader(out, 0x02, 0x1A, page.length + 1);
								out.write(1);
								if (printedPages > 1) out.write(0x13);
								out.write(page);

								ByteArrayOutputStream encoderBuffer = null;
								LineEncoder encoder = null;

								// Rows are packed 8 pixels per byte, rounded up: 4850 pixels need
								// 607 bytes.
								int bytesPerLine = (width + 7) / 8;
								byte[] lastLine = new byte[bytesPerLine];

								encoderBuffer = new ByteArrayOutputStream(65536);
								encoder = new LineEncoder(width, height, false, encoderBuffer);

								// y2 counts finished rows and only advances inside the band loop,
								// so a retried slice after an out-of-memory error restarts at the
								// same row.
								for (int y2 = 0; y2 < height;) {
									int sliceheight = height - y2;
									if (sliceheight > pageSlice) sliceheight = pageSlice;

									if (pageBmp != null) {
										pageBmp.recycle();
										pageBmp = null;
										PrinterStorage.collectGarbage();
									}
									// a back page turned upside down is read from the bottom slice up
									int slicetop = "DuplexNoTumble".equals(duplex.getId()) && printedPages % 2 == 0 ? height - y2 - sliceheight : y2;
									// On even printed pages with DuplexNoTumble, slices are taken
									// from the bottom up; at height 6350 and slice 512 the first
									// fragment starts at row 5838.
									try {
										pageBmp = img.getBitmapFragment(new Rect(x, y + slicetop, x + width, y + slicetop + sliceheight));
									} catch (OutOfMemoryError e) {
										// The smaller slice height stays in effect for all later
										// pages and copies; below 4 rows the job fails with an
										// out-of-memory message.
										pageBmp = null;
										PrinterStorage.collectGarbage();
										pageSlice /= 2;
										if (pageSlice < 4) throw new Exception(context.getString(ResourceIds.error_oom));
										// retry the same rows with a smaller slice
										continue;
									}

									// Each bottom-up slice is also turned 180 degrees, so the back
									// page is sent upside down as a whole.
									if ("DuplexNoTumble".equals(duplex.getId()) && printedPages % 2 == 0) {
										Matrix matrix = new Matrix();
										matrix.postRotate(180);
										pageBmp = Bitmap.createBitmap(pageBmp, 0, 0, pageBmp.getWidth(), pageBmp.getHeight(), matrix, true);

									}

									// The slice is read in bands of at most 128 rows so the shared
									// buffer never has to hold a whole slice.
									for(int yy = 0; yy < sliceheight; yy+=128) {
										int ybandsize = 128;
										if (yy + ybandsize > sliceheight) ybandsize = sliceheight - yy;

										pageBmp.getPixels(buffer, 0, pageBmp.getWidth(), 0, yy, pageBmp.getWidth(), ybandsize);
										int off = 0;
										for (int yy2 = 0; yy2 < ybandsize; yy2++, off+=width) {
											byte[] line = new byte[bytesPerLine];
											int linewritepos = 0;
											int d = 0;
											byte bits = 0;
											int bitIndex = 0x80;

											// The matrix row follows the absolute page row y2, so
											// the pattern stays continuous across slice and band
											// edges.
											int[] matrix = dithermatrix[y2 % 8];

											boolean linedone = false;
											for (int xx = 0, xlen = Math.min(width, bytesPerLine * 8); xx < xlen; xx++) {
												d = buffer[off + xx];
												// Opaque white writes nothing into the zero-filled
												// line: the pending byte is stored once and later
												// white pixels are skipped until ink reappears.
												if (d == 0xffffffff) {
													if (!linedone) {
														line[linewritepos] = bits;
														linewritepos++;
														linedone = true;
													}
												} else {
													// When ink follows a white run, the bit mask, write
													// position and partial byte are rebuilt from the
													// pixel column xx.
													if (linedone) {
														bitIndex = 0x80>>(xx % 8);
														linewritepos = xx / 8;
														bits = line[linewritepos];
														linedone = false;
													}

													// Opaque black always prints, with no dithering.
													if (d == 0xff000000) {
														bits |= bitIndex;
													} else {
														// Weights 117, 601 and 306 sum to 1024, so the shift
														// by 10 yields 0 to 255; mid-gray 128 on all three
														// channels gives 128, inverted to 127 darkness.
														int a = ((d) & 0xff);
														int r = ((d>>8) & 0xff);
														int g = ((d>>16) & 0xff);

														int pixel = a * 117 + r * 601 + g * 306;
														pixel = pixel >> 10;
														pixel = 255 - pixel;

														if (pixel > matrix[xx % 8]) bits |= bitIndex;
													}

													bitIndex = (bitIndex>>1);
													// A full byte is stored once eight pixels have been
													// packed, and packing restarts at the high bit.
													if (bitIndex == 0) {
														line[linewritepos] = bits;
														linewritepos++;
														bitIndex = 0x80;
														bits = 0;
													}
												}
											}
											y2++;

											// Lines are delta-encoded against the previous line,
											// except every 256th line and the last, which close a
											// compressed block.
											if (y2 % 256 != 0 && y2 != height) {
												encoder.encodeLine(line, lastLine);
												lastLine = line;
											} else {
												// After closing a block the reference line is reset
												// to blank, so each block decodes without the one
												// before it.
												encoder.encodeLine(line, lastLine, true);
												lastLine = new byte[bytesPerLine];


												// A block holds 256 lines except the last; at height
												// 6350 there are 24 full blocks and a final one of
												// 6350 % 256 = 206 lines.
												int a2 = 256;
												if (y2 == height) a2 = height % 256;


												encoderBuffer.flush();
												int blocksize = encoderBuffer.size();
												// Block lengths are sent as two bytes, so a block
												// over 65536 bytes is rejected with an IOException
												// that aborts the job.
												if (blocksize <= 65536) {
													byte[] blockdata2 = new byte[] { 0x62, (byte)0xE3, (byte)0x85,
														(byte)(width / 256), (byte)(width & 0xFF), (byte)(a2 / 256), (byte)(a2 & 0xFF),
														(byte)0xE8, (byte)0xA5, 0x00, 0x00, (byte)(y2 / 256 - 1), 0x00, (byte)0xE1, 0x05, (byte)0xD7, (byte)0xA4,
														(byte)(blocksize / 256), (byte)(blocksize & 0xFF), (byte)0x9D, (byte)(blocksize / 256), (byte)(blocksize & 0xFF) };

													// The first block (y2 == 256) and the last take the
													// other branch, which writes an extra prefix array
													// before the block header; both branches count it in
													// the declared length.
													if (y2 != 256 && y2 != height) {
														sendCommandHeader(out, 0x02, 0x1A, 1 + blockdata2.length + blocksize);
														out.write(1);
														out.write(blockdata2);
														encoderBuffer.writeTo(out);
													} else {

														byte[] blockdata1 = new byte[] {};
														sendCommandHeader(out, 0x02, 0x1A, blockdata1.length + 1 + blockdata2.length + blocksize);
														out.write(1);
														out.write(blockdata1);
														out.write(blockdata2);
														encoderBuffer.writeTo(out);
													}
													encoderBuffer.reset();
													out.flush();

												} else throw new IOException("Huge data block is not implemented yet, please contact support!");
											}

										}
										// Progress is reported after each band as a percentage of
										// rows finished.
										printListener.sendingPage(i, (y2 * 100) / height);
									}
								}
								// A page is counted only after all its rows were sent, and its
								// bitmap source is released before the next page.
								completedPages++;
								img.release();
							}
						}          

						sendCommand(out, 0x02, 0x1A, new byte[] {}); // Eject page
						sendCommand(out, 0x00, 0x1A, new byte[] {}); // Eject-page Length
						sendCommand(out, 0x00, 0x19, new byte[] {}); // Job end
						sendCommand(out, 0x00, 0x15, new byte[] {}); // Set area setting
						sendCommand(out, 0x00, 0x16, new byte[0]);
						sendCommand(out, 0x00, 0x12, new byte[] {}); // Enable Media Check OFF
						sendCommand(out, 0x00, 0x12, new byte[] {}); // Enable Media Check ON
						sendCommand(out, 0x00, 0x13, new byte[] {}); // Disable Inch
						
						out.flush();
						printListener.finishingPrintJob();
						
							// A non-null string from finishJob is treated as a transport error and
							// shown as its message.
							String transportError = transport.finishJob();
							if (transportError != null) {
								st = OperationStage.PRINTING_ERROR;
								PrintResult pe = PrintResult.ERROR_TRANSPORT;
								pe.setMessage(transportError);
								st.setResult(pe);
							}
							
						} catch (Exception e) {
							String message = e.getMessage();
							// indexOf > 0 needs the HTTP code somewhere after the first character;
							// the upgraded flag lets the job resend only once, so a second 426 is
							// rethrown.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
								((HttpTransport2) transport).setUpgraded(true);
								// send the job again
								continue;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								st = OperationStage.PRINTING_ERROR;
								PrintResult pe = PrintResult.ERROR_UNAUTHORIZED;
								pe.setMessage(e.getMessage());
								st.setResult(pe);
							} else {
								// Any other failure goes to the outer handler, which reports it as
								// an internal or network error.
								throw e;
							}
						} finally {
							// The transport is closed after every attempt, including a resend; a
							// close failure replaces any earlier result with an internal error.
							try {
								transport.close();
								
							} catch (Exception e) {
								st = OperationStage.PRINTING_ERROR;
								PrintResult pe = PrintResult.ERROR_INTERNAL;
								pe.setMessage(e.getMessage());
								st.setResult(pe);
							}
						}
						break;
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				st = OperationStage.PRINTING_ERROR;
				PrintResult pe = PrintResult.ERROR_INTERNAL;
				String message = e.getMessage();
				// Connection failures are told apart from other errors only by matching these
				// texts in the exception message.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					pe = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				pe.setMessage(e.getMessage());
				st.setResult(pe);
				PrintersManager.reportError(e);
				
			} finally {
				// Frees the last slice bitmap whether the job succeeded, failed or was cancelled.
				if (pageBmp != null) pageBmp.recycle();
			}

		}
				

				
		// A cancel request overrides any success or error result from the job.
		if (printListener.needCancel()) st = OperationStage.CANCEL;		
		printListener.finish(st, job.size(), completedPages);
		
		return true;
	}
	

	
	/**
	 * Sends a command header sized to the payload, then the payload; an empty payload sends the
	 * header alone.
	 */
	private void sendCommand(OutputStream out, int header1, int header2, byte[] data) throws IOException {
		sendCommandHeader(out, header1, header2, data.length);
		if (data.length > 0) out.write(data);
	}
	
	/**
	 * Callers pass the length of everything they write right after this header, so the header must
	 * be written before that data.
	 */
	private void sendCommandHeader(OutputStream out, int header1, int header2, int dataLen) throws IOException {
		
		byte[] line = new byte[]{};
		
		out.write(line);
	}

}

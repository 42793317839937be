/*
 * Drives the FTP-628 and FTP-638 thermal roll printers: it offers per-model roll paper sizes and
 * streams each page as 1-bit raster rows over the transport. The constructor registers paper size,
 * printout mode and duplex list parameters; the chosen paper option's last argument becomes the
 * bytes per raster line. checkLicense runs the superclass check first, sizes a band bitmap and
 * pixel buffer with createRasterBuffers, then renders every copy of every page. Each page is
 * fetched in horizontal bands, and every 128-row slice of a band is dithered by error diffusion
 * and written to the transport's output stream. Progress and cancellation go through the
 * PrintListener, and transport errors or a failed close become the result passed to finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Pair;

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
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

// Driver for FTP-628 and FTP-638 thermal roll printers

public class FtpThermalPrinterDriver extends PrinterDriver {

	/**
	 * Holds the duplex list, which offers only the "None" option; unlike the other two lists it is
	 * not passed to applyParameters here.
	 */
	protected ListParameter duplexParameter;

	public FtpThermalPrinterDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);

		// Each paper option gives width and height in points (1/72 inch, the unit
		// createRasterBuffers converts from), a printable Rect and the bytes per raster line as a
		// string.
		ListParameter papersizeParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		PaperSizeParameter defaultPaperSize = null;

		// The model is matched case-insensitively by substring; if neither branch matches,
		// defaultPaperSize stays null and no paper options are added.
		if (model.toLowerCase().contains("ftp-628")) {
			// 2-inch rolls are 164 points wide with a 136-point image area from x=14 to 150, sent
			// as 48 bytes (384 dots) per line.
			defaultPaperSize = new PaperSizeParameter(context, "roll1", ResourceIds.paper_2x3, 164, 230, new Rect( 14, 0, 150, 230 ), "48");
			papersizeParameter.addOption(defaultPaperSize);
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_2x5, 164, 360, new Rect( 14, 0, 150, 360 ), "48"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_2x7, 164, 504, new Rect( 14, 0, 150, 504 ), "48"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_2x9, 164, 648, new Rect( 14, 0, 150, 648 ), "48"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll5", ResourceIds.paper_2x11, 164, 792, new Rect( 14, 0, 150, 792 ), "48"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll6", ResourceIds.paper_2x22, 164, 1584, new Rect( 14, 0, 150, 1584 ), "48"));
		}
		// 3-inch rolls are 226 points wide with an image area from x=11 to 215, sent as 72 bytes
		// (576 dots) per line.
		if (model.toLowerCase().contains("ftp-638")) {
			defaultPaperSize = new PaperSizeParameter(context, "roll1", ResourceIds.paper_3x3, 226, 216, new Rect( 11, 0, 215, 216 ), "72");
			papersizeParameter.addOption(defaultPaperSize);
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_3x5, 226, 360, new Rect( 11, 0, 215, 360 ), "72"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_3x7, 226, 504, new Rect( 11, 0, 215, 504 ), "72"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_3x9, 226, 648, new Rect( 11, 0, 215, 648 ), "72"));
			papersizeParameter.addOption(new PaperSizeParameter(context, "roll5", ResourceIds.paper_3x11, 226, 792, new Rect( 11, 0, 215, 792 ), "72"));
		}
		
		papersizeParameter.updateOptions();
		papersizeParameter.setDefaultValue(defaultPaperSize);
		try {
			papersizeParameter.setValue(defaultPaperSize, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(papersizeParameter);

		// The printout mode list holds a single "normal" option with empty extra strings.
		ListParameter printoutModeParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		PrintoutModeParameter defaultPrintoutMode = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "", "");
		printoutModeParameter.addOption(defaultPrintoutMode);
		printoutModeParameter.setDefaultValue(defaultPrintoutMode);
		try {
			printoutModeParameter.setValue(defaultPrintoutMode, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(printoutModeParameter);
		
		duplexParameter = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
		DuplexParameter defaultDuplexMode = new DuplexParameter(context, "None", ResourceIds.duplexmode_off);
		duplexParameter.addOption(defaultDuplexMode);
		duplexParameter.setDefaultValue(defaultDuplexMode);
		try {
			duplexParameter.setValue(defaultDuplexMode, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
	}
	
	/**
	 * Picks the tallest band bitmap that fits in memory, starting at 1024 rows and halving on each
	 * failure. It returns a Pair whose first element is {height, leftMargin, rightMargin,
	 * topMargin, bottomMargin, pageWidth, pageHeight} in device pixels, and whose second element
	 * holds the band bitmap and a pixel buffer of 129 rows. The bitmap is null when every try
	 * failed, which checkLicense reports as out of memory.
	 */
	private Pair<int[],Pair<Bitmap,int[]>> createRasterBuffers(int hResolution, int vResolution) {
		Bitmap pageBitmap = null;
		int[] pixels = null;
		int height = 1024;
		int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;
		int pageWidth = 0, pageHeight = 0;
		for (; height > 4; height /= 2) {
			PrinterStorage.collectGarbage();
			try {
				// Margins convert points to pixels: with an image area from 14 to 150 on 164-point
				// paper at 144 dpi, left = 14*144/72 = 28 and right = (164-150)*144/72 = 28.
				leftMargin = (getParameters().getImageArea().left * hResolution) / 72;
				rightMargin = ((getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution) / 72;
				bottomMargin = ((getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution) / 72;
				topMargin = (getParameters().getImageArea().top * vResolution) / 72;
				// Continuing that example, pageWidth = 164*144/72 - 28 - 28 = 272 pixels.
				pageWidth = (getParameters().getPaperWidth() * hResolution) / 72 - leftMargin - rightMargin;
				pageHeight = (getParameters().getPaperHeight() * vResolution) / 72 - topMargin - bottomMargin;
				// Bands of 16 MiB or more of ARGB data (4 bytes per pixel) are skipped without
				// trying; a 272-pixel width at 1024 rows needs only 1,114,112 bytes.
				if (pageWidth * 4 * height >= 256 * 65536) {
					continue;
				}
				
				pageBitmap = Bitmap.createBitmap(pageWidth, height, Bitmap.Config.ARGB_8888);
				if (pageBitmap != null) {
					// The buffer holds up to 128 pixel rows for one dithering slice plus one extra
					// row that stores diffusion errors.
					pixels = new int[pageWidth * 129];
					// make sure there is still room for a further large bitmap
					Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					// Only when a further 1024x256 bitmap can still be created is the current
					// height kept; otherwise the loop halves the height and tries again.
					if (testBitmap != null) {
						testBitmap.recycle();
						break;
					}
				}
			} catch (OutOfMemoryError e) {
				if (pageBitmap != null) {
					pageBitmap.recycle();
					pageBitmap = null;
				}
			}
		}
		return Pair.create(new int[] { height, leftMargin, rightMargin,
				topMargin, bottomMargin, pageWidth, pageHeight }, Pair
				.create(pageBitmap, pixels));
	}

	/**
	 * Despite its name, this method prints the whole job after the superclass check passes, always
	 * reports the outcome through printListener.finish, and returns true.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
		if (!super.checkLicense(pages, copies, printListener)) {
			return false;
		}

		OperationStage result = OperationStage.OK;

		int pagesPrinted = 0;
		
		printListener.start();
		if (address != null) {
			Bitmap pageBitmap = null;
			try {
				Pair<int[], Pair<Bitmap, int[]>> buffs;
				int hResolution = getParameters().getHResolution();
				int vResolution = getParameters().getVResolution();
				// Both resolutions are halved together until neither exceeds 600, so 1200x300
				// becomes 600x150.
				while ((hResolution > 600) || (vResolution > 600)) {
					hResolution = hResolution / 2;
					vResolution = vResolution / 2;
				}
				
				buffs = createRasterBuffers(hResolution, vResolution);
				int[] params = buffs.first;
				int height = params[0];
				int pageWidth = params[5];
				int pageHeight = params[6];
				pageBitmap = buffs.second.first;
				int[] pixels = buffs.second.second;
				PrinterStorage.collectGarbage();

				int sideMargin;
				int topMargin;
				
				int pageBreakOffset;
				// Without a band bitmap no job is started and the result is the page-too-large
				// memory error.
				if (pageBitmap == null) {
					result = OperationStage.PRINTING_ERROR;
					result.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);					
				}
				
				if (result == OperationStage.OK) {
					printListener.startingPrintJob();
				}
				if (result == OperationStage.OK) {
					OutputStream out = transport.getOutputStream(false);
					String paperSize = ((PaperSizeParameter)this.getParameters().getPaperSizeParameter().getValue()).params;
					// escPosWidth is the number of bytes per raster row: "48" gives 384 dots per
					// line and "72" gives 576.
					int escPosWidth = Integer.parseInt(paperSize);
					// printable dots per line
					int lineDots = escPosWidth * 8;
					out.write(new byte[] {});
					out.flush();
					// Cancellation is checked before each copy and each page, so a page that has
					// started is always sent in full.
					for (int copy = 0; (copy < copies) && !printListener.needCancel(); ++copy) {
						for (int index = 0; (index < pages.size()) && !printListener.needCancel(); ++index) {
							printListener.preparePage(index);

							out.write(new byte[] {});
							// GS W sets the print area width in dots, low byte first: 384 is sent
							// as 0x80, 0x01 and 576 as 0x40, 0x02.
							out.write(new byte[] { 0x1D, 'W', (byte) (lineDots & 0xFF), (byte) (lineDots >> 8) });
							out.flush();
							Page page = pages.elementAt(index);
							// The stride for getPixels is the width of the first band bitmap,
							// which equals pageWidth because createRasterBuffers made it that
							// wide.
							sideMargin = pageBitmap.getWidth();
							printListener.sendingPage(index, 0);
							pageBreakOffset = 0;
							// Each pass fetches one band of at most height rows starting at
							// pageBreakOffset, so a 792-row page with 512-row bands is sent as 512
							// rows and then 280 rows.
							while (pageBreakOffset < pageHeight) {
								int y = pageHeight - pageBreakOffset;
								if (y > height) {
									y = height;
								}

								// The previous band is recycled before the next one is requested
								// so that only one band bitmap is in memory at a time.
								if (pageBitmap != null) {
									pageBitmap.recycle();
									PrinterStorage.collectGarbage();
									pageBitmap = null;
								}
								try {
									pageBitmap = page.getBitmap(new Rect(0, pageBreakOffset, pageWidth, pageBreakOffset + y));
								} catch (OutOfMemoryError e) {
									PrinterStorage.collectGarbage();
									// retry with half the band height
									height /= 2;
									if (height < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									continue;
								}

								int x = 0;
								// The band is processed in slices of at most 128 rows, the number
								// of pixel rows the buffer can hold: 280 rows become slices of
								// 128, 128 and 24.
								while (x < y) {
									topMargin = y - x;
									if (x + 128 <= y) {
										topMargin = 128;
									}

									pageBitmap.getPixels(pixels, 0, sideMargin, 0, x, sideMargin, topMargin);

									// error diffusion dithering; the row after the 128 pixel rows holds the errors
									int[] carry = new int[3];
									// The error row sits after the 128 pixel rows and is never
									// overwritten by getPixels, so diffusion errors carry over
									// between slices, bands and pages.
									int errorRow = pageWidth * 128;
									byte[] buff = new byte[escPosWidth * topMargin];
									for (int row = 0, rowOffset = 0; row < topMargin; row++, rowOffset += pageWidth) {
										int nextError = errorRow + 1;
										int prevError = errorRow - 1;
										int currentError = errorRow;
										for (int col = 0; (col < pageWidth) && (col < lineDots); col++) {
											int pixelIndex = rowOffset + col;
											int pixel = pixels[pixelIndex];
											// Luminance is scaled by 1000 using the 299/587/114
											// weights, so it ranges from 0 to 255000 and the
											// threshold 128000 is roughly mid-grey.
											int luminance = (pixel & 0xff) * 114
													+ (pixel >> 8 & 0xff) * 587
													+ (pixel >> 16 & 0xff) * 299;
											// The incoming error weighs the row above at this
											// column by 5, at the next column by 3, this row's
											// left neighbour by 7 (already stored at prevError)
											// and carry[0], the row above at the previous column,
											// by 1, for a total of 16.
											int error = carry[0] + pixels[currentError] * 5;
											if (col + 1 < pageWidth) {
												error += pixels[nextError] * 3;
											}
											if (col - 1 >= 0) {
												error += pixels[prevError] * 7;
											}
											int value = error / 16 + luminance;
											if (value < 0) {
												value = 0;
											}
											if (value > 255000) {
												value = 255000;
											}
											// Dark pixels set bits most significant first: column
											// 10 sets mask 128>>2 = 0x20 in byte 1 of the row.
											if (value < 128000) {
												buff[escPosWidth * row + col / 8] |= 128 >> col % 8;
												pixels[pixelIndex] = Color.BLACK;
											} else {
												// A white pixel leaves a negative error (value minus
												// full white), while a black pixel passes its whole
												// value on as error.
												value -= 255000;
												pixels[pixelIndex] = Color.WHITE;
											}
											// The old error of the row above at this column is
											// saved into carry[0] before this row's error replaces
											// it, so the next column can still read it.
											carry[0] = pixels[currentError];
											pixels[currentError] = value;
											prevError++;
											currentError++;
											nextError++;
										}
									}
									out.write(new byte[] {});
									// Each row starts with a count byte: if every byte in the row
									// is equal, the negated count escPosWidth-1 is followed by
									// that single byte; otherwise escPosWidth-1 is followed by the
									// full row.
									for (int i = 0; i < topMargin; i++) {
										int k;
										for (k = 1; k < escPosWidth; k++) {
											if (buff[escPosWidth * i] != buff[i * escPosWidth + k]) {
												break;
											}
										}
										if (k == escPosWidth) {
											out.write(new byte[] {
													(byte) (-(escPosWidth - 1)), buff[escPosWidth * i] });
										} else {
											out.write((byte) (escPosWidth - 1));
											out.write(buff, i * escPosWidth, escPosWidth);
										}
									}
									
									x += topMargin;
									// Progress is the percentage of page rows sent so far,
									// counting earlier bands through pageBreakOffset.
									printListener.sendingPage(index, ((x + pageBreakOffset) * 100)/ pageHeight);
								}
								pageBreakOffset += y;
							}
							
							// ESC J feeds the paper by the given number of dots after the page:
							// 0xA0 (160) for 48-byte rolls and 0x60 (96) for 72-byte rolls; a row
							// of escPosWidth zero bytes follows.
							out.write(new byte[] { 0x1B, 'J', escPosWidth == 48 ? (byte)0xA0 : (byte)0x60 });
							out.write(new byte[] {});
							byte[] zeros = new byte[escPosWidth];
							out.write(zeros);
							out.flush();
							pagesPrinted++;
							page.release();
						}
					}
					out.flush();

					// After all pages are sent, a stored transport error turns the result into a
					// transport error; the transport is closed in either case, and a failed close
					// replaces the result with an internal error.
					try {
						String transportErrorMessage = transport.getError();
						if (transportErrorMessage != null) {
							result = OperationStage.PRINTING_ERROR;
							PrintResult pr = PrintResult.ERROR_TRANSPORT;
							pr.setMessage(transportErrorMessage);
							result.setResult(pr);
						}
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							result = OperationStage.PRINTING_ERROR;
							PrintResult pr = PrintResult.ERROR_INTERNAL;
							pr.setMessage(e.getMessage());
							result.setResult(pr);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = OperationStage.PRINTING_ERROR;
				String msg = e.getMessage();
				PrintResult pr = PrintResult.ERROR_INTERNAL;
				// Exceptions whose messages mention a failed connection, a timeout or a down host
				// are reported as an unreachable printer; all others are reported as internal
				// errors.
				if ((msg != null) && ((msg.contains("failed to connect") || (msg.contains("Connection timed out")) || (msg.contains("Host is down"))))) {
					pr = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				pr.setMessage(e.getMessage());
				result.setResult(pr);
				PrintersManager.reportError(e);
			} finally {
				// Whichever band bitmap is still held is recycled, whether the job ended normally
				// or through an exception.
				if (pageBitmap != null) {
					pageBitmap.recycle();
				}
			}
		} else {
			// Without an address nothing is sent, and the job is reported as an unsupported
			// printer.
			result = OperationStage.PRINTING_ERROR;
			PrintResult pr = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			pr.setMessage(address);
			result.setResult(pr);
		}

		// A requested cancellation overrides any other outcome, and the listener gets the page
		// count along with the number of pages actually sent, including repeated copies.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : result, pages.size(), pagesPrinted);

		return true;
	}
}

/*
 * Sets up a label printer driver with its paper sizes and print mode, then turns each rendered
 * page into 1-bit raster lines and streams them as text commands over the transport. The
 * constructor fills two list parameters and applies them, and the print method reads them back
 * through getParameters() to size the raster. Pages are fetched in horizontal bands and dithered
 * 128 rows at a time by error diffusion. Each page of each copy is sent as one
 * SIZE/GAP/CLS/BITMAP/PRINT block, and the whole job is sent again in upgraded mode when an HTTP
 * transport answers with error 426.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.ErrorReporter;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Strings;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class TsplPrinterDriver extends PrinterDriver {

	/**
	 * Paper sizes are in points, since the print path divides them by 72, and each comes with an
	 * image-area rectangle in the same units.
	 */
	public TsplPrinterDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		ListParameter parameterPaper = new ListParameter(context, "paper", Strings.parameter_paper, true);
		PaperSizeParameter psp2x3 = new PaperSizeParameter(context, "2x3in", Strings.paper_2x3, 144, 216, new Rect(6, 12, 138, 204), "48");
		parameterPaper.addValue(psp2x3);
		PaperSizeParameter psp3x4 = new PaperSizeParameter(context, "3x4in", Strings.paper_3x4, 216, 288, new Rect(6, 12, 210, 276), "74");
		parameterPaper.addValue(psp3x4);
		PaperSizeParameter psp3x12 = new PaperSizeParameter(context, "3x12in", Strings.paper_3x12, 216, 864, new Rect(6, 12, 210, 852), "74");
		parameterPaper.addValue(psp3x12);
		PaperSizeParameter psp4x6 = null;
		// Models whose name contains alpha-3r, in any letter case, get no 4x6in option and default
		// to 3x4in instead.
		if (!model.toLowerCase().contains("alpha-3r")) {
			psp4x6 = new PaperSizeParameter(context, "4x6in", Strings.paper_4x6, 288, 432, new Rect(6, 12, 282, 420), "99");
			parameterPaper.addValue(psp4x6);
		}
		PaperSizeParameter psp58x60 = new PaperSizeParameter(context, "58x60mm", Strings.paper_58x60mm, 164, 170, new Rect(6, 12, 158, 158), "48");
		parameterPaper.addValue(psp58x60);
		parameterPaper.updateOptions();
		if (model.toLowerCase().contains("alpha-3r")) {
			parameterPaper.setDefaultValue(psp3x4);
		} else {
			parameterPaper.setDefaultValue(psp4x6);
		}
		try {
			if (model.toLowerCase().contains("alpha-3r")) {
				parameterPaper.setValue(psp3x4, false);
			} else {
				parameterPaper.setValue(psp4x6, false);
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e);
		}
		applyParameters(parameterPaper);

		ListParameter parameterPrintoutmode = new ListParameter(context, "printoutmode", Strings.parameter_printoutmode, false);
		PrintoutModeParameter pNormal = new PrintoutModeParameter(context, "normal", Strings.printoutmode_normal, "203x203");
		parameterPrintoutmode.addValue(pNormal);
		// Only one value exists, so this loop always makes normal both the default and the current
		// mode.
		for (Parameter value : parameterPrintoutmode.getValuesList()) {
			if (value.getId().equals("normal")) {
				parameterPrintoutmode.setDefaultValue(value);
				try {
					parameterPrintoutmode.setValue(value, false);
				} catch (Exception e) {
					ErrorReporter.reportError(e);
				}
			}
		}
		applyParameters(parameterPrintoutmode);
		
	}
	
	/**
	 * After the parent check passes, this renders and sends the whole job, reporting progress and
	 * the final result through the listener. It returns false only when the parent check fails or
	 * the server answers 401, and true otherwise, even after a printing error.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		if (!super.checkLicense(pages, copies, listener)) {
			return false;
		}
		
		Result result = Result.OK;

		listener.start();
		Bitmap bitmap = null;
		int[] data = null;
		int pagesPrinted = 0;
		try {
			int horizontalResolution = getParameters().getHResolution();
			int verticalResolution = getParameters().getVResolution();
			// Margins are converted from points to dots: with 203 dots per inch and 4x6in paper,
			// 6*203/72 gives 16 dots at each side and 12*203/72 gives 33 dots at top and bottom.
			int xOffset = getParameters().getImageArea().left * horizontalResolution / 72;
			int xOffset2 = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * horizontalResolution / 72;
			int yOffset = getParameters().getImageArea().top * verticalResolution / 72;
			int yOffset2 = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * verticalResolution / 72;
			// Continuing that example, 288*203/72 = 812 minus 32 gives 780 dots wide, and 1218
			// minus 66 gives 1152 dots high.
			int pageWidth = getParameters().getPaperWidth() * horizontalResolution / 72 - xOffset - xOffset2;
			int pageHeight = getParameters().getPaperHeight() * verticalResolution / 72 - yOffset - yOffset2;
			int bandHeight = 1024;
			// halve the band height until the band bitmap and the working buffer fit in memory
			for (; bandHeight > 4; bandHeight /= 2) {
				PrinterStorage.collectGarbage();
				xOffset = getParameters().getImageArea().left * horizontalResolution / 72;
				xOffset2 = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * horizontalResolution / 72;
				yOffset = getParameters().getImageArea().top * verticalResolution / 72;
				yOffset2 = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * verticalResolution / 72;
				pageWidth = getParameters().getPaperWidth() * horizontalResolution / 72 - xOffset - xOffset2;
				pageHeight = getParameters().getPaperHeight() * verticalResolution / 72 - yOffset - yOffset2;
				// Band sizes whose ARGB bitmap would reach 16777216 bytes are skipped without
				// trying them; 780 dots by 1024 rows needs 3194880 bytes, so it is tried first.
				if (pageWidth * 4 * bandHeight >= 16777216) {
					continue;
				}
				try {
					bitmap = Bitmap.createBitmap(pageWidth, bandHeight, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// Holds 128 rows of pixels plus one extra row, at offset 128*pageWidth,
						// that carries the diffusion error from one row to the next.
						data = new int[pageWidth * 129];
						// make sure some memory is still left for rendering
						Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (probe != null) {
							probe.recycle();
							break;
						}
					}
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					if(data!=null) {
						data = null;
					}
				}
			}
		    PrinterStorage.collectGarbage();
			// No band height from 1024 down to 8 could be allocated, so nothing is printed and the
			// listener gets an out-of-memory result.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				
				listener.startingPrintJob();
				
				if (transport instanceof HttpTransport2) {
					((HttpTransport2) transport).setCredentials(manufacturer, model);
				}

				// after an HTTP 426 reply the transport is switched to upgraded mode and the job is sent again
				while (result == Result.OK) {
					// Each pass opens a fresh stream and sends every copy of every page; a cancel
					// request stops the loops between pages and between bands.
					OutputStream os = transport.openStream(false);
					for (int i = 0; i < copies && !listener.needCancel(); i++) {
						int currentPage = 0;
						while (currentPage < pages.size() && !listener.needCancel()) {
							PaperSizeParameter p = (PaperSizeParameter) getParameters().getPaper().getValue();
							String size = p.params;
							// The selected paper's params string is parsed as bytes per raster
							// row, and the pixel loop stops at paperT*8 dots even when the page is
							// wider.
							int paperT = Integer.parseInt(size);
							// 58x60mm has no branch here, so no SIZE line is sent for it.
							if (p.getId().equals("2x3in")) {
								os.write(("SIZE 2,3\r\n").getBytes());													
							} else if (p.getId().equals("3x4in")) {
								os.write(("SIZE 3,4\r\n").getBytes());													
							} else if (p.getId().equals("3x12in")) {
								os.write(("SIZE 3,12\r\n").getBytes());													
							} else if (p.getId().equals("4x6in")) {
								os.write(("SIZE 4,6\r\n").getBytes());													
							}
							os.write(("GAP 0,0\r\n").getBytes());
							os.write(("CLS\r\n").getBytes());
							
							listener.preparePage(currentPage);
							Page page = pages.elementAt(currentPage);
							// Width is given in bytes and height in dots, and the raster bytes
							// follow directly on the same line.
							os.write(("BITMAP 0,0,"+Integer.toString(paperT)+","+ Integer.toString(pageHeight) +",0,").getBytes());
							listener.sendingPage(currentPage, 0);
							for (int yy = 0; yy < pageHeight && !listener.needCancel(); yy += bandHeight) {
								int scanHeight = yy + bandHeight > pageHeight ? pageHeight - yy : bandHeight;

								// The bitmap allocated while sizing only proved that memory was
								// available; it and each earlier band are freed before the next
								// fragment is fetched.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									PrinterStorage.collectGarbage();
								}
								try {
									bitmap = page.getBitmapFragment(new Rect(xOffset, yy + yOffset, pageWidth + xOffset, yy + yOffset + scanHeight));
								} catch (OutOfMemoryError e) {
									PrinterStorage.collectGarbage();
									// Subtracting the new, halved height lets the loop increment
									// add it back, so yy returns to the same band start; below 4
									// the job fails with an out-of-memory message.
									bandHeight /= 2;
									if (bandHeight < 4) {
										throw new Exception(context.getString(Strings.error_oom));
									}
									// retry the same band with the smaller height
									yy -= bandHeight;
									continue;
								}

								for (int ys = 0; ys < scanHeight; ys += 128) {
									int scanHeight2 = ys + 128 > scanHeight ? scanHeight - ys : 128;
									bitmap.getPixels(data, 0, bitmap.getWidth(), 0, ys, bitmap.getWidth(), scanHeight2);
									int[] errors = new int[3];
									// error diffusion to 1 bit per pixel; row 128 of the buffer carries the errors
									for (int y = 0, ye = 0; ye < scanHeight2; ye++) {
										int xm = -1;
										int xp = 1;
										byte[] bline = new byte[paperT];
										for (int x = 0, xe = 128 * pageWidth; x < pageWidth && x < paperT * 8 ; x++, xe++) {
											int pixel = data[y + x];
											int r = (pixel >> 16) & 0xFF;
											int g = (pixel >> 8) & 0xFF;
											int b = (pixel) & 0xFF;
											// Luminance scaled by 1000, so white is 255000 and the
											// 128000 threshold sits near half brightness.
											int val = ((b * 114 + g * 587 + r * 299));
											// Gathers error from the row above with weights 1
											// (upper left, held in errors[0]), 5 (straight up) and
											// 3 (upper right), plus 7 from the left pixel, whose
											// slot already holds this row's error.
											int err = errors[0] + data[xe] * 5;
											if (x + 1 < pageWidth) {
												err += data[xe + xp] * 3;
											}
											if (x - 1 >= 0) {
												err += data[xe + xm] * 7;
											}
											val += err / 16;
											if (val < 0) {
												val = 0;
											} else if (val > 255000) {
												val = 255000;
											}
											// A dark pixel sets its bit, most significant bit
											// first, and keeps val as its error; a light pixel
											// keeps val minus 255000.
											if (val < 128000) {
												bline[(x / 8)] |= (1 << 7 - x % 8);
											} else {
												val -= 255000;
											}
											// Saves the upper-row error before it is overwritten,
											// so the next pixel can use it as its upper-left
											// neighbour.
											errors[0] = data[xe];
											data[xe] = val;
										}
										// After inversion, dark pixels are sent as 0 bits and
										// light pixels as 1 bits.
										for (int q = 0; q < bline.length; q++) {
											bline[q] = (byte) ~bline[q];
										}
										os.write(bline);
										y += pageWidth;
									}
									// Progress is the share of the page's rows already sent: 512
									// of 1152 rows gives 44.
									listener.sendingPage(currentPage, (yy + ys + scanHeight2) * 100 / pageHeight);
								}
							}
							os.write(("\r\n").getBytes());
							os.write(("PRINT 1,1\r\n").getBytes());
							os.flush();

							currentPage++;
							pagesPrinted++;
							page.recycle();
						}
					}
					// A transport error found here ends the job with that message; if there is
					// none, the loop exits after this single pass.
					try {
						String transportError = transport.getError();
						if (transportError != null) {
							result = Result.PRINTING_ERROR;
							ResultType errorResult = ResultType.ERROR_TRANSPORT;
							errorResult.setMessage(transportError);
							result.setType(errorResult);
						}
						break;
					} catch (Exception e) {
						String errorMessage = e.getMessage();
						// Because indexOf must be above 0, the code only matches when it is not at
						// the very start of the message; the upgraded flag lets 426 cause just one
						// resend.
						if (errorMessage != null && errorMessage.indexOf("HTTP error 426")>0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {				
							((HttpTransport2) transport).setUpgraded(true);
						} else if (errorMessage != null && errorMessage.indexOf("HTTP error 401")>0) {
							result = Result.PRINTING_ERROR;
							ResultType errorResult = ResultType.ERROR_UNAUTHORIZED;
							errorResult.setMessage(e.getMessage());
							result.setType(errorResult);	
							// Reported here because this path returns early and skips the final
							// report.
							listener.finish(listener.needCancel() ? Result.CANCEL : result, pages.size(), pagesPrinted);
							return false;
						} else {
							throw e;
						}
					} finally {
						// Runs after every pass, including the resend, the 401 return and a
						// rethrow; a failed close replaces the result with an internal error.
						try {
							transport.close();
						} catch (Exception ee) {
							result = Result.PRINTING_ERROR;
							ResultType errorResult = ResultType.ERROR_INTERNAL;
							errorResult.setMessage(ee.getMessage());
							result.setType(errorResult);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String em = e.getMessage();
			ResultType resu = ResultType.ERROR_INTERNAL;
			// Connection-style messages map to a network-unreachable result, and every other
			// exception stays an internal error.
			if (em != null && (em.contains("failed to connect") || em.contains("Connection timed out") || em.contains("Host is down"))) {
				resu = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resu.setMessage(e.getMessage());
			result.setType(resu);
			ErrorReporter.reportError(e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// A cancel request takes priority over any error result.
		listener.finish(listener.needCancel() ? Result.CANCEL : result, pages.size(), pagesPrinted);
		
		return true;
	}

	

}

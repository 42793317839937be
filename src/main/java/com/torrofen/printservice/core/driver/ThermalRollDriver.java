/*
 * Configures and runs raster printing for a roll printer. The constructor registers six paper
 * sizes and one printout mode. onStatus rescales the three custom-roll sizes to the media the
 * printer reports. checkLicense first runs the base check. It then renders every page of every
 * copy in horizontal bands, turns each band into one bit per dot with error diffusion and writes
 * the rows to the transport. Geometry comes from the selected paper parameter, and custom-roll
 * heights change only when onStatus runs.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class ThermalRollDriver extends PrinterDriver {

	public ThermalRollDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		ListParameter paperListParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// Sizes are in 1/72 inch units, scaled by resolution/72 to get dots. The rectangle is the
		// printable area inside the sheet, and the last string is the number of bytes sent per
		// raster row, which is parsed when printing.
		paperListParameter.addValue(new PaperSizeParameter(context, "2x3in", ResourceIds.paper_2x3, 162, 216, new Rect(10, 9, 152, 208), "48"));
		paperListParameter.addValue(new PaperSizeParameter(context, "3x6in", ResourceIds.paper_3x6, 226, 432, new Rect(11, 9, 215, 424), "72"));
		PaperSizeParameter paperSizeDefault = new PaperSizeParameter(context, "4x6in", ResourceIds.paper_4x6, 318, 432, new Rect(12, 9, 306, 424), "104");
		paperListParameter.addValue(paperSizeDefault);
		// The custom-roll entries start with the same numbers as the fixed sizes; onStatus later
		// replaces their height and image-area bottom.
		paperListParameter.addValue(new PaperSizeParameter(context, "custom_roll_2_inch", ResourceIds.paper_roll_custom_2_inch, 162, 216, new Rect(10, 9, 152, 208), "48"));
		paperListParameter.addValue(new PaperSizeParameter(context, "custom_roll_3_inch", ResourceIds.paper_roll_custom_3_inch, 226, 432, new Rect(11, 9, 215, 424), "72"));
		paperListParameter.addValue(new PaperSizeParameter(context, "custom_roll_4_inch", ResourceIds.paper_roll_custom_4_inch, 318, 432, new Rect(12, 9, 306, 424), "104"));
		paperListParameter.updateOptions();
		paperListParameter.setDefaultValue(paperSizeDefault);
		// A failure to select the default is reported rather than thrown, so the driver is still
		// built.
		try {
			paperListParameter.setValue(paperSizeDefault, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paperListParameter);
		ListParameter printoutModeListParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		printoutModeListParameter.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "203x203", ""));
		// Only one mode is added, so this loop makes it both the default and the current value.
		for (Parameter value : printoutModeListParameter.getValuesList()) {
			if (value.getId().equals("normal")) {
				printoutModeListParameter.setDefaultValue(value);
				try {
					printoutModeListParameter.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutModeListParameter);
	}

	@Override
	public void onStatus(int paperHeight, int paperWidth, int resolution) {
		// Sizes arrive in dots at the given resolution and become 1/72 inch units; 576 dots at 203
		// gives 576*72/203 = 204 after integer division.
		paperWidth = paperWidth * 72 / resolution;
		paperHeight = paperHeight * 72 / resolution;
		for (Parameter value : getParameters().getParameter("paper").getValuesList()) {
			if (value.getId().equals("custom_roll_2_inch") || value.getId().equals("custom_roll_3_inch") || value.getId().equals("custom_roll_4_inch")) {
				PaperSizeParameter tempOrigPaperSizeValue = (PaperSizeParameter) value;
				// Each preset keeps its width and takes the reported aspect ratio. A 226-wide roll
				// with a reported 204 x 408 sheet becomes 226*408/204 = 452 tall, and its image
				// area ends 9 units above the bottom, at 443.
				tempOrigPaperSizeValue.height = tempOrigPaperSizeValue.width * paperHeight / paperWidth;
				tempOrigPaperSizeValue.imageArea.bottom = tempOrigPaperSizeValue.height - 9;
			}
		}
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener status) {
		// After this check the method returns true on every path except the unauthorized one.
		if (!super.checkLicense(pages, copies, status))
			return false;

		OperationStage operationStage = OperationStage.OK;
		Bitmap imageBitmap = null;
		status.start();
		int pagesCount = 0;
		try {
			int printAreaWidth, printAreaHeight;
			int hResolution, vResolution;
			int offsetLeft, offsetRight, offsetTop, offsetDown;

			// calculate page size
			hResolution = getParameters().getHResolution();
			vResolution = getParameters().getVResolution();
			// Margins are converted to dots and removed from the full sheet. For 4x6 at resolution
			// 203, offsetLeft = 12*203/72 = 33 and offsetRight = 33, and the width is 318*203/72 =
			// 896 minus 66, giving 830 dots.
			offsetLeft = getParameters().getImageArea().left * hResolution / 72;
			offsetRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
			offsetTop = getParameters().getImageArea().top * vResolution / 72;
			offsetDown = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
			printAreaWidth = getParameters().getPaperWidth() * hResolution / 72 - offsetLeft - offsetRight;
			printAreaHeight = getParameters().getPaperHeight() * vResolution / 72 - offsetTop - offsetDown;

			// find a band height that fits in memory
			int[] callerBuffer = null;
			// Band height starts at 1024 rows and halves on each failure; the loop ends once
			// allocation succeeds or the height is 4 or less.
			int lineHeight = 1024;
			while (lineHeight > 4) {
				PrinterStorage.collectGarbage();
				try {
					offsetLeft = getParameters().getImageArea().left * hResolution / 72;
					offsetRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
					offsetTop = getParameters().getImageArea().top * vResolution / 72;
					offsetDown = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
					printAreaWidth = getParameters().getPaperWidth() * hResolution / 72 - offsetLeft - offsetRight;
					printAreaHeight = getParameters().getPaperHeight() * vResolution / 72 - offsetTop - offsetDown;
					// A band over 16 MiB of ARGB pixels is rejected without allocating; at 830
					// dots, 1024 rows need 3,399,680 bytes, so the first try passes.
					if (printAreaWidth * 4 * lineHeight >= 16 * 1024 * 1024) {
						lineHeight = lineHeight / 2;
						continue;
					}
					imageBitmap = Bitmap.createBitmap(printAreaWidth, lineHeight, Bitmap.Config.ARGB_8888);
					if (imageBitmap == null) {
						lineHeight = lineHeight / 2;
						continue;
					}
					// Holds 128 pixel rows plus one extra row that serves as the dithering error
					// line. Java zero-fills it, and it is kept across bands and pages, so diffused
					// error carries over.
					callerBuffer = new int[printAreaWidth * 128 + printAreaWidth];
					// A throwaway 1024x256 bitmap is allocated and freed at once, only to check
					// that memory remains beyond the band itself.
					Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (probe != null)
						probe.recycle();
					else {
						lineHeight = lineHeight / 2;
						continue;
					}
					break;
				} catch (OutOfMemoryError e) {
					if (imageBitmap != null) {
						imageBitmap.recycle();
						imageBitmap = null;
					}
					callerBuffer = null;
					lineHeight = lineHeight / 2;
					continue;
				}
			}
			PrinterStorage.collectGarbage();

			// check memory avail
			if (imageBitmap == null) {
				operationStage = OperationStage.PRINTING_ERROR;
				operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (operationStage == OperationStage.OK) {
				status.startingPrintJob();
				// Normally runs once. It repeats only after an HTTP 426 sets the transport's
				// upgraded flag, and because that flag stays set, a second 426 is not retried.
				while (operationStage == OperationStage.OK) {
					OutputStream outputStream = transport.getOutputStream(false);
					// initialize printer
					outputStream.write(new byte[] { 0x1B, 0x40 }); // ESC @
					for (int copy = 0; copy < copies; copy++) {
						if (status.needCancel())
							break;
						for (int pageN = 0; pageN < pages.size(); pageN++) {
							if (status.needCancel())
								break;
							status.preparePage(pageN);
							Page page = pages.elementAt(pageN);

							// 104 bytes cover 832 dots, so an 830-dot area fits with its last two
							// bits clear; wider areas are cut at paperCode*8 dots.
							int paperCode = Integer.parseInt(((PaperSizeParameter) getParameters().getParameter("paper").getValue()).params);

							outputStream.write(new byte[] { 0x1B, 0x42 }); // ESC B

							status.sendingPage(pageN, 0);

							// pageY advances only after a band is fully sent, so an out-of-memory
							// retry re-renders the same rows with a smaller band.
							for (int pageY = 0; pageY < printAreaHeight && !status.needCancel();) {
								int currentLineHeight = printAreaHeight - pageY;
								if (currentLineHeight > lineHeight)
									currentLineHeight = lineHeight;
								// The bitmap left from the memory search, or the previous band, is
								// freed first so that only one band is held at a time.
								if (imageBitmap != null) {
									imageBitmap.recycle();
									PrinterStorage.collectGarbage();
									imageBitmap = null;
								}

								try {
									imageBitmap = page.getBitmap(new Rect(offsetLeft, offsetTop + pageY, offsetLeft + printAreaWidth, offsetTop + pageY + currentLineHeight));
								} catch (OutOfMemoryError e) {
									PrinterStorage.collectGarbage();
									// Dropping below 4 aborts with the localized out-of-memory
									// message, which the outer catch reports as an internal error.
									lineHeight = lineHeight / 2;
									if (lineHeight < 4) {
										String errorMsg = context.getString(ResourceIds.error_oom);
										throw new Exception(errorMsg);
									}
									continue;
								}

								int pageX = 0;

								while (pageX < currentLineHeight) {
									// At most 128 rows are fetched at a time because the shared
									// buffer only has room for that many.
									int k = 128;
									if ((pageX + k) > currentLineHeight)
										k = currentLineHeight - pageX;
									imageBitmap.getPixels(callerBuffer, 0, imageBitmap.getWidth(), 0, pageX, imageBitmap.getWidth(), k);

									// Only element 0 is read. It holds the previous row's error at
									// x-1 (weight 1), saved before that slot is overwritten, and
									// it is zeroed again for each chunk.
									int errorBank[] = new int[3];
									// the row after the band holds the diffused error
									int imageBuffer = printAreaWidth * 128;
									for (int line = 0, ppos = 0; line < k; line++) {
										int lineStartX = 0;
										byte[] printArea = new byte[paperCode];
										int cposP = imageBuffer;
										int cposN = cposP - 1;
										int cposA = cposP + 1;

										while (lineStartX < printAreaWidth && lineStartX < paperCode * 8) {
											// The ARGB int holds blue in the low byte, then green,
											// then red. The weights 114, 587 and 299 sum to 1000,
											// so avg is grey scaled by 1000, ranging 0..255000.
											int pixel = callerBuffer[ppos + lineStartX];
											// Calculate approximate color
											int avg = ((pixel & 0xFF) *

											114 + ((pixel >> 8) & 0xFF) *

											587 + ((pixel >> 16) & 0xFF) *

											299);

											// Add errors
											int error = errorBank[0] +

											callerBuffer[cposP] * 5;
											// The weights follow Floyd–Steinberg: 5 from the
											// previous row directly above, 3 from above-right, and
											// 7 from the current row's left neighbour, which is
											// already overwritten. Edge columns skip the
											// neighbours they lack.
											if (lineStartX + 1 < printAreaWidth) {
												error += callerBuffer[cposA] * 3;
											}
											if (lineStartX - 1 >= 0) {
												error += callerBuffer[cposN] * 7;
											}

											// Error is also in thousandths, so the weighted sum
											// divided by 16 adds directly before clamping to
											// 0..255000.
											avg += error / 16;
											if (avg < 0)
												avg = 0;
											if (avg > 255 * 1000)
												avg = 255 * 1000;

											// Dark pixels set a bit, most significant first, so x
											// = 10 sets bit 5 of byte 1. A dark pixel keeps its
											// whole value as error; a light one stores avg -
											// 255000, so 200000 leaves -55000.
											if (avg < 128 * 1000) {
												printArea[lineStartX / 8] |= 1 << (7 - lineStartX % 8);
											} else {
												avg -= 255 * 1000;
											}
											// Saved before the overwrite, so the next column still
											// sees the previous row's value at this x.
											errorBank[0] =

											callerBuffer[cposP];

											callerBuffer[cposP] = avg;
											cposP++;
											cposN++;
											cposA++;

											lineStartX++;
										}

										// Each raster row goes out as the byte 0x55 followed by
										// paperCode data bytes.
										outputStream.write(0x55);
										outputStream.write(printArea);

										ppos += printAreaWidth;
									}
									pageX += k;
									// Progress is the share of image rows sent so far, in percent
									// of printAreaHeight.
									status.sendingPage(pageN, ((pageY + pageX) * 100 / printAreaHeight));
								}
								pageY += currentLineHeight;
							}

							// Trailer bytes and a flush end the page; the page is released only
							// after all its rows are written.
							outputStream.write(0x41);
							outputStream.write(0x28);
							outputStream.write(new byte[] { 0x1B, 0x45 }); // ESC E
							outputStream.flush();
							pagesCount++;
							page.release();
						}
					}

					try {
						// A non-null string from finish is a transport error message; the error
						// stage it sets ends the loop after close.
						String error = transport.finish();
						if (error != null) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult printResult = PrintResult.ERROR_TRANSPORT;
							printResult.setMessage(error);
							operationStage.setResult(printResult);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// On a 426 from an HttpTransport2 not yet upgraded, the transport is
						// closed and the whole job is sent again. If that close fails, the error
						// stage stops the loop instead.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
							// Upgrade Required: switch the transport and send the job again
							((HttpTransport2) transport).setUpgraded(true);
							try {
								transport.close();
							} catch (Exception e2) {
								operationStage = OperationStage.PRINTING_ERROR;
								PrintResult printResult = PrintResult.ERROR_INTERNAL;
								printResult.setMessage(e2.getMessage());
								operationStage.setResult(printResult);
							}
							continue;
						}
						// Any error other than 401 closes the transport and is rethrown, so the
						// outer handler picks the result.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							try {
								transport.close();
							} catch (Exception e2) {
								operationStage = OperationStage.PRINTING_ERROR;
								PrintResult printResult = PrintResult.ERROR_INTERNAL;
								printResult.setMessage(e2.getMessage());
								operationStage.setResult(printResult);
							}
							throw e;
						}
						// Unauthorized
						operationStage = OperationStage.PRINTING_ERROR;
						PrintResult printResult = PrintResult.ERROR_UNAUTHORIZED;
						printResult.setMessage(e.getMessage());
						operationStage.setResult(printResult);
						try {
							transport.close();
						} catch (Exception e2) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult printResult2 = PrintResult.ERROR_INTERNAL;
							printResult2.setMessage(e2.getMessage());
							operationStage.setResult(printResult2);
							return false;
						}
						return false;
					}

					try {
						transport.close();
					} catch (Exception e) {
						operationStage = OperationStage.PRINTING_ERROR;
						PrintResult printResult = PrintResult.ERROR_INTERNAL;
						printResult.setMessage(e.getMessage());
						operationStage.setResult(printResult);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			operationStage = OperationStage.PRINTING_ERROR;

			// ---------- compute operation printResult ----------
			String message = e.getMessage();
			PrintResult printResult = PrintResult.ERROR_INTERNAL;
			// Connection-failure texts map to the off-network result; anything else stays an
			// internal error.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			printResult.setMessage(e.getMessage());
			operationStage.setResult(printResult);
			PrintersManager.reportError(e);
		} finally {
			if (imageBitmap != null)
				imageBitmap.recycle();
		}
		// A cancel request replaces whatever stage was reached, including an error.
		if (status.needCancel())
			operationStage = OperationStage.CANCEL;
		status.finish(operationStage, pages.size(), pagesCount);
		return true;
	}
}

/*
 * Drives label printers that take either ZPL or CPCL, chosen by whether the manufacturer string
 * contains "zpl". The constructor registers the paper sizes for the model and a single "normal"
 * printout mode, and checkLicense reads them back through getParameters(). checkLicense converts
 * the margins from points to device pixels, finds a band height that fits in memory and hands the
 * pages to printZpl or printCpcl. Both writers render each page in horizontal bands, dither every
 * band to 1-bit pixels with error diffusion and stream the rows to the transport's output stream.
 * An HTTP transport that answers with error 426 is switched to secure and the job is sent again.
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
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class LabelDriver extends PrinterDriver {

	/**
	 * Maps a nibble value 0..15 to its uppercase ASCII hex digit, so printZpl can convert its
	 * nibble array to text in place.
	 */
	private static final byte HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Selects ZPL output with a 203x203 printout mode; otherwise CPCL output with 200x200 is used.
	 */
	private final boolean zpl;

	public LabelDriver(String manufacturer, String model, Transport transport,
			Context context) {
		super(manufacturer, model, transport, context);

		zpl = manufacturer.contains("zpl");

		ListParameter paper = new ListParameter(context, "paper",
				ResourceIds.parameter_paper, true);

		PaperSizeParameter defaultValue = null;

		// Sizes are in points at 72 per inch, so 3x4in is 216x288; the Rect is the printable area
		// in the same units, and the last string is parsed by checkLicense as the number of bytes
		// per raster row.
		if (model.contains("XT4131A") || model.contains("HDM322A")) {
			defaultValue = new PaperSizeParameter(
					context,
					"3x4in",
					ResourceIds.paper_3x4,
					216,
					288,
					new android.graphics.Rect(6, 12, 210, 276), "72");
			paper.addValue(defaultValue);
		} else if (model.contains("HDT312A") || model.contains("HDT322")) {
			defaultValue = new PaperSizeParameter(
					context,
					"2x3in",
					ResourceIds.paper_2x3,
					144,
					216,
					new android.graphics.Rect(6, 12, 138, 204), "48");
			paper.addValue(defaultValue);
		} else {
			// Models not matched above get the full list, with 3x4in as the default.
			PaperSizeParameter small = new PaperSizeParameter(context, "2x3in",
					ResourceIds.paper_2x3, 144, 216, new android.graphics.Rect(
							6, 12, 138, 204), "48");
			paper.addValue(small);
			defaultValue = new PaperSizeParameter(context, "3x4in",
					ResourceIds.paper_3x4, 216, 288, new android.graphics.Rect(
							6, 12, 210, 276), "72");
			paper.addValue(defaultValue);
			paper.addValue(new PaperSizeParameter(context, "3x10in",
					ResourceIds.paper_3x10, 216, 720, new android.graphics.Rect(
							6, 12, 210, 708), "72"));
			paper.addValue(new PaperSizeParameter(context, "3x11in",
					ResourceIds.paper_3x11, 216, 792, new android.graphics.Rect(
							6, 12, 210, 780), "72"));
			paper.addValue(new PaperSizeParameter(context, "4x6in",
					ResourceIds.paper_4x6, 288, 432, new android.graphics.Rect(
							6, 12, 282, 420), "104"));
			paper.addValue(new PaperSizeParameter(context, "4x9in",
					ResourceIds.paper_4x9, 288, 648, new android.graphics.Rect(
							6, 12, 282, 636), "104"));
			paper.addValue(new PaperSizeParameter(context, "4x12in",
					ResourceIds.paper_4x12, 288, 864,
					new android.graphics.Rect(6, 12, 282, 852), "104"));

			// The model is matched case-insensitively here, unlike the checks above; 167 points is
			// about 56 mm.
			if (model.toLowerCase().contains("qln420")) {
				paper.addValue(new PaperSizeParameter(context, "102x56mm",
						"102x56 mm", 288, 167, new android.graphics.Rect(6, 5,
								282, 162), "104"));
			}
		}

		// Options are rebuilt after all values are added and before the default is selected.
		paper.updateOptions();

		paper.setValue(defaultValue);

		try {
			// A failure of this second selection is only reported, so construction still completes
			// with the value set by the call above.
			paper.setValue(defaultValue, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paper);

		ListParameter printoutModes = new ListParameter(context, "printoutmode",
				ResourceIds.parameter_printoutmode, false);

		// The resolution string depends on the command language: 203x203 for ZPL, 200x200 for
		// CPCL.
		PrintoutModeParameter value = new PrintoutModeParameter(context,
				"normal", ResourceIds.printoutmode_normal, zpl ? "203x203"
						: "200x200", "");
		printoutModes.addValue(value);
		for (Parameter parameter : printoutModes.getValuesList()) {
			if (parameter.getId().equals("normal")) {
				printoutModes.setValue(parameter);

				try {
					printoutModes.setValue(parameter, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutModes);
	}

	/**
	 * Returns false only when the superclass check fails; otherwise it prints the whole job,
	 * reports the outcome through printListener.finish and returns true even when printing failed.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies,
			PrintListener printListener) {
		if (!super.checkLicense(pages, copies, printListener))
			return false;
		OperationStage operationStage = OperationStage.OK;
		printListener.start();

		int topMargin, bottomMargin, leftMargin, rightMargin, hResolution, vResolution, width, height;

		PaperSizeParameter paper;
		int dots;
		int printedCount = 0;

		int bandHeight = 1024;
		int[] imagePixels = null;
		Bitmap pageBitmap = null;

		// make print
		try {
			// determine output parameters
			hResolution = getParameters().getHResolution();
			vResolution = getParameters().getVResolution();

			// margins and resulting paper size
			leftMargin = getParameters().getImageArea().left * hResolution / 72;
			rightMargin = (getParameters().getPaperWidth()
					- getParameters().getImageArea().right) * hResolution / 72;
			topMargin = getParameters().getImageArea().top * vResolution / 72;
			bottomMargin = (getParameters().getPaperHeight()
					- getParameters().getImageArea().bottom) * vResolution / 72;
			width = getParameters().getPaperWidth() * hResolution / 72
					- leftMargin - rightMargin;
			height = getParameters().getPaperHeight() * vResolution / 72
					- topMargin - bottomMargin;

			// find a band height that fits into memory
			while (bandHeight > 4) {
				MemoryUtils.collectGarbage();

				// An ARGB_8888 band takes 4 bytes per pixel and must stay under 16 MiB; a width of
				// 577 gives 577*4*1024 = 2,363,392 bytes, which passes on the first try.
				if (width * 4 * bandHeight < 1024 * 16 * 1024) {
					try {
						pageBitmap = Bitmap.createBitmap(width, bandHeight,
								Bitmap.Config.ARGB_8888);
						// Holds up to 128 rows of band pixels plus one extra row at offset
						// width*128 that the writers use to keep the dithering error.
						imagePixels = new int[width * 129];
						// A further 1024x256 probe allocation confirms there is headroom; it is
						// freed at once.
						Bitmap tempBitmap = Bitmap.createBitmap(1024, 256,
								Bitmap.Config.ARGB_8888);
						if (tempBitmap != null) {
							tempBitmap.recycle();
							break;
						}
					} catch (OutOfMemoryError e) {
						if (pageBitmap != null) {
							pageBitmap.recycle();
							pageBitmap = null;
						}
						imagePixels = null;
					}
				}
				bandHeight /= 2;
			}

			MemoryUtils.collectGarbage();

			if (pageBitmap == null) {
				operationStage = OperationStage.PRINTING_ERROR;
				operationStage
						.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			} else {

				printListener.startingPrintJob();

				// The HTTP transport is told the printer identity before any data is sent.
				if (transport instanceof HttpTransport) {
					((HttpTransport) transport).setPrinterInfo(manufacturer,
							model);
				}

				// send command to printer
				while (operationStage == OperationStage.OK) {
					// Each pass opens a fresh output stream; a pass is repeated only after the 426
					// upgrade below.
					OutputStream os = transport.getOutputStream(false);

					paper = (PaperSizeParameter) getParameters()
							.getPaperParameter().getValue();
					// The paper's params string is the number of bytes per raster row that both
					// writers send; for example, "72" gives 576 pixels.
					dots = Integer.parseInt(paper.params);

					try {
					if (zpl) {
						printedCount = printZpl(pages, copies, printListener, os, dots, paper, pageBitmap, imagePixels, bandHeight, 
								leftMargin, topMargin, rightMargin, bottomMargin, 
								width, height);
					}
					else {
						printedCount = printCpcl(pages, copies, printListener, os, dots, paper, pageBitmap, imagePixels, bandHeight, 
								leftMargin, topMargin, rightMargin, bottomMargin, 
								width, height);
					}
					} catch (Exception sendError) {
						// The transport is closed before the send error is passed to the outer
						// handler, and a failure of that close is only reported.
						try {
							transport.close();
						} catch (Exception closeError) {
							PrintersManager.reportError(closeError);
						}
						throw sendError;
					}

					try {
						// A non-null error text from the transport turns the job into a transport
						// error carrying that text.
						String error_text = transport.getError();
						if (error_text != null) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult errorCode = PrintResult.ERROR_TRANSPORT;
							errorCode.setMessage(error_text);
							operationStage.setResult(errorCode);
						}

						// Leaves the loop after one pass unless the catch below continues it; the
						// finally block still closes the transport first.
						break;
					} catch (Exception e) {
						// Only an insecure HTTP transport is upgraded, so a second 426 after
						// switching falls through to the rethrow.
						if (e.getMessage() != null
								&& e.getMessage().contains("HTTP error 426")
								&& transport instanceof HttpTransport
								&& !((HttpTransport) transport).isSecure()) {
							((HttpTransport) transport).setSecure(true);
							// the transport is closed below and the job is sent again
							continue;
						} else if (e.getMessage() != null
								&& e.getMessage().contains("HTTP error 401")) {
							operationStage = OperationStage.PRINTING_ERROR;

							PrintResult errorCode = PrintResult.ERROR_UNAUTHORIZED;
							errorCode.setMessage(e.getMessage());
							operationStage.setResult(errorCode);
						} else {
							// Any other failure goes to the outer catch and becomes an internal or
							// network error.
							throw e;
						}
					} finally {
						// A failure while closing overrides the stage with an internal error even
						// after a successful send.
						try {
							transport.close();
						} catch (Exception e) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult errorCode = PrintResult.ERROR_INTERNAL;
							errorCode.setMessage(e.getMessage());
							operationStage.setResult(errorCode);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			operationStage = OperationStage.PRINTING_ERROR;
			String errorMessage = e.getMessage();
			PrintResult errorCode = PrintResult.ERROR_INTERNAL;
			// Connection-level messages are reported as the printer being off the network; every
			// other exception is reported as an internal error.
			if (errorMessage != null && (
					errorMessage.contains("failed to connect")
					|| errorMessage.contains("Connection timed out")
					|| errorMessage.contains("Host is down")
					)) {
				errorCode = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errorCode.setMessage(e.getMessage());
			operationStage.setResult(errorCode);

			PrintersManager.reportError(e);
		} finally {
			if (pageBitmap != null) {
				pageBitmap.recycle();
			}
		}

		// Cancellation takes priority over any error; printedCount counts pages across all copies,
		// so 2 copies of 3 pages give 6.
		printListener.finish(
				printListener.needCancel() ? OperationStage.CANCEL
						: operationStage, pages.size(), printedCount);

		return true;
	}
	
	/**
	 * Writes each page as a stored ZPL graphic, prints it and then deletes it; the result is the
	 * number of page copies that were fully sent.
	 */
	private int printZpl(Vector<Page> pages, int copies, PrintListener printListener, OutputStream os, int dots, PaperSizeParameter paper,
			Bitmap pageBitmap, int[] imagePixels, int bandHeight, 
			int leftMargin, int topMargin, int rightMargin, int bottomMargin, 
			int width, int height) throws Exception {
		int beforePixel, currentPixelInd, nextPixelInd, currentPixel, line, color, error, carrier[], x, y;
        int 	printedCount = 0;

		// A DLE byte and a fixed command string are sent once, before any pages.
		os.write(16); // DLE
		os.write("CT~~CD,~CC^~CT~\r\n".getBytes());
		os.flush();
		
		Page page;
		for (int i = 0; i < copies && !printListener.needCancel(); i++) {
			for (int j = 0; j < pages.size() && !printListener.needCancel(); j++) {
				printListener.preparePage(j);
				page = pages.elementAt(j);
				// After progress 0 is reported, the ~DG header stores the graphic with height*dots
				// total bytes and dots bytes per row, matching the hex rows sent below.
				printListener.sendingPage(j, 0);
				
				// start of picture
				os.write(("~DG000.GRF,"+(height*dots)+","+dots+",\r\n").getBytes());
				os.flush();
		
				// draw rows as hex symbols
				for (y = 0; y < height;) {
					// process band of height bandHeight
					int paintHeight;
					// The last band takes whatever rows remain; for example, 746 rows with
					// 1024-row bands give a single band of 746.
					if (height - y > bandHeight) {
						paintHeight = bandHeight;
					} else {
						paintHeight = height - y;
					}
		
					// draw part of page to bitmap
					if (pageBitmap != null) {
						// The bitmap from the previous band, or the one given by the caller, is
						// freed before the next band is rendered.
						pageBitmap.recycle();
						pageBitmap = null;
						MemoryUtils.collectGarbage();
					}
					try {
						// The band is cut from the page in pixels, offset by the margins so that
						// only the printable area is rendered.
						pageBitmap = page.getBitmap(new Rect(
								leftMargin, topMargin + y, leftMargin + width, topMargin + y + paintHeight));
					} catch (OutOfMemoryError e) {
						MemoryUtils.collectGarbage();
						// The same y is retried with half the band height, and the smaller height
						// also applies to later pages; below 4 rows the job fails.
						bandHeight /= 2;
						if (bandHeight < 4) {
							String message = context.getString(ResourceIds.error_oom);
							throw new Exception(message);
						}
						// retry with a smaller band
						continue;
					}
					int imagePixelsProcessedY = 0;
		
					do {
						// process band by bands
						int bandThreshold = 128;
						int currentHeight;
						// Sub-bands of at most 128 rows fit the pixel buffer; for example, 746
						// rows are read as five chunks of 128 and one of 106.
						if (imagePixelsProcessedY + bandThreshold > paintHeight) {
							currentHeight = paintHeight - imagePixelsProcessedY;
						} else {
							currentHeight = bandThreshold;
						}
		
						// get pixels in memory
						pageBitmap.getPixels(imagePixels, 0, pageBitmap
								.getWidth(), 0, imagePixelsProcessedY, pageBitmap
								.getWidth(), currentHeight);
		
						// convert colored pixels to grayscale (scaled by 1000)
						// and apply error diffusion dithering in the same time;
						// the diffused errors are kept in the row after the band's pixels
						carrier = new int[3];
						for (line = 0; line < currentHeight; line++) {
							// four pixels per byte, each byte becomes one hex digit
							byte bytes[] = new byte[dots * 2];
							// These three indexes walk the error row: the column to the left, the
							// current column and the column to the right.
							currentPixelInd = width * 128;
							beforePixel = currentPixelInd - 1;
							nextPixelInd = currentPixelInd + 1;
							// Stays 1 while every pixel in the row is white, which enables the
							// short form below.
							int resultLessCorrection = 1;
							// Pixels beyond dots*8 are not sent, so the row never overflows its
							// byte array.
							for (x = 0; x < width && x < dots * 8; x++) {
								// The grayscale below weighs blue 114, green 587 and red 299,
								// which sum to 1000, so values range from 0 (black) to 255000
								// (white).
								currentPixel = imagePixels[x + line * width];

								// convert to grayscale
								color = (currentPixel & 0xFF) * 114 + ((currentPixel >> 8) & 0xFF) * 587 + ((currentPixel >> 16) & 0xFF) * 299;

								// dithering
								error = carrier[0] + imagePixels[currentPixelInd] * 5;

								// get correction if there is any
								if (x + 1 < width) {
									// Without this guard the last column would read index
									// width*129, past the end of the buffer.
									error += imagePixels[nextPixelInd] * 3;
								}
								if (x - 1 >= 0) {
									// The left entry has already been overwritten with this row's
									// error (weight 7); the current and right entries still hold
									// the previous row's errors (weights 5 and 3), and carrier[0]
									// holds the previous row's left error (weight 1).
									error += imagePixels[beforePixel] * 7;
								}
								// With 16ths summing to 16, a mid gray of 128000 next to a left
								// error of -127000 becomes 128000 - 55562 = 72438, which prints
								// black.
								currentPixel = color + error / 16;

								// cut to limits
								if (currentPixel < 0) {
									currentPixel = 0;
								}
								if (currentPixel > 255 * 1000) {
									currentPixel = 255 * 1000;
								}

								// set bit
								if (currentPixel < 128000) {
									// Each nibble holds four pixels, with the leftmost in the high
									// bit.
									bytes[x / 4] |= 1 << (3 - x % 4);
									resultLessCorrection = 0;
								} else {
									currentPixel -= 255 * 1000;
								}

								// The old value is saved before it is overwritten, so it can serve
								// as the upper-left error for the next column.
								carrier[0] = imagePixels[currentPixelInd];
								imagePixels[currentPixelInd] = currentPixel;

								beforePixel++;
								currentPixelInd++;
								nextPixelInd++;
							}

							// make string as ASCII symbols instead of binary data from pixels array,
							// a blank row is sent as a single comma
							if (resultLessCorrection == 0) {
								for (x = 0; x < bytes.length; x++) {
									// The nibble values 0..15 index HEX_DIGITS directly.
									bytes[x] = HEX_DIGITS[bytes[x]];
								}
								os.write(bytes);
							} else {
								os.write(',');
							}
						}
						
						imagePixelsProcessedY += currentHeight;
		
						// Progress is a whole-page percentage based on the rows finished so far.
						printListener.sendingPage(j,
								100 * (y + imagePixelsProcessedY) / height);
		
					} while (imagePixelsProcessedY < paintHeight);
		
					y += paintHeight;
				}

				os.flush();

				// A separate ^XA..^XZ label sets the print width to the pixel width, inverts the
				// orientation and recalls the stored graphic.
				os.write("^XA\r\n".getBytes());
				os.write(("^PW"+width+"\r\n").getBytes());
				os.write("^POI\r\n".getBytes());

		        // The field is typeset at y = height + 15 dots.
		        os.write(("^FT0,"+(height+15)+"\r\n").getBytes());
				os.write("^XG000.GRF,1,1^FS\r\n".getBytes());

		        os.write("^FS\r\n".getBytes());
				os.write("^XZ\r\n".getBytes());

				// A second label deletes the stored graphic so the next page can reuse the same
				// name.
				os.write("^XA\r\n".getBytes());
				os.write("^ID000.GRF\r\n".getBytes());
				os.write("^XZ\r\n".getBytes());

		        printedCount++;
				page.release();
			}
		}
		return printedCount;
	}
	
	/**
	 * Writes each page as one CPCL label holding a CG raster image; the result is the number of
	 * page copies that were fully sent.
	 */
	private int printCpcl(Vector<Page> pages, int copies, PrintListener printListener, OutputStream os, int dots, PaperSizeParameter paper,
			Bitmap pageBitmap, int[] imagePixels, int bandHeight, 
			int leftMargin, int topMargin, int rightMargin, int bottomMargin, 
			int width, int height) throws Exception {
		int beforePixel, currentPixelInd, nextPixelInd, currentPixel, line, color, error, carrier[], x, y;
        int 	printedCount = 0;

		// send data
		Page page;
		for (int i = 0; i < copies && !printListener.needCancel(); i++) {
			for (int j = 0; j < pages.size() && !printListener.needCancel(); j++) {
				printListener.preparePage(j);
				page = pages.elementAt(j);
				printListener.sendingPage(j, 0);
				
				// send picture command
		        final int cgWidth = dots;
				
				// Both offsets are appended as 60 blank rows after the image, making the raster
				// row count equal to cgLength.
				int verticalOffset = 30;
				int bottomVerticalOffset = 30;

		        final int cgLength = height + verticalOffset + bottomVerticalOffset;

				// The label height is cgLength and the quantity is 1; the 200 resolution matches
				// the non-ZPL printout mode.
				os.write(("! 0 200 200 "+cgLength+" 1\r\n").getBytes());
				os.write("NO-PACE\r\n".getBytes());
				// The CG raster is dots bytes wide and cgLength rows high at origin 0,0, and its
				// binary rows follow directly on this line.
				os.write(("CG "+cgWidth+" "+cgLength+" 0 0 ").getBytes());
		
				// draw bytes as CG graphics data
				for (y = 0; y < height;) {
					// process band of height bandHeight
					int paintHeight;
					if (height - y > bandHeight) {
						paintHeight = bandHeight;
					} else {
						paintHeight = height - y;
					}
		
					// draw part of page to bitmap
					if (pageBitmap != null) {
						pageBitmap.recycle();
						MemoryUtils.collectGarbage();
						pageBitmap = null;
					}
					try {
						pageBitmap = page.getBitmap(new Rect(
								leftMargin, topMargin + y, leftMargin + width, topMargin + y + paintHeight));
					} catch (OutOfMemoryError e) {
						MemoryUtils.collectGarbage();
						bandHeight /= 2;
						if (bandHeight < 4) {
							String message = context.getString(ResourceIds.error_oom);
							throw new Exception(message);
						}
						// retry with a smaller band
						continue;
					}
					int imagePixelsProcessedY = 0;
		
					do {
						// process band by bands
						int bandThreshold = 128;
						int currentHeight;
						if (imagePixelsProcessedY + bandThreshold > paintHeight) {
							currentHeight = paintHeight - imagePixelsProcessedY;
						} else {
							currentHeight = bandThreshold;
						}
		
						// get pixels in memory
						pageBitmap.getPixels(imagePixels, 0, pageBitmap
								.getWidth(), 0, imagePixelsProcessedY, pageBitmap
								.getWidth(), currentHeight);
		
						// convert colored pixels to grayscale (scaled by 1000)
						// and apply error diffusion dithering in the same time;
						// the diffused errors are kept in the row after the band's pixels
						carrier = new int[3];
						for (line = 0; line < currentHeight; line++) {
							// eight pixels per byte
							byte bytes[] = new byte[dots];
					        currentPixelInd = width * 128;
					        beforePixel = currentPixelInd - 1;
					        nextPixelInd = currentPixelInd + 1;
					        for (x = 0; x < width && x < dots * 8; x++) {
					            currentPixel = imagePixels[x + line * width];
					
					            // convert to grayscale
					            color = (currentPixel & 0xFF) * 114 + ((currentPixel >> 8) & 0xFF) * 587 + ((currentPixel >> 16) & 0xFF) * 299;
					
					            // dithering
					            error = carrier[0] + imagePixels[currentPixelInd] * 5;
					
					            // get correction if there is any
					            if (x + 1 < width) {
					                error += imagePixels[nextPixelInd] * 3;
					            }
					            if (x - 1 >= 0) {
					                error += imagePixels[beforePixel] * 7;
					            }
					            currentPixel = color + error / 16;
					
					            // cut to limits
					            if (currentPixel < 0) {
					                currentPixel = 0;
					            }
					            if (currentPixel > 255 * 1000) {
					                currentPixel = 255 * 1000;
					            }
					
					            // set bit
					            if (currentPixel < 128000) {
					                // The leftmost pixel goes in the most significant bit.
					                bytes[x / 8] |= 1 << (7 - x % 8);
					            } else {
					                currentPixel -= 255*1000;
					            }
					
					            carrier[0] = imagePixels[currentPixelInd];
					            imagePixels[currentPixelInd] = currentPixel;

					            beforePixel++;
					            currentPixelInd++;
					            nextPixelInd++;
					        }
					        
					        os.write(bytes);
						}
		
						imagePixelsProcessedY += currentHeight;
		
						printListener.sendingPage(j,
								100 * (y + imagePixelsProcessedY) / height);
		
					} while (imagePixelsProcessedY < paintHeight);
		
					y += paintHeight;
				}

				// add vertical gap at the page bottom
				byte[] bytes = new byte[dots];
				// Writes the 60 zero-filled rows promised by cgLength.
				for (int boffset = 0; boffset < verticalOffset + bottomVerticalOffset; boffset++) {
					os.write(bytes);
				}
				
				os.write("\r\n".getBytes());
				// The raster data is ended by a line break, and then PRINT prints the label.
				os.write("PRINT\r\n".getBytes());

				os.flush();

		        printedCount++;
				page.release();
			}
		}
		return printedCount;
	}
}

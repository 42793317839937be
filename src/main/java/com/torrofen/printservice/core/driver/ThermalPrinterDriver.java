/*
 * Prints pages on a thermal raster printer by rendering each page in horizontal bands, dithering
 * them to one bit per dot and streaming the dots as a single raster image per page. The
 * constructor sets up the selectable paper sizes and a single printout mode. The printing method
 * first finds a band height that fits in memory, then opens the transport once per pass and sends
 * every copy of every page. It ends by mapping transport, HTTP and other errors to a print result
 * and reporting the outcome to the listener.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.MemoryUtils;

import java.io.OutputStream;
import java.util.Vector;

public class ThermalPrinterDriver extends PrinterDriver {

	/**
	 * Paper sizes are given in units of 1/72 inch, with an image area Rect inside the paper. The
	 * trailing "72" is the bytes-per-line value that printing later parses for the raster header.
	 */
	public ThermalPrinterDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		
		// Paper sizes
		PaperSizeParameter defaultParameter;
		ListParameter listParameter;
		
		listParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		defaultParameter = new PaperSizeParameter(context, "3x4in", ResourceIds.paper_3x4, 227, 283, new Rect(11, 0, 216, 283), "72");
		listParameter.add(defaultParameter);
		listParameter.add(new PaperSizeParameter(context, "3x5in", ResourceIds.paper_3x5, 227, 354, new Rect(11, 0, 216, 354), "72"));
		listParameter.add(new PaperSizeParameter(context, "3x6in", ResourceIds.paper_3x6, 227, 425, new Rect(11, 0, 216, 425), "72"));
		listParameter.add(new PaperSizeParameter(context, "3x7in", ResourceIds.paper_3x7, 227, 510,new Rect(11, 0, 216, 510), "72"));
		listParameter.add(new PaperSizeParameter(context, "58x60mm", ResourceIds.paper_58x60mm, 175, 167, new Rect(11, 0, 164, 167), "72"));
		listParameter.updateOptions();
		// The selection is made twice: once plainly and once with false inside a try, so a failure
		// in the second call is only reported and construction goes on.
		listParameter.select(defaultParameter);
		try {
			listParameter.select(defaultParameter, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(listParameter);
		
		// Printout modes
		listParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		listParameter.add(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "203x203"));
		for (Parameter parameter : listParameter.getValuesList()) {
			if (parameter.getId().equals("normal")) {
				listParameter.select(parameter);
				try {
					listParameter.select(parameter, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(listParameter);
		
	}
	
	
    /**
     * Does the whole print job, not only the license check, and returns true whenever the
     * inherited check passes; the job's outcome goes to printListener.finish instead.
     */
    @Override
    public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
    	if (!super.checkLicense(pages, copies, printListener)) return false;
    	
    	OperationStage operationStage = OperationStage.OK;
		
		printListener.start();
		int total = 0;
		Bitmap image = null;
		
		try {
			// Calculation image parameters
			int hResolution = getParameters().getHResolution();
			int vResolution = getParameters().getVResolution();
			
			// Margins are converted from 1/72 inch to dots. For example, at 203 dots per inch on
			// 3x4in paper: left = 11*203/72 = 31 and right = (227-216)*203/72 = 31.
			int left = getParameters().getImageArea().left * hResolution / 72;
			int right = (getParameters().getPaperWidth() - getParameters().getImageArea().right)  * hResolution / 72;
			int top = getParameters().getImageArea().top * vResolution / 72;
			int bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom)  * vResolution / 72;
			
			// With the same numbers, width = 227*203/72 - 31 - 31 = 640 - 62 = 578 dots, and
			// height = 283*203/72 = 797 rows.
			int imageWidth = getParameters().getPaperWidth() * hResolution / 72 - left - right;
			int imageHeight = getParameters().getPaperHeight() * vResolution / 72 - top - bottom;
			
			// Allocating memory for BW image
			int tries = 1024;
			int[] oomePassImage = null;
			// Tries band heights 1024, 512, … down to 8. If no attempt succeeds, tries ends at 4
			// and image stays null. A bitmap is only tried while width*4*rows stays below 16 MiB;
			// for 578 dots and 1024 rows that is 2,367,488 bytes.
			while (tries > 4) {

				MemoryUtils.collectGarbage();
				
				left = getParameters().getImageArea().left * hResolution / 72;
				right = (getParameters().getPaperWidth() - getParameters().getImageArea().right)  * hResolution / 72;
				top = getParameters().getImageArea().top * vResolution / 72;
				bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom)  * vResolution / 72;
				
				imageWidth = getParameters().getPaperWidth() * hResolution / 72 - left - right;
				imageHeight = getParameters().getPaperHeight() * vResolution / 72 - top - bottom;

				// trying to create image
				if (imageWidth * 4 * tries < 1024 * 1024 * 16) {
					try {
						image = Bitmap.createBitmap(imageWidth, tries, Bitmap.Config.ARGB_8888);
						if (image != null) {
							// 128 rows of pixels plus one row of dithering errors
							oomePassImage = new int[imageWidth * 129];
							// creating test bitmap
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							// A successful 1024x256 probe shows spare memory remains beyond the
							// band and work buffer. Breaking here keeps tries unhalved, so it
							// becomes the band height.
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					} catch (OutOfMemoryError ome) {
						if (image != null) {
							image.recycle();
							image = null;
						}
						oomePassImage = null;
					}
				}
				
				tries /= 2;
			}
			MemoryUtils.collectGarbage();
			
			// number of rows rendered at once
			int rowsPerTime = tries;
			
			// Checking result
			if (image == null) {
				operationStage = OperationStage.PRINTING_ERROR;
				operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (operationStage == OperationStage.OK) {
				printListener.startingPrintJob();
				
				if (transport instanceof HttpTransport2) {
					((HttpTransport2) transport).setDeviceInfo(manufacturer, model);
				}
				
				while (operationStage == OperationStage.OK) {
					OutputStream os = transport.openStream(false);
					for (int copiesPrinted = 0; copiesPrinted < copies; copiesPrinted++) {
						if (printListener.needCancel()) break;
						for (int i = 0; i < pages.size(); i++) {
							if (printListener.needCancel()) break;
							
							int bytesPerLine = Integer.parseInt(((PaperSizeParameter) getParameters().getPaper().getValue()).params);
							
							// ESC @: initialize printer
							os.write(new byte[]{ 0x1B, 0x40 });
							
							printListener.preparePage(i);
							Page page = pages.elementAt(i);

							// GS v 0: raster bit image header
							byte[] prefix = new byte[] { 0x1D, 0x76, 0x30, 0x00, 
									(byte) (bytesPerLine & 0xFF), (byte) ((bytesPerLine >> 8) & 0xFF), 
									(byte) (imageHeight & 0xFF), (byte) ((imageHeight >> 8) & 0xFF) };
							os.write(prefix);
							
							printListener.sendingPage(i, 0);
							int row = 0;
							// Each iteration renders one band of up to rowsPerTime rows. After an
							// OutOfMemoryError, row does not advance, so the same rows are retried
							// with half the band height.
							while (row < imageHeight && !printListener.needCancel()) {
								
								int rawRows = Math.min(rowsPerTime, imageHeight - row);
								
								// Frees the previous band before rendering the next. On the first
								// band this also frees the bitmap allocated during the memory
								// probe.
								if (image != null) {
									image.recycle();
									image = null;
									MemoryUtils.collectGarbage();
								}
								
								// rendering image
								try {
									image = page.getBitmap(new Rect(left,top + row,left+imageWidth,top + row + rawRows));		
								} catch (OutOfMemoryError ome) {
									MemoryUtils.collectGarbage();
									
									// For example, a band of 8 rows drops to 4 and is retried, but
									// a band of 4 drops to 2 and aborts the job.
									rowsPerTime = rowsPerTime / 2;
									
									if (rowsPerTime < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									
									// retrying the same rows with a smaller band
									continue;
								}
								
								// The band is dithered in chunks of at most 128 rows, because the
								// work buffer holds 128 pixel rows followed by one row of carried
								// errors.
								int raw = 0;
								while (raw < rawRows) {
									
									int raws = 128;
									if (raw + raws > rawRows) raws = rawRows - raw;
									
									image.getPixels(oomePassImage, 0, image.getWidth(), 0, raw, image.getWidth(), raws);
									
									// converting to BW with error diffusion
									int errorMatrix[] = new int[3];
									// errors are kept in the row after the pixel rows
									int errorRowStart = imageWidth * 128;
									int index = 0;
									for (int r = 0; r < raws; r++) {
										// q, rowIndex and p point at the stored errors for the
										// columns to the right of, at, and to the left of the
										// current column. Entries before rowIndex already hold
										// this row's new errors.
										int q = errorRowStart + 1;
										byte[] line = new byte[bytesPerLine];
										int p = errorRowStart - 1;
										int rowIndex = errorRowStart;
										for (int col = 0; col < imageWidth; col++) {
											// Columns beyond bytesPerLine*8 dots are dropped.
											// Columns that the image does not reach stay 0 in the
											// line and print white.
											if (col >= bytesPerLine * 8) break;
											int pixel = oomePassImage[index + col];
											// Luma weights 299/587/114 sum to 1000, so color runs
											// from 0 to 255000.
											int color = 114 * (pixel & 0xFF) + (pixel >> 8 & 0xFF) * 587 + (pixel >> 16 & 0xFF) * 299; 
											// Floyd–Steinberg weights pulled from neighbours: 7
											// from the left pixel in this row, and 3, 5 and 1 from
											// the up-right, above and up-left errors of the row
											// before. The up-left error is the value saved in
											// errorMatrix[0] before the previous column overwrote
											// it.
											int error = errorMatrix[0] + oomePassImage[rowIndex] * 5;
											if (col + 1 < imageWidth) error += oomePassImage[q] * 3;
											if (col - 1 >= 0) error += oomePassImage[p] * 7;
											color += error / 16;
											if (color < 0) color = 0;
											if (color > 1000 * 255) color = 1000 * 255;
											// Below the midpoint the dot is set black, most
											// significant bit first, with the whole value kept as
											// error. For example, gray 100 gives 100000, which
											// sets the bit and carries +100000. Gray 200 gives
											// 200000, prints white and carries -55000.
											if (color < 128000) {
												line[(col)/8] |= 1<<(7-(col)%8);
											} else {
												color -= 1000 * 255;
											}
											
											// Saves the previous row's error at this column, so it
											// can serve as the up-left term for the next column
											// before being replaced.
											errorMatrix[0] = oomePassImage[rowIndex];
											
											oomePassImage[rowIndex] = color;
											
											p++;
											rowIndex++;
											q++;
										}
										// One line of bytesPerLine bytes is written for every
										// image row, which matches the height given in the raster
										// header.
										os.write(line);
										index += imageWidth;
									}
									
									raw += raws;
									
									// Progress is the percentage of rows sent. For example, 256 of
									// 797 rows gives 32.
									printListener.sendingPage(i, (row + raw) * 100 / imageHeight);
									
								}
								
								row += rawRows;
							}
							os.flush();
							// total counts pages sent across all copies, so 2 copies of 3 pages
							// give 6.
							total++;
							
							page.release();
						}
					}

					try {
						// Transport errors are checked only after every copy has been written to
						// the stream.
						String message = transport.getError();
						if (message != null) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult printResult = PrintResult.ERROR_TRANSPORT;
							printResult.setMessage(message);
							operationStage.setResult(printResult);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// indexOf > 0 requires the HTTP status text to appear after the start of
						// the message. On a 426 from an unauthorized HTTP transport, the flag is
						// set and the loop restarts, sending all copies again; the finally block
						// closes the transport first.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isAuthorized()) {
							((HttpTransport2) transport).setUpgradeRequired(true);
							// printing again
							continue;
						}
						// Anything other than a 401 is rethrown to the outer handler and becomes
						// an internal or network error.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						operationStage = OperationStage.PRINTING_ERROR;
						PrintResult printResult = PrintResult.ERROR_UNAUTHORIZED;
						printResult.setMessage(e.getMessage());
						operationStage.setResult(printResult);
					} finally {
						try {
							transport.close();
						} catch (Exception ex) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult printResult = PrintResult.ERROR_INTERNAL;
							printResult.setMessage(ex.getMessage());
							operationStage.setResult(printResult);
						}
					}
					// Without a 426 retry, the loop runs exactly once.
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			operationStage = OperationStage.PRINTING_ERROR;
			
			String exMessage = ex.getMessage();
			PrintResult printResult = PrintResult.ERROR_INTERNAL;
			// Connection failures are recognised only by these substrings in the exception
			// message.
			if (exMessage != null && (exMessage.contains("failed to connect") || exMessage.contains("Connection timed out") || exMessage.contains("Host is down"))) {
				printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			printResult.setMessage(ex.getMessage());
			operationStage.setResult(printResult);
			
			PrintersManager.reportError(ex);
		} finally {
			if (image != null) {
				image.recycle();
			}
		}
				
		// A requested cancel overrides any error stage. The listener gets the page count and the
		// number of pages actually sent.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : operationStage, pages.size(), total);

		return true;
	
   }

}

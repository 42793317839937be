/*
 * Builds this printer's roll paper sizes and its single printout mode in the constructor, then
 * prints in checkLicense once the base check passes. checkLicense finds the largest band height
 * that fits in memory and renders each page one horizontal band at a time. It packs each 8-row
 * strip into one byte per column and streams it through the transport. It then checks the
 * transport for an error, retries the whole job once on an HTTP 426 reply, and always closes the
 * transport. bitmapLine is the one band buffer shared by the sizing loop and the print loop.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class RollPaperDriver3 extends PrinterDriver {
	
	public RollPaperDriver3(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		
		// paper
        ListParameter tmpParamsList = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
        // A model name ending in "III" gets 224-wide sizes, and any other gets 164-wide ones.
        // Sizes are in 1/72 inch, because checkLicense multiplies by the resolution and divides by
        // 72.
        if (model.endsWith("III")) {
	        tmpParamsList.add(new PaperSizeParameter(context, "roll1", ResourceIds.paper_3x3, 224, 230, new Rect(12, 0, 212, 230), ""));
			tmpParamsList.add(new PaperSizeParameter(context, "roll2", ResourceIds.paper_3x5, 224, 360, new Rect(12, 0, 212, 360), ""));
	        tmpParamsList.add(new PaperSizeParameter(context, "roll3", ResourceIds.paper_3x7, 224, 504, new Rect(12, 0, 212, 504), ""));
	        tmpParamsList.add(new PaperSizeParameter(context, "roll4", ResourceIds.paper_3x9, 224, 648, new Rect(12, 0, 212, 648), ""));
	        tmpParamsList.add(new PaperSizeParameter(context, "roll5", ResourceIds.paper_3x11, 224, 792, new Rect(12, 0, 212, 792), ""));
        } else {
        	tmpParamsList.add(new PaperSizeParameter(context, "roll1", ResourceIds.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), ""));
   			tmpParamsList.add(new PaperSizeParameter(context, "roll2", ResourceIds.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), ""));
   	        tmpParamsList.add(new PaperSizeParameter(context, "roll3", ResourceIds.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), ""));
   	        tmpParamsList.add(new PaperSizeParameter(context, "roll4", ResourceIds.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), ""));
   	        tmpParamsList.add(new PaperSizeParameter(context, "roll5", ResourceIds.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), ""));
        }
		// Only "roll2" becomes the default and is selected. A failed select is reported, and
		// construction goes on.
		for (Parameter parameter : tmpParamsList.getValuesList()) {
			if (parameter.getId().equals("roll2")) {
		        tmpParamsList.setDefaultValue(parameter);
				try {
					tmpParamsList.select(parameter, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
        applyParameters(tmpParamsList);
        
        // printout mode
        tmpParamsList = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
        // "normal" is the only printout mode, so it is both the default and the selection.
        PrintoutModeParameter tmpParamNormal = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "203x203", "");
        
        tmpParamsList.add(tmpParamNormal);        
        tmpParamsList.setDefaultValue(tmpParamNormal);        

		try {
			tmpParamsList.select(tmpParamNormal, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}        
        applyParameters(tmpParamsList);        
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int num_copies, PrintListener listener) {
		// This returns false before listener.start(), so the listener gets no start or finish
		// calls on this path.
		if (!super.checkLicense(pages, num_copies, listener)) {
			return false;
		}
		OperationStage status = OperationStage.OK;

		listener.start();
		
		int done_pages = 0;
		Bitmap bitmapLine = null;
		try {
			int res_h = getParameters().getHResolution();
			int res_v = getParameters().getVResolution();

			// For example, at a resolution of 203 on the 3-inch roll, shift_h = 12*203/72 = 33 and
			// scale_h = 631 - 33 - 33 = 565 dots. Integer division truncates each term separately.
			int shift_h = (getParameters().getImageArea().left) * res_h / 72;
			int scale_h = (getParameters().getPaperWidth()) * res_h / 72 - shift_h - (getParameters().getPaperWidth() - getParameters().getImageArea().right) * res_h / 72;

			int shift_v = (getParameters().getImageArea().top) * res_v / 72;
			int scale_v = (getParameters().getPaperHeight()) * res_v / 72 - shift_v - (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * res_v / 72;
							
			// for out of memory error
			int step = 1024;
			// This tries band heights 1024, 512, … down to 8 and stops at the first one where both
			// allocations succeed.
			while (step > 4) {
				PrinterStorage.collectGarbage();					
				shift_h = (getParameters().getImageArea().left) * res_h / 72;
				scale_h = (getParameters().getPaperWidth()) * res_h / 72 - shift_h - (getParameters().getPaperWidth() - getParameters().getImageArea().right) * res_h / 72;
				shift_v = (getParameters().getImageArea().top) * res_v / 72;
				scale_v = (getParameters().getPaperHeight()) * res_v / 72 - shift_v - (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * res_v / 72;
				
				// check for overload
				if (scale_h * 4 * step < 0x1000000) {
					// This keeps the band buffer under 0x1000000 bytes at 4 bytes per pixel. With
					// scale_h = 565, even step 1024 gives 2,314,240 bytes, which passes.
					try {
						bitmapLine = Bitmap.createBitmap(scale_h, step, Bitmap.Config.ARGB_8888);
						if (bitmapLine != null) {
							// make sure some memory is still free besides the band buffer
							Bitmap bitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bitmap.recycle();
								// The break keeps the test band in bitmapLine, and step keeps the
								// height that worked.
								break;
							}
						}
					} catch (OutOfMemoryError e) {
						// The partial buffer is released before the next, smaller step is tried.
						if (bitmapLine != null) bitmapLine.recycle();
						bitmapLine = null;
					}
				}
				step /= 2;
			}
			PrinterStorage.collectGarbage();			
			// This is reached when no height down to 8 could be allocated.
			if (bitmapLine == null) {
				status = OperationStage.PRINTING_ERROR;
				status.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (status == OperationStage.OK) {
				listener.startingPrintJob();
				if (transport instanceof HttpTransport2) {
					((HttpTransport2)transport).setManufacturerAndModel(manufacturer, model);
				}
				// This loop runs once, ending at the break. It repeats only through the HTTP 426
				// continue, which reopens the stream and resends every copy.
				while (status == OperationStage.OK) {
					OutputStream out = transport.openStream(false);
					for (int i = 0; i < num_copies && !listener.needCancel(); ++i) {
						for (int j = 0; j < pages.size() && !listener.needCancel(); ++j) {
							
							// These three bytes are written at the start of every page of every
							// copy.
							out.write(new byte[] { 0x1B, 0x33, 0x00 });
							
							listener.preparePage(j);
							Page page = pages.elementAt(j);
							
							listener.sendingPage(j, 0);
							int k = 0;
							// k is the next unrendered row of the image area, and each pass
							// renders at most step rows.
							while (k < scale_v && !listener.needCancel()) {
								int slice = scale_v - k;
								if (slice > step) {
									slice = step;
								}
								// The previous band is freed before the next one is rendered, so
								// only one band is held at a time.
								if (bitmapLine != null) {
									bitmapLine.recycle();
									PrinterStorage.collectGarbage();								
									bitmapLine = null;
								}
								try {
									bitmapLine = page.getBitmap(new Rect(shift_h, shift_v + k, shift_h + scale_h, shift_v + k + slice));
								} catch (OutOfMemoryError e) {
									PrinterStorage.collectGarbage();									
									// k does not advance here, so the same rows are rendered again
									// at half the height. The job fails once step drops below 4.
									step /= 2;
									if (step < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									// render the same band again with a smaller step
									continue;
								}
								int wd = bitmapLine.getWidth();
								int ht = bitmapLine.getHeight();
								int sv = 0;
								// print
								while (sv < ht && sv < ht) {
									// Each command covers up to 8 rows. A final short chunk leaves
									// the lower bits of every column byte at zero.
									int chunk = ht - sv;
									if (chunk > 8) {
										chunk = 8;
									}
									// The buffer holds a 5-byte header, one byte per column and
									// one trailing byte.
									byte[] linebuf = new byte[wd + 6];
									for (int f = 0; f < linebuf.length; f++) {
										linebuf[f] = 0x00;
									}
									linebuf[0] = 0x1B;
									linebuf[1] = 0x2A;
									linebuf[2] = 0x01;
									
									// The width is stored low byte first, so 565 becomes 0x35
									// followed by 0x02.
									linebuf[3] = (byte)(wd % 256);
									linebuf[4] = (byte)(wd / 256);
									int shift = 5;
									for (int x = 0; x < wd; x++) {
										int b = 0x00;
										for (int yc = sv; yc < sv + chunk; yc++) {
											int pixel = bitmapLine.getPixel(x, yc);
											// This is a weighted sum of the three low bytes. A
											// black 0xFF000000 gives 0 and prints, while a white
											// 0xFFFFFFFF gives 252 and stays blank.
											int gray = (int)(0.3*(pixel & 0xFF) + 0.59*((pixel & 0xFF00) >> 0x8) + 0.1*((pixel & 0xFF0000) >> 0x10));
											if (gray < 0x80) {
												// The first row of the chunk sets the highest bit
												// (0x80) and the eighth row sets 0x01.
												b = b | (0x01 << (8 - (yc - sv) - 1));
											}
										}
										linebuf[shift++] = (byte)b;
									}
									linebuf[shift++] = 0x0A;
									out.write(linebuf);
									// Progress is measured over the whole image height. For
									// example, with k = 512, sv = 16 and scale_v = 1024, this
									// reports 51.
									listener.sendingPage(j, 100 * (k + sv)  / scale_v);
									sv += 8;								
									// There is a 10 ms pause after every 8-row line.
									Thread.sleep(10);
								}
								k += slice;
							}
							
							// These two bytes follow each finished page, before the page is
							// released.
							out.write(0x1B);
							out.write(0x32);
							done_pages++;
							page.release();
						}
					}
					out.flush();
					try {
						// The transport error is read only after the whole job has been flushed,
						// so a failure is reported once per job.
						String error = transport.getError();
						if (error != null) {
							status = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_TRANSPORT;
							result.setMessage(error);
							status.setResult(result);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// The indexOf check must be > 0, so the code text must appear after the
						// start of the message. Setting upgraded first limits the resend to one.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2)transport).isUpgraded()) {
							((HttpTransport2)transport).setUpgraded(true);
							// send the whole job again
							continue;
						}
						// Any exception other than 401 or the first 426 is rethrown to the outer
						// catch.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						status = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
						result.setMessage(e.getMessage());
						status.setResult(result);
						// This reports completion to the listener here and then returns false
						// on this path.
						listener.finish(listener.needCancel() ? OperationStage.CANCEL : status, pages.size(), done_pages);
						// Apart from the failed base check, this is the only exit that returns
						// false.
						return false;
					} finally {
						try {
							// This runs before the continue, the return and any rethrow. A close
							// failure marks an error, which also ends the retry loop.
							transport.close();
						} catch (Exception e) {
							status = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_INTERNAL;
							result.setMessage(e.getMessage());
							status.setResult(result);
						}
					}
					break;
				}
			}
			
		} catch (java.lang.Exception e) {
			// Connection failures found in the message text become the off-network result.
			// Everything else is an internal error.
			e.printStackTrace();
			status = OperationStage.PRINTING_ERROR;
			String message = e.getMessage();
			PrintResult result = PrintResult.ERROR_INTERNAL;
			if (message != null) {
				if (
						message.contains("failed to connect") ||
						message.contains("Connection timed out") ||
						message.contains("Host is down")
				) {
					result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;										
				}
			}
			result.setMessage(e.getMessage());
			status.setResult(result);
			PrintersManager.reportError(e);
		} finally {
			if (bitmapLine != null) bitmapLine.recycle();
			bitmapLine = null;
		}

		// The method returns true on every path that reaches here, including errors. The outcome
		// goes to the listener, and CANCEL takes precedence over status.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : status, pages.size(), done_pages);		
		return true;	
	}

}

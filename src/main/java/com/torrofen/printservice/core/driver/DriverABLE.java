/*
 * Prints pages on a roll printer as 1-bit raster graphics. The constructor registers six roll
 * paper sizes and one printout mode, choosing the first of each as default and current value.
 * print() picks a slice height that fits in memory. It then renders each page in horizontal
 * slices, dithers each slice to black and white, and streams 24-row bands through the transport.
 * Finally it finishes the job on the transport, resending the whole job once over a secure
 * connection if the printer answers HTTP 426, and reports the outcome to the PrintJob.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.Resources;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.OutputStream;
import java.util.Vector;

public class DriverABLE extends Driver {

	public DriverABLE(String name, String address,
			Transport transport, Context context) {
		super(name, address, transport, context);

		// Paper is a required option. Every roll is 164 points wide, and its image area leaves a
		// 14-point border on each side, so only the length differs between rolls.
		PrinterOption paper = new PrinterOption(context, "paper", 
				Resources.Strings.parameter_paper, true); 
		Paper p1 = new Paper(context, "roll1", Resources.Strings.paper_2x3, 164, 230, 
				new Rect(14,14,150,216), "");
		paper.addValue(p1);
		paper.addValue(new Paper(context, "roll2", Resources.Strings.paper_2x5, 164, 360, 
				new Rect(14,14,150,344), ""));
		paper.addValue(new Paper(context, "roll3", Resources.Strings.paper_2x7, 164, 504, 
				new Rect(14,14,150,490), ""));
		paper.addValue(new Paper(context, "roll4", Resources.Strings.paper_2x9, 164, 648, 
				new Rect(14,14,150,634), ""));
		paper.addValue(new Paper(context, "roll5", Resources.Strings.paper_2x11, 164, 792, 
				new Rect(14,14,150,778), ""));
		paper.addValue(new Paper(context, "roll6", Resources.Strings.paper_2x22, 164, 1584, 
				new Rect(14,14,150,1570), ""));
		// The first roll is both the default and the current value. A failure while setting it is
		// only logged, so construction still completes.
		paper.setDefaultValue((ParameterValue) p1);
		try {
			paper.setValue(p1, false);
		}
		catch (Exception ex) {
			PrintersManager.logException(ex);
		}
		this.applyOption(paper);
		
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", 
				Resources.Strings.parameter_printoutmode, false); 
		PrintoutMode normal = new PrintoutMode(context, "normal", 
				Resources.Strings.printoutmode_normal, "203x203", "");
		printoutmode.addValue(normal);
		printoutmode.setDefaultValue((ParameterValue) normal);
		try {
			printoutmode.setValue(normal, false);  
		}
		catch (Exception ex) {
			PrintersManager.logException(ex);
		}
		this.applyOption(printoutmode);
		
	}

	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		if (!super.print(pages, copies, printJob)) {
			return false;
		}

		Result result = Result.OK; 
		Bitmap bitmap = null;
		int printedPages = 0;

		printJob.start();
	    
		try {
            int localResolutionX = getCurrentContext().getResolutionX();
            int localResolutionY = getCurrentContext().getResolutionY();

            // Margins convert points (1/72 inch) to dots. For example, at 203 dots per inch:
            // leftMargin = 14*203/72 = 39, paper width = 164*203/72 = 462, so printingWidth =
            // 462-39-39 = 384 dots.
            int leftMargin = getCurrentContext().getImageArea().left * localResolutionX / 72;
            int rightMargin = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) 
            		* localResolutionX / 72;
            int topMargin = getCurrentContext().getImageArea().top * localResolutionY / 72;
            int bottomMargin = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) 
            		* localResolutionY / 72;
            
            int printingWidth = getCurrentContext().getPaperWidth() * localResolutionX / 72
            		- leftMargin - rightMargin;
            int printingHeight = getCurrentContext().getPaperHeight() * localResolutionY / 72 
            		- topMargin - bottomMargin;

			int x = 0;
			int[] pixels = null;
			boolean cleared = false;
			// The search tries 1024, 512, … down to 8 rows. On success it breaks before halving,
			// so sliceHeight keeps the height that fit.
			int sliceHeight = 1024;
			// find a slice height for which the slice bitmap and the pixel buffer fit into memory
			while (sliceHeight > 4) {
                MemoryUtil.collectGarbage();
				
				try {
					leftMargin = getCurrentContext().getImageArea().left * localResolutionX / 72;
		            rightMargin = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) 
		            		* localResolutionX / 72;
		            topMargin = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) 
		            		* localResolutionY / 72;
		            bottomMargin = getCurrentContext().getImageArea().top * localResolutionY / 72;
		            
		            printingWidth = getCurrentContext().getPaperWidth() * localResolutionX / 72
		            		- leftMargin - rightMargin;
		            printingHeight = getCurrentContext().getPaperHeight() * localResolutionY / 72 
		            		- topMargin - bottomMargin;

					// A slice is accepted only if its ARGB buffer stays under 16 MiB. For example,
					// 384*4*1024 = 1.5 MiB passes on the first try. The pixel buffer has 129 rows:
					// up to 120 rows of pixels plus room for error rows.
					if (printingWidth * 4 * sliceHeight < 16777216
							&& (bitmap = Bitmap.createBitmap(
									printingWidth, sliceHeight,
									Bitmap.Config.ARGB_8888)) != null) {
						x = bitmap.getWidth();
						pixels = new int[printingWidth * 129];
						// make sure some memory is still left besides the slice
						Bitmap attemptLoopbackResolution = Bitmap.createBitmap(1024,
								256, Bitmap.Config.ARGB_8888);
						if (attemptLoopbackResolution != null) {
							attemptLoopbackResolution.recycle();
							break; 
						}
					}
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					else if (!cleared && sliceHeight < 256){
						MemoryUtil.releaseCaches();
						cleared = true;
					}
					pixels = null;
				}
				
				sliceHeight /= 2;
			}
            
			MemoryUtil.collectGarbage();
			
			// If no slice height worked down to 8 rows, the job fails with a page-too-large result
			// and nothing is sent.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				printJob.startSending();

				if (transport instanceof HttpTransport) {
					((HttpTransport) transport).setCredentials(login, password);
				}

				// Normally this loop runs once. It repeats only when finishJob asked for a secure
				// connection, and then it sends every copy and page again.
				while (result == Result.OK) {
					try {
					OutputStream outputStream = transport.getOutputStream(false);
					for (int i = 0; i < copies && !printJob.isCancelled(); i++) {
						for (int j = 0; j < pages.size() && !printJob.isCancelled(); j++) {
							// These bytes are sent at the start of each page, before any raster
							// band.
							outputStream.write("\u001B\u0018".getBytes());
							outputStream.write(0x1b);
							outputStream.write(0x40);
							outputStream.write(0x1b);
							outputStream.write(0x21);
							outputStream.write(0x03);
			
							printJob.startPage(j);

							Page page = pages.elementAt(j);

							printJob.pageProgress(j, 0);

							// The cache holds one 24-row band, with 3 bytes per column, so it fits
							// up to 384 columns.
							byte[] cache = new byte[1152];
							int s = 0;
							while (s < printingHeight && !printJob.isCancelled()) {
								// The last slice of a page may be shorter than sliceHeight. s
								// counts rows already rendered on this page.
								int currentSliceHeight = printingHeight - s;
								if (currentSliceHeight > sliceHeight) {
									currentSliceHeight = sliceHeight;
								}
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									MemoryUtil.collectGarbage();
								}

								try {
									bitmap = page.getImage(new Rect(
											leftMargin, topMargin + s, 
											leftMargin + printingWidth, topMargin + s + currentSliceHeight));
							    } catch (OutOfMemoryError er) {
							    	MemoryUtil.collectGarbage();
							    	
							    	// When rendering fails for lack of memory, the same rows are
							    	// tried again with half the slice height. Below 4 rows the job
							    	// is aborted with an out-of-memory message.
							    	sliceHeight /= 2;
									if (sliceHeight < 4) {
										throw new Exception(context.getString(Resources.Strings.error_oom));
									}
									continue;
							    }

								// Floyd-Steinberg dithering, sent in bands of 24 dot rows
								int iy = 0;
								while (iy < currentSliceHeight) {
									// A slice is read into the pixel buffer at most 120 rows at a
									// time, because that is what the buffer can hold.
									int rows = 120;
									if (iy + 120 > currentSliceHeight) {
										rows = currentSliceHeight - iy;
									}

									// Cut part from bitmap
									bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0,
											iy, bitmap.getWidth(), rows);

									int first = pixels[0];
									int errorRow = x * 128;
									// Pixels are converted to grey only when first touched. Blue,
									// green and red are weighted 114, 587 and 299, so white is
									// 255*1000 = 255000. For the first pixel in row 0, the error
									// carried in row 128 is added.
									pixels[0] = (first & 0xff) * 114 + ((first >> 8) & 0xff) * 587
											+ ((first >> 16) & 0xff) * 299 + pixels[errorRow];

									for (int j2 = 0; j2 < rows; j2++) {
										for (int i2 = 0; i2 < x; i2++) {
											int k = j2 * x + i2;
											int d = pixels[k];

											// The threshold of 128000 is about half of white.
											// Black leaves d unchanged, and white subtracts
											// 255000, so d becomes the error to spread. For a dot
											// on page row 10, the bit goes into byte i2*3+1 with
											// mask 1<<5.
											if (d < 128000) {
												// point is black
												cache[i2 * 3 + (s + iy + j2) % 24 / 8] |= 1 << (7 - (s + iy + j2) % 24 % 8);
											} else {
												// point is white
												d -= 255000;
											}
											// One pixel right
											if (i2 + 1 < x) {
												int right = pixels[k + 1];
												if (j2 == 0) {
													right = (right & 0xff) * 114
															+ ((right >> 8) & 0xff) * 587
															+ ((right >> 16) & 0xff) * 299
															+ pixels[errorRow + i2 + 1];
												}
												// Error is spread to the neighbours in sixteenths: 7
												// to the right, 3 down-left, 5 down and 1
												// down-right. Each neighbour is converted to grey
												// first, if it has not been converted yet.
												pixels[k + 1] = right + ((d * 7) >> 4);
											}
											// One pixel back and one down
											if (i2 - 1 >= 0) {
												pixels[(j2 + 1) * x + i2 - 1] += (d * 3) >> 4;
											}
											// One pixel down
											int below = (j2 + 1) * x + i2;
											int down = pixels[below];
											// The row past the last row read from the bitmap holds
											// no pixel data, so it starts at 0 and only collects
											// error.
											if (i2 == 0) {
												if (j2 + 1 < rows) {
													down = ((down >> 16) & 0xff) * 299
															+ ((down & 0xff) * 114 + ((down >> 8) & 0xff) * 587);
												} else {
													down = 0;
												}
											}
											pixels[below] = down + ((d * 5) >> 4);
											// One pixel right and one down
											if (i2 + 1 < x) {
												int downRight = pixels[below + 1];
												pixels[below + 1] = (j2 + 1 < rows
														? (downRight & 0xff) * 114
														+ ((downRight >> 8) & 0xff) * 587
														+ ((downRight >> 16) & 0xff) * 299 : 0)
														+ ((d * 1) >> 4);
											}
										}

										// A band is sent once all 24 of its rows are complete, or
										// at the last row of the page. The cache is then zeroed for the next band.
										if ((s + iy + j2) % 24 == 23 || s + iy + j2 == printingHeight - 1) {
											outputStream.write(0x1b);
											outputStream.write(0x2a);
											outputStream.write(0x20);
											outputStream.write(0x80);
											outputStream.write(0x01);
											outputStream.write(cache);
											for (int c = 0; c < cache.length; c++) {
												cache[c] = 0;
											}
										}
									}

									iy += rows;
									printJob.pageProgress(j, (s + iy) * 100 / printingHeight);
								}
								s += currentSliceHeight;
							}

							// Row 128, where error is carried, is zeroed after each page, so error
							// from one page does not affect the next.
							for (int c = 0; c < x; c++) {
								pixels[x * 128 + c] = 0;
							}
							outputStream.write(0x1b);
							outputStream.write(0x4a);
							outputStream.write(0x70);

		                    // printedPages counts pages across all copies, so it can be larger
		                    // than pages.size().
		                    printedPages++;
						}
					}

					outputStream.flush();
					} catch (Exception sendError) {
						// If sending fails, the transport is released and the error is rethrown.
						// The outer catch then turns it into a result.
						try {
							transport.release();
						} catch (Exception releaseError) {
							PrintersManager.logException(releaseError);
						}
						throw sendError;
					}

					boolean retrySecure = false;
					boolean unauthorized = false;
					try {
						try {
							String error = transport.finishJob();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(error);
								result.setType(type);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// indexOf(...) > 0 requires the status text to appear after the start
							// of the message. The secure retry happens only if the transport is
							// not already secure, so it can happen at most once.
							if (message != null && message.indexOf("HTTP error 426") > 0
									&& transport instanceof HttpTransport
									&& !((HttpTransport) transport).isSecure()) {
								// the printer asks for a secure connection: send the job again
								((HttpTransport) transport).setSecure(true);
								retrySecure = true;
							} else {
								// Besides 426, only a 401 answer is turned into a result here, an
								// unauthorized error. Any other failure is rethrown.
								if (message == null || message.indexOf("HTTP error 401") <= 0) {
									throw e;
								}
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_UNAUTHORIZED;
								type.setMessage(e.getMessage());
								result.setType(type);
								unauthorized = true;
							}
						}
					} catch (Throwable t) {
						try {
							transport.release();
						} catch (Exception releaseError) {
							Result internalError = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(releaseError.getMessage());
							internalError.setType(type);
						}
						throw t;
					}

					try {
						transport.release();
					} catch (Exception releaseError) {
						// When the job is already marked unauthorized, a release failure does not
						// replace that result.
						if (unauthorized) {
							Result internalError = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(releaseError.getMessage());
							internalError.setType(type);
						} else {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(releaseError.getMessage());
							result.setType(type);
						}
					}

					if (!retrySecure) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection failures recognised by their message text are reported as the printer
			// being off or unreachable. Any other exception is reported as an internal error.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.logException(e);
		}
		finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		// Cancellation overrides any other result, including an error.
		printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), printedPages);
		
		return true;

	}
			
	
}

/*
 * Drives a printer that takes 1-bit raster data over a stream transport. The constructor registers
 * a paper option (letter, legal) and a single printout mode. print first finds the tallest strip
 * whose ARGB bitmap fits in memory. Then, for each copy, page and strip, it fetches a bitmap
 * fragment, turns each pixel into one bit, pads every line to 1728 bits and sends 864-byte blocks,
 * pausing after each block in proportion to its black bits. Afterwards it checks the transport for
 * errors, may resend the whole job once after an HTTP 426 upgrade, and reports the outcome through
 * printJob.finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.Resources.Strings;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.StreamTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DriverPlanon extends Driver {

	
	/**
	 * Each option's default is also its initially selected value; failures from setValue are
	 * reported, not thrown, so construction continues.
	 */
	public DriverPlanon(String type, String name, Transport transport, Context context) {
		super(type, name, transport, context);
		PrinterOption option = new PrinterOption(context, "paper", Strings.parameter_paper, true);
		{
			// Letter is added first and becomes the default paper.
			Paper p = new Paper(context, "letter", Strings.paper_letter, 622, 792, new Rect(0, 0, 622, 792), "1700x2200");
			option.addValue(p);
			option.addValue(new Paper(context, "legal", Strings.paper_legal, 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
			option.setDefaultValue((ParameterValue) p);
			try {
				option.setValue(p, false);
			} catch (Exception e) {
				PrintersManager.reportException(e);
			}
		}
		option.finishSetup();
		applyOption(option);
		
		option = new PrinterOption(context, "printoutmode", Strings.parameter_printoutmode, false);
		{
			// This is the only printout mode, so it is both default and current value.
			PrintoutMode p = new PrintoutMode(context, "normal", Strings.printoutmode_normal, "200x200", "");
			option.addValue(p);
			option.setDefaultValue((ParameterValue) p);
			try {
				option.setValue(p, false);
			} catch (Exception e) {
				PrintersManager.reportException(e);
			}
		}
		applyOption(option);
		
	}
	
	@Override
	public boolean print(Vector<Page> pages, int parallelism, PrintJob printJob) {
		
		// Returns false only when the base driver rejects the job; later failures go to
		// printJob.finish and the method still returns true.
		if (!super.print(pages, parallelism, printJob)) return false;
		
		// local vars
		int jobPagesPrinted = 0;
		int img_width = 0;
		int strip_width = 0;
		int strip_height = 0;
		int padding_left = 0;
		int padding_top = 0;
		// Strip height in lines, halved until a strip bitmap fits, and halved again during
		// printing if fetching a fragment runs out of memory.
		int strip_vertical = 1024;
		// OutputStream for writing to the printer
		OutputStream stream = null;
		// InputStream for reading page status
		InputStream instream = null;
		// result of print job will be updated if something went wrong
		Result result = Result.OK;
		printJob.start();
		Bitmap bitmap = null;
		boolean cleanPerformed = false;
		
		try {
			
			// calculate images paper and strip width and height
			int paper_width = getCurrentContext().getHorizontalResolution();
			int paper_height = getCurrentContext().getVerticalResolution();
			// Halves both resolutions together until neither exceeds 600, e.g. 1200x1200 becomes
			// 600x600 and 700x300 becomes 350x150.
			while (paper_width > 600 || paper_height > 600) {
				paper_width /= 2;
				paper_height /= 2;
			}
			// trying to find the biggest possible
			while (strip_vertical > 4) {
				try {
			
					MemoryUtil.freeMemory();
					
	        		// Sizes become dots by multiplying with the reduced resolution and dividing by
	        		// 72, e.g. a width of 622 at 200 gives 622*200/72 = 1727; paddings are the
	        		// gaps between each sheet edge and the image area.
	        		padding_left = getCurrentContext().getImageArea().left * paper_width / 72;
	        		int paddingright = (getCurrentContext().getWidth() - getCurrentContext().getImageArea().right) * paper_width / 72;
	        		padding_top = getCurrentContext().getImageArea().top * paper_height / 72;
	        		int paddingbottom = (getCurrentContext().getHeight() - getCurrentContext().getImageArea().bottom) * paper_height / 72;
	        		strip_width = getCurrentContext().getWidth() * paper_width / 72 - padding_left - paddingright;
	        		strip_height = getCurrentContext().getHeight() * paper_height / 72 - padding_top - paddingbottom;

				// ARGB_8888 takes 4 bytes per pixel; a strip over this byte limit is not tried and
				// the height is halved.
				if ((strip_width * 4 * strip_vertical) < 47775744 /* max strip size */) {
					bitmap = Bitmap.createBitmap(strip_width, strip_vertical, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// A second 1024x256 allocation must also succeed so the chosen strip
						// leaves headroom; it is released at once.
						Bitmap decodeTest = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888); // make sure some memory is still free
						if (decodeTest != null) {
							decodeTest.recycle();
							break; // this is the biggest possible
						}
					}
				}

				} catch (OutOfMemoryError e) {
					// The strip bitmap is dropped first; only when nothing was allocated and
					// strips are under 256 lines is the cache cleared, at most once.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else if (!cleanPerformed && strip_vertical < 256) {
						MemoryUtil.clearCache();
						cleanPerformed = true;
					}
				}
				strip_vertical /= 2;
			}
			
			MemoryUtil.freeMemory();
			
			// The search ends with a null bitmap when even an 8-line strip could not be allocated.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			// printing
			if (result == Result.OK) {
				
				printJob.startPrinting();
				
				// the whole job is sent again when the transport had to be upgraded
				while (result == Result.OK) {
				
					// image data buffer
					byte[] img_data = new byte[864];
					// status data buffer
					byte[] statusData = new byte[6];

					// open stream
					stream = ((StreamTransport) transport).getOutputStream(false);
					// Both streams come from one transport, which must be a StreamTransport; the
					// input stream supplies 6 status bytes after blocks completed by line padding.
					instream = ((StreamTransport) transport).getInputStream();
					try {
					
					// parallelism is used as the copy count; each copy sends every page again.
					for (int copy = 0; copy < parallelism; copy++) {
						if (printJob.isCancelled()) {
							break;
						}
						
						for (int page = 0; page < pages.size() && !printJob.isCancelled(); page++) {
							
							printJob.startPage(page);
							Page p = pages.elementAt(page);
							
							// sending data
							img_width = bitmap.getWidth();
							printJob.setPageProgress(page, 0);
							// separating iamge to strips (because of memory issues)
							int line_top = 0;
							// The last strip is shortened, e.g. strip_height 2200 with 1024-line
							// strips gives 1024, 1024 and 152.
							while (line_top < strip_height) {

								// check if printing job cancelled
								if (printJob.isCancelled()) {
									break;
								}
								
								// actual strip height (may be less, than other strips)
								int actual_strip_vertical = strip_vertical;
								if (line_top + strip_vertical > strip_height) {
									actual_strip_vertical = strip_height - line_top;
								}

								try {
									
									// recycle previous strip
									if (bitmap != null) {
										// The previous fragment, or on the first strip the probe
										// bitmap, is recycled before the next is fetched so only
										// one strip is held.
										bitmap.recycle();
										bitmap = null;
		
										MemoryUtil.freeMemory();
									}
									
									// convert strip to bitmap and write it to printer
									// images are sent one line per cycle
									bitmap = p.getBitmapFragment(new Rect(padding_left, padding_top + line_top, strip_width + padding_left, padding_top + line_top + actual_strip_vertical));
									
								} catch (OutOfMemoryError e) {
									// but if out of memory, trying to lover strip vertical
									MemoryUtil.freeMemory();
									
									// The same line_top is retried with half the strip height;
									// below 4 lines the job fails.
									strip_vertical /= 2;
									if (strip_vertical < 4) {
										throw new Exception(context.getString(Strings.error_oom));
									}
									continue;
								}

								// byte being filled, its position in the buffer and the current bit
								int last_byte = 0;
								// Partial-byte state restarts per strip, which holds because lines
								// padded to 1728 bits end on a byte boundary.
								int img_pos = 0;
								int bytepos = 7;
		
								for (int line = 0; line < actual_strip_vertical; line++) {
									
									if (printJob.isCancelled()) {
										break;
									}
									
									for (int x = 0; x < img_width; x++) {
										
										if (printJob.isCancelled()) {
											break;
										}
										
										// Weights 0.3, 0.59 and 0.1 apply to bits 0-7, 8-15 and
										// 16-23, ignoring alpha; below 0x80 sets a bit, filled
										// from the most significant bit down. E.g. 0xFF000000
										// gives 0 and prints, 0xFFFFFFFF gives 252 and stays
										// blank.
										int pixel = bitmap.getPixel(x, line);
										int r = (pixel & 0xff);
										int g = (pixel & 0xff00) >> 8;
										int b = (pixel & 0xff0000) >> 16;
										int bilevel = (int) (0.3 * (double) r + 0.59 * (double) g + 0.1 * (double) b);
										
										// print one
										if (bilevel < 0x80) {
											last_byte += (1 << bytepos);
										}
										
										// advance bytepos and store byte if full
										if (bytepos > 0) {
											bytepos--;
										} else {
											img_data[img_pos] = (byte) last_byte;
											img_pos++;
											bytepos = 7;
											last_byte = 0;
										}
		
										// A buffer filled inside a line, as when the width is
										// exactly 1728, is sent here without a status read.
										if (img_pos == 108*8) {
											stream.write(img_data);
											int bits_count = 0;
											for (int i = 0; i < img_data.length; i++) {
												bits_count += countBits(img_data[i] & 0xff);
											}
											// The pause is 100 * set bits / 864 ms, e.g. all 6912
											// bits set waits 800 ms and an empty block waits 0 ms.
											int sleepTime = 100 * bits_count / img_data.length;
											if (50 + bits_count == 0) sleepTime = 100;
											Thread.sleep(sleepTime);
											img_pos = 0;
										}
					    				
									}
									
									// filling the white line
				    				if (img_width < 108*16) {
					    				// Pads with zero bits to 1728 pixels, e.g. a 1727-pixel
					    				// strip gets one blank bit, so each line is 216 bytes and
					    				// four lines fill the buffer.
					    				for (int cnt = 0; cnt < (108*16-img_width); cnt++) {
							    			if (bytepos > 0) {
												bytepos--;
											} else {
												img_data[img_pos] = (byte) last_byte;
												img_pos++;
												bytepos = 7;
												last_byte = 0;
											}
					    				}
				    				}
				    				
									// Blocks completed by padding are followed by reading 6 status
									// bytes and an extra 100 ms pause; the bytes are not examined.
									if (img_pos == 108*8) {
										
										stream.write(img_data);
										
										int bits_count = 0;
										for (int i = 0; i < img_data.length; i++) {
											bits_count += countBits(img_data[i] & 0xff);
										}
										int sleepTime = 100 * bits_count / img_data.length;
										if (50 + bits_count == 0) sleepTime = 100;
										Thread.sleep(sleepTime);

										instream.read(statusData);
										Thread.sleep(100);
										img_pos = 0;
									}
				    				
				    				// update status
									printJob.setPageProgress(page, ((line_top + line) * 100 / strip_height));
									
								}
								
								line_top += actual_strip_vertical;
							}
							
							jobPagesPrinted++;
						}
					}

					// Any error while sending or flushing closes the transport before it reaches
					// the outer handler.
					stream.flush();
					} catch (Exception sendError) {
						try {
							transport.close();
						} catch (Exception closeError) {
							// the send error is the one reported
						}
						throw sendError;
					}

					try {
						// A non-null text from getError marks a transport error even though
						// sending succeeded.
						String error = transport.getError();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_TRANSPORT;
							type.setMessage(error);
							result.setType(type);
						}
					} catch (Exception e) {
						// indexOf must be greater than 0, so a status text only matches when
						// something precedes it in the message.
						String message = e.getMessage();
						// upgrade the transport once and send the job again
						if (message != null && message.indexOf("HTTP error 426") > 0
								&& transport instanceof HttpTransport && !((HttpTransport) transport).isUpgraded()) {
							((HttpTransport) transport).setUpgraded(true);
							// The finally block closes the transport before the loop opens new
							// streams and resends everything; the upgraded flag stops a second
							// retry.
							continue;
						}
						// Any error other than HTTP 401 is rethrown to the outer handler. A 401
						// error ends the job as unauthorized.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_UNAUTHORIZED;
						type.setMessage(e.getMessage());
						result.setType(type);
					} finally {
						try {
							// Runs on every exit from the try, including the retry; a failing
							// close replaces the result with an internal error.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
					}
					// Without a 426 retry the job is sent exactly once.
					break;
				}

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			// set error message
			String msg = e.getMessage();
			ResultType errorType = ResultType.ERROR_INTERNAL;
			// Connection failures recognised by message text are reported as the printer being
			// unreachable; all others stay internal.
			if (
					msg != null &&
					(
						msg.contains("failed to connect") || 
						msg.contains("Connection timed out") ||
						msg.contains("Host is down")
					)
				) {
				errorType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}

			errorType.setMessage(e.getMessage());
			result.setType(errorType);
			PrintersManager.reportException(e);
		} finally {
			// Releases the last fragment or probe bitmap on every exit.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		// finish
		printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), jobPagesPrinted);
	    
		return true;
	}

	/**
	 * Counts set bits by summing in parallel over pairs, nibbles, then bytes; for a byte such as
	 * 0xB4 (10110100) it returns 4.
	 */
	private int countBits(int x) {
		x = x - ((x >> 1) & 0x55555555);
		x = (x & 0x33333333) + ((x >> 2) & 0x33333333);
		x = (x + (x >> 4)) & 0x0f0f0f0f;
		x = x + (x >> 8);
		x = x + (x >> 16);
		return x & 0x0000003f;
	}
	
}

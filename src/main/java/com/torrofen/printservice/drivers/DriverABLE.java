/*
 * Drives a 24-dot bit-image roll printer. The constructor offers six roll lengths on 164 pt wide
 * paper with a 136 pt printable strip, plus one 203x203 mode, and defaults to the longest roll.
 * print reserves a band bitmap and an int work buffer. Then, for each copy and page, it pulls the
 * page in bands of whole 24-row lines, dithers each band to one bit by error diffusion and streams
 * it as escape-coded image lines through the transport. After flushing, it checks the transport
 * for errors, retries the job over a secured connection on HTTP 426 and reports the outcome to the
 * callback.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.OutputStream;
import java.util.Vector;

public class DriverABLE extends Driver {
	public DriverABLE(String uri, String printServiceName, Transport transport, Context context) {
		super(uri, printServiceName, transport, context);

		// Each Paper gives width and height in points and a printable Rect; x from 14 to 150
		// leaves 14 pt on each side of the 164 pt width, and the full height is printable, so
		// print computes zero top and bottom margins.
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption( new Paper("roll1", context.getString(R.string.paper_2x3), 164, 230, new Rect(14, 0, 150, 230), "") );
		paper.addOption( new Paper("roll2", context.getString(R.string.paper_2x5), 164, 360, new Rect(14, 0, 150, 360), "") );
		paper.addOption( new Paper("roll3", context.getString(R.string.paper_2x7), 164, 504, new Rect(14, 0, 150, 504), "") );
		paper.addOption( new Paper("roll4", context.getString(R.string.paper_2x9), 164, 648, new Rect(14, 0, 150, 648), "") );
		paper.addOption( new Paper("roll5", context.getString(R.string.paper_2x11), 164, 792, new Rect(14, 0, 150, 792), "") );
		// roll6 is chosen as the default below.
		paper.addOption( new Paper("roll6", context.getString(R.string.paper_2x22), 164, 1584, new Rect(14, 0, 150, 1584), "") );
		// Both the default and the current value are set to roll6, matched by id; a failure in
		// setValue is only reported, so construction still completes.
		for (IPrinterOptionValue value : paper.getValuesList()) {
			if ( ((PrinterOptionValue) value).getId().equals("roll6") ) {
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception ex) {
					PrintersManager.reportThrowable(ex);
				}
			}
		}		
	    paperCopy();
	    
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
	    PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203", "");
		printoutMode.addOption(pM);
		printoutMode.setDefaultValue(pM);
		try {
			printoutMode.setValue(pM);
		} catch (Exception ex) {
			PrintersManager.reportThrowable(ex);
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}		
	}
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, final IPrintCallback callback) {
		// When the base check fails nothing is started and false is returned; past it the method
		// returns true and gives the real outcome through callback.finish.
		if (!super.print(pages, copies, callback)) return false;
		
		Result result = Result.OK;
		int pagesPrinted = 0;
		callback.start();
		Bitmap bitmap = null;
		try {			
			int hResolution = getContext().getHResolution();
			int vResolution = getContext().getVResolution();
			// Points become dots as points * resolution / 72, truncated; at 203 dpi the 164 pt
			// roll gives 462 dots less 39 on each side, so paperPixWidth is 384, and roll6's 1584
			// pt gives a paperPixHeight of 4466.
			int paperLeft = getContext().getImageArea().left * hResolution / 72;
			int paperRight = (getContext().getPaperWidth() - getContext().getImageArea().right) * hResolution / 72;
			int paperTop = getContext().getImageArea().top * vResolution / 72;
			int paperBottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vResolution / 72;
			
			int paperPixWidth = getContext().getPaperWidth() * hResolution / 72 - paperLeft - paperRight;
			int paperPixHeight = getContext().getPaperHeight() * vResolution / 72 - paperTop - paperBottom;
			
			int pageWidth = 0;
			int pageHeight;

			int[] intBuffer = null;
			
			boolean wasBigAlloc = false;
			
			// Finds the tallest band height (1024, 512, ... down to 8) for which a bitmap, the int
			// work buffer and two probe allocations all succeed; the 64 KiB array and 1024x256
			// bitmap only test for headroom and are dropped. Heights whose ARGB bitmap would reach
			// 16 MiB are skipped; 384 dots by 1024 rows is 1.5 MiB, so 1024 is tried first.
			for (pageHeight=1024; pageHeight>4; pageHeight/=2) {
				Utils.freeMem();
				
				try {
					paperLeft = getContext().getImageArea().left * hResolution / 72;
					paperRight = (getContext().getPaperWidth() - getContext().getImageArea().right) * hResolution / 72;
					paperBottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vResolution / 72;
					paperTop = getContext().getImageArea().top * vResolution / 72;
					
					paperPixWidth = getContext().getPaperWidth() * hResolution / 72 - paperLeft - paperRight;
					paperPixHeight = getContext().getPaperHeight() * vResolution / 72 - paperTop - paperBottom;
					
					if (paperPixWidth * 4 * pageHeight >= 16*1024*1024) continue;
					
					bitmap = Bitmap.createBitmap(paperPixWidth, pageHeight, Bitmap.Config.ARGB_8888);
					
					if (bitmap == null) continue;
					
					pageWidth = bitmap.getWidth();
					// 129 rows: up to 120 pixel rows of a chunk, the row below them that dithering
					// spills into, and row 128, whose values are added to the chunk's first row
					// and cleared after each page.
					intBuffer = new int[paperPixWidth*129];
					byte[] big = new byte[1024*64];
					if (big == null) continue;
					
					Bitmap bbb = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (bbb == null) continue;
					
					bbb.recycle();
					break;					
				} catch (OutOfMemoryError err) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else {
						if (!wasBigAlloc && pageHeight < 256) {
							wasBigAlloc = true;
							Utils.clearExternalBytesAllocated();
						}
					}					
					intBuffer = null;
				}
			}
			
			Utils.freeMem();						
			
			// If no height from 1024 down to 8 fit, the job fails with a page-too-large
			// out-of-memory error before anything is sent.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				ResultType errType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(errType);
			}		
			if (result == Result.OK) {
				callback.startingPrintJob();
				if (transport instanceof TransportIPP) {
					((TransportIPP) transport).setLoginPass(login, password);
				}
				// Each pass of the labelled loop sends the whole job and ends with break loop,
				// except when an HTTP 426 on an unsecured IPP transport switches it to secured,
				// which resends everything.
				loop: while (result == Result.OK) {
					OutputStream stream = transport.getOutputStream(false);
					// Copies are the outer loop, so the document goes out whole once per copy;
					// pagesPrinted counts every page of every copy.
					for (int i=0; i<copies && !callback.needCancel(); i++) {
						for (int k=0; k<pages.size() && !callback.needCancel(); k++) {
							// Each page is preceded by the same three escape sequences, including
							// ESC @, which initialises the printer.
							stream.write(0x1b); stream.write(0x18);
							
							stream.write(0x1b);	stream.write('@');
							stream.write(0x1b);	stream.write('!'); stream.write(0x03);
							
							callback.preparePage(k);
							IPage page = pages.elementAt(k);
							int vIndex = 0;
							callback.sendingPage(k, 0);
							while (vIndex < paperPixHeight && !callback.needCancel()) {
								// With a 1024-row band, len is clamped to 1024 - 1024 % 24 = 1008
								// rows, so roll6's 4466 rows go as four bands of 1008 and a last
								// band of 434.
								int len = paperPixHeight - vIndex;
								// Bands are whole 24-row lines, so only the page's last line is short.
								if (len > pageHeight) len = Math.min(len, pageHeight < 24 ? 24 : pageHeight - pageHeight % 24);

								// The reserved bitmap is freed before the first fragment is
								// fetched, so its allocation only proved the band size fits; each
								// later band frees the previous fragment first.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									Utils.freeMem();
								}
								try {
									bitmap = page.getBitmapFragment(new Rect(0, vIndex, paperPixWidth, vIndex+len));
								} catch (OutOfMemoryError err) {
									Utils.freeMem();
									pageHeight /= 2;
									if (pageHeight < 4) throw new Exception(context.getString(R.string.error_oom));
									continue;
								}								
								int bIndex = 0;
								while (bIndex < len) {
									// Bands are read in chunks of at most 120 rows, the count the
									// work buffer holds; a 434-row band is read as 120, 120, 120
									// and 74 rows.
									int parts = 120;
									if (bIndex + parts > len) parts = len - bIndex;
									bitmap.getPixels(intBuffer, 0, bitmap.getWidth(), 0, bIndex, bitmap.getWidth(), parts);
									byte[] bytes = new byte[144 * 8];
									
									// Pixels become luminance scaled by 1000 only when first
									// touched, with weights 299, 587 and 114 summing to 1000 so
									// white is 255000. The top-left pixel is converted here, other
									// row-0 pixels when their left neighbour passes error right,
									// and lower rows when the pixel above-left passes error
									// diagonally, or straight down at x 0.
									int v = intBuffer[0];
									intBuffer[0] = ((v >> 8 & 0xff) * 587 + (v >> 16 & 0xff) * 299 +  (v & 0xff) * 114) +
												intBuffer[pageWidth * 128];
									
									// Error-diffusion dithering to 1 bit, packed into 24-dot vertical columns
									for (int y=0; y<parts; y++) {
										for (int x=0; x<pageWidth; x++) {
											
											int v0 = intBuffer[y * pageWidth + x];
											int rr = v0;
											// A value below 128000, half of white, prints a dot in
											// column x's three-byte group; the residual rr is the
											// value itself for a dot, or the value minus 255000
											// for none, so a grey of 100000 sets a dot and passes
											// 100000 on.
											if (v0 < 128*1000) {
												bytes[x*3 + (y%24)/8] = (byte) (bytes[x*3 + (y%24)/8] | (1<<(7-(y%24)%8)));
											}
											else {
												rr = v0-255*1000; 
											}
											
											if (x+1 < pageWidth) {
												v0 = intBuffer[y * pageWidth + x + 1];
												if (y == 0) {
													v0 = ((v0 >> 8 & 0xff) * 587
															+ (v0 >> 16 & 0xff) * 299
															+ (v0 & 0xff) * 114) + intBuffer[pageWidth * 128 + x + 1];
												}
												// rr is split 7, 3, 5 and 1 sixteenths to the right,
												// below-left, below and below-right; for rr 100000
												// the right neighbour gets 43750.
												v0 = v0 + (7*rr >> 4);									
												intBuffer[y * pageWidth + x + 1] = v0;
											}
											
											if (x-1 >= 0) {
												v0 = intBuffer[(y+1) * pageWidth + x - 1];
												v0 = v0 + (3*rr >> 4);									
												intBuffer[(y+1) * pageWidth + x - 1] = v0;
											}
											
											v0 = intBuffer[(y+1) * pageWidth + x];
											if (x == 0) {
												// For the chunk's last row, y + 1 equals parts, so
												// the cells below start from 0 instead of a
												// converted pixel and hold only the spilled error.
												if (y+1 < parts) {
													v0 = ((v0 >> 8 & 0xff) * 587
															+ (v0 >> 16 & 0xff) * 299
															+ (v0 & 0xff) * 114);
												}
												else v0 = 0;
											}
											v0 = v0 + (5*rr >> 4);									
											intBuffer[(y+1) * pageWidth + x] = v0;
											
											if (x+1 < pageWidth) {
												v0 = intBuffer[(y+1) * pageWidth + x + 1];
												if (y+1 < parts) {
													v0 = ((v0 >> 8 & 0xff) * 587
															+ (v0 >> 16 & 0xff) * 299
															+ (v0 & 0xff) * 114);
												}
												else v0 = 0;
												v0 = v0 + (1*rr >> 4);									
												intBuffer[(y+1) * pageWidth + x + 1] = v0;
											}
											
										}

										// Every 24 rows one image line of 3*pageWidth bytes is
										// sent and the buffer cleared; a chunk of 120 rows is a
										// multiple of 24 so lines never split, and the page's
										// last line goes out with the chunk's last row. This needs
										// pageWidth to be at most 384 for bytes to hold it, which
										// the 136 pt image width at 203 dpi gives.
										if (y % 24 == 23 || y == parts - 1) {
											// The header ESC * ' ' is followed by a count of 128 +
											// 1 * 256 = 384 columns, matching the 1152 data bytes
											// at 3 per column; the buffer is zeroed after each
											// line because dots are set by OR.
											stream.write(0x1b);
											stream.write('*');
											stream.write(' ');														
											stream.write((byte) 128);
											stream.write((byte) 1);
											stream.write(bytes);
											for (int hh=0; hh<bytes.length; hh++) bytes[hh] = 0;
										}
									}
	
									bIndex += parts;
									// Progress is the percentage of the page's rows sent; after
									// the first 120 of 4466 rows it is 12000 / 4466 = 2.
									callback.sendingPage(k, (vIndex + bIndex) * 100 / paperPixHeight);
								}
								vIndex += len;
							}
							
							// Row 128 is zeroed after every page, so its values never reach the
							// next page.
							for (int l=0; l<pageWidth; l++) {
								intBuffer[pageWidth * 128 + l] = 0;
							}
							
							// ESC J ends the page with a paper feed after its last image line.
							stream.write(0x1b); stream.write('J'); stream.write(0x70);							
							
							pagesPrinted++;
						}						
					}
					// The stream is flushed once, after all copies, and transport errors are only
					// checked after that.
					stream.flush();
					
				    try {	    	
				    	// A non-null status from checkErrors becomes a transport error carrying
				    	// that text.
				    	String status = transport.checkErrors();
				    	if (status != null) {
							result = Result.PRINTING_ERROR;
							ResultType errType = ResultType.ERROR_TRANSPORT;
							errType.setMessage(status);
							result.setType(errType);
				    	}
				    } catch (Exception  ex) {
				    	String msg = ex.getMessage();
				    	// indexOf > 0 needs the HTTP code after the start of the message, so a
				    	// message beginning with it is not matched; exceptions other than 401 and
				    	// the handled 426 are rethrown to the outer catch.
				    	if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP) {
				    		if (!((TransportIPP) transport).isSecured()) {
				    			((TransportIPP) transport).setSecured(true);
				    			continue;
				    		}	    		
				    	}
				    	if (msg != null && msg.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType errType = ResultType.ERROR_UNAUTHORIZED;
							errType.setMessage(ex.getMessage());
							result.setType(errType);
				    	}
				    	else throw ex;
				    }
					finally {						
						try {
							// finally closes the transport on every path, including before the 426
							// retry; a failed close overrides the result with an internal error.
							transport.close();
						} catch (Exception ex) {
							result = Result.PRINTING_ERROR;
							ResultType errType = ResultType.ERROR_INTERNAL;
							errType.setMessage(ex.getMessage());
							result.setType(errType);
						}
					} 
					break loop;
				}
			}
		} catch (Exception ex) {
			result = Result.PRINTING_ERROR;
			String msg = ex.getMessage();
			ResultType errType = ResultType.ERROR_INTERNAL;
			// Connection failure texts map to printer-off-network; anything else stays an internal
			// error, and the throwable is reported either way.
			if ( msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down")) ) {
				errType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errType.setMessage(ex.getMessage());
			result.setType(errType);		
			
			PrintersManager.reportThrowable(ex);							
		} finally {
			// Frees whichever bitmap is held last: the reserved band bitmap or the last fetched
			// fragment.
			if (bitmap != null) bitmap.recycle();
		}

		// A cancel request overrides any result, even an error; finish gets the document's page
		// count alongside pagesPrinted.
		if (callback.needCancel()) result = Result.CANCEL;	
		callback.finish(result, pages.size(), pagesPrinted);
		
		return true;
	}

}

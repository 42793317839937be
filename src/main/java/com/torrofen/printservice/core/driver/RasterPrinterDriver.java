/*
 * Drives a raster printer over a stream transport. The constructor registers paper-size and
 * printout-mode list parameters. checkLicense first sizes a strip bitmap that fits in memory, then
 * renders each page strip by strip, thresholds pixels to one bit each and streams the packed bytes
 * in 864-byte blocks, pausing after each block in proportion to its ink. After sending it asks the
 * transport to finish, maps failures to OperationStage and PrintResult values, and resends the
 * whole job when an HttpTransport2 answers 426. The listener receives start, per-page progress and
 * a final finish call.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.StreamTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * General raster printing driver
 */
public class RasterPrinterDriver extends PrinterDriver {

	/**
	 * Driver initialization
	 */
	public RasterPrinterDriver(String printerName, String modelName, Transport transport, Context context) {
		super(printerName, modelName, transport, context);
		{
			// Both paper options describe sheets in points with an image area equal to the whole
			// sheet, so the margins computed while printing come out as zero.
			ListParameter parameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
			
			PaperSizeParameter paperLetter = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 622, 792, new Rect(0, 0, 622, 792), "1700x2200");
			parameter.addOption(paperLetter);
			parameter.addOption(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
			
			parameter.setDefaultValue(paperLetter);
			// A failure to select the default is only reported; the driver is still built with the
			// parameter applied.
			try {
				parameter.setValue(paperLetter, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
			parameter.updateOptions();
			applyParameters(parameter);
		}
		{
			ListParameter parameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
			
			PrintoutModeParameter normal = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "200x200", "");
			parameter.addOption(normal);
			
			parameter.setDefaultValue(normal);
			try {
				parameter.setValue(normal, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
			applyParameters(parameter);
		}
	}
	
	/**
	 * Function to print job
	 * @param pages pages to print
	 * @param copies number of copies
	 * @param printListener listener notified about the progress
	 * @return false if the job was rejected
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
		// A rejection by the base class returns false before the listener is started; every other
		// path returns true and reports its outcome through finish.
		if (!super.checkLicense(pages, copies, printListener)) return false;
		OperationStage stage = OperationStage.OK;
		Bitmap bitmap = null;
		int id = 0;
		printListener.start();
		
		try {
			
			int xResolution = getParameters().getHResolution();
			int yResolution = getParameters().getVResolution();

			// Halves both axes together until neither exceeds 600, e.g. 1200x1200 becomes 600x600
			// while 1200x300 becomes 600x150.
			while ((xResolution > 600) || (yResolution > 600)) {
				xResolution /= 2;
				yResolution /= 2;
			}

			int pageStripHeight = 1024;
			
			int marginLeft = 0;
			int marginTop = 0;
			int pageWidth = 0;
			int pageHeight = 0;
			
			// Tries strip heights 1024, 512 and so on down to 8; each failure frees the partial
			// bitmap and halves the height, and leaving the loop without a bitmap means even the
			// smallest strip did not fit.
			do {
				try {
					PrinterStorage.collectGarbage();
					// Margins and page size convert points to pixels by multiplying by the
					// resolution and dividing by 72; a 622-point Letter width at 200 dpi gives
					// 622*200/72 = 1727 pixels.
					marginLeft = getParameters().getImageArea().left * xResolution / 72;
					int marginRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * xResolution / 72;
					marginTop = getParameters().getImageArea().top * yResolution / 72;
					int marginBottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * yResolution / 72;
					
					pageWidth = getParameters().getPaperWidth()*xResolution/72 - marginLeft - marginRight;
					pageHeight = getParameters().getPaperHeight()*yResolution/72 - marginTop - marginBottom;

					// The product counts strip bytes at four per ARGB pixel; 1727*4*1024 = 7073792
					// passes on the first try.
					if (pageWidth*4*pageStripHeight < 47775744) {
						bitmap = Bitmap.createBitmap(pageWidth, pageStripHeight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							// A second throwaway allocation checks that memory remains beyond the
							// strip before the height is accepted.
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
				}
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				pageStripHeight /= 2;
			} while (pageStripHeight > 4);
			
			PrinterStorage.collectGarbage();
			
			if (bitmap == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (stage != OperationStage.OK) {
				// failed page size
			} else {
				printListener.startingPrintJob();
				boolean success;
				// the whole job is sent again after the transport asked for an upgrade
				do {
					success = true;
					// The cast requires a StreamTransport; any other type throws into the outer
					// handler.
					StreamTransport streamTransport = (StreamTransport)transport;
					Page page;
					byte[] statusResult = new byte[6];
					byte[] buffer = new byte[864];
					OutputStream out = streamTransport.getOutputStream(false);
					InputStream in = streamTransport.getInputStream();
					try {
					// for each copy
					for (int i = 0; i < copies; i++) {
						if (printListener.needCancel()) break;
						// for each page
						for (int pageNumber = 0; (pageNumber < pages.size()) && (!printListener.needCancel()); pageNumber++) {
							printListener.preparePage(pageNumber);
							page = pages.elementAt(pageNumber);
							int maxWidth = bitmap.getWidth();
							// for each strip
							printListener.sendingPage(pageNumber, 0);
							int y = 0;
							// Each pass sends one strip of at most pageStripHeight rows, and y
							// advances by the rows actually sent.
							while ((y < pageHeight) && (!printListener.needCancel())) {
								int h = pageHeight - y;
								if (h > pageStripHeight) {
									h = pageStripHeight;
								}
								
								// The previous strip is freed before fetching the next, so only
								// one page bitmap is held at a time.
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									PrinterStorage.collectGarbage();
								}
								
								// first try to get part of page
								try {
									bitmap = page.getBitmap(new Rect(marginLeft, marginTop + y, marginLeft + pageWidth, marginTop + y + h));
								} catch (OutOfMemoryError oom) {
									// retry the same position with a smaller strip
									PrinterStorage.collectGarbage();
									// On out-of-memory the same y is retried with half the height;
									// once it falls below 4 the job aborts with the localized
									// error.
									pageStripHeight /= 2;
									if (pageStripHeight < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									continue;
								}
								
								// then decode page strip to rasters
								int position = 0;
								int b = 0;
								int backbuffer = 7;
								for (int iy = 0; (iy < h) && (!printListener.needCancel()); iy++) {
									for (int x = 0; (x < maxWidth) && (!printListener.needCancel()); x++) {
										int color = bitmap.getPixel(x, iy);
										// The low byte is weighted 0.3, bits 8-15 0.59 and bits
										// 16-23 0.1; a result under 128 counts as dark and sets a
										// bit.
										int luminance = (int)((color & 0xFF)*0.3 + ((color & 0xFF00) >> 8)*0.59 + ((color & 0xFF0000) >> 16)*0.1);
										if (luminance < 128) {
											b |= (1 << backbuffer);
										}
										// Bits fill each byte from the most significant end; after
										// the eighth pixel the byte is stored and backbuffer
										// restarts at 7.
										if (backbuffer > 0) {
											backbuffer--;
										} else {
											backbuffer = 7;
											buffer[position++] = (byte)b;
											b = 0;
										}
										// A full buffer is written and then the thread sleeps in
										// proportion to its set bits: an all-dark block of 6912
										// bits gives 6912*100/864 = 800 ms, an empty one 0 ms.
										if (position == buffer.length) {
											out.write(buffer);
											
											int sum = 0;
											for (int j=0; j<buffer.length; j++) {
												sum += bitCount(buffer[j] & 0xFF);
											}
											if (sum + 50 != 0) {
												sum = (sum*100)/buffer.length;
											} else {
												sum = 100;
											}
											Thread.sleep(sum);
											
											position = 0;
										}
									}
									// Narrower rows are padded with zero bits up to 1728 pixels,
									// so each row spans 216 bytes and the buffer fills every
									// fourth row when the width is at most 1728.
									if (maxWidth < 1728) {
										for (int j=0; j<1728-maxWidth; j++) {
											if (backbuffer > 0) {
												backbuffer--;
											} else {
												backbuffer = 7;
												buffer[position++] = (byte)b;
												b = 0;
											}
										}
									}
									if (position == buffer.length) {
										out.write(buffer);
										int sum = 0;
										for (int j=0; j<buffer.length; j++) {
											sum += bitCount(buffer[j] & 0xFF);
										}
										if (sum + 50 != 0) {
											sum = (sum*100)/buffer.length;
										} else {
											sum = 100;
										}
										Thread.sleep(sum);
										
										// When the buffer fills at the end of a row, a six-byte
										// status reply is also read and a further 100 ms pause
										// follows.
										in.read(statusResult);
										Thread.sleep(100);
										
										position = 0;
									}
									printListener.sendingPage(pageNumber, 100*(y + iy)/pageHeight);
								}
								y += h;
							}
							// id counts pages fully sent and is passed to finish alongside
							// pages.size().
							id++;
							page.release();
						}
					}
					out.flush();
					} catch (Exception sendError) {
						try {
							transport.close();
						} catch (Exception closeError) {
							// the send error is the one reported
						}
						throw sendError;
					}
					
					try {
						// A non-null string from finish is the printer's error message and becomes
						// a transport error.
						String error = transport.finish();
						if (error != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult exitState = PrintResult.ERROR_TRANSPORT;
							exitState.setMessage(error);
							stage.setResult(exitState);
						}
					} catch (Exception e) {
						// A 426 from a not-yet-upgraded HttpTransport2 marks it upgraded and
						// clears success so the do-while resends every copy and page; a 401
						// becomes an unauthorized result and anything else reaches the outer
						// handler.
						if ((e.getMessage() != null) && (e.getMessage().indexOf("HTTP error 426") > 0) && (transport instanceof HttpTransport2) && (!((HttpTransport2)transport).isUpgraded())) {
							((HttpTransport2)transport).setUpgraded(true);
							success = false;
						} else if ((e.getMessage() != null) && (e.getMessage().indexOf("HTTP error 401") > 0)) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult exitState = PrintResult.ERROR_UNAUTHORIZED;
							exitState.setMessage(e.getMessage());
							stage.setResult(exitState);
						} else {
							throw e;
						}
					} finally {
						// The transport is closed after every attempt; a close failure turns the
						// stage into an internal error, which also ends the resend loop.
						try {
							transport.close();
						} catch (Exception e) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult exitState = PrintResult.ERROR_INTERNAL;
							exitState.setMessage(e.getMessage());
							stage.setResult(exitState);
						}
					}
				} while (!success && (stage == OperationStage.OK));
			}
		} catch (Exception e) {
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			String message = e.getMessage();
			PrintResult exitState = PrintResult.ERROR_INTERNAL;
			// Messages describing connect failures, timeouts or a down host are reported as the
			// printer being unreachable instead of an internal error.
			if ((message != null) && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				exitState = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			exitState.setMessage(e.getMessage());
			stage.setResult(exitState);
			PrintersManager.reportError(e);
		} finally {
			if (bitmap != null) bitmap.recycle();
		}
		
		// A pending cancel overrides whatever stage was reached.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), id);

		return true;
	}
	
	/**
	 * Calculate bits count
	 */
	private int bitCount(int n) {
		// Counts set bits in parallel: pairs, then nibbles, then bytes, and the multiply gathers
		// the byte sums into the top byte; 0xB5 goes to 0x65, 0x32, 0x05 and returns 5.
		n = n - ((n >> 1) & 0x55555555);
		n = (n & 0x33333333) + ((n >> 2) & 0x33333333);
		n = (n + (n >> 4)) & 0x0f0f0f0f;
		return (n * 0x01010101) >> 24;
	}
}

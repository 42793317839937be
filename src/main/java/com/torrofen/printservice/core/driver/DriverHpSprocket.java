/*
 * Drives a single-size photo printer. The constructor registers one paper and one printout mode
 * and selects both. print() first finds a band height and allocates a full-page ARGB buffer that
 * fit in memory. It then renders each page band by band into that buffer, spools it as a JPEG temp
 * file and streams the file in framed chunks over the transport. The printer's one-byte status
 * replies gate each step. The outcome is reported through job.onFinished rather than through the
 * return value.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.BidirectionalTransport;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.Resources.Strings;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DriverHpSprocket extends Driver {

	/**
	 * The paper is 144 by 216 in the 1/72-inch units that print() scales by dpi/72, and its image
	 * area covers the whole sheet, so every margin computes to zero.
	 */
	public DriverHpSprocket(String uri, String macAddress, Transport transport, Context context) {
		super(uri, macAddress, transport, context);
		PrinterOption optionPaper = new PrinterOption(context, "paper", Strings.parameter_paper, true);
		optionPaper.addValue(new Paper(context, "", Strings.paper_2x3, 144, 216, new Rect(0, 0, 144, 216), ""));
		for (ParameterValue pv : optionPaper.getValuesList()) {
			// The empty id matches the paper just added, so it becomes both the default and the
			// current value.
			if (pv.getId().equals("")) {
				optionPaper.setDefaultValue(pv);
				try {
					optionPaper.setValue(pv, false);
				} catch (Exception e) {
					PrintersManager.logException(e);
				}
			}
		}
		this.applyOption(optionPaper);
		PrinterOption printoutMode = new PrinterOption(context, "printoutmode", Strings.parameter_printoutmode, false);
		PrintoutMode printoutModeValue = new PrintoutMode(context, "normal", Strings.printoutmode_normal, "");
		printoutMode.addValue(printoutModeValue);
		printoutMode.setDefaultValue((ParameterValue) printoutModeValue);
		try {
			printoutMode.setValue(printoutModeValue, false);
		} catch (Exception e) {
			PrintersManager.logException(e);
		}
		this.applyOption(printoutMode);
	}

	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob job) {
		// Only a false from the base class returns false; every later failure is reported through
		// job.onFinished, and the method still returns true.
		if (!super.print(pages, copies, job)) {
			return false;
		}
		
		Result result = Result.OK;
		job.onPreparing();
		int pagesPrinted = 0;
		
		Bitmap buffer = null;
		Bitmap bitmapBand = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			
			int xDpi = getCurrentContext().getHorizontalResolution();
			int yDpi = getCurrentContext().getVerticalResolution();
			int maxBandHeight = 1024;
			// Example at 300 dpi on the 144x216 paper: the margins are 0, width = 144*300/72 = 600
			// and height = 216*300/72 = 900 pixels.
			int marginLeft = getCurrentContext().getImageArea().left * xDpi / 72;
			int marginRight = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) * xDpi / 72;
			int marginTop = getCurrentContext().getImageArea().top * yDpi / 72;
			int marginBottom = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) * yDpi / 72;
			int width = getCurrentContext().getPaperWidth() * xDpi / 72 - marginLeft - marginRight;
			int height = getCurrentContext().getPaperHeight() * yDpi / 72 - marginTop - marginBottom;
			boolean useCacheFolder = false;
			
			// Each pass halves maxBandHeight (1024, 512, 256, ...) until a full-page buffer and a
			// band bitmap both allocate, or the height falls to 4.
			while (maxBandHeight > 4) {

				MemoryUtil.collectGarbage();
				try {
					// The band guard caps one band at 16 MiB of ARGB pixels; at width 600,
					// 600*4*1024 = 2,457,600 passes on the first pass.
					marginLeft = getCurrentContext().getImageArea().left * xDpi / 72;
					marginRight = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) * xDpi / 72;
					marginTop = getCurrentContext().getImageArea().top * yDpi / 72;
					marginBottom = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) * yDpi / 72;
					width = getCurrentContext().getPaperWidth() * xDpi / 72 - marginLeft - marginRight;
					height = getCurrentContext().getPaperHeight() * yDpi / 72 - marginTop - marginBottom;
					
					// Guarantee memory
					if (width * 4 * maxBandHeight < 16777216) {	
						bitmapBand = Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888);
						buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (bitmapBand != null) {
							bitmapBand.recycle();
							bitmapBand = null;
						}
						Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						
						// This loop probes the tallest band that allocates, halving on each
						// OutOfMemoryError, so maxBandHeight then holds the height the render loop
						// starts from.
						while (maxBandHeight > 4) {
							try {
								bitmapBand = Bitmap.createBitmap(width, maxBandHeight, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e) {
								if (bitmapBand != null) {
									bitmapBand.recycle();
									bitmapBand = null;
								}
								maxBandHeight = maxBandHeight / 2;
							}
						}
						break;
					}

				} catch (OutOfMemoryError e) {
					// Frees the page buffer so the next, smaller pass can try again. Caches are
					// released at most once, and only when no buffer was allocated and the band
					// height is under 256.
					if (buffer != null) {
						buffer.recycle();
						buffer = null;
					} else if (!useCacheFolder && maxBandHeight < 256) {
						MemoryUtil.releaseCaches();
						useCacheFolder = true;
					}
				}
				maxBandHeight = maxBandHeight / 2;
				
			} // while

			MemoryUtil.collectGarbage();
			// A null buffer means no pass succeeded, so sending is skipped and the page-size
			// out-of-memory error is reported.
			if (buffer == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {
				
				job.onSending();
				pagesPrinted = 0;
				
				boolean retry = true;
				// This loop repeats the whole send only when the retry flag is set by the HTTP 426
				// case below.
				while (retry && result == Result.OK) {
					retry = false;
				
					os = transport.getOutputStream(false);
					is = ((BidirectionalTransport) transport).getInputStream(false);
					os.write(new byte[] { });
					os.flush();
					
					if (is != null) {
						
						byte[] buf = new byte[128];
						int s = is.read(buf);
						System.out.print("" + s + " = ");
		    			for (int x = 0; x < s; x++) {
		    				System.out.print(Integer.toHexString((buf[x] & 0xFF) + 256).substring(1) + " ");
		    			}
		    			System.out.println();
						// The handshake needs a reply of at least 3 bytes whose first byte is
						// 0xa0; anything else aborts with a connection error.
						if (s < 3 || (buf[0] & 0xFF) != 0xa0) {
							throw new IOException("Connection error");
						}
						
					}
				
					// Spool files are indexed by page, so each copy reuses and then deletes the
					// same file names.
					File[] spool = new File[pages.size()];
					
					Paper size = (Paper) getCurrentContext().getPaperOption().getValue();
					PrintoutMode colors = (PrintoutMode) getCurrentContext().getOption("printoutmode").getValue();
					
					for (int n = 0; n < copies; n++) {

						if (job.isCancelled()) {
							break;
						}
						
						for (int i = 0; i < pages.size(); i++) {
							
							if (job.isCancelled()) {
								break;
							}
						
							File dir = StorageUtils.getTempFolder(context, true, false);
							spool[i] = new File(dir, "printservice_" + String.valueOf(i) + ".tmp");

							job.onPageSending(i);

							Page page = pages.elementAt(i);
							
							Canvas canvas = new Canvas(buffer);
							Paint paint = new Paint();
							paint.setFilterBitmap(true);
							paint.setDither(false);

							// y advances only after a band is drawn, so a band that hits
							// OutOfMemoryError is fetched again at the same row with half the
							// height.
							for (int y = 0; y < height;) {
								
								int bandHeight = height - y;
								if (bandHeight > maxBandHeight) {
									bandHeight = maxBandHeight;
								}
								
								if (bitmapBand != null) {
									bitmapBand.recycle();
									MemoryUtil.collectGarbage();
									bitmapBand = null;
								}
								try {
									// Source rows are offset by the top and left margins, while
									// the band is drawn at row y of the margin-free buffer.
									bitmapBand = page.getBitmapFragment(new Rect(
											marginLeft, 
											marginTop + y, 
											marginLeft + width,
											marginTop + y + bandHeight));
								} catch (OutOfMemoryError e) {
									// retry the band with half the height
									MemoryUtil.collectGarbage();
									maxBandHeight = maxBandHeight / 2;
									if (maxBandHeight < 4) {
										// Once the band height drops below 4, the page is
										// abandoned and the outer catch reports the failure.
										throw new Exception(context.getString(Strings.error_oom));
									}
									continue;
								}
								
								canvas.drawBitmap(bitmapBand,
										null,
										new Rect(0, y, width, y + bandHeight),
										paint);
								y += bandHeight;

							}

							FileOutputStream out = new FileOutputStream(spool[i]);
							// The whole page is written as a JPEG at quality 95. The spool file's
							// length is only logged.
							buffer.compress(Bitmap.CompressFormat.JPEG, 95, out);
							out.close();
							long l = spool[i].length();
							System.out.println("!== " + l);

							// This loop polls the printer before sending data. A reply of at least
							// 3 bytes starting with 0x90 proceeds. A first byte of 0xc7 waits 2
							// seconds and polls again. Any other reply throws.
							while (true) {
								
								os.write(new byte[] { });
								os.flush();
								if (is == null) {
									break;
								}

				    			byte[] buf = new byte[128];
								int s = is.read(buf);
				    			System.out.print("" + s + " = ");
				    			for (int x = 0; x < s; x++) {
				    				System.out.print(Integer.toHexString((buf[x] & 0xFF) + 256).substring(1) + " ");
				    			}
				    			System.out.println();
								if (s >= 3 && (buf[0] & 0xFF) == 0x90) {
									break;
								}
								if ((buf[0] & 0xFF )!= 0xc7) {
									throw new IOException("Connection error");
								}
								Thread.sleep(2000);
							}
							
							byte[] data = new byte[32768];
							
							File file = spool[i];
							FileInputStream fis = new FileInputStream(file);
							int read = 0;
							while ((read = fis.read(data)) != -1) {
								// Each chunk of up to 32768 bytes gets a 6-byte header: 0x02, the
								// big-endian length read+6, then 0x48 and read+3. For a full chunk
								// these are 0x80 0x06 and 0x80 0x03.
								byte[] codeC = new byte[6];
								codeC[0] = 0x02;
								codeC[1] = (byte) ((read + 6) >> 8 & 0xFF);
								codeC[2] = (byte) ((read + 6) & 0xFF);
								codeC[3] = 0x48;	
								codeC[4] = (byte) ((read + 3) >> 8 & 0xFF);
								codeC[5] = (byte) ((read + 3) & 0xFF);
								os.write(codeC);
								os.write(data, 0, read);
								os.flush();
								if (is != null) {
					    			byte[] buf = new byte[128];
									int s = is.read(buf);
					    			System.out.print("" + s + " = ");
					    			for (int x = 0; x < s; x++) {
					    				System.out.print(Integer.toHexString((buf[x] & 0xFF) + 256).substring(1) + " ");
					    			}
					    			System.out.println();
									// Each chunk must be acknowledged with a reply of at least 3
									// bytes starting with 0x90 before the next chunk is read.
									if (s < 3 || (buf[0] & 0xFF) != 0x90) {
										throw new IOException("Connection error");
									}
								}
							}
							fis.close();

							os.write(new byte[] { });
							os.flush();
							if (is != null) {
				    			byte[] buf = new byte[128];
								int s = is.read(buf);
				    			System.out.print("" + s + " = ");
				    			for (int x = 0; x < s; x++) {
				    				System.out.print(Integer.toHexString((buf[x] & 0xFF) + 256).substring(1) + " ");
				    			}
				    			System.out.println();
								// After the last chunk, two more exchanges must each return 0xa0
								// before the page counts as printed. The spool file is deleted
								// between them.
								if (s < 3 || (buf[0] & 0xFF) != 0xa0) {
									throw new IOException("Connection error");
								}
							}
							
							spool[i].delete();

							os.write(new byte[] { });
							os.flush();
							if (is != null) {
				    			byte[] buf = new byte[128];
								int s = is.read(buf);
				    			System.out.print("" + s + " = ");
				    			for (int x = 0; x < s; x++) {
				    				System.out.print(Integer.toHexString((buf[x] & 0xFF) + 256).substring(1) + " ");
				    			}
				    			System.out.println();
								if (s < 3 || (buf[0] & 0xFF) != 0xa0) {
									throw new IOException("Connection error");
								}
							}
							
							// This counts pages across all copies, so with two copies of three
							// pages it reaches 6.
							pagesPrinted++;
							
						}
						
					}

					try {
						String message = transport.finishJob();
						if (message != null) {
							result = Result.PRINTING_ERROR;
							ResultType ert = ResultType.ERROR_TRANSPORT;
							ert.setMessage(message);
							result.setType(ert);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// indexOf(...) > 0 matches only when the HTTP code is not at the very
						// start of the message. A 426 on an insecure HttpTransport switches it to
						// secure and resends every page. A 401 becomes an unauthorized error, and
						// any other exception goes to the outer catch.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isSecure()) {
							// switch the transport and send the job again
							((HttpTransport) transport).setSecure(true);
							retry = true;
						} else if (message != null && message.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType ert = ResultType.ERROR_UNAUTHORIZED;
							ert.setMessage(e.getMessage());
							result.setType(ert);
						} else {
							throw e;
						}
					} finally {
						// This runs even on a retry. A failure to close overrides any earlier
						// result with an internal error.
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType ert = ResultType.ERROR_INTERNAL;
							ert.setMessage(e.getMessage());
							result.setType(ert);
						}
					}
					
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType ert = ResultType.ERROR_INTERNAL;
			// Connection-style messages are mapped to the unreachable-printer error. Every other
			// exception, including the out-of-memory abort, stays an internal error.
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out")
					|| message.contains("Host is down"))) {
				ert = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			ert.setMessage(e.getMessage());
			result.setType(ert);
			PrintersManager.logException(e);
		} finally {
			// The buffer is recycled on every path. The last band bitmap is not released here.
			if (buffer != null) {
				buffer.recycle();
			}
		}
		
		// Cancellation takes precedence over any success or error computed above. pagesPrinted
		// still reports how many pages were fully sent.
		if (job.isCancelled()) {
			result = Result.CANCEL;
		}
		
		job.onFinished(result, pages.size(), pagesPrinted);
		
		return true;
		
	}
	
}

/*
 * Prints pages on a dot-matrix raster printer by drawing each page into a bitmap band, dithering
 * it to black and white, and sending escape-coded dot rows over the transport. The constructor
 * registers paper and printout-mode options. print runs the base checks, then print2 does the
 * work. print2 gets its band bitmap, pixel buffer and page metrics from createPageBitmap, and
 * reports start, progress and the final result through the PrintJob callbacks. If an HTTP 426
 * reply comes back on a non-secure HttpTransport, the transport is switched to secure and the
 * whole job is sent again.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.Page;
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

/**
 * Driver that sends pages as monochrome raster graphics commands
 *
 */

public class DriverOKI extends Driver {
	
	public DriverOKI(String printerParameters, String printerName,
			Transport transport, Context context) {
		super(printerParameters, printerName, transport, context);
		
		// Paper sizes are in points (1/72 inch). Each image area is inset 18 points on the left,
		// right and bottom and 36 points at the top, so letter's printable area runs from 18 to
		// 594 across and from 36 to 774 down.
		PrinterOption paper = new PrinterOption(context, "paper", Resources.Strings.parameter_paper, true);
		Paper letter = new Paper(context, "letter", Resources.Strings.paper_letter, 612, 792, new Rect(18, 36, 612 - 18, 792 - 18), "");
		paper.addValue(letter);
		Paper a4 = new Paper(context, "a4", Resources.Strings.paper_a4, 595, 842, new Rect(18, 36, 595 - 18, 842 - 18), "");
		paper.addValue(a4);
		Paper photo = new Paper(context, "photo", Resources.Strings.paper_photo, 288, 432, new Rect(18, 36, 288 - 18, 432 - 18), "");
		paper.addValue(photo);
		paper.sortValues();
		Paper paperDefault = selectPaper(a4, letter);
		paper.setDefaultValue(paperDefault);
		// A failure to set the value is reported but does not stop the driver being built.
		try {
			paper.setValue(paperDefault, false);
		} catch (Exception e) {
			PrintersManager.reportException(e);
		}
		applyOption(paper);
		
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", Resources.Strings.parameter_printoutmode, false);
		printoutmode.addValue(new PrintoutMode(context, "draft", Resources.Strings.printoutmode_draft, "60x72", ""));
		printoutmode.addValue(new PrintoutMode(context, "normal", Resources.Strings.printoutmode_normal, "120x72", ""));
		printoutmode.addValue(new PrintoutMode(context, "high", Resources.Strings.printoutmode_high, "240x144", ""));
		// The "normal" key is found by scanning the list, so it becomes both the default and the
		// current value.
		for (ParameterValue value : printoutmode.getValuesList()) {
			if (value.getKey().equals("normal")) {
				printoutmode.setDefaultValue(value);
				try {
					printoutmode.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportException(e);
				}
			}
		}
        applyOption(printoutmode);
		
	}
 
	/**
	 * print2 runs only if the base class accepts the job. The return is true even if sending
	 * fails, because print2 reports failures through printJob.finish.
	 */
	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		if (!super.print(pages, copies, printJob)) {
			return false;
		}
		print2(pages, copies, printJob);
		return true;
	}
	
	/**
	 * Formats and send data to printer
	 * 
	 * @param pages Vector of pages to be printed
	 * @param copies number of copies to be printed
	 * @param printJob instance of class which implements PrintJob interface (is used for callbacks)
	 */
	public void print2(Vector<Page> pages, int copies, PrintJob printJob) {
		Result result = Result.OK;
		printJob.start();
		// Without a printer name the job ends at once with zero pages sent, or as CANCEL if it was
		// cancelled.
		if (printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
			printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
			return;
		}
		Bitmap bitmap = null;
		int[] pixels = null;
		int pageNum = 0;
		try {

			// Halve the resolution until it is at most 600 dpi
			int dpiX = getCurrentContext().getResolutionX();
			int dpiY = getCurrentContext().getResolutionY();
			// Both axes are halved together so their ratio stays the same. For example 1200x1200
			// becomes 600x600, while every printout mode here (at most 240x144) is left as it is.
			while (dpiX > 600 || dpiY > 600) {
				dpiX /= 2;
				dpiY /= 2;
			}
			
			// The metrics array has a fixed order (band height, left, right, bottom and top
			// margins, width, height), and the lines below read it by index.
			Pair<int[], Pair<Bitmap, int[]>> data = createPageBitmap(dpiX, dpiY);
			int[] pageMetrics = data.first;
			int pageSize = pageMetrics[0];
			int leftMarginPixels = pageMetrics[1];
			int rightMarginPixels = pageMetrics[2];
			int bottomMarginPixels = pageMetrics[3];
			int topMarginPixels = pageMetrics[4];
			int widthPixels = pageMetrics[5];
			int heightPixels = pageMetrics[6];
			bitmap = (Bitmap)data.second.first;
			pixels = (int[])data.second.second;
			
			MemoryUtil.collectGarbage();
			// A null bitmap means no band height fitted in memory, so nothing is sent.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				ResultType type = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(type);
			}
			if (result == Result.OK) {
				printJob.startSending();
				if (transport instanceof HttpTransport) {
					((HttpTransport)transport).setCredentials(login, password);
				}
			}
			// This normally runs once. It repeats only when a 426 reply has turned on the secure
			// transport, because result is still OK and no break was reached.
			for (; result == Result.OK; ) {
				OutputStream os = transport.getOutputStream(false);
				try {
				for (int copy = 0; copy < copies; copy++) {
					if (printJob.isCancelled()) {
						break;
					}
					for (int i = 0; i < pages.size(); i++) {
						if (printJob.isCancelled()) {
							break;
						}
						PrintoutMode printoutMode = (PrintoutMode)getCurrentContext().getOption("printoutmode").getValue();
						// The density value is also the graphics command code sent with each dot
						// row: 75 for draft, 76 for normal, 90 for high. The value 90 also selects
						// the interleaved row layout below.
						int density = "draft".equals(printoutMode.getKey()) ? 75 : 76;
						if ("high".equals(printoutMode.getKey())) {
							density = 90;
						}
						
						// Reset printer
						os.write(new byte[] { 0x1b, '@', 0x18 });
						
						// ESC U, switched on only in high mode
						os.write(new byte[] { 0x1b, 'U', (byte) (density == 90 ? 1 : 0)});
						os.flush();
						printJob.startPage(i);
						Picture picture = pages.elementAt(i).getPicture();
						boolean landscape = false;
						
						// A page wider than it is tall is rotated by 270 degrees, so the bitmap
						// rows run along the picture's width.
						if (picture.getWidth() > picture.getHeight()) {
							landscape = true;
						}
						int bitmapPitch = bitmap.getWidth();
						printJob.pageProgress(i, 0);
						// The page is drawn in bands of pageSize rows into the same bitmap. Each
						// band clears to white, clips to its rows and draws the whole picture
						// shifted by bandTop. For example, heightPixels 1500 with pageSize 1024
						// gives bands of 1024 and 476 rows.
						for (int bandTop = 0; bandTop < heightPixels; ) {
							// A new canvas for each band stops the rotate and translate calls from
							// building up.
							Canvas canvas = new PictureCanvas(bitmap);
							if (landscape) {
								canvas.rotate(270f, 0 ,0);
								canvas.translate(-heightPixels, 0);
							}
							if (landscape) {
								canvas.translate(bandTop, 0);
							} else {
								canvas.translate(0, -bandTop);
							}
							int bandHeight = (heightPixels - bandTop > pageSize) ? pageSize : heightPixels - bandTop;
							canvas.drawColor(Color.WHITE);
							if (landscape) {
								canvas.clipRect(new Rect(heightPixels - bandTop, 0, heightPixels - (bandTop + bandHeight), widthPixels));
							} else {
								canvas.clipRect(new Rect(0, bandTop, widthPixels, bandTop + bandHeight));
							}
							if (landscape) {
								// The target rectangle is enlarged by the margins so the
								// full-paper picture lands with its image area at the bitmap
								// origin.
								canvas.drawPicture(picture, new Rect(-topMarginPixels, -leftMarginPixels, heightPixels + bottomMarginPixels, widthPixels + rightMarginPixels));
							} else {
								canvas.drawPicture(picture, new Rect(-leftMarginPixels, -topMarginPixels, widthPixels + rightMarginPixels, heightPixels + bottomMarginPixels));
							}
							// Rows are handled in chunks of at most 128, because the pixel buffer
							// holds 128 rows plus one error row. Since 128 is a multiple of 16,
							// the 16-row groups sent below never straddle two chunks.
							for (int yStart = 0; yStart < bandHeight; ) {
								
								// Dither and get colors, at most 128 rows at a time
								int height = (yStart + 128 > bandHeight) ? bandHeight - yStart : 128;
								
								// The stride is the bitmap width, which createPageBitmap sets to
								// widthPixels, so x + y * widthPixels indexes the buffer
								// correctly.
								bitmap.getPixels(pixels, 0, bitmapPitch, 0, yStart, bitmapPitch, height);
								int[] errors = new int[3];
								// the row after the 128 pixel rows keeps the dithering errors
								int errorRowPosition = widthPixels * 128;
								// Each byte holds 8 vertical dots of one column. The first and
								// second halves, widthPixels bytes each, are the two dot lines
								// that make up a 16-row group.
								byte[] byteArray = new byte[widthPixels * 2];
								for (int y = 0; y < height; y++) {
									int startCheckPixelPosition = errorRowPosition - 1;
									int endCheckPixelPosition = errorRowPosition + 1;
									
									int dataOffset = 0;
									// In high mode odd rows go to the second half, so both halves
									// interleave. In the other modes rows 8 to 15 of each group go
									// to the second half.
									if (density == 90) {
										if (y % 2 == 1) {
											dataOffset = widthPixels;
										}
									} else {
										if (y % 16 > 7) {
											dataOffset = widthPixels;
										}
									}
									
									// The topmost row of a byte sets its highest bit. For example,
									// normal mode row 10 goes to the second half as bit 0x20,
									// while in high mode rows 14 and 15 both set bit 0x01.
									int bitPosition = 1 << (7 - ((density == 90) ? (y % 16) / 2 : (y % 8)));
									int checkPixelsPosition = errorRowPosition;
									for (int x = 0; x < widthPixels; x++, checkPixelsPosition++, startCheckPixelPosition++, endCheckPixelPosition++) {
										
										// Convert color to monochrome
										int mono = (pixels[x + y * widthPixels] & 0xff) * 114 + ((pixels[x + y * widthPixels] >> 8) & 0xff) * 587 + ((pixels[x + y * widthPixels] >> 16) & 0xff) * 299;
										
										// Dither
										int kernelTotal = errors[0] + pixels[checkPixelsPosition] * 5;
										if (x + 1 < widthPixels) {
											kernelTotal += pixels[endCheckPixelPosition] * 3;
										} 
										if (x - 1 >= 0) {
											kernelTotal += pixels[startCheckPixelPosition] * 7;
										}
										int gray = mono + (kernelTotal / 16);
										gray = gray < 0 ? 0 : gray;
										gray = gray > 255 * 1000 ? 255 * 1000 : gray;
										// The threshold is the midpoint. A value of 128000 prints
										// white and leaves an error of -127000, which pushes the
										// neighbours toward black.
										if (gray < 128000) {
											byteArray[x + dataOffset] |= (byte) (bitPosition);
											pixels[x + y * widthPixels] = 0xff << 24;
										} else {
											gray = gray - 255 * 1000;
											pixels[x + y * widthPixels] = 0xffffffff;
										}
										errors[0] = pixels[checkPixelsPosition];
										pixels[checkPixelsPosition] = gray;  
									}
									
									// Send line to printer
									if (y % 16 == 15 || y == height - 1) {
										// start and end are the lengths up to the last column with
										// dots in each half, so blank columns on the right are not
										// sent. If only columns 0 to 99 have dots, start is 100.
										int start = widthPixels;
										for (; start > 0; start--) {
											if (byteArray[start - 1] != 0) {
												break;
											}
										}
										int end = widthPixels;
										for (; end > 0; end--) {
											if (byteArray[end + widthPixels - 1] != 0) {
												break;
											}
										}
										
										// Outside high mode both halves are sent with the same
										// length, the larger of the two.
										if (density != 90) {
											int tmp = start > end ? start : end;
											start = end = tmp;
										}
										
										// A blank group feeds 32 in one step, or 16 in high mode,
										// which equals the 16+16 or 1+15 used when the lines are
										// printed. Blank and printed groups therefore advance the
										// paper by the same amount.
										if (start <= 0 && end <= 0) {
											// Line feed 
											os.write(new byte[] { 0x1B, '%', '9', (byte) (density != 90 ? 32 : 16), (byte) '\n' });
										} else {
											if (start > 0) {
												// Line of dots
												os.write(new byte[] { 0x1B, (byte) density, (byte) (start % 256), (byte) (start / 256)});
												os.write(byteArray, 0, start);
												os.write('\r');
											}
											// Line feed 
											os.write(new byte[] { 0x1B, '%', '9', (byte) (density != 90 ? 16 : 1), (byte) '\n' });
											if (end > 0) {
												// Line of dots
												os.write(new byte[] { 0x1B, (byte) density, (byte) (end % 256), (byte) (end / 256)});
												os.write(byteArray, widthPixels, end);
												os.write('\r');
											}
											// Line feed 
											os.write(new byte[] { 0x1B, '%', '9', (byte) (density != 90 ? 16 : 15), (byte) '\n' });
										}
										// The bits were set with OR, so each group needs a fresh
										// zeroed buffer.
										byteArray = new byte[widthPixels * 2];
									}
								}
								yStart += height;
								// For example, with bandTop 1024, yStart 128 and height 1500, the
								// progress is 76 percent.
								printJob.pageProgress(i, ((bandTop + yStart) * 100 / heightPixels));
							}
							bandTop += bandHeight;
						}
						// A form feed ends the page. pageNum counts pages fully sent across all
						// copies.
						os.write('\f');
						os.flush();
						pageNum++;
					}
				}

				os.flush();
				} catch (Exception sendError) {
					try {
						os.close();
					} catch (Exception closeError) {
						// the send error is the one reported
					}
					throw sendError;
				}
				// Transport errors found after sending are handled here. A 401 reply stops the job
				// as unauthorized, and a 426 reply on a non-secure transport leads to another pass
				// of the loop. Any other exception goes to the outer catch.
				try {
					String error = transport.getErrorMessage();
					if (error != null) {
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_TRANSPORT;
						type.setMessage(error);
						result.setType(type);
					}
					break;
				} catch (Exception e) {
					String message = e.getMessage();
					if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport)transport).isSecure()) {
						// retry the whole job with the upgraded transport
						((HttpTransport)transport).setSecure(true);
					} else if (message != null && message.indexOf("HTTP error 401") > 0) {
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_UNAUTHORIZED;
						type.setMessage(e.getMessage());
						result.setType(type);
						break;
					} else {
						throw e;
					}
				} finally {
					// Each attempt's stream is closed. A failure to close marks an internal error,
					// which also ends the retry loop.
					try {
						os.close();
					} catch (Exception e) {
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_INTERNAL;
						type.setMessage(e.getMessage());
						result.setType(type);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection failures are recognised by their message text and reported as the printer
			// being off or unreachable.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				// printer is OFF or not on network
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			
			PrintersManager.reportException(e);
		}
		finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Cancellation takes precedence over any other result.
		printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), pageNum);
	}
	
	/**
	 * The method tries band heights of 1024, 512 and so on down to 8. It returns the first height
	 * whose bitmap and probe allocation both succeed. If none succeeds, the height is 4 and the
	 * bitmap is null.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> createPageBitmap(int dpiX, int dpiY) {
		int pageSize = 1024; // band height in rows, halved while memory is short
		Bitmap bitmap = null; 
		int[] pixels = null;
		boolean cleanupDone = false;
		int leftMarginPixels = 0;
		int rightMarginPixels = 0;
		int bottomMarginPixels = 0;
		int topMarginPixels = 0;
		int widthPixels = 0;
		int heightPixels = 0;
		for (; pageSize > 4; pageSize /= 2) {
			MemoryUtil.collectGarbage();
			try {
				// Points are converted to pixels as points * dpi / 72. For A4 in normal mode
				// (120x72), each side margin is 30 pixels, the width is 991 - 60 = 931 and the
				// height is 842 - 36 - 18 = 788.
				leftMarginPixels = getCurrentContext().getImageArea().left * dpiX / 72;
				rightMarginPixels = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) * dpiX / 72;
				bottomMarginPixels = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) * dpiY / 72;
				topMarginPixels = getCurrentContext().getImageArea().top * dpiY / 72;
				widthPixels = getCurrentContext().getPaperWidth() * dpiX / 72 - leftMarginPixels - rightMarginPixels;
				heightPixels = getCurrentContext().getPaperHeight() * dpiY / 72 - bottomMarginPixels - topMarginPixels;
				// At 4 bytes per pixel the band must stay under 16 MiB. A width of 931 at 1024
				// rows needs about 3.8 MB and is accepted. A width of 4658 (A4 at 600 dpi) needs
				// about 19 MB, so the next pass tries 512 rows.
				if (widthPixels * 4 * pageSize >= 16777216) {
					// bitmap would be too large, try a smaller band
					continue;
				}
				bitmap = Bitmap.createBitmap(widthPixels, pageSize, Bitmap.Config.ARGB_8888);
				if (bitmap != null) {
					// 128 rows of pixels plus one row of dithering errors
					pixels = new int[widthPixels * 129];
					// A 1024x256 probe bitmap checks that about 1 MiB is still free beyond the
					// band. Only then is the band height accepted.
					Bitmap checkSecondBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (checkSecondBitmap != null) {
						checkSecondBitmap.recycle();
						break;
					}
				}
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				} else {
					if (!cleanupDone) {
						if (pageSize < 256) {
							MemoryUtil.freeMemory();
							cleanupDone = true;
						}
					}
				}
			}
		}
		return Pair.create(new int[] {pageSize, leftMarginPixels, rightMarginPixels, bottomMarginPixels, topMarginPixels, widthPixels, heightPixels}, Pair.create(bitmap, pixels));
	}

}

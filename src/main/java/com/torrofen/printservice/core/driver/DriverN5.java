/*
 * Prints pages on an N5 printer as 1-bit raster rows sent through the driver's transport. The
 * overridden checkLicense is the entry point: it asks PrinterStatusQuery whether the printer is
 * ready, then uses the pattern field to choose between dithering the real pages and sending fixed
 * test bitmaps. Both print paths call the base checkLicense first, open one output stream per
 * page, and report progress and the final OperationStage through the PrintListener. The dithering
 * path sizes a strip bitmap to the memory available and renders each page band by band. It
 * diffuses the grey error across rows, and can resend the whole job after upgrading an
 * HttpTransport2 on an HTTP 426 message.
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
import com.torrofen.printservice.StringIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.DebugUtils;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryHelper;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import n5.printer.sdk.status.PrinterState;
import n5.output.PrinterStatusQuery;

public class DriverN5 extends PrinterDriver {

	enum TestPattern {
		DIAGONAL,
		TWO_BUFFERS,
		STRIPES,
		VERT_HALF,
		LT_IMAGE_PRTGRAPHIC
	}
	/**
	 * Read by checkLicense on every print call; with this initial value, the real pages are
	 * printed by printImageGraphic.
	 */
	TestPattern pattern = TestPattern.LT_IMAGE_PRTGRAPHIC;

	public DriverN5(String url, String name, Transport transport, Context context) {
		super(url, name, transport, context);

		// Sizes are in points at 72 per inch, so 216 is 3 inches; the print code converts them to
		// pixels as points × resolution / 72. The trailing "99" is later parsed as the number of
		// bytes per raster row.
		ListParameter paper = new ListParameter(context, "paper", StringIds.parameter_paper, true);
		paper.addValue(new PaperSizeParameter(context, "3x3in", StringIds.paper_3x3, 216, 216, new Rect(0, 0, 216, 216), "99"));
		paper.addValue(new PaperSizeParameter(context, "3x4in", StringIds.paper_3x4, 216, 288, new Rect(0, 0, 216, 288), "99"));
		paper.addValue(new PaperSizeParameter(context, "3x6in", StringIds.paper_3x6, 216, 432, new Rect(0, 0, 216, 432), "99"));
		paper.sortValues();
		// After sorting, the first entry becomes the default; the two-argument setValue can throw,
		// so its failure is only printed.
		paper.setValue(paper.getValuesList().get(0));
		try {
			paper.setValue(paper.getValuesList().get(0), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		applyParameters(paper);

		ListParameter printoutMode = new ListParameter(context, "printoutmode", StringIds.parameter_printoutmode, false);
		printoutMode.addValue(new PrintoutModeParameter(context, "normal", StringIds.printoutmode_normal, "192x192"));
		for (Parameter parameter : printoutMode.getValuesList()) {
			if (parameter.getId().equals("normal")) {
				printoutMode.setValue(parameter);
				try {
					printoutMode.setValue(parameter, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutMode);

	}

	/**
	 * Sends one fixed bitmap per page and copy instead of the page content; it returns true only
	 * if the stage is still OK at the end.
	 */
	private boolean printTestPattern(Vector<Page> pages, int copies, PrintListener listener) {
		if (!super.checkLicense(pages, copies, listener)) {
			return false;
		}
		OperationStage stage = OperationStage.OK;
		listener.start();
		int hr = getParameters().getHResolution();
		int vr = getParameters().getVResolution();
		// Both axes are halved together until neither exceeds 600, e.g. 2400×1200 becomes
		// 1200×600, then 600×300.
		while (hr > 600 || vr > 600) {
			hr /= 2;
			vr /= 2;
		}
		int pp_width = getParameters().getPaperWidth() * hr / 72;
		int pp_height = getParameters().getPaperHeight() * vr / 72 - 0 - 0;
		DebugUtils.log("TAG", "!!! DriverN5: pp_height " + pp_height);
		listener.startingPrintJob();
		try {
			for (int copy = 0; copy < copies; copy++) {
				if (listener.needCancel()) {
					break;
				}
				for (int pagen = 0; (pagen < pages.size()) && (!listener.needCancel()); pagen++) {
					MemoryHelper.releaseMemory();
					listener.preparePage(pagen);
					Page page = pages.elementAt(pagen);
					listener.sendingPage(pagen, 0);
					File file = null;
					String fileName = DebugUtils.getDumpFileName();
					if (fileName != null) {
						file = new File(fileName);
					}
					// Progress jumps to 100 before the buffer is built and written.
					listener.sendingPage(pagen, 100);
					OutputStream os = transport.getOutputStream(false);
					int xpage_w;
					int xpage_h;
					byte data[];
					// the pattern loops below count with the page index
					switch (pattern) {
						case DIAGONAL: {
							xpage_w = 576;
							xpage_h = 255;
							// 576 × 255 / 8 = 18360 bytes; the step b = 255 / 576 ≈ 0.443, so y
							// reaches about 254.6 at x = 575 and stays inside the 255 rows.
							int len = xpage_w * xpage_h / 8;
							data = new byte[len];
							float a = 255*1.0F;
							float b = a / xpage_w;
							float x = 0;
							float y = 0;
							for (pagen = 0; pagen < xpage_w; pagen++) {
								DebugUtils.MonoBuffer.setPixel(data, (int) x, (int) y, (byte)1);
								x += 1;
								y += b;
							}
							break;
						}
						case VERT_HALF: {
							xpage_w = 576;
							xpage_h = 1152;
							int len = xpage_w * xpage_h / 8;
							data = new byte[len];
							// 72 bytes per row
							int SZ = 72;
							// Each of the 1152 rows starts at x × 72; bytes 0–35 get 0xff and
							// bytes 36–71 get 0, filling the left half.
							for (pagen = 0; pagen < SZ; pagen++) {
								for (int x = 0; x < xpage_h; x++) {
									data[x * xpage_w / 8 + pagen] = pagen < SZ / 2 ? (byte)0xff : 0;
								}
							}
							break;
						}
						case TWO_BUFFERS: {
							xpage_w = 576;
							xpage_h = 576;
							// 72 bytes per row
							int len = xpage_w * xpage_h / 8;
							data = new byte[len];
							// Sets the two outermost rows and columns on every side, drawing a
							// 2-pixel frame around the 576×576 square.
							for (pagen = 0; pagen < xpage_w; pagen++) {
								DebugUtils.MonoBuffer.setPixel(data, pagen, 0,(byte) 1);
								DebugUtils.MonoBuffer.setPixel(data, pagen, 1,(byte) 1);
								DebugUtils.MonoBuffer.setPixel(data, pagen, xpage_w-1, (byte)1);
								DebugUtils.MonoBuffer.setPixel(data, pagen, xpage_w-1-1, (byte)1);
								DebugUtils.MonoBuffer.setPixel(data, 0, pagen, (byte)1);
								DebugUtils.MonoBuffer.setPixel(data, 1, pagen, (byte)1);
								DebugUtils.MonoBuffer.setPixel(data, xpage_w-1,pagen, (byte)1);
								DebugUtils.MonoBuffer.setPixel(data, xpage_w-1-1,pagen, (byte)1);
							}
							break;
						}
						case STRIPES: {
							xpage_w = 576;
							xpage_h = 1152;
							int len = xpage_w * xpage_h / 8;
							data = new byte[len];
							int pattern = 0xF0;
							// Every byte gets 0xF0, so all rows are identical and each 8-pixel
							// group has four set and four clear bits, giving vertical stripes.
							for (pagen = 0; pagen < len; pagen++) {
								data[pagen] = (byte) pattern;
							}
							break;
						}
					default: {
						xpage_w = 576;
						xpage_h = 255;
						data = null;
						break;
					}
					}
					DebugUtils.log("TAG", "!!! DriverN5: xpage w = " + xpage_w + ", height = " + xpage_h);
					DebugUtils.log("TAG", "!!! DriverN5: end filling buffer " + data.length);;
					os.write(data);
					DebugUtils.log("TAG", "!!! DriverN5: end data write");
					os.flush();
					os.close();
				} // end pagn
			}
		} catch (OutOfMemoryError e) {
			// Only this error changes the stage; exceptions caught below are logged, and the job
			// still finishes with OK unless it was cancelled.
			DebugUtils.log("TAG", "!!! DriverN5: OutOfMemoryError");
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			PrintResult errorResult = PrintResult.ERROR_EXCEPTION;
			errorResult.setMessage(e.getMessage());
			stage.setResult(errorResult);
		} catch (Exception e) {
			e.printStackTrace();
			DebugUtils.log("TAG", "!!! DriverN5: some exception" + e.getMessage());
		}
		finally {
			PrinterState.reset();
		}
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), 0);
		return stage == OperationStage.OK;
	}
	/**
	 * Dithers each page to one bit per pixel and streams the packed rows. It returns false only
	 * when the base checkLicense refuses or on HTTP 401; every other outcome goes through
	 * listener.finish and returns true.
	 */
	private boolean printImageGraphic(Vector<Page> pages, int copies, PrintListener listener) {
		if (!super.checkLicense(pages, copies, listener)) {
			return false;
		}
		OperationStage stage = OperationStage.OK;
		listener.start();

		int printedPages = 0;
		Bitmap bmp = null;
		try {
			int hr = getParameters().getHResolution();
			int vr = getParameters().getVResolution();
			// For example, 216 points at 192 dpi gives 216 × 192 / 72 = 576 pixels.
			int pp_width = getParameters().getPaperWidth() * hr / 72;
			int pp_height = getParameters().getPaperHeight() * vr / 72 - 0 - 0;

			// halve the strip height until the strip bitmap and the line buffer fit into memory
			int strip_h = 1024;
			int[] srcline = null;
			while (strip_h > 4) {
				try {
					MemoryHelper.releaseMemory();

					pp_width = getParameters().getPaperWidth() * hr / 72 + 0 + 0;
					pp_height = getParameters().getPaperHeight() * vr / 72 + 0 + 0;

					// Keeps one ARGB_8888 strip under 16,777,216 bytes at 4 bytes per pixel. A
					// width of 576 gives 576 × 4 × 1024 = 2,359,296 and passes at once; a width of
					// 5000 needs strip_h halved to 512 (10,240,000).
					if (pp_width * 4 * strip_h < 16777216) {
						bmp = Bitmap.createBitmap(pp_width, strip_h, Bitmap.Config.ARGB_8888);
						if (bmp != null) {
							// Holds 128 rows of pixels plus row 128, which carries the diffusion
							// error.
							srcline = new int[pp_width * 129];
							// A spare 1024×256 bitmap is allocated and freed at once to confirm
							// memory remains after the strip and line buffer; only then does the
							// search stop.
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								probe = null;
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}
					srcline = null;
				}

				strip_h /= 2;
			}
			MemoryHelper.releaseMemory();
			// Every height from 1024 down to 8 failed, so the job ends before the printer is
			// contacted.
			if (bmp == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (stage == OperationStage.OK) {
				listener.startingPrintJob();
				// printing is repeated when the HTTP transport was switched after HTTP error 426
				while (stage == OperationStage.OK) {
					try {
					for (int copy = 0; (stage == OperationStage.OK) && (copy < copies) && (!listener.needCancel()); copy++) {
						for (int pg = 0; pg < pages.size(); pg++) {
							if (listener.needCancel()) {
								break;
							}

							OutputStream os = transport.getOutputStream(false);
							// Row length in bytes comes from the selected paper's params, "99" for
							// every size defined here, which caps a row at 792 pixels.
							int bandWidth = Integer.parseInt(((PaperSizeParameter)getParameters().getPaper().getValue()).params);

							listener.preparePage(pg);
							Page page = pages.elementAt(pg);
							listener.sendingPage(pg, 0);

							// band_y advances only after a band is sent. If fetching a band runs
							// out of memory, the same band is retried with half the strip height;
							// below 4, the job fails with the localized out-of-memory message.
							for (int band_y = 0; band_y<pp_height && !listener.needCancel(); ) {
								int h = pp_height - band_y;
								if (h > strip_h) {
									h = strip_h;
								}
								// Frees the previous band's bitmap, or on the first band the one
								// from the memory search, before rendering the next fragment.
								if (bmp != null) {
									bmp.recycle();
									bmp = null;
									MemoryHelper.releaseMemory();
								}
								try {
									bmp = page.getBitmapFragment(new Rect(0, band_y + 0, pp_width + 0, band_y + h));
									DebugUtils.log("TAG", "!!! DriverN5: pp_\u0446idth " + pp_width);
								} catch (OutOfMemoryError e) {
									MemoryHelper.releaseMemory();
									strip_h /= 2;
									if (strip_h < 4) {
										String m = context.getString(StringIds.error_oom);
										throw new Exception(m);
									} else {
										continue;
									}
								}
								// Pieces are at most 128 rows, the size of srcline's pixel area; a
								// 300-row band is split into 128, 128 and 44 rows.
								for(int xy = 0; xy < h; )
								{
									int pieceHeight = 128;
									if(xy + pieceHeight > h)
										pieceHeight = h - xy;
									bmp.getPixels(srcline, 0, bmp.getWidth(), 0, xy, bmp.getWidth(), pieceHeight);
									DebugUtils.log("TAG", "!!! DriverN5: xbmp w = " + bmp.getWidth());
									// init fs
									int[] fserr = new int[3];
									// the diffused errors are kept in row 128 of srcline
									int efend = pp_width * 128;
									int ef0 = 0;
									for(int erv = 0; erv < pieceHeight; erv++)
									{
										// k, ef1 and ef2 point at the error-row cells for this
										// column, its left neighbour and its right neighbour. That
										// row is never cleared, so the error carries across
										// pieces, bands and pages.
										int ef1 = efend - 1;
										int ef2 = efend + 1;
										byte line[] = new byte[bandWidth];
										int rgb;
										int outr;
										int bit = 0;
										for (int k = efend; (bit < pp_width) && (bit < bandWidth * 8); bit++, ef1++, k++, ef2++)
										{
											rgb = srcline[ef0 + bit];
											// Luminance is scaled by 1000 using weights 299, 587
											// and 114 for red, green and blue, so white is 255000
											// and black is 0.
											rgb = (((rgb & 0xFF) * 114 +(rgb >> 8 & 0xFF) * 587 + (rgb >> 16 & 0xFF) * 299));
											// Pulls error with weights over 16: srcline[k] and
											// srcline[ef2] still hold the previous row's error at
											// this and the next column (5 and 3), srcline[ef1]
											// holds this row's previous column (7), and fserr[0]
											// holds the previous row's previous column (1).
											int ef = fserr[0] + (5 * srcline[k]);
											if (bit + 1 < pp_width) {
												ef += (3 * srcline[ef2]) ;
											}
											if (bit - 1 >= 0) {
												ef += (7 * srcline[ef1]);
											}
											rgb += (ef / 16);
											if(rgb < 0)
												rgb = 0;
											if(rgb > 255000)
												rgb = 255000;
											// Below half of 255000 the dot prints. Grey 0x808080
											// gives 128000, so it stays white and leaves 128000 −
											// 255000 = −127000, which contributes about −55562
											// (7/16) to the next pixel.
											if(rgb < 128000) {
												outr = 1;
											}
											else {
												outr = 0;
												rgb -= 255000;
											}
											if(outr == 1)
												line[bit / 8] |= 1 << (7 - bit % 8);
											// The old value is saved before it is overwritten,
											// because the next column needs it as the previous
											// row's error.
											fserr[0] = srcline[k];
											srcline[k] = rgb;
										}
										// Only the bytes that hold pixels are written: 576 pixels
										// give 72 bytes, even though line has bandWidth bytes.
										os.write(line, 0, bit / 8 + (bit % 8 > 0 ? 1 : 0));
										ef0 += pp_width;
									}

									xy += pieceHeight;
									int lines = band_y + xy;
									// For a 768-row page, the first 128 rows report 12800 / 768 =
									// 16 percent.
									int progress = lines * 100 / pp_height;
									listener.sendingPage(pg, progress);

								}

								band_y += h;
							}// end h
							os.flush();
							os.close();
							printedPages++;
							page.release();
						} // end pages
					} // end copies
					} catch (Exception sendError) {
						// Send failures close the transport and go straight to the outer handler,
						// which does not test for HTTP 426 or 401; only exceptions from
						// getLastError below are tested for those.
						try {
							transport.close();
						} catch (Exception closeError) {
							// the send error is the one reported
						}
						throw sendError;
					}
					try {
						final String transport_error_msg = transport.getLastError();
						if (transport_error_msg != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult errorResult = PrintResult.ERROR_TRANSPORT;
							errorResult.setMessage(transport_error_msg);
							stage.setResult(errorResult);
						}
					} catch (Exception e) {
						DebugUtils.log("TAG", "!!! DriverN5: exception 1");
						e.printStackTrace();
						String m = e.getMessage();
						// indexOf must be above zero, so the status text has to follow at least
						// one character. The upgrade can happen only once, since isUpgraded is
						// then true. continue still runs the finally close before the job restarts
						// from the first copy without resetting printedPages.
						if ((m != null) && (m.indexOf("HTTP error 426")>0 && transport instanceof HttpTransport2) && !((HttpTransport2) transport).isUpgraded()) {
							((HttpTransport2) transport).setUpgraded(true);
							continue;
						} else {
							if ((m != null) && (m.indexOf("HTTP error 401")>0)) {
								stage = OperationStage.PRINTING_ERROR;
								PrintResult errorResult = PrintResult.ERROR_UNAUTHORIZED;
								errorResult.setMessage(e.getMessage());
								stage.setResult(errorResult);
								// Finishes the listener itself and returns false, skipping the
								// cancel check at the end.
								listener.finish(stage, pages.size(), printedPages);
								return false;
							} else {
								throw e;
							}
						}
					} finally {
						try {
							// A failed close after any pass turns the result into an internal
							// error, which also stops the retry loop.
							transport.close();
						} catch(Exception e) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult errorResult = PrintResult.ERROR_INTERNAL;
							errorResult.setMessage(e.getMessage());
							stage.setResult(errorResult);
						}
					}
					break;
				}
			}
		} catch(Exception e) {
			DebugUtils.log("TAG", "!!! DriverN5: exception 2");
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			String m = e.getMessage();
			PrintResult errorResult = PrintResult.ERROR_INTERNAL;
			// Connection failures recognised by message text are reported as the printer being off
			// the network; any other exception is an internal error.
			if ((m != null) && (m.contains("failed to connect") || m.contains("Connection timed out") || m.contains("Host is down"))) {
				errorResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errorResult.setMessage(e.getMessage());
			stage.setResult(errorResult);
			PrintersManager.reportError(e);
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
		}
		// A pending cancel overrides both success and error stages.
		if (listener.needCancel()) {
			stage = OperationStage.CANCEL;
		}
		listener.finish(stage, pages.size(), printedPages);
		return true;
	}

	/**
	 * Serves as the print entry point rather than a licence check of its own: it stops with
	 * ERROR_N5_PRINTER_NOT_READY when the printer is not ready, and otherwise returns the result
	 * of the print path chosen by pattern.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		if (!PrinterStatusQuery.isPrinterReady()) {
			OperationStage stage = OperationStage.PRINTING_ERROR;
			stage.setResult(PrintResult.ERROR_N5_PRINTER_NOT_READY);
			listener.finish(stage, pages.size(), 0);
			return false;
		}
		if (pattern == TestPattern.LT_IMAGE_PRTGRAPHIC) {
			return printImageGraphic(pages, copies, listener);
		}
		else {
			return printTestPattern(pages, copies, listener);
		}
	}
}

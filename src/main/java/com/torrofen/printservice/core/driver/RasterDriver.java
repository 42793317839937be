/*
 * Offers a raster driver with roll paper sizes and one printout mode, and prints pages as one-bit
 * rows. The constructor registers the paper and mode list parameters, whose selected values later
 * supply resolution, paper size and image area through getParameters(). checkLicense first defers
 * to the superclass and probes how tall a band bitmap can be allocated. For every copy and page it
 * then pulls band bitmaps from the Page, thresholds each row to black or white and writes it
 * between framing bytes. The outcome goes to the PrintListener rather than the return value.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class RasterDriver extends PrinterDriver {

	public RasterDriver(String model, String name, Transport transport, Context context) {
		super(model, name, transport, context);

		ListParameter tempParameter;
		PaperSizeParameter tempParameter2;
		
		// Sizes are in points, and each image area leaves 11 points at the left and right edges
		// and keeps the full paper height.
		tempParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		boolean is3x = name.toLowerCase().contains("".toLowerCase()) || name.toLowerCase().contains("".toLowerCase());
		if (is3x) {
			tempParameter2 = new PaperSizeParameter(context, "roll1", ResourceIds.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "");
			tempParameter.addOption(tempParameter2);
			tempParameter.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), ""));
			tempParameter.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), ""));
			tempParameter.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), ""));
			tempParameter.addOption(tempParameter2 = new PaperSizeParameter(context, "roll5", ResourceIds.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), ""));
		} else {
			tempParameter.addOption(tempParameter2 = new PaperSizeParameter(context, "roll1", ResourceIds.paper_2x3, 162, 230, new Rect(11, 0, 151, 230), ""));
			tempParameter.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_2x5, 162, 360, new Rect(11, 0, 151, 360), ""));
			tempParameter.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_2x7, 162, 504, new Rect(11, 0, 151, 504), ""));
			tempParameter.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_2x9, 162, 648, new Rect(11, 0, 151, 648), ""));
			tempParameter.addOption(tempParameter2 = new PaperSizeParameter(context, "roll5", ResourceIds.paper_2x11, 162, 792, new Rect(11, 0, 151, 792), ""));
		}
		// tempParameter2 last holds roll5 in both branches, so roll5 becomes the default and
		// current value.
		tempParameter.setDefaultValue(tempParameter2);
		// A failure to set the value is reported but does not stop construction, and the parameter
		// is still applied.
		try {
			tempParameter.setValue(tempParameter2, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(tempParameter);

		tempParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		PrintoutModeParameter printoutMode = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "", "");
		tempParameter.addOption(printoutMode);
		tempParameter.setDefaultValue(printoutMode);
		try {
			tempParameter.setValue(printoutMode, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(tempParameter);
	}
	
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener progress) {
		if (!super.checkLicense(pages, copies, progress)) return false;
		
		Bitmap band = null;
		OutputStream os;
		OperationStage stage = OperationStage.OK;
		int page_counter = 0;
		progress.start();
		try {
			int dpix = getParameters().getHResolution();
			int dpiy = getParameters().getVResolution();
			// Points convert to device pixels as value times resolution divided by 72, truncated;
			// at 203 dpi on the 162-point roll each 11-point margin is 31 pixels and w is 456 - 62
			// = 394.
			int mgl = getParameters().getImageArea().left * dpix / 72;
			int mgr = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * dpix / 72;
			int mgt = getParameters().getImageArea().top * dpiy / 72;
			int mgb = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * dpiy / 72;
			int w = getParameters().getPaperWidth() * dpix / 72 - mgl - mgr;
			int h = getParameters().getPaperHeight() * dpiy / 72 - mgt - mgb;
			int bandHeight = 1024;
			// Halve the band height until a band bitmap can be allocated
			do {
				try {
					PrinterStorage.collectGarbage();
					mgl = getParameters().getImageArea().left * dpix / 72;
					mgr = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * dpix / 72;
					mgt = getParameters().getImageArea().top * dpiy / 72;
					mgb = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * dpiy / 72;
					w = getParameters().getPaperWidth() * dpix / 72 - mgl - mgr;
					h = getParameters().getPaperHeight() * dpiy / 72 - mgt - mgb;
					// The ARGB_8888 band uses 4 bytes per pixel and must stay under 16777216
					// bytes; for w = 394 a 1024-row band needs 1613824 bytes and passes.
					if (w * 4 * bandHeight < 16777216) {
						band = Bitmap.createBitmap(w, bandHeight, Bitmap.Config.ARGB_8888);
						if (band != null) {
							// The extra 1024x256 bitmap is allocated and freed at once to confirm
							// memory remains beyond the band; only then does the loop stop,
							// keeping the bandHeight that worked.
							Bitmap bitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bitmap.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					if (band != null) {
						band.recycle();
						band = null;
					}
				}
				// Heights tried are 1024 down to 8; when 8 fails bandHeight drops to 4, the loop
				// exits and band stays null.
				bandHeight /= 2;
			} while (bandHeight > 4);
			PrinterStorage.collectGarbage();
			if (band == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (stage == OperationStage.OK) {
				progress.startingPrintJob();
				if (transport instanceof HttpTransport2) {
					HttpTransport2 t = (HttpTransport2) transport;
					t.setPrinterInfo(model, name);
				}
				// Runs once per attempt and ends at the trailing break; only the 426 branch uses
				// continue, resending the whole job on a fresh output stream after the finally
				// block has closed the transport.
				while (stage == OperationStage.OK) {
					os = transport.getOutputStream(false);
					try {
					// Cancellation breaks only the copy and page loops, so the cut bytes are still
					// written and flushed.
					for (int i = 0; i < copies; i++) { // copies
						if (progress.needCancel()) break;
						for (int j = 0; j < pages.size(); j++) { // pages
							if (progress.needCancel()) break;
							os.write(new byte[] { });
							os.write(new byte[] { });
							os.write(new byte[] { });
							os.write(new byte[] { });
							os.write(new byte[] { });
							os.write(new byte[] { });
							progress.preparePage(j);
							Page page = pages.elementAt(j);
							progress.sendingPage(j, 0);
							int linepos = 0;
							pagelines: while (linepos < h) {
								if (progress.needCancel()) break pagelines;
								// With h = 600 and bandHeight = 256 the bands are 256, 256 and 88
								// rows.
								int lineheight = h - linepos > bandHeight ? bandHeight : h - linepos;
								if (band != null) {
									band.recycle();
									band = null;
									PrinterStorage.collectGarbage();
								}
								try {
									band = page.getBitmap(new Rect(mgl, mgt + linepos, w + mgl, mgt + linepos + lineheight));
								} catch (OutOfMemoryError ex) {
									// Retry the same band with half the height
									PrinterStorage.collectGarbage();
									// linepos is not advanced, so the same rows are fetched again
									// at the smaller height, which also applies to every later
									// band and page; band is already null here.
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(ResourceIds.error_oom));
									continue pagelines;
								}
								
								// Each output row holds 72 bytes of 8 pixels, so the band width
								// must not exceed 576 pixels.
								final int bytes = 72;
								final byte esc = 1;
								final byte[] mask = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01};

								byte[] bandBuff = new byte[bytes];
								int bitmapWidth = band.getWidth();
								for (int y = 0; y < lineheight; y++) {
									for (int x = 0; x < bytes; x++) {
										bandBuff[x] = 0;
									}
									int pixel;
									int buffpos = 0;
									int bitpos = 0;
									os.write(0x16);
									os.write(0x48);
									// bitpos is incremented before use, so pixel 0 takes mask[0],
									// the high bit of byte 0, and pixel 8 moves to byte 1.
									for (int x = 0; x < bitmapWidth; x++) {
										pixel = band.getPixel(x, y);
										// The low byte (blue in an Android color int) is weighted
										// 0.3, green 0.59 and red 0.1, and alpha is ignored; mid
										// gray 0xFF808080 gives 126, under 128, so it prints as a
										// dot.
										int gray = (int) ((pixel & 0xff) * 0.3 +
												((pixel & 0xff00) >> 8) * 0.59 +
												((pixel & 0xff0000) >> 16) * 0.1);
										bitpos++;
										if (bitpos > 8) {
											buffpos++;
											bitpos = 1;
										}
										if (gray < 128) bandBuff[buffpos] |= mask[bitpos - 1];
									}
									os.write(bandBuff);
									os.write(0x15);
									os.write(esc);
									// Progress is the percentage of printable rows sent, so row
									// 300 of h = 600 reports 50.
									progress.sendingPage(j, ((linepos + y) * 100) / h);
								}
								linepos += lineheight;
							}
							os.write(0x1d);
							os.write(0x44);
							os.write(0x00);
							// page_counter counts pages across copies, so two full copies of three
							// pages give 6.
							page_counter++;
							page.release();
						}
					}
					os.write(0x1d); // Cut
					os.write(0x56);
					os.write(0x6d);
					os.flush();
						// A non-null transport error message after the flush marks the job as a
						// transport error carrying that message.
						String s = transport.getErrorMessage();
						if (s != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult res = PrintResult.ERROR_TRANSPORT;
							res.setMessage(s);
							stage.setResult(res);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// The status text must sit after the start of the message, and this retry
						// happens at most once because it needs isUpgraded() to be false.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
							// Send the job again with the transport switched over
							((HttpTransport2) transport).setUpgraded(true);
							continue;
						} else if (message != null && message.indexOf("HTTP error 401") > 0) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult res = PrintResult.ERROR_UNAUTHORIZED;
							res.setMessage(e.getMessage());
							stage.setResult(res);
						} else {
							// Other failures go to the outer catch after the finally block closes
							// the transport.
							throw e;
						}
					} finally {
						// A failed close replaces any earlier result of this attempt with an
						// internal error, even a successful one.
						try {
							transport.close();
						} catch (Exception e) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult res = PrintResult.ERROR_INTERNAL;
							res.setMessage(e.getMessage());
							stage.setResult(res);
						}
						
					}
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			String message = e.getMessage();
			PrintResult res = PrintResult.ERROR_INTERNAL;
			// Connection failures recognised by message text are reported as an unreachable
			// printer, and anything else as an internal error.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				res = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			res.setMessage(e.getMessage());
			stage.setResult(res);
			PrintersManager.reportError(e);
		} finally {
			if (band != null) {
				band.recycle();
			}
		}
		// A pending cancellation takes precedence over any error stage.
		progress.finish(progress.needCancel() ? OperationStage.CANCEL : stage, pages.size(), page_counter);
		return true;
	}
	
}

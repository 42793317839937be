/*
 * Configures a raster printer driver with paper size, print quality and duplex options, then
 * prints a job by rendering each page into one full-page bitmap, compressing it as JPEG and
 * writing it, wrapped in command bytes, to the transport's output stream. The constructor builds
 * three ListParameter options, gives each a default and current value, and hands them to
 * applyParameters; the print method reads the chosen values back through getParameters(). Printing
 * first searches for a resolution at which the page bitmap and a band bitmap can both be
 * allocated, then loops over copies and pages, drawing each page band by band. After an HTTP 426
 * reply the job is sent once more, and every outcome ends in a single call to the listener's
 * finish method.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Driver whose options are fixed in the constructor and whose checkLicense override performs the
 * whole print job.
 */
public class PageRasterDriver extends PrinterDriver {

	/**
	 * Candidates matched against the printer url in the constructor; when several are contained in
	 * the url, the last one in the array wins.
	 */
	private String[] sizeSuffixes = {"", "", ""};

	/**
	 * Compared in many branches below to choose between alternative paper dimensions and header
	 * bytes; it stays null when the url contains no entry.
	 */
	private String sizeSuffix;

	public PageRasterDriver(String url, String username, Transport transport,	Context context) {
		super(url, username, transport, context);
		
		for (int i = 0; i < sizeSuffixes.length; i++)
			if (url.contains(sizeSuffixes[i]))
				sizeSuffix = sizeSuffixes[i];

		ListParameter list = null;
		PaperSizeParameter paperSize = null;
		PaperSizeParameter paperSize1 = null;
		
		// Paper sizes are given in points (1/72 inch), since printing converts them with value *
		// resolution / 72; each Rect is the printable area, usually 17 points shorter than the
		// sheet, e.g. 842 - 825 for A4 portrait.
		list = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// The two branches swap width and height for letter and A4, so one set describes the sheet
		// in landscape and the other in portrait.
		if ("".equals(sizeSuffix)) {
			paperSize = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 792, 612, new Rect(0, 0, 792, 595), "");
			paperSize1 = new PaperSizeParameter(context, "", ResourceIds.paper_a4, 842, 595, new Rect(0, 0, 842, 578), "");
		} else {
			paperSize = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 775), "");
			paperSize1 = new PaperSizeParameter(context, "", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 825), "");
		}	
		list.addValue(paperSize);
		list.addValue(paperSize1);
		list.addValue(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(0, 0, 612, 991), ""));
		list.addValue(new PaperSizeParameter(context, "ledger", ResourceIds.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1207), ""));
		list.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
		list.addValue(new PaperSizeParameter(context, "", ResourceIds.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
		list.addValue(new PaperSizeParameter(context, "", ResourceIds.paper_b4, 729, 1033, new Rect(0, 0, 729, 1016), ""));
		list.addValue(new PaperSizeParameter(context, "", ResourceIds.paper_a3, 842, 1190, new Rect(0, 0, 842, 1173), ""));
		// Values are sorted before the default is chosen, so the default is picked by object and
		// not by list position.
		list.sortValues();
		// The default is chosen between the A4 and letter entries; a failing setValue is only
		// reported, so the constructor still finishes and the option is still applied.
		Parameter paper = selectByLocale(paperSize1, paperSize);
		list.setDefaultValue(paper);
		try {
			list.setValue(paper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		// Registers the option so getParameters().getOption("paper") can return it while printing.
		applyParameters(list);


		list = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		list.addValue(new PrintoutModeParameter(context, "fast", ResourceIds.printoutmode_fast, "", ""));
		list.addValue(new PrintoutModeParameter(context, "fast.gray", ResourceIds.printoutmode_fast_grayscale, "", ""));
		list.addValue(new PrintoutModeParameter(context, "draft", ResourceIds.printoutmode_draft, "", ""));
		list.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "", ""));
		list.addValue(new PrintoutModeParameter(context, "normal.gray", ResourceIds.printoutmode_normal_grayscale, "", ""));
		list.addValue(new PrintoutModeParameter(context, "best", ResourceIds.best, "", ""));
		list.addValue(new PrintoutModeParameter(context, "best.gray", ResourceIds.best_grayscale, "", ""));
		list.addValue(new PrintoutModeParameter(context, "photo", ResourceIds.printoutmode_photo, "", ""));
		// Only the entry with id "normal" becomes default and current; if none matched, the list
		// would be applied with no value set.
		for (Parameter printoutMode : list.getValuesList()) {
			if (printoutMode.getId().equals("normal")) {
				list.setDefaultValue(printoutMode);
				try {
					list.setValue(printoutMode, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(list);


		list = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
		list.addValue(new DuplexParameter(context, "None", ResourceIds.off));
		list.addValue(new DuplexParameter(context, "DuplexNoTumble", ResourceIds.long_edge_standard));
		list.addValue(new DuplexParameter(context, "DuplexTumble", ResourceIds.short_edge_flip));
		// Same pattern as above: "None" becomes both default and current value, so duplex is off
		// until changed.
		for (Parameter duplexMode : list.getValuesList()) {
			if (duplexMode.getId().equals("None")) {
				list.setDefaultValue(duplexMode);
				try {
					list.setValue(duplexMode, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(list);
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
		if (!super.checkLicense(pages, copies, printListener)) {
			return false;
		}
		
		// Starts as OK; each failure path below replaces it with PRINTING_ERROR and a PrintResult
		// code.
		OperationStage result = OperationStage.OK;
		int pagesProcessed = 0;
		
		printListener.start();
		
		// Without an address nothing is sent and the job ends as an unsupported printer.
		if (address != null) { 
			Bitmap bmMain = null, bmRow = null;
			try {
				int width = 0, height = 0;
				// Despite its name this is the band height in pixel rows, not a resolution; it
				// starts at 512 and is halved when memory runs short.
				int dpi = 512;
				int horRes = getParameters().getHResolution();
				int verRes = getParameters().getVResolution();
				// Both resolutions are halved together until neither exceeds 600, e.g. 1200x1200
				// becomes 600x600 and 2400x1200 becomes 600x300.
				while (horRes > 600 || verRes > 600) {
					horRes /= 2;
					verRes /= 2;
				}
				// lower the resolution until the page bitmap and a band bitmap fit in memory
				while (horRes >= 150 && verRes >= 150) {
					PrinterStorage.collectGarbage();
					try {
						// Margins are converted from points to pixels and removed from the page
						// size; e.g. A4 portrait at 300 dpi gives width 595*300/72 = 2479 and
						// height 3508 - (17*300/72 = 70) = 3438.
						int width1 = getParameters().getImageArea().left * horRes / 72;
						int width2 = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * horRes / 72;
						int height1 = getParameters().getImageArea().top * verRes / 72;
						int height2 = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * verRes / 72;
						width = getParameters().getPaperWidth() * horRes / 72 - width1 - width2;
						height = getParameters().getPaperHeight() * verRes / 72 - height1 - height2;
						// A 4-row bitmap is allocated before the page bitmap and released right
						// after; an OutOfMemoryError from either jumps to the catch below, which
						// lowers the resolution.
						bmRow = Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888);
						bmMain = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (bmRow != null) {
							bmRow.recycle();
							bmRow = null;
						}
						// spare block kept allocated while the band height is chosen
						Bitmap bmReserve = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						// Band heights 512, 256 and so on down to 8 are tried until one allocation
						// succeeds; if all fail, dpi ends at 4 and bmRow stays null.
						while (dpi > 4) {
							try {
								bmRow = Bitmap.createBitmap(width, dpi, Bitmap.Config.ARGB_8888);
								break; 
							} catch (OutOfMemoryError e) {}
							if (bmRow != null) {
								bmRow.recycle();
								bmRow = null;
							}
							dpi /= 2;
						}
						if (bmReserve != null) {
							bmReserve.recycle();
						}
						// Leaves the resolution search as soon as the page bitmap and a band
						// height have been obtained.
						break; 
					} catch (OutOfMemoryError e) {}
					if (bmMain != null) { bmMain.recycle(); bmMain = null; }
					if (bmRow != null) { bmRow.recycle(); bmRow = null; }
					// Halves the larger resolution, or the vertical one when they are equal, e.g.
					// 600x300 becomes 300x300 and then 300x150; the search stops once either value
					// drops below 150.
					if (verRes < horRes) horRes /= 2;
					else verRes /= 2;
				}
				PrinterStorage.collectGarbage();
				// A null page bitmap means every resolution down to 150 failed, so the job fails
				// as a page too large for memory.
				if (bmMain == null) { 
					result = OperationStage.PRINTING_ERROR;
					result.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				if (result == OperationStage.OK) {
					printListener.startingPrintJob();
					if (transport instanceof HttpTransport2) {
						((HttpTransport2) transport).setPrinterModel(manufacturer, model);
					}					
					String errmsg = "";
					// the whole job is sent again after the transport has been switched on an upgrade request
					while (result == OperationStage.OK) {
						// Each attempt opens a fresh stream; the finally block below closes the
						// transport whether the attempt succeeds or fails.
						OutputStream os = transport.getOutputStream(false);
						try {
						// Counts pages across all copies, so the duplex check further down treats
						// every page after the job's very first one alike.
						int pagesSent = 0;
						for (int copy = 0; copy < copies; copy++) {
							// Cancellation is checked before each copy and each page; breaking out
							// still writes the trailer and runs the transport error check.
							if (printListener.needCancel()) break;
					
							os.write(new byte[4608]);
							if ("".equals(sizeSuffix)) os.write(new byte[] {});
							else if ("".equals(sizeSuffix)) os.write(new byte[] {});
							else os.write(new byte[] {});
							os.write(new byte[] {});
							
							int pagesPrinted = 0; 
							for (int i = 0; i < pages.size(); i++) {
								if (printListener.needCancel()) break; 
								pagesSent++;
								
								printListener.preparePage(i);
								pagesPrinted++;
								
								Page page = pages.elementAt(i);
		
								if ("".equals(sizeSuffix)) os.write(new byte[] {});
								else if ("".equals(sizeSuffix)) os.write(new byte[] {});
								else os.write(new byte[] {});
								
								// The print mode is read again for each page, and its id selects
								// the header bytes written below.
								Parameter printoutMode = getParameters().getOption("printoutmode").getValue();
								if (printoutMode.getId().equals("photo") || printoutMode.getId().equals("best"))
									os.write(new byte[] {});
								else if (printoutMode.getId().equals("normal"))
                                    if ("".equals(sizeSuffix)) os.write(new byte[] {});
                                    else os.write(new byte[] {});
								else
									os.write(new byte[] {});
		
								// Resolution codes are 2 for 600, 1 for 300 and 0 otherwise, so
								// 300 vertical and 600 horizontal produce the bytes 113, 1, 2.
								os.write(new byte[] { 113, 
										(byte) (verRes == 600 ? 0x02 : verRes == 300 ? 0x01 : 0x00), 
										(byte) (horRes == 600 ? 0x02 : horRes == 300 ? 0x01 : 0x00) });
								
								os.write(new byte[] {});
								if ("".equals(sizeSuffix) && printoutMode.getId().contains("normal"))
									if (printoutMode.getId().contains("gray"))
										os.write(new byte[] {});
									else os.write(new byte[] {});
								else 
									if (printoutMode.getId().endsWith("gray"))
										os.write(new byte[] {});
									else 
										os.write(new byte[] {});

								if ("".equals(sizeSuffix) && (printoutMode.getId().startsWith("photo") || printoutMode.getId().startsWith("best")))
									os.write(new byte[] {});
								else os.write(new byte[] {});
								os.write(new byte[] {});								

								if (printoutMode.getId().startsWith("photo"))
									os.write(new byte[] {});
								else if (printoutMode.getId().startsWith("best"))
									os.write(new byte[] {});
								else
									os.write(new byte[] {});
								os.write(new byte[] {});
								
								// The chosen paper id selects the size bytes; the first matching
								// branch wins, so later branches are reached only when earlier
								// ones fail.
								Option paperSize = getParameters().getOption("paper");
								String id = paperSize.getValue().getId();
								if ("photo".equals(id)) 
									os.write(new byte[] {});
								else if ("".equals(id)) 
									os.write(new byte[] {});
								else if (id.contains("letter")) {
									// The second byte depends on orientation: letter stored as
									// 792x612 has width greater than height and gives 0x2b, while
									// 612x792 gives 0x00.
									os.write(new byte[] { 115, 
										(byte) (((PaperSizeParameter) paperSize.getValue()).width > 
											((PaperSizeParameter) paperSize.getValue()).height ? 0x2b : 0x00)
									});
								}
								else if (id.contains("")) {
									os.write(new byte[] { 115, 
										(byte) (((PaperSizeParameter) paperSize.getValue()).width > 
											((PaperSizeParameter) paperSize.getValue()).height ? 0x2a : 0x01)
									});									
								}
								else if ("legal".equals(id)) 
									os.write(new byte[] {});
								else if ("ledger".equals(id)) 
									os.write(new byte[] {});
								else if ("".equals(id)) 
									os.write(new byte[] {});
								else if ("".equals(id)) 
									os.write(new byte[] {});
								
								os.write(new byte[] {});
								os.write(new byte[] {});
								os.write(new byte[] {});
								
								Option duplexParameter = getParameters().getOption("duplexmode");
								// Extra duplex bytes are written only when duplex is on and at
								// least one page has already been sent in this job.
								if (!"None".equals(duplexParameter.getValue().getId()) && pagesSent > 1)
									os.write(new byte[] {});
								
								os.write(new byte[] {});
								os.write(new byte[] {});
								
								// Pushes the page header out before the page is rendered and
								// compressed.
								os.flush();
								
								// A new Canvas is made per page on the shared page bitmap, so the
								// rotation below affects only this page.
								Canvas canvas = new Canvas(bmMain);
		
								Paint paint = new Paint();
								paint.setFilterBitmap(true);
								paint.setDither(false);
		
								// the back side of a duplex sheet is turned upside down
								if (getParameters().getPaperWidth() > getParameters().getPaperHeight()) {
									if ("DuplexTumble".equals(duplexParameter.getValue().getId())) {
										if ((i + 1) % 2 == 0) {
											canvas.rotate(180, 0, 0);
											canvas.translate(-width, -height);
										}
									}
								} else {
									if ("DuplexNoTumble".equals(duplexParameter.getValue().getId())) {
										if ((i + 1) % 2 == 0) {
											canvas.rotate(180, 0, 0);
											canvas.translate(-width, -height);
										}
									}								
								}
								
								// render the page band by band, halving the band height when memory runs out
								for (int y = 0; y < height;) {
									// Band height is the smaller of dpi and the remaining rows,
									// e.g. height 3438 with dpi 512 gives six bands of 512 and a
									// last one of 366.
									int hi = height - y > dpi ? dpi : height - y;								
									// The previous band is released before the next one is
									// requested, so only one band is held at a time.
									if (bmRow != null) { 
										bmRow.recycle(); bmRow = null; 
										PrinterStorage.collectGarbage();
									}
	
									try {
										// On OutOfMemoryError the band height is halved and the
										// same y is tried again; below 4 rows the thrown Exception
										// is rethrown by the catch after the copy loop and reaches
										// the outer handler as an internal error.
										bmRow = page.getBitmap(new Rect(0, y, width, y + hi));
									} catch (OutOfMemoryError e) {
										PrinterStorage.collectGarbage();                                        
										dpi /= 2;
										if (dpi < 4)
											throw new Exception(context.getString(ResourceIds.error_oom));
										continue;
									}
									canvas.drawBitmap(bmRow, null, new Rect(0, y, width, y + hi), paint);
									y += hi;
								}
								
								// passes the JPEG data on in chunks of up to 4096 bytes, each preceded by a prefix
								OutputStream baos = new OutputStream() {
									// Bytes gather here until 4096 are buffered, then go out
									// together with their prefix.
									byte[] buffer = new byte[1024 * 4];
									int count = 0;
									
									private synchronized void flushBuffer() throws IOException {
										if (count > 0) {
											os.write(new byte[] {});
											os.write(buffer, 0, count);
											count = 0;
										}
									}
									
									@Override
									public synchronized void flush() throws IOException {
										flushBuffer();
									}
									
									@Override
									public synchronized void write(byte[] buffer) throws IOException {
										this.write(buffer, 0, buffer.length);
									}
									
									@Override
									public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
										// A write that does not fit first sends the buffered
										// bytes, then sends the whole incoming block directly with
										// its own prefix, e.g. count 4000 plus length 200 sends
										// 4000 bytes and then 200.
										if (count + length > this.buffer.length) {
											flushBuffer();
											os.write(new byte[] {});
											os.write(buffer, offset, length);
										} else {
											System.arraycopy(buffer, offset, this.buffer, count, length);
											count += length;
											if (count == this.buffer.length) {
												flushBuffer();
											}
										}
									}
									
									@Override
									public synchronized void write(int oneByte) throws IOException {
										// Single bytes are buffered too, and the buffer is sent as
										// soon as it is full.
										this.buffer[this.count++] = (byte) oneByte;                        
									    if (this.count == this.buffer.length) {
									    	flushBuffer();                        
									    }
									}
								};
								// Compresses at quality 95 through the chunking stream; the flush
								// after it sends whatever is still buffered.
								bmMain.compress(Bitmap.CompressFormat.JPEG, 95, baos);
								baos.flush();
																
								os.write(new byte[] {});
								// Counts pages fully sent across all copies; this total is
								// reported to finish.
								pagesProcessed++;
								
								// Each page is released once its data has been written.
								page.release();
							}
							// Trailer bytes end each copy, and the flush pushes them to the
							// transport.
							os.write(new byte[] {});
							os.write(new byte[4608]);
							os.flush();
						}
						printListener.finishingPrintJob();
						os.flush();
							// After all copies the transport's own error text, if any, turns the
							// result into a transport error.
							errmsg = transport.getError();
							if (errmsg != null) {
								result = OperationStage.PRINTING_ERROR;
								PrintResult coded = PrintResult.ERROR_TRANSPORT;
								coded.setMessage(errmsg);
								result.setResult(coded);
							}
						} catch (Exception err) { 
							// HTTP 426 marks the transport as upgraded and restarts the while loop
							// after the finally block has closed it; the isUpgraded check allows
							// this only once. HTTP 401 becomes an unauthorized result, and any
							// other exception goes to the outer handler.
							String message = err.getMessage();
							if (message != null && message.indexOf("HTTP error 426") > 0
									&& transport instanceof HttpTransport2 && ((HttpTransport2) transport).isUpgraded() == false) {
								((HttpTransport2) transport).setUpgraded(true);
								continue;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = OperationStage.PRINTING_ERROR;
								PrintResult coded = PrintResult.ERROR_UNAUTHORIZED;
								coded.setMessage(err.getMessage());
								result.setResult(coded);
							} else {
								throw err;
							}
						} finally { 
							try {
								// A failing close replaces whatever result was set before it with
								// an internal error.
								transport.close();
							} catch (Exception err) {
								result = OperationStage.PRINTING_ERROR;
								PrintResult coded = PrintResult.ERROR_INTERNAL;
								coded.setMessage(err.getMessage());
								result.setResult(coded);
							}
						}
						// Without a continue the job loop runs only once.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = OperationStage.PRINTING_ERROR;
				String message = e.getMessage();
				PrintResult coded = PrintResult.ERROR_INTERNAL;
				// Connection failures are recognised only by text in the exception message and
				// reported as the printer being off the network.
				if (message != null && (message.contains("failed to connect") 
						|| message.contains("Connection timed out")
						|| message.contains("Host is down"))) {
					coded = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				coded.setMessage(e.getMessage());
				result.setResult(coded);
				PrintersManager.reportError(e);
			} finally {
				// Both bitmaps are recycled on every path, including errors.
				if (bmMain != null) { bmMain.recycle(); }
				if (bmRow != null) { bmRow.recycle(); }
			}
		} else { 
			result = OperationStage.PRINTING_ERROR;
			PrintResult coded = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			// address is null on this branch, so the message carries no address.
			coded.setMessage(address);
			result.setResult(coded);
			
		}
		
		// A pending cancellation takes precedence over the computed result in the final report.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : result, pages.size(), pagesProcessed);
		
		return true;
	}

}

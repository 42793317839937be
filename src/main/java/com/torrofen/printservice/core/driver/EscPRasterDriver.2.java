package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class EscPRasterDriver extends PrinterDriver {
	
	public EscPRasterDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		PaperSizeParameter paperLetter = new PaperSizeParameter(context,
				"letter", ResourceIds.paper_letter, 612, 792, new Rect(18, 36, 594, 774), "");
		paper.add(paperLetter);
		PaperSizeParameter paperA4 = new PaperSizeParameter(context,
				"a4", ResourceIds.paper_a4, 595, 842, new Rect(18, 36, 577, 824), "");
		paper.add(paperA4);
		PaperSizeParameter paperPhoto = new PaperSizeParameter(context,
				"photo", ResourceIds.paper_photo, 288, 432, new Rect(18, 36, 270, 414), "");
		paper.add(paperPhoto);
		paper.init();
		PaperSizeParameter paperDefValue = selectByLocale(paperA4, paperLetter);
		paper.select(paperDefValue);
		try {
			paper.select(paperDefValue, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paper);
		
		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		printoutmode.add(new PrintoutModeParameter(context, "draft", ResourceIds.printoutmode_draft, "60x72", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printoutmode.add(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "120x72", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		printoutmode.add(new PrintoutModeParameter(context, "high", ResourceIds.printoutmode_high, "240x144", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Vector<Parameter> printOutModeValues = printoutmode.getValuesList();
		for (Parameter value : printOutModeValues) {
			if (value.getId().equals("normal")) { //$NON-NLS-1$
				printoutmode.select(value);
				try {
					printoutmode.select(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(printoutmode);
	}
	
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
		boolean license = super.checkLicense(pages, copies, printListener);
		if (!license) return false;
		printPageData(pages, copies, printListener);
		return true;
	}
	
	public void printPageData(Vector<Page> pages, int copies, PrintListener printListener) {
		
		OperationStage stage = OperationStage.OK;
		printListener.start();
		
		// Without an address nothing is sent, and the job ends as unsupported with zero pages.
		if (address == null) {
			stage = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			result.setMessage(address);
			stage.setResult(result);
			printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), 0);
			return;
		}
		
		Bitmap page = null;
		int[] pix = null;
		int startPage = 0;
		int bh = 0, leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0, w = 0, h = 0;
		
		try {
			
			Pair<int[], Pair<Bitmap, int[]>> printInfo;
			
			int hRes = getParameters().getHResolution();
			int vRes = getParameters().getVResolution();
			// Halving both resolutions together keeps their ratio while bringing each to 600 or
			// below, so 1440x720 becomes 720x360.
			while (hRes > 600 || vRes > 600) {
				hRes /= 2;
				vRes /= 2;
			}
			printInfo = createBandBuffers(hRes, vRes);
			bh = printInfo.first[0];
			leftMargin = printInfo.first[1];
			rightMargin = printInfo.first[2];
			topMargin = printInfo.first[3];
			bottomMargin = printInfo.first[4];
			w = printInfo.first[5];
			h = printInfo.first[6];
			
			page = printInfo.second.first;
			pix = printInfo.second.second;
			
			PrinterStorage.collectGarbage();
			
			// A null band bitmap means no size could be allocated.
			if (page == null) {
				stage = OperationStage.PRINTING_ERROR;
				PrintResult result = PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				stage.setResult(result);
			}
			
			if (stage == OperationStage.OK) {
				printListener.startingPrintJob();
				
				if (transport instanceof HttpTransport2) { 
					((HttpTransport2) transport).setPrinterInfo(manufacturer, model);
				}
			}
			
			// the whole job is sent again when the transport asks for a protocol upgrade
			while (true) {

				if (stage != OperationStage.OK) break;
				
				OutputStream out = transport.openStream(false);
				
				for (int k = 0; k < copies; k++) {
					
					if (printListener.needCancel()) {
						break;
					}
						
					for (int i = 0; i < pages.size(); i++) {
		
						if (printListener.needCancel()) {
							break;
						}
						
						ParameterValue resolution = (PrintoutModeParameter) getParameters().getParameter("printoutmode").getValue(); //$NON-NLS-1$
						// draft uses 75, normal uses 76 and high uses 90. This value is also
						// written as the raster command byte.
						int res = "draft".equals(resolution.getId()) ? 75 : 76; //$NON-NLS-1$
						if ("high".equals(resolution.getId())) { //$NON-NLS-1$
							res = 90;
						}
						// The reset is sent before every page and every copy.
						out.write(new byte[] { 0x1b, 0x40, 0x18 }); // reset
						out.write(new byte[] { 0x1b, 0x55, (byte)(res == 90 ? 1 : 0)});
						out.flush();
		
						printListener.preparePage(i);
						Page pageData = pages.elementAt(i);
		
						printListener.sendingPage(i, 0);
						
						int y = 0;
						while (y < h) {
							
							int ch = h - y;
							
							if (ch > bh) ch = bh;
							
							// The previous band is freed before rendering the next one, so only
							// one band bitmap exists at a time.
							if (page != null) {
								page.recycle();
								page = null;
								PrinterStorage.collectGarbage();
							}
							try {
								page = pageData.render(new Rect(leftMargin, y + topMargin, leftMargin + w, y + topMargin + ch));
							} catch (OutOfMemoryError e) {
								PrinterStorage.collectGarbage();
								// On a failed render the band height is halved and the same y is
								// retried. ch is recomputed from the smaller bh.
								bh /= 2;
								if (bh < 4) {
									throw new Exception(Translator.getString(ResourceIds.error_oom));
								}
								// retry the same position with a smaller band
								continue;
							}
							
							for (int j = 0; j < ch; j += 128) {
								
								int jh = 128;
								
								if (j + jh > ch) jh = ch - j;
								// Reads at most 128 rows, matching the pixel area reserved before
								// the error row in pix.
								page.getPixels(pix, 0, page.getWidth(), 0, j, page.getWidth(), jh);
								int[] base = new int[3];
								// the error row is kept after the 128 pixel rows of pix
								int errorRow = w * 128;
								byte[] output = new byte[w * 2];
								for (int p = 0; p < jh; p++) {
									// odd lines go to the second half of the output buffer
									int skipFactorFrom = 0;
									if (res == 90) {
										if (p % 2 == 1) {
											skipFactorFrom = w;
										}
									} else {
										// At res 90 the split is by row parity. Otherwise it
										// switches every 8 rows.
										if (p % 16 > 7) {
											skipFactorFrom = w;
										}
									}
									// At res 90, pairs of rows share one bit and alternate between
									// the two halves. Otherwise each bit is one row, and every
									// block of 8 rows goes to the other half.
									int bit = res == 90 ? p % 16 / 2 : p % 8;
									int mask = 1 << (7 - bit);
									for (int o = 0; o < w; o++) {
										// luminance scaled by 1000
										int c = pix[p * w + o];
										// Luminance weights add up to 1000, so v runs from 0 to
										// 255000 and the midpoint 127500 is the black/white
										// threshold.
										int v = (c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299;
	
										// Error diffusion with weights 5 (above), 3 (above right),
										// 7 (left, already overwritten with this row's error) and
										// 1 (base, the old value above left) out of 16.
										int error = base[0] + pix[errorRow + o] * 5;
										if (o + 1 < w) {
											error += pix[errorRow + o + 1] * 3;
										}
										if (o - 1 >= 0) {
											error += pix[errorRow + o - 1] * 7;
										}
										v += error / 16;
										if (v < 0) v = 0;
										if (v > 255000) v = 255000;
										if (v < 255000 / 2) {
											output[o + skipFactorFrom] |= mask;
											pix[p * w + o] = 255 << 24;
										} else {
											// A white dot keeps the negative remainder, so nearby
											// pixels are pushed darker.
											v -= 255000;
											pix[p * w + o] = Color.WHITE;
										}
										// Save the previous row's error for this column before
										// overwriting it, so the next column can still use it as
										// its above-left term.
										base[0] = pix[errorRow + o];
										pix[errorRow + o] = v;
									}
									// Both halves are flushed every 16 rows and at the end of each
									// chunk, so a chunk shorter than 16 rows still gets written.
									if (p % 16 == 15 || p == jh - 1) {
										int f = w;
										// Trailing zero bytes are trimmed, so each half sends only
										// up to its last dark dot.
										while (f > 0 && output[f - 1] == 0) {
											f--;
										}
										int t = w;
										while (t > 0 && output[t + w - 1] == 0) {
											t--;
										}
										if (res != 90) {
											// Outside res 90, both halves are sent with the same
											// length, the longer of the two.
											f = t = (t > f ? t : f);
										}
										// When both halves are blank, only the line advance is
										// written.
										if (f > 0 || t > 0) {
											if (f > 0) {
												out.write(new byte[] { 0x1b, (byte)res, (byte)((f % 256) * (res == 90 ? 1 : 1)), (byte)(f / 256 * (res == 90 ? 1 : 1))});
												out.write(output, 0, f);
												out.write(0x0d);
											}
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 1 : 16), 10});
											if (t > 0) {
												out.write(new byte[] { 0x1b, (byte)res, (byte)((t % 256) * (res == 90 ? 1 : 1)), (byte)(t / 256 * (res == 90 ? 1 : 1))});
												out.write(output, w, t);
												out.write(0x0d);
											}
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 15 : 16), 10});
										} else {
											out.write(new byte[] { 0x1b, 0x25, '9', (byte)(res == 90 ? 16 : 32), 10});
										}
										// Bits are OR'd into the buffer, so it must start zeroed
										// for the next group.
										output = new byte[w * 2];
									}
									
								}
								
								// Progress is computed over the whole page, for example rows 0 to
								// 128 of 1000 gives 12.
								int progress = (y + j + jh) * 100;
								progress /= h;
								printListener.sendingPage(i, progress);
		
							}
							
							y += ch;
							
						}
						
						out.write(12);
						out.flush();
						// Counts fully sent pages. This count is passed to finish.
						startPage++;
						
						pageData.release();
					}
	
				}
				    
				out.flush();
				    
				try {
					String error = transport.getError();
					if (error != null) {
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_TRANSPORT;
						result.setMessage(error);
						stage.setResult(result);
					}
	
				} catch (Exception e) {
					// HTTP 426: resend once with the upgraded protocol; HTTP 401: report unauthorized;
					// otherwise rethrow the original exception
					String msg = e.getMessage();
					if (msg != null 
							&& msg.indexOf("HTTP error 426") > 0  //$NON-NLS-1$
							&& transport instanceof HttpTransport2
							&& !((HttpTransport2) transport).isUpgraded()) {
						((HttpTransport2) transport).setUpgraded(true);
						// Sends the whole job again over a new stream. The upgraded flag stops
						// this from repeating.
						continue;
					} else if (msg != null && msg.indexOf("HTTP error 401") > 0) { //$NON-NLS-1$
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
						result.setMessage(e.getMessage());
						stage.setResult(result);
						// This return skips the final finish call.
						return;
					} else {
						throw e;
					}
				} finally {
					try {
						out.close();
					} catch (Exception e) {
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_INTERNAL;
						result.setMessage(e.getMessage());
						stage.setResult(result);
					}
				}
				
				// A successful or failed pass leaves the loop. Only the 426 path repeats.
				break;
			    
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			stage = OperationStage.PRINTING_ERROR;
			
			String msg = e.getMessage();
			
			PrintResult result = PrintResult.ERROR_INTERNAL;
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(e.getMessage());
			stage.setResult(result);
			
			PrintersManager.reportError(e);
			
		} finally {
			if (page != null) {
				page.recycle();
				page = null;
			}
		}
		
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), startPage);
		
	}

	// finds the largest band height for which the band bitmap and pixel buffer can be allocated
	private Pair<int[], Pair<Bitmap, int[]>> createBandBuffers(int horisontalResolution, int verticalResolution) {
		
		int bh = 1024;
		
		Bitmap page = null;
		int[] pix = null;
		int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0, pageWidth = 0, pageHeight = 0;
		
		while (bh > 4) {

			PrinterStorage.collectGarbage();

			try {
				
				// Paper and image area are in points (72 per inch). For example, an 18 point
				// margin at 360 dpi is 90 dots.
				leftMargin = getParameters().getImageArea().left * horisontalResolution / 72;
				rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * horisontalResolution / 72;
				bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * verticalResolution / 72;
				topMargin = getParameters().getImageArea().top * verticalResolution / 72;
				pageWidth = getParameters().getPaperWidth() * horisontalResolution / 72 - leftMargin - rightMargin;
				pageHeight = getParameters().getPaperHeight() * verticalResolution / 72 - topMargin - bottomMargin;

				// Caps the band bitmap at 16 MiB. For example, width 2400 at 4 bytes per pixel
				// allows at most 1747 rows, so 1024 fits.
				if (pageWidth * 4 * bh < 16 * 1024 * 1024) {
					page = Bitmap.createBitmap(pageWidth, bh, Bitmap.Config.ARGB_8888);
					if (page != null) {
						// 129 rows, made up of 128 pixel rows for one chunk plus the error row
						// that follows them.
						pix = new int[pageWidth * 129];
						// This probe bitmap checks that memory is left over after the band. It is
						// freed at once, and only its success ends the search.
						Bitmap tmpPage = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (tmpPage != null) {
							tmpPage.recycle();
							break;
						}
					}
				}

			} catch (OutOfMemoryError e) {
				if (page != null) {
					page.recycle();
					page = null;
				}
			}
			
			bh /= 2;
		}
		// If no size fits, the loop ends with bh at 4 and page null, which the caller reports as
		// out of memory.
		return Pair.create(new int[] { bh, leftMargin, rightMargin, topMargin, bottomMargin, pageWidth, pageHeight }, Pair.create(page, pix));
	}
	
}

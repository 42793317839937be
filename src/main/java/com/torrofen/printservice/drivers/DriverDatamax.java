/*
 * Rasterizes pages into one-bit rows and streams them to a label printer through the transport.
 * The constructor builds the paper and printout-mode options and selects their defaults, and
 * setRollPaperSize rescales the two custom roll entries to a reported media aspect. print first
 * probes how tall a bitmap band fits in memory, then renders each page band by band, dithers it to
 * black and white, and writes framed rows. Afterwards it checks the transport for errors, closes
 * it, and reports the outcome through the callback.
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
import java.util.List;
import java.util.Vector;

public class DriverDatamax extends Driver {
	
	public DriverDatamax(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		// Sizes are in points (72 per inch), since print converts them with dpi/72; the last
		// argument is parsed in print as bytes per row, so "48" limits a row to 384 dots.
		paper.addOption(new Paper("2x3in", "2x3in", 162, 216, new Rect(10, 9, 152, 208), "48"));
		paper.addOption(new Paper("4x6in", "4x6in", 4*72+30, 4*108, new Rect(12, 9, 306, 424), "104"));
		// custom roll
		paper.addOption(new Paper("custom_roll_2_inch", context.getString(R.string.paper_roll_custom_2_inch), 162, 216, new Rect(10, 9, 152, 208), "48"));
		paper.addOption(new Paper("custom_roll_4_inch", context.getString(R.string.paper_roll_custom_4_inch), 4*72+30, 4*108, new Rect(12, 9, 306, 424), "104"));
		paper.sort();
		// Selects the 4x6in entry as both default and current value; a failing setValue is
		// reported but does not stop construction.
		for (IPrinterOptionValue value : paper.getValuesList()) 
			if (((PrinterOptionValue) value).getId().equals("4x6in")) {			
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		paperCopy();
		
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203", ""));
		for (IPrinterOptionValue value : printoutMode.getValuesList()) 
			if (((PrinterOptionValue) value).getId().equals("normal")) {			
				printoutMode.setDefaultValue(value);
				try {
					printoutMode.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		// A copy of the option is taken only when it holds at least one value.
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		
	}
	
	@Override
	protected void setRollPaperSize(int hght, int wdth, int res) {
		// Converts the pixel size at res dpi to points, e.g. wdth 832, hght 1200, res 203 gives
		// 295 x 425 with integer division.
		int pdf_width = wdth*72/res;
		int pdf_height = hght*72/res;
		List<IPrinterOptionValue> options = paper.getValuesList();
		for (IPrinterOptionValue val : options) {
			if (val.getId().equals("custom_roll_2_inch") || val.getId().equals("custom_roll_4_inch")) {
				Paper p = (Paper) val;
				// Width stays fixed and height follows the aspect, e.g. 318 * 425 / 295 = 458, so
				// the image bottom becomes 449, keeping a 9-point bottom margin.
				p.height = p.width * pdf_height / pdf_width;
				p.image_area.bottom = p.height - 9;
			}
		}
	}

	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// If the base check fails, false is returned before the callback is started.
		if (!super.print(pages, copies, callback))
			return false;
		Result result = Result.OK;
		int pages_printed = 0;
		callback.start();

		Bitmap xbmp = null;
		
		try {
			int x_dpi = getContext().getHResolution();
			int y_dpi = getContext().getVResolution();
			int m_left   = getContext().getImageArea().left   * x_dpi / 72;
			int m_right  = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
			int m_top    = getContext().getImageArea().top    * y_dpi / 72;
			int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
			int pp_width = (getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right);
			int pp_height = (getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom);
			int[] ibuf = null;
			boolean is_big_alloc_hack = false;
			// Probes band heights 1024, 512, … down to 8. Each try needs a pp_width x bh ARGB band
			// under 16 MiB, a 129-row int buffer, and a 64 KiB array. It also needs a spare
			// 1024x256 bitmap as headroom. On success it breaks and keeps the band; e.g. pp_width
			// 812 at 1024 rows needs 3,325,952 bytes and passes at once.
			int bh = 1024;
			while (bh > 4) {
				Utils.freeMem();
				try {
					int m_left_ = getContext().getImageArea().left   * x_dpi / 72;
					int m_right_  = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					int m_top_    = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72; // RTL-mode
					int m_bottom_ = getContext().getImageArea().top    * y_dpi / 72;                                            // RTL-mode
					pp_width = (getContext().getPaperWidth() * x_dpi / 72 - m_left_ - m_right_);
					pp_height = (getContext().getPaperHeight() * y_dpi / 72 - m_top_ - m_bottom_);

					// Oversized bands are skipped without allocating, and bh just halves.
					if (pp_width * 4 * bh < 16777216) {
						// Force direct allocation:
						// Do not create sub bitmaps, use the same width.
						xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
						if (xbmp != null) {
							// second part of mem-test..
							ibuf = new int[pp_width * 129];
							byte[] gap = new byte[ 256*256 ];
							if (gap != null) {
								// big alloc test
								Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (bgap != null) {
									bgap.recycle();
									break;
								}
							}
						}
					}
				} catch (OutOfMemoryError oome) {
					// An OutOfMemoryError after the band was allocated drops the band and retries
					// smaller. Otherwise, once bh is under 256, clearExternalBytesAllocated is
					// called a single time.
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					} else {
						if (!is_big_alloc_hack && bh < 256) {
							is_big_alloc_hack = true;
							Utils.clearExternalBytesAllocated();
						}
					}
					ibuf = null;
				}
				bh /= 2;
			}
			
			//
			// free memory, reallocation will be slow, but we must
			//
			Utils.freeMem();
			
			// No band height fit, so nothing is printed.
			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				callback.startingPrintJob();
				// Normally runs once. Only the HTTP 426 branch loops again, after the finally has
				// closed the transport, and resends the whole job on a secured connection.
				while (result == Result.OK) {
				
					OutputStream out = transport.getOutputStream(false);
					out.write(new byte[] {0x1B, 0x40});
					
					for (int l = 0; l < copies && !callback.needCancel(); l++) {
						for (int i = 0; i < pages.size(); i++) {
							if (callback.needCancel()) 
								break;
							callback.preparePage(i);
							IPage xpage = pages.elementAt(i);
							// Bytes per printed row come from the selected paper's last
							// constructor argument.
							int pw = Integer.parseInt(((Paper)paper.getValue()).drv_params);
							
							out.write(new byte[] {0x1B, 0x42});
	
							callback.sendingPage(i, 0);
							int yy = 0;
							while (yy < pp_height && !callback.needCancel()) {
								int cn = pp_height-yy;
								
								// Example: pp_height 1200 with bh 512 gives bands of 512, 512 and
								// 176 rows.
								if (cn > bh) 
									cn = bh; // chunk is full
								
								if (xbmp != null) {
									xbmp.recycle();
									xbmp = null;
									Utils.freeMem();
								}
	
								try {
									// On OutOfMemoryError the band height halves and the same yy
									// is retried; below 4 the job aborts.
									xbmp = xpage.getBitmapFragment(new Rect(0, yy, (int) pp_width, (int) (yy+cn)));
								} catch (java.lang.OutOfMemoryError oome2) {
									Utils.freeMem();	// force memory recycle
									bh /= 2;
									
									if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
									continue; // while (yy < pp_height)
								}
								int zh = 0;
								// A band is handled in sub-chunks of at most 128 rows, because
								// ibuf holds only 128 pixel rows plus the error row; 300 rows
								// become 128, 128 and 44.
								while (true) {
									int zhn = 128;
									if (zh+zhn > cn) zhn = cn-zh;
									
									xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0,  zh, xbmp.getWidth(),zhn);
									// 
									int [] perr = new int[3]; // for Floyd - Steinberg dithering (in pixels)
									int ibuf_ii = 0;
	
									for (int ii = 0; ii < zhn; ii++) {
										// error row is kept after the 128 pixel rows of ibuf
										int ibuf_jc = pp_width*128;
										// Before column j is overwritten, ibuf_jc and ibuf_jn hold
										// the previous row's error, and perr[0] holds the previous
										// row's error at j-1. ibuf_jp already holds this row's
										// error at j-1. This gives the 1-5-3 weights from above
										// and 7 from the left.
										int ibuf_jp = ibuf_jc - 1;
										int ibuf_jn = ibuf_jc + 1;
										byte [] dat = new byte[pw];
	
										int j=0;
										// Columns past pw*8 are dropped; if the image is narrower,
										// the remaining bits stay zero.
										for (; j < pp_width && j < pw * 8; j++) {
											// Floyd - Steinberg dithering
											int cc = ibuf[ibuf_ii+j];
											int r = (cc >> 16) & 0xFF;
											int g = (cc >> 8) & 0xFF;
											int b = cc & 0xFF;
											// Luminance is scaled by 1000 (the weights sum to
											// 1000), so white is 255000.
											int c = r * 299 + g * 587 + b * 114;
	
											int e = perr[0];
											e = e + ibuf[ibuf_jc    ]*5;
											if (j+1 < pp_width) e = e + ibuf[ibuf_jn]*3;
											if (j-1 >= 0)       e = e + ibuf[ibuf_jp]*7;
	
											c = c + e/16;
	
											if (c < 0) c = 0;
											if (c > 255000) c = 255000;
	
											// Below half scale a bit is set, MSB first, so column
											// 0 is bit 7 of dat[0]. Otherwise the dot stays unset
											// and the error turns negative; gray 128 gives 128000,
											// which stays unset with error -127000.
											if (c < 128000) {
												dat[j / 8] |= 1 << (7 - (j % 8)); // prn bw.
											} else {
												c -= 255000;
											}
	
											perr[0] = ibuf[ibuf_jc];
											ibuf[ibuf_jc] = c;
											ibuf_jp++;
											ibuf_jc++;
											ibuf_jn++;
										}
										// Each row goes out as 0x55 followed by exactly pw bytes.
										out.write(0x55);
										out.write(dat);
										ibuf_ii += pp_width;
									}
									zh += zhn;
									// Progress is the share of page height sent so far.
									callback.sendingPage(i, (yy+zh)*100/pp_height);
									if (zh >= cn) {
										break;
									}
								} /* subloop */
								yy += cn;
							}
	
							// Each page, on each copy, ends with these trailer bytes and a flush
							// before it is counted.
							out.write(0x41);
							out.write(0x28);
							out.write(new byte[] {0x1B, 'E' });  // end of page
							out.flush();
							pages_printed++;
						}
					}
	
					try {
						// Transport errors are checked once, after all copies were written.
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_TRANSPORT.setMessage(error);
							result.setType(ResultType.ERROR_TRANSPORT);
						};
					} catch (Exception e) {
						String emsg = e.getMessage();
						if ((emsg != null) && (emsg.indexOf("HTTP error 426") > 0)
								&& (transport instanceof TransportIPP)
								 && !((TransportIPP) transport).isSecured()) {
							((TransportIPP) transport).setSecured(true);
							continue;
						} else if ((emsg != null) && (emsg.indexOf("HTTP error 401") > 0)) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setType(ResultType.ERROR_UNAUTHORIZED);
						} else
							throw e;
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_INTERNAL.setMessage(e.getMessage());
							result.setType(ResultType.ERROR_INTERNAL);
						}
					}
					// Any path that does not retry leaves the loop here.
					break;
				} // while result == OK
			}
		} catch (Exception e) {
			// Connection-style messages are reported as the printer being unreachable; any other
			// exception is an internal error.
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null) {
				if (message.contains("failed to connect") 
						|| message.contains("Connection timed out") 
						|| message.contains("Host is down")) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportThrowable(e);
		} finally {
			if (xbmp != null) {
				xbmp.recycle();
			}
		}
		
		// Cancellation overrides whatever result was reached.
		if (callback.needCancel()) result = Result.CANCEL;
		
		callback.finish(result, pages.size(), pages_printed);
		// Once printing has started, true is returned whatever the outcome, which is delivered
		// through callback.finish.
		return true;
	}

}

/*
 * Drives a printer that takes 1-bit raster bands. The constructor builds the paper and
 * printout-mode options with their defaults, and print hands the job to printOld. printOld draws
 * each page's Picture into a reused ARGB strip bitmap, while printNew asks each page for
 * ready-made bitmap fragments. Both turn every strip into grey, dither it by error diffusion into
 * 16-row bands, and stream those bands to the transport, framed by escape sequences picked by the
 * printout mode. Both report progress and the final Result through the callback, and resend the
 * whole job over a secured IPP link when an unsecured transport answers HTTP error 426.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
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

public class DriverOKI extends Driver {
	
	/**
	 * Each paper's image area, in points of 1/72 inch, leaves 18 points at the left, right and
	 * bottom and 36 at the top; for Letter that is Rect(18, 36, 594, 774).
	 */
	public DriverOKI(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(18, 36, 612-18, 792-18), ""));
		paper.addOption(new Paper("", context.getString(R.string.paper_a4), 595, 842, new Rect(18, 36, 595-18, 842-18), ""));
		paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(18, 36, 288-18, 432-18), ""));
		paper.addOption(new Paper("auto", "" + context.getString(R.string.paper_auto), 612, 792, new Rect(18, 36, 612-18, 792-18), ""));
		paper.sort();
		for (IPrinterOptionValue option : paper.getValuesList()) {
			PrinterOptionValue xpaper = (PrinterOptionValue) option;
			// The "auto" entry has Letter's size and margins and records "default_letter" as its
			// original id. It becomes both the default and the current value, and a failing
			// setValue is only reported, so construction goes on.
			if (xpaper.getId().equals("auto")) {
				((Paper)xpaper).setOriginalId("default_letter");
				paper.setDefaultValue(xpaper);
				try {
					paper.setValue(xpaper);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paperCopy();

		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("draft", context.getString(R.string.printoutmode_draft), "", ""));
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "", ""));
		printoutMode.addOption(new PrintoutMode("high", context.getString(R.string.printoutmode_high), "", ""));
		// "normal" becomes the default and current mode; printOld and printNew read the current
		// value per page to pick the command byte and band layout.
		for (IPrinterOptionValue option : printoutMode.getValuesList()) {
			PrinterOptionValue xpaper = (PrinterOptionValue) option;
			if (xpaper.getId().equals("normal")) {
				printoutMode.setDefaultValue(xpaper);
				try {
					printoutMode.setValue(xpaper);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId()); 
		}
	}	
		
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// Returns false without printing when the base class rejects the job; otherwise printOld
		// runs to the end on the calling thread before true is returned.
		if (!super.print(pages, copies, callback))
			return false;

		printOld(pages, copies, callback);
		
		return true;
	}

	/**
	 * Sends every copy of every page in order, drawing each page's Picture strip by strip;
	 * whatever happens, the outcome reaches callback.finish.
	 */
	public void printOld(Vector<IPage> pages, int copies, IPrintCallback callback) {
		int job_page_count = 0; // count of printed pages
		Result result = Result.OK;
		int bh;
		boolean is_big_alloc_hack;
		callback.start();
		Bitmap xbmp = null;
		int ibuf[] = null;
		int m_top = 0, m_left = 0, m_right = 0, m_bottom = 0;
		int pp_width = 0, pp_height = 0, yy;
		
		// With no printer name the job fails as unsupported before any memory is reserved or byte
		// sent, yet start and finish are still called.
		if (printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
		} else {
			try {
				int x_dpi = getContext().getHResolution(), y_dpi = getContext().getVResolution();
	
				// Resolutions above 600 dpi are halved together until neither exceeds 600, e.g.
				// 1200 by 1200 becomes 600 by 600; after that one allocation pass runs and the
				// loop ends, whatever its outcome.
				for (;;) {
					if (x_dpi > 600 || y_dpi > 600) {
						x_dpi /= 2;
						y_dpi /= 2;
						continue;
					}
					is_big_alloc_hack = false;
					// Tries strip heights 1024, 512 and so on down to 8; reaching 4 ends the
					// search with xbmp still null, which becomes the out-of-memory result below.
					for (bh = 1024;; bh /= 2) {
						if (bh <= 4)
							break;
						
						Utils.freeMem();
						try {
							// Points become dots by dpi / 72. For a 612 by 792 paper with image
							// area (18, 36, 594, 774) at 600 dpi: m_left = m_right = m_top = 150
							// and m_bottom = 300, so pp_width = 5100 - 300 = 4800 and pp_height =
							// 6600 - 450 = 6150.
							m_left = getContext().getImageArea().left * x_dpi / 72;
							m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
							m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
							m_bottom = getContext().getImageArea().top * y_dpi / 72;
							pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
							pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
				
							// At 4 bytes per pixel and pp_width 4800, height 1024 needs 19,660,800
							// bytes and is skipped, while 512 needs 9,830,400 and is tried.
							if (pp_width * 4 * bh >= 16777216) // strip of 16 MB or more, try a lower one
								continue;
				
							xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
							if (xbmp != null) {
								// ibuf holds 128 pixel rows plus one extra row that carries the
								// dither error from each row to the next.
								ibuf = new int[pp_width*129];
								// b_big and bgap are taken only to prove memory is left after the
								// strip and ibuf; bgap is recycled at once, and the loop stops
								// only when all of them succeed.
								byte b_big[] = new byte[65536];
								if (b_big != null) {
									Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (bgap != null) {
										bgap.recycle();
										break; // alloc performed correctly
									}
								}
							}
						} catch (OutOfMemoryError e) {
							// A strip already obtained is released so the next smaller height
							// starts afresh; if the strip itself failed below height 256, external
							// byte accounting is cleared, at most once.
							if (xbmp != null) {
								xbmp.recycle();
								xbmp = null;
							} else if (!is_big_alloc_hack && bh < 256) {
								is_big_alloc_hack = true;
								Utils.clearExternalBytesAllocated();
							}
						}
					}

					Utils.freeMem();
		
		
					if (xbmp == null) {
						result = Result.PRINTING_ERROR;
						ResultType type = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
						result.setType(type);
						break;
					} else {
						break;
					}
		        }
				

				if (result == Result.OK) {
					callback.startingPrintJob();
					if (transport instanceof TransportIPP) {
						((TransportIPP)transport).setLoginPass(login, password);
					}
					
					// Each pass opens a new output stream and sends all copies; the loop repeats
					// only through the continue taken on HTTP error 426.
					job_loop:
					for (;result == Result.OK;) {
						OutputStream out = transport.getOutputStream(false);
						
				        for (int k = 0; k < copies; k++) {
				    		if (callback.needCancel()) 
				    			break;
				    		for (int i = 0; i < pages.size(); i++) {
				        		if (callback.needCancel()) 
				        			break;
				        		int pm = 0x4c;
				        		if ("draft".equals(printoutMode.getValue().getId()))
				        			pm = 0x4b;
				        		if ("high".equals(printoutMode.getValue().getId()))
				        			pm = 0x5a;
				        		out.write(new byte[] {});
				        		// Every page starts with a three-byte command whose last byte is 1
				        		// in high mode and 0 otherwise.
				        		out.write(new byte[] {0x1b, 0x55, (byte)(pm == 0x5a ? 1 : 0)});
				        		out.flush();
				        		callback.preparePage(i);
				        		IPage xpage = pages.elementAt(i);

				        		Picture page = xpage.getPicture();
				        		int zh, zhn;

				        		// A page wider than tall is rotated 270 degrees about the origin
				        		// and shifted by -pp_height so its long side runs down the strip.
				        		boolean landscape = (page.getWidth() > page.getHeight());

				        		int width = xbmp.getWidth();
				        		yy = 0;
				        		callback.sendingPage(i, yy);
				        		// Each pass draws page rows yy up to yy + cn into the top of xbmp,
				        		// with cn the smaller of bh and the rows left; pp_height 6150 with
				        		// bh 512 gives 12 full strips and a last one of 6 rows.
				        		while (yy < pp_height) {
				        			PCanvas canvas = new PCanvas(xbmp);
				        			if (landscape) {
				        				canvas.rotate(270, 0, 0);
				        				canvas.translate(-pp_height, 0);
				        			}

				        			if (landscape)
				        				canvas.translate(yy, 0);
				        			else
				        				canvas.translate(0, -yy);
				        			int cn = pp_height - yy;
				        			if (cn > bh)
				        				cn = bh;

				        			// Clearing to white first makes unpainted areas dither to no
				        			// dots.
				        			canvas.drawColor(Color.WHITE);

				        			canvas.clipRect(landscape ?
				        					new Rect(pp_height - yy, 0, pp_height - yy - cn, pp_width) :
				        					new Rect(0, yy, pp_width, yy + cn));                    

				        			// The target rectangle widens the printable area by the
				        			// margins, so the whole paper maps onto the picture and the
				        			// image area lands at the bitmap origin.
				        			canvas.drawPicture(page, landscape ?
				        					new Rect(-m_bottom, -m_left, pp_height + m_top, pp_width + m_right) :
				        					new Rect(-m_left, -m_top, pp_width + m_right, pp_height + m_bottom));

				        			zh = 0;
				        			// The strip is read into ibuf at most 128 rows at a time; 128
				        			// is a multiple of 16, so bands stay aligned except in a short
				        			// last chunk.
				        			for (;;) {
				        				zhn = 128;
				        				if (zh + zhn > cn)
				        					zhn = cn - zh;
				        				xbmp.getPixels(ibuf, 0, width, 0, zh, width, zhn);
				        				byte dat[] = new byte[pp_width * 2];
				        				// error diffusion dithering; the row after the first 128 rows of ibuf holds the carried error
				        				for (int j, ii = 0, perr[] = new int[3], ibuf_ii = 0, ibuf_jp, ibuf_jc, ibuf_jn, ibuf_128 = (pp_width)*128, dt_pos, dt_ii; ii < zhn; ii++, ibuf_ii += pp_width) {
				        					for (ibuf_jp = ibuf_128 - 1, ibuf_jc = ibuf_128, ibuf_jn = ibuf_128 + 1, j = 0; j < pp_width; j++, ibuf_jp++, ibuf_jc++, ibuf_jn++) {
				        						int cc = ibuf[ibuf_ii + j], c = (cc >> 16) & 0xff, g = (cc >> 8) & 0xff, b = cc & 0xff;
				        						// Grey is scaled by 1000, so white is 255,000 and
				        						// black 0; pure red gives 299 * 255 = 76,245.
				        						c = (299 * c + 587 * g + 114 * b);
				        						// The carried error weighs the previous row at j-1
				        						// (kept in perr) by 1, at j by 5, at j+1 by 3, and
				        						// the current row at j-1 by 7, all over 16;
				        						// ibuf[ibuf_jp] already holds the current row's
				        						// value because column j-1 was overwritten one step
				        						// earlier.
				        						int e = perr[0];
				        						e += ibuf[ibuf_jc] * 5;
				        						// These bounds checks matter because ibuf is exactly
				        						// pp_width * 129 long, so ibuf_jn at the last column
				        						// would point past its end.
				        						if (j + 1 < pp_width)
				        							e += ibuf[ibuf_jn] * 3;
				        						if (j - 1 >= 0)
				        							e += ibuf[ibuf_jp] * 7;
				        						c += e / 16;

				        						if (c < 0) c = 0;
				        						if (c > 255 * 1000) c = 255 * 1000;

				        						// Values under 128,000 become a dot and pass on
				        						// their whole value as error; others print nothing
				        						// and pass on value minus 255,000, e.g. 200,000
				        						// leaves -55,000.
				        						int err = c;
				        						if (c < 128 * 1000) {
				        							// High mode puts even rows in the first half and odd
				        							// rows in the second at bit 7 - (ii % 16) / 2, so ii
				        							// 5 sets 0x20 in the second half; other modes put
				        							// rows 0-7 in the first half and 8-15 in the second
				        							// at bit 7 - ii % 8, so ii 10 also sets 0x20 in the
				        							// second half.
				        							if (pm == 0x5a)
				        								dt_pos = (ii % 2 == 1 ? pp_width : 0);
				        							else
				        								dt_pos = (ii % 16 > 7 ? pp_width : 0);
				        							dt_ii = ii % 16;
				        							if (pm == 0x5a)
				        								dt_ii = dt_ii / 2;
				        							else
				        								dt_ii = dt_ii % 8;
				        							dat[dt_pos + j] |= 1 << (7 - dt_ii);
				        							ibuf[ibuf_ii + j] = 0xff000000;
				        						} else {
				        							err -= 255 * 1000;
				        							ibuf[ibuf_ii + j] = 0xffffffff;
				        						}

				        						// perr[0] keeps the previous row's error at this
				        						// column before the current row's error replaces it,
				        						// so the next column can still weigh it.
				        						perr[0] = ibuf[ibuf_jc];
				        						ibuf[ibuf_jc] = err;
				        					}
				        					// After 16 rows, or the last row of this chunk, dat
				        					// holds a full band; it is sent and then replaced with
				        					// a zeroed buffer.
				        					if ((ii % 16) == 15 || ii == zhn - 1) {
				        						int m1;
				        						// m1 and m2 count bytes up to the last non-zero byte
				        						// of each half, so blank columns at the right are
				        						// not sent; outside high mode both halves use the
				        						// longer length.
				        						for (m1 = pp_width; m1 > 0; m1--)
				        							if (dat[m1 - 1] != 0)
				        								break;
				        						int m2;
				        						for (m2 = pp_width; m2 > 0; m2--)
				        							if (dat[pp_width + m2 - 1] != 0)
				        								break;
				        						if (pm != 0x5a) {
				        							if (m2 > m1)
				        								m1 = m2;
				        							else
				        								m2 = m1;
				        						}
				        						// A band without dots is sent as one five-byte
				        						// command whose parameter is 0x10 in high mode and
				        						// 0x20 otherwise.
				        						if (m1 <= 0 && m2 <= 0) { // empty line
				        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x10 : 0x20), 10});
				        						} else {
				        							if (m1 > 0) {
				        								// Each half is sent as a header of the mode byte and
				        								// the byte count low then high, then the data and a
				        								// carriage return; 1000 bytes gives 0xE8, 0x03.
				        								out.write(new byte[] {0x1b, (byte)pm, (byte)(m1%256), (byte)(m1/256)});
				        								out.write(dat, 0, m1);
				        								out.write('\r');
				        							}
				        							// After each half comes a five-byte command; both
				        							// carry 0x10 outside high mode, while high mode
				        							// sends 0x01 here and 0x0f after the second half.
				        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x01 : 0x10), 10});
				        							if (m2 > 0) {
				        								out.write(new byte[] {0x1b, (byte)pm, (byte)(m2%256), (byte)(m2/256)});
				        								out.write(dat, pp_width, m2);
				        								out.write('\r');
				        							}
				        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x0f : 0x10), 10});
				        						}
				        						dat = new byte[pp_width * 2];
				        					}
				        				}

				        				zh += zhn;
				        				// Progress is the percentage of printable rows done; 3072
				        				// of 6150 rows gives 49.
				        				callback.sendingPage(i, 100 * (yy + zh) / pp_height);
		        		        		if (zh >= cn) {
		        		        			yy += cn;
		        		        			break;
		        		        		}
				        			}
				        		}
				        		// Each page ends with byte 12 and a flush, and only then counts as
				        		// sent.
				        		out.write(12);
				        		out.flush();
				        		job_page_count++;
				        	}
				        }
				        out.flush();
				        
		        		// Transport errors are checked once, after all copies; the indexOf > 0
		        		// tests below need the phrase to appear after the first character of the
		        		// message.
		        		try {
		    				String error = transport.checkErrors();
		    				if (error != null) {
		    					result = Result.PRINTING_ERROR;
		    					ResultType type = ResultType.ERROR_TRANSPORT;
		    					type.setMessage(error);
		    					result.setType(type);
		    				}
		    			} catch (Exception e) {
		    				String message = e.getMessage();
			    			// On an unsecured IPP transport, HTTP error 426 switches it to secured
			    			// and restarts job_loop, which sends the whole job again on a new
			    			// stream after the finally block closes the old one.
			    			if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP)transport).isSecured()) {
				    			((TransportIPP)transport).setSecured(true);
				    			continue;
			    			}
	    					// 401 ends the job as unauthorized; any other exception is rethrown to
	    					// the outer handler.
	    					if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_UNAUTHORIZED;
								type.setMessage(e.getMessage());
								result.setType(type);

    							break job_loop;
	    					}
							throw e;
		    			} finally {
		    				try {
		    					// A failure while closing replaces the result with an internal
		    					// error even if every page was sent.
		    					out.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(e.getMessage());
								result.setType(type);
							}
		    			}
		    			break;
					}
				}
			} catch (Exception e) {
				// Any exception, rethrown transport errors included, fails the job: messages about
				// failed connections, timeouts or a down host count as printer unreachable, all
				// others as internal, and each is passed to reportThrowable.
				result = Result.PRINTING_ERROR;

				String message = e.getMessage();
				ResultType type = ResultType.ERROR_INTERNAL;
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				type.setMessage(e.getMessage());
			
				result.setType(type);
				PrintersManager.reportThrowable(e);
			} finally {
				// The strip bitmap is recycled on every path, including failure.
				if (xbmp != null)
					xbmp.recycle();
			}
        }

		// A pending cancel overrides any other result; job_page_count counts pages across all
		// copies, so it can exceed pages.size().
		callback.finish((callback.needCancel() ? Result.CANCEL : result), pages.size(), job_page_count);
	}


	/**
	 * Sends the same band stream as printOld, but each strip comes ready-made from
	 * IPage.getBitmapFragment, so no rotation or margin mapping is done here; there is no dpi cap,
	 * and the transport itself is closed at the end.
	 */
	public void printNew(Vector<IPage> pages, int copies, IPrintCallback callback) {
		int job_page_count = 0; // count of printed pages
		Result result = Result.OK;
		int bh;
		boolean is_big_alloc_hack;
		callback.start();
		Bitmap xbmp = null;
		int ibuf[] = null;
		int m_top = 0, m_left = 0;
		int pp_width = 0, pp_height = 0, yy;
		
		try {
			// The allocation loop below recomputes all of these on its first pass, so those later
			// values are the ones used for printing.
			int x_dpi = getContext().getHResolution(), y_dpi = getContext().getVResolution();

			int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
			m_top = getContext().getImageArea().top * y_dpi / 72;
			int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
			int m_left0 = getContext().getImageArea().left * x_dpi / 72;
			pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left0 - m_right;
			pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;

			is_big_alloc_hack = false;
			// Sizes bh, ibuf and a first strip as printOld does, except that ibuf is dropped after
			// an OutOfMemoryError.
			bh = 1024;
			for (;;bh /= 2) {
				if (bh <= 4)
					break;
				
				Utils.freeMem();
				try {
					m_left = getContext().getImageArea().left * x_dpi / 72;
					m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
					m_bottom = getContext().getImageArea().top * y_dpi / 72;
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
		
					if (pp_width * 4 * bh >= 16777216) // strip of 16 MB or more, try a lower one
						continue;
		
					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp != null) {
						ibuf = new int[pp_width*129];
						byte b_big[] = new byte[65536];
						if (b_big != null) {
							Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bgap != null) {
								bgap.recycle();
								break; // alloc performed correctly
							}
						}
					}
				} catch (OutOfMemoryError e) {
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					} else if (!is_big_alloc_hack && bh < 256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
					ibuf = null;
				}
			}

			Utils.freeMem();


			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				ResultType type = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(type);
			}
        

			if (result == Result.OK) {
				callback.startingPrintJob();
				if (transport instanceof TransportIPP) {
					((TransportIPP)transport).setLoginPass(login, password);
				}
				
				job_loop:
				for (;result == Result.OK;) {
					OutputStream out = transport.getOutputStream(false);
					
			        for (int k = 0; k < copies; k++) {
			    		if (callback.needCancel()) 
			    			break;
			    		for (int i = 0; i < pages.size(); i++) {
			        		if (callback.needCancel()) 
			        			break;
			        		int pm = 0x4c;
			        		if ("draft".equals(printoutMode.getValue().getId()))
			        			pm = 0x4b;
			        		if ("high".equals(printoutMode.getValue().getId()))
			        			pm = 0x5a;
			        		out.write(new byte[] {});
			        		out.write(new byte[] {0x1b, 0x55, (byte)(pm == 0x5a ? 1 : 0)});
			        		out.flush();
			        		callback.preparePage(i);
			        		IPage xpage = pages.elementAt(i);

			        		int zh, zhn;
			        		yy = 0;
			        		callback.sendingPage(i, yy);
			        		// Cancel is also checked between strips, so a page can end early; it
			        		// still gets byte 12 and is counted.
			        		while (yy < pp_height && !callback.needCancel()) {
			        			int cn = pp_height - yy;
			        			if (cn > bh)
			        				cn = bh;

			        			// The previous strip is recycled before the next fetch, so only
			        			// one fragment is held at a time.
			        			if (xbmp != null) {
			        				xbmp.recycle();
			        				xbmp = null;
			        				Utils.freeMem();
			        			}

			        			try {
			        				xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, (yy + cn)));
			        			} catch (OutOfMemoryError e) {
			        				Utils.freeMem();
			        				bh /= 2;
			        				if (bh < 4)
			        					throw new Exception(context.getString(R.string.error_oom));
			        				continue;
			        			}
			        			
			        			zh = 0;
			        			for (;;) {
			        				zhn = 128;
			        				if (zh + zhn > cn)
			        					zhn = cn - zh;
			        				xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, zh, xbmp.getWidth(), zhn);
			        				byte dat[] = new byte[pp_width * 2];
			        				// error diffusion dithering; the row after the first 128 rows of ibuf holds the carried error
			        				for (int j, ii = 0, perr[] = new int[3], ibuf_ii = 0, ibuf_jp, ibuf_jc, ibuf_jn, ibuf_128 = (pp_width)*128, dt_pos, dt_ii; ii < zhn; ii++, ibuf_ii += pp_width) {
			        					for (ibuf_jp = ibuf_128 - 1, ibuf_jc = ibuf_128, ibuf_jn = ibuf_128 + 1, j = 0; j < pp_width; j++, ibuf_jp++, ibuf_jc++, ibuf_jn++) {
			        						int cc = ibuf[ibuf_ii + j], c = (cc >> 16) & 0xff, g = (cc >> 8) & 0xff, b = cc & 0xff;
			        						c = (299 * c + 587 * g + 114 * b);
			        						int e = perr[0];
			        						e += ibuf[ibuf_jc] * 5;
			        						if (j + 1 < pp_width)
			        							e += ibuf[ibuf_jn] * 3;
			        						if (j - 1 >= 0)
			        							e += ibuf[ibuf_jp] * 7;
			        						c += e / 16;

			        						if (c < 0) c = 0;
			        						if (c > 255 * 1000) c = 255 * 1000;

			        						int err = c;
			        						if (c < 128 * 1000) {
			        							if (pm == 0x5a)
			        								dt_pos = (ii % 2 == 1 ? pp_width : 0);
			        							else
			        								dt_pos = (ii % 16 > 7 ? pp_width : 0);
			        							dt_ii = ii % 16;
			        							if (pm == 0x5a)
			        								dt_ii = dt_ii / 2;
			        							else
			        								dt_ii = dt_ii % 8;
			        							dat[dt_pos + j] |= 1 << (7 - dt_ii);
			        							ibuf[ibuf_ii + j] = 0xff000000;
			        						} else {
			        							err -= 255 * 1000;
			        							ibuf[ibuf_ii + j] = 0xffffffff;
			        						}

			        						perr[0] = ibuf[ibuf_jc];
			        						ibuf[ibuf_jc] = err;
			        					}
			        					if ((ii % 16) == 15 || ii == zhn - 1) {
			        						int m1;
			        						for (m1 = pp_width; m1 > 0; m1--)
			        							if (dat[m1 - 1] != 0)
			        								break;
			        						int m2;
			        						for (m2 = pp_width; m2 > 0; m2--)
			        							if (dat[pp_width + m2 - 1] != 0)
			        								break;
			        						if (pm != 0x5a) {
			        							if (m2 > m1)
			        								m1 = m2;
			        							else
			        								m2 = m1;
			        						}
			        						if (m1 <= 0 && m2 <= 0) { // empty line
			        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x10 : 0x20), 10});
			        						} else {
			        							if (m1 > 0) {
			        								out.write(new byte[] {0x1b, (byte)pm, (byte)(m1%256), (byte)(m1/256)});
			        								out.write(dat, 0, m1);
			        								out.write('\r');
			        							}
			        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x01 : 0x10), 10});
			        							if (m2 > 0) {
			        								out.write(new byte[] {0x1b, (byte)pm, (byte)(m2%256), (byte)(m2/256)});
			        								out.write(dat, pp_width, m2);
			        								out.write('\r');
			        							}
			        							out.write(new byte[] {0x1b, 0x25, 0x39, (byte)(pm == 0x5a ? 0x0f : 0x10), 10});
			        						}
			        						dat = new byte[pp_width * 2];
			        					}
			        				}

			        				zh += zhn;
			        				callback.sendingPage(i, 100 * (yy + zh) / pp_height);
	        		        		if (zh >= cn) {
	        		        			yy += cn;
	        		        			break;
	        		        		}
			        			}
			        		}
			        		out.write(12);
			        		out.flush();
			        		job_page_count++;
			        	}
			        }
			        
	        		try {
	    				String error = transport.checkErrors();
	    				if (error != null) {
	    					result = Result.PRINTING_ERROR;
	    					ResultType type = ResultType.ERROR_TRANSPORT;
	    					type.setMessage(error);
	    					result.setType(type);
	    				}
	    			} catch (Exception e) {
	    				String message = e.getMessage();
		    			if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP)transport).isSecured()) {
			    			((TransportIPP)transport).setSecured(true);
			    			continue;
		    			}
    					if (message != null && message.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_UNAUTHORIZED;
							type.setMessage(e.getMessage());
							result.setType(type);

							break job_loop;
    					}
						throw e;
	    			} finally {
	    				try {
	    					// Closing the transport can fail too; that turns the result into an
	    					// internal error.
	    					transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
	    			}
	    			break;
				}
			}
		} catch (Exception e) {
			result = Result.PRINTING_ERROR;

			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
		
			result.setType(type);
			PrintersManager.reportThrowable(e);
		} finally {
			if (xbmp != null)
				xbmp.recycle();
		}

		callback.finish((callback.needCancel() ? Result.CANCEL : result), pages.size(), job_page_count);
	}
}

/*
 * Builds the paper, print-mode and duplex options for a Brother HBP printer. When printing, it
 * renders each page to a full-page ARGB bitmap and streams it to the transport as JPEG data inside
 * the printer's command bytes. The constructor fills the options and picks their defaults, and
 * getOptions and getContextOptions add the duplex option to the inherited ones. print first lowers
 * the resolution until the page bitmap and a band buffer fit in memory. For each copy and page it
 * then writes a header chosen from the current print mode, paper and duplex values, draws the page
 * band by band, and compresses it through a block-framing stream.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/** Brother HBP Printer's Driver */
public class DriverBrotherHbp extends Driver {
	/**
	 * Set whenever lf is set, and picks the header branch for print modes in print.
	 */
	private boolean prof;
	/**
	 * When set, letter, A4 and auto paper are listed with width and height swapped, and prof is
	 * set too.
	 */
	private boolean lf;
	/**
	 * Duplex choice of None, DuplexNoTumble or DuplexTumble, with None as default. print reads it
	 * for the duplex header and for turning even pages.
	 */
	protected PrinterOption duplexMode;
	protected final static String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	/**
	 * Each of the three option groups is filled, and its default becomes both the default value
	 * and the current value. A failure to set a value is only reported, so construction goes on.
	 */
	public DriverBrotherHbp(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		lf = pid.endsWith("");
		prof = lf || pid.endsWith("prof");
			
		//paper
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
		paper.addOption(new Paper("", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));
		if (lf) {
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 792, 612, new Rect(0, 60, 792, 612), ""));
			paper.addOption(new Paper("", context.getString(R.string.paper_a4), 842, 595, new Rect(0, 60, 842, 595), ""));
		} else {
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 60, 612, 792), ""));
			paper.addOption(new Paper("", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 60, 595, 842), ""));
		}
		paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 60, 612, 1008), ""));
		paper.addOption(new Paper("", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 60, 842, 1190), ""));
		paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 60, 792, 1224), ""));
		paper.addOption(new Paper("", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 60, 729, 1033), ""));
		if (lf) {
			paper.addOption(new Paper("auto", "" + context.getString(R.string.paper_auto), 792, 612, new Rect(0, 60, 792, 612), ""));
		} else {
			paper.addOption(new Paper("auto", "" + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 60, 612, 792), ""));
		}
		// Sorting runs before the default search, so the auto entry is found wherever it lands.
		paper.sort();
		// Auto paper keeps default_letter as its original id. print resolves auto to that id,
		// strips the default_ prefix and sends the letter paper codes.
		for (IPrinterOptionValue value : paper.getValuesList()) {
			if (((PrinterOptionValue) value).getId().equals("auto")) {
				((Paper) value).setOriginalId("default_letter");
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paperCopy();
		
		// printoutmode
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("fast", context.getString(R.string.printoutmode_fast), "", ""));
		printoutMode.addOption(new PrintoutMode("fast.gray", context.getString(R.string.printoutmode_fast_grayscale), "", ""));			
		printoutMode.addOption(new PrintoutMode("draft", context.getString(R.string.printoutmode_draft), "", ""));			
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "", ""));			
		printoutMode.addOption(new PrintoutMode("best", context.getString(R.string.best), "", ""));			
		printoutMode.addOption(new PrintoutMode("best.gray", context.getString(R.string.best_grayscale), "", ""));			
		printoutMode.addOption(new PrintoutMode("photo", context.getString(R.string.printoutmode_photo), "", ""));			
		for (IPrinterOptionValue value : printoutMode.getValuesList()) {
			if (((PrinterOptionValue) value).getId().equals("normal")) {
				printoutMode.setDefaultValue(value);
				try {
					printoutMode.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		if ((printoutMode != null) && (printoutMode.getValuesList().size() > 0)) {
			// Taken after normal is selected, so prevPrintoutMode starts from that default.
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
				
		// duplex mode (switch)
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
		duplexMode.addOption(new DuplexMode("None", context.getString(R.string.off)));			
		duplexMode.addOption(new DuplexMode("DuplexNoTumble", context.getString(R.string.long_edge_standard)));			
		duplexMode.addOption(new DuplexMode("DuplexTumble", context.getString(R.string.short_edge_flip)));			
		for (IPrinterOptionValue value : duplexMode.getValuesList()) {
			if (((PrinterOptionValue) value).getId().equals("None")) {
				duplexMode.setDefaultValue(value);
				try {
					duplexMode.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
	}
	
	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();
		// Duplex is appended after whatever the base class returns, and only when it has values.
		// getContextOptions does the same.
		if ((duplexMode != null) && (duplexMode.getValuesList().size() > 0)) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();
		if ((duplexMode != null) && (duplexMode.getValuesList().size() > 0)) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@SuppressWarnings("unused")
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// A false from the base check returns before callback.start. After that point, results and
		// caught exceptions go to callback.finish, and the method returns true.
		if (!super.print(pages, copies, callback)) {
			return false;
		}
		
		int pagesPrinted = 0;
		
		Result result = Result.OK;
		
		callback.start();
		
		Bitmap fbmp = null;
		Bitmap xbmp = null;
        
    	int x_dpi = 0;
    	int y_dpi = 0;

		// Without a printer id nothing is sent, and the result is an unsupported-printer error
		// that carries printerName.
		if (pid == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
		} else {
			int pp_width = 0;
			int pp_height = 0;
			
	        try {
	        	x_dpi = getContext().getHResolution();
	        	y_dpi = getContext().getVResolution();

	        	// Both resolutions are halved together until neither is above 600, so 1200x600
	        	// becomes 600x300 and keeps its ratio.
	        	while ((x_dpi > 600) || (y_dpi > 600)) {
		        	x_dpi /= 2;
		        	y_dpi /= 2;
	        	}
	        	
	        	boolean is_big_alloc_hack = false;
	        	
	        	// Starting band height in rows. The allocation search halves it until a band
	        	// bitmap fits, and page rendering may halve it further.
	        	int bh = 512;
	        	
	        	// Each pass sizes the printable area at the current resolution and tries to
	        	// allocate. The loop stops on the first pass that allocates, or when either
	        	// resolution drops below 150, which leaves xbmp null.
	        	while ((x_dpi >= 150) && (y_dpi >= 150)) {
			        Utils.freeMem();
	        	
			        // Image-area coordinates are in 1/72-inch units and are scaled to pixels. The
			        // top margin comes from the area's bottom edge and the bottom margin from its
			        // top. For letter 612x792 with area Rect(0,60,612,792) at 300 dpi, the width
			        // is 2550, the top margin 0, the bottom margin 250 and the height 3300-250 =
			        // 3050.
			        int m_left = getContext().getImageArea().left * x_dpi / 72;
			        int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
			        int m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
			        int m_bottom = getContext().getImageArea().top * y_dpi / 72;
			        pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
			        pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
			        
					try {
						// A 4-row strip is taken before the full page and released after it, so
						// the page bitmap is allocated while the strip's memory is still held.
						fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
				        
						xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);

						if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
						}
						
						// bgap stays allocated while the band height is searched and is recycled
						// afterwards, so the band size is chosen while this extra bitmap is held.
						Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						
						// keep the tallest band buffer that still fits in memory
				        while (bh > 4) {
							try {
								fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError oome) {
						        if (fbmp != null) {
									fbmp.recycle();
									fbmp = null;
						        }
						        
					        	// Halving stops at 4. If no band fits, fbmp stays null and bh ends
					        	// at 4.
					        	bh /= 2;
							}
				        }

						if ((bgap != null)) bgap.recycle();
						
					} catch (OutOfMemoryError oome) {

						// Everything from this pass is released before the resolution is lowered,
						// so the next pass starts empty.
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						}
				        
				        if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
				        }
				        
			        	// The external-bytes counter is cleared once per print call, on the first
			        	// failure only.
			        	if (!is_big_alloc_hack) {
			        		is_big_alloc_hack = true;
			        		Utils.clearExternalBytesAllocated();
			        	}
			        	
			        	// The larger resolution is halved, and y on a tie: 600x600 becomes
			        	// 600x300, then 300x300.
			        	if (y_dpi < x_dpi) {
				        	x_dpi /= 2;
			        	} else {
				        	y_dpi /= 2;
			        	}
			        	continue;
					}
					
					// Reached only when the page bitmap and the band search both finished without
					// an uncaught OutOfMemoryError.
					break;
	        	}

				Utils.freeMem();
				
				// A null xbmp here means every resolution from the start down to 150 failed to
				// allocate.
				if (xbmp == null) {
					result = Result.PRINTING_ERROR;
					ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
					result.setType(resultType);
				}
				
				if (result == Result.OK) {
					callback.startingPrintJob();
					// IPP credentials are set before the first output stream is opened.
					if (transport instanceof TransportIPP) {
						((TransportIPP) transport).setLoginPass(login, password);
					}
					// Each pass is one attempt. A 426 response on an unsecured IPP transport
					// switches it to secured and repeats the whole job, and every other outcome
					// leaves the loop.
					while (result == Result.OK) {
						final OutputStream out = transport.getOutputStream(false);
					    // Each copy resends every page, so pagesPrinted counts pages across
					    // copies. A cancel ends the page loop, and the copy loop stops on its next
					    // check.
					    for (int j = 0; j < copies; j++) {
				            if (callback.needCancel()) {
				            	break;
				            }

				            // Each copy is framed by 4608 zero bytes before and after its pages.
				            out.write(new byte[4608]);
				            out.write(new byte[]{0x1b, 0x7c, 0x02, 0, 0x0b, });
				            out.write(new byte[]{});
					        for (int i = 0; i < pages.size(); i++) {
					            if (callback.needCancel()) {
					            	break;
					            }
					            callback.preparePage(i);
								IPage xpage = (IPage) pages.elementAt(i);

								out.write(new byte[]{0x1b, 0x7c, 0x02, 0, 0x0b, });
					            // The print-mode header depends on prof. The prof branch separates
					            // photo, best and everything else, and the other branch also
					            // separates modes starting with normal.
					            if (prof) {
	        						if ("photo".equals(printoutMode.getValue().getId())) {
	        			        		out.write(new byte[]{});
	        						} else if (printoutMode.getValue().getId().startsWith("best")) {					
	        			        		out.write(new byte[]{});
	        						} else {					
	        				        	out.write(new byte[]{});
	        						}
					            } else {					
	        						if ("photo".equals(printoutMode.getValue().getId())) {
	        							out.write(new byte[]{});
	        						} else if (printoutMode.getValue().getId().startsWith("best")) {					
	        				        	out.write(new byte[]{});
	        						} else if (printoutMode.getValue().getId().startsWith("normal")) {					
	        				        	out.write(new byte[]{});
	        						} else {
	        				        	out.write(new byte[]{});
	        						}
					            }
					            
					            int xd = 0;
					            int yd = 0;
					            
					            // 600 maps to 2, 300 to 1, and anything else such as 150 to 0. A
					            // 1200x1200 context that allocates at 600x600 sends yd 2 and xd 2.
					            if (x_dpi == 600) {
					            	xd = 2;
					            } else if (x_dpi == 300) {
					            	xd = 1;
					            } else {
					            	xd = 0;
					            }
					            						            
					            if (y_dpi == 600) {
					            	yd = 2;
					            } else if (y_dpi == 300) {
					            	yd = 1;
					            } else {
					            	yd = 0;
					            }
					            
				        		out.write(new byte[]{0x71, (byte)yd, (byte)xd });

				        		out.write(new byte[]{});

				        		// Grayscale is chosen by a .gray suffix, so fast.gray and
				        		// best.gray take the gray branch. The prof-with-normal case has
				        		// its own pair of writes.
				        		if (prof && printoutMode.getValue().getId().startsWith("normal")) {
		        					if (printoutMode.getValue().getId().endsWith(".gray")) {
		        		        		out.write(new byte[]{});
				        			} else {	            				
		        		        		out.write(new byte[]{});
				        			}
				        		} else {					
				        			if (printoutMode.getValue().getId().endsWith(".gray")) {
				        				out.write(new byte[]{});
				        			} else {	            				
			        		        	out.write(new byte[]{});
				        			}
				        		}
								
					        	out.write(new byte[]{0x44, 0, 0x4e, 0x04, 0, });

					        	if ("photo".equals(printoutMode.getValue().getId())) {
					        		out.write(new byte[]{});
					        	} else {				        			
					        		out.write(new byte[]{0x4e, 0x05, 0, });
					        	}
					        	
					        	out.write(new byte[]{});
					        	
					        	// Auto paper resolves to its original id, and a default prefix is
					        	// then cut by 8 characters, so default_letter becomes letter.
					        	String paperId = "";
					        	
					        	if ("auto".equals(getPaper().getValue().getId())) {
					        		paperId = ((Paper) getPaper().getValue()).getOriginalId();
					        	} else {
					        		paperId = getPaper().getValue().getId();
					        	}
					        	if (paperId.startsWith("default")) {
					        		paperId = paperId.substring(8);
					        	}
						        
					        	if ("photo".equals(paperId)) {
					        		out.write(new byte[]{});
					        	} else if ("".equals(paperId)) {
					        		out.write(new byte[]{});
					        	} else if ("letter".equals(paperId)) {
					        		// The second byte depends only on whether the job's paper
					        		// width is greater than its height, so the swapped landscape
					        		// sizes pick the other value.
					        		out.write(new byte[]{0x73, (byte)(getContext().getPaperWidth() > getContext().getPaperHeight() ? 0x2b : 0x00), });
				        		} else if ("".equals(paperId)) {
					        		out.write(new byte[]{0x73, (byte)(getContext().getPaperWidth() > getContext().getPaperHeight() ? 0x2a : 0x01), });
				        		} else if ("legal".equals(paperId)) {
				        			out.write(new byte[]{});
				        		} else if ("ledger".equals(paperId)) {
				        			out.write(new byte[]{});
	        					} else if ("".equals(paperId)) {
				        			out.write(new byte[]{});
	        					} else if ("".equals(paperId)) {
				        			out.write(new byte[]{});
			        		}

					        out.write(new byte[]{0x53, 0, 0, 0, 0, 0, 0, 0, 0, });
					        out.write(new byte[]{0x68, 0, });
					        out.write(new byte[]{0x79, 0, });

					        // The duplex header is sent only when duplex is not None and the job
					        // has more than one page.
					        if ((!"None".equals(duplexMode.getValue().getId())) && (pages.size() > 1)) {
				        		out.write(new byte[]{});
                    		}

	        				out.write(new byte[]{0x59, 0x00, 0x00, });

					        out.write(new byte[]{0x58, 0x00, 0x00, });

	        				// Header bytes are pushed out before the page is drawn and compressed.
	        				out.flush();

					        // A new Canvas is made for each page, so the 180-degree turn below
					        // never carries over to the next page.
					        Canvas canvas = new Canvas(xbmp);
					        Paint p = new Paint();
					        p.setFilterBitmap(true);
					        p.setDither(false);
					        // Even pages (i = 1, 3, ...) are turned 180 degrees on landscape paper
					        // for DuplexTumble and on portrait paper for DuplexNoTumble. Rotating
					        // about the origin moves the image to negative coordinates, and
					        // translating by the full page size maps (x,y) to (w-x,h-y) inside the
					        // bitmap.
					        if (getContext().getPaperWidth() > getContext().getPaperHeight()) {
					            if ("DuplexTumble".equals(duplexMode.getValue().getId())) if ((i + 1) % 2 == 0) {
						        	canvas.rotate(180.0f, 0.0f, 0.0f);
						        	canvas.translate(-pp_width, -pp_height);
					            }
					        } else {
					            if ("DuplexNoTumble".equals(duplexMode.getValue().getId())) if ((i + 1) % 2 == 0) {
						        	canvas.rotate(180.0f, 0.0f, 0.0f);
						        	canvas.translate(-pp_width, -pp_height);
					            }
					        }
					        
					        // The page is copied into xbmp in strips of at most bh rows, so
					        // pp_height 3050 with bh 512 gives five strips of 512 and one of 490.
					        // An OutOfMemoryError halves bh and retries the same strip, and below
					        // 4 rows the page fails with an error.
					        int yy = 0;
					        while (yy < pp_height) {
					        	int cn = (pp_height - yy);
					        	if (cn > bh) cn = bh;
    			        		// The previous strip is released before the next is fetched, so
    			        		// only one strip is held at a time.
    			        		if (fbmp != null) {
									fbmp.recycle();
									fbmp = null;
									
									Utils.freeMem();
    			        		}
    			        		try {
									fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
						        } catch (OutOfMemoryError oome) {
	    			        		Utils.freeMem();
	    			        		
				        			bh /= 2;
				        			if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
				        			continue;
								}
					        	canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, yy + cn), p);
					        	yy += cn;
					        }

					        // sends the JPEG data as 'G' blocks, each prefixed with its 16-bit little-endian length
					    	OutputStream gout = new OutputStream() {
					    		// Up to 4096 bytes are collected and sent as one block.
					    		private byte[] buf = new byte[4096];
					    		private int pos = 0;
								
								@Override
								public synchronized void write(byte[] buffer) throws IOException {
									write(buffer, 0, buffer.length);
								}

								@Override
								public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
									// A write that does not fit flushes what is buffered and sends
									// the whole chunk as its own block, which keeps the byte
									// order. A write that fills the buffer exactly flushes it at
									// once.
									if ((pos + count) > buf.length) {
										flushBuffer();
										out.write(new byte[]{0x47, (byte) (count & 0xff), (byte) ((count >> 8) & 0xff), 0, });
										out.write(buffer, offset, count);
									} else {
										System.arraycopy(buffer, offset, buf, pos, count);
										pos += count;
										if (pos == buf.length) flushBuffer();
									}
								}

								@Override
								public synchronized void write(int arg) throws IOException {
									// Single bytes are appended, and the buffer is flushed as soon
									// as it holds 4096.
									buf[pos++] = (byte) arg;
									
									if (pos == buf.length) {
										flushBuffer();
									}
								}

								@Override
								public synchronized void flush() throws IOException {
									flushBuffer();
								}
								
								private synchronized void flushBuffer() throws IOException {
									if (pos > 0) {
								    	out.write(new byte[]{0x47, (byte) (pos & 0xff), (byte) ((pos >> 8) & 0xff), 0, });
										out.write(buf, 0, pos);
										pos = 0;
									}
								}};
								
							// The JPEG at quality 95 goes through gout, so its data reaches out
							// only as framed blocks.
							xbmp.compress(Bitmap.CompressFormat.JPEG, 95, gout);
								
							// Sends the last partial block. A header with a zero length field then
							// closes the page's data.
							gout.flush();
					    	out.write(new byte[]{0x47, 0x00, 0x00, (byte) 0xff, });
					    	
							pagesPrinted++;
					        }
					        						        
							// The trailer and closing zero padding end each copy, and the stream
							// is flushed per copy.
							out.write(new byte[]{});
							out.write(new byte[4608]);
			    			out.flush();
					    }

					    callback.finishingPrintJob();
					    
			    		out.flush();

						try {
							// An error the transport reports after the job becomes a transport
							// error result.
							String error = transport.checkErrors();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(error);
								result.setType(resultType);
							}
						} catch (Exception e) {
							String emsg = e.getMessage();
							// A 426 on an unsecured IPP transport turns security on and continues.
							// The finally block closes the transport first, and the next attempt
							// opens a new stream.
							if ((emsg != null) && (emsg.indexOf("HTTP error 426") > 0) && (transport instanceof TransportIPP)
									&& !((TransportIPP) transport).isSecured()) {
								((TransportIPP) transport).setSecured(true);
								continue;
							}
							// A 401 ends with an unauthorized result and is not rethrown.
							if ((emsg != null) && (emsg.indexOf("HTTP error 401") > 0)) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
								break;
							}

							// Any other exception goes to the outer catch, which reports an
							// internal or network error.
							throw e;
						} finally {
							try {
								// The transport is closed after every attempt, whatever happened
								// above. A failure to close overwrites the result with an internal
								// error.
								transport.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				
				result = Result.PRINTING_ERROR;				        
				String message = e.getMessage();
				
				ResultType resultType = ResultType.ERROR_INTERNAL;
				// Connection-failure texts in the message select the network-unreachable type.
				// Other exceptions stay internal errors, and all are reported.
				if ((message != null) && (
					(message.contains("failed to connect")) ||
					(message.contains("Connection timed out")) ||
					(message.contains("Host is down"))
				)) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE; 
				}
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				
				PrintersManager.reportThrowable(e);
			} finally {
   		        // Both bitmaps are recycled on every path out of the rendering code.
   		        if (xbmp != null) {
		        	xbmp.recycle();
   		        }

   		        if (fbmp != null) {
		        	fbmp.recycle();
   		        }
			}
		}

        // A cancel request overrides any other result. finish gets the page count of one copy and
        // the number of pages actually sent.
        if (callback.needCancel()) result = Result.CANCEL; 
		callback.finish(result, pages.size(), pagesPrinted);		
		return true;
	}
}

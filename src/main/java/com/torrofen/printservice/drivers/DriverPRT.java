/*
 * Builds a thermal roll printer driver and sends pages to it as monochrome dot bands over the
 * driver's transport. The constructor offers five roll lengths in one of two widths, chosen by
 * model name, and a single 203x203 print mode. print() first finds the largest band bitmap that
 * fits in memory. It then fetches each page in bands of that height and packs every 8 rows into
 * one column-byte command. Each band is written to the transport, and the outcome is reported
 * through the callback, retrying once over a secured IPP link when the server asks for it.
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
import java.util.Vector;

/**
 * Driver for models whose roll choice depends on whether the model description ends in "III".
 */
public class DriverPRT extends Driver {
	
	public DriverPRT(String printerString, String modelDescription, Transport transport, Context context) {
		super(printerString, modelDescription, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		// Paper sizes are in 1/72 inch units, as print() scales them by dpi/72; the "III" rolls
		// are 224 wide with a 12-unit margin on each side, the others 164 wide with 14.
		if (modelDescription.endsWith("III")) {
			paper.addOption(new Paper("roll1", context.getString(R.string.paper_3x3), 224, 230, new Rect(12, 0, 212, 230), ""));
			paper.addOption(new Paper("roll2", context.getString(R.string.paper_3x5), 224, 360, new Rect(12, 0, 212, 360), ""));
			paper.addOption(new Paper("roll3", context.getString(R.string.paper_3x7), 224, 504, new Rect(12, 0, 212, 504), ""));
			paper.addOption(new Paper("roll4", context.getString(R.string.paper_3x9), 224, 648, new Rect(12, 0, 212, 648), ""));
			paper.addOption(new Paper("roll5", context.getString(R.string.paper_3x11), 224, 792, new Rect(12, 0, 212, 792), ""));
		} else {
			paper.addOption(new Paper("roll1", context.getString(R.string.paper_2x3), 164, 230, new Rect(14, 0, 150, 230), ""));
			paper.addOption(new Paper("roll2", context.getString(R.string.paper_2x5), 164, 360, new Rect(14, 0, 150, 360), ""));
			paper.addOption(new Paper("roll3", context.getString(R.string.paper_2x7), 164, 504, new Rect(14, 0, 150, 504), ""));
			paper.addOption(new Paper("roll4", context.getString(R.string.paper_2x9), 164, 648, new Rect(14, 0, 150, 648), ""));
			paper.addOption(new Paper("roll5", context.getString(R.string.paper_2x11), 164, 792, new Rect(14, 0, 150, 792), ""));
		}
		
		// Makes the longest roll, "roll5", both the default and the current value; a failure while
		// setting it is reported and construction continues.
		for (IPrinterOptionValue val: paper.getValuesList()) {
			if (((PrinterOptionValue)val).getId().equals("roll5")) {
				paper.setDefaultValue(val);
				try {
					paper.setValue(val);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
		paperCopy();
		
		// Only one print mode is offered, so it is the default and the current value, and
		// prevPrintoutMode starts as a copy of it.
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203", "");
		printoutMode.addOption(pM);
		printoutMode.setDefaultValue(pM);
		try {
			printoutMode.setValue(pM);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
	}
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// Returns false without calling the callback when the base class refuses the job; from
		// here on, every outcome is reported through the callback and true is returned.
		if (!super.print(pages, copies, callback)) return false;
		
		Result result = Result.OK;
		
        callback.start();

        Bitmap xbmp = null;
		int pagesPrinted = 0;
        try {
        	int x_dpi = getContext().getHResolution();
        	int y_dpi = getContext().getVResolution();

    		// Margins convert 1/72-inch units to dots: for a 164-wide roll at 203 dpi, left =
    		// 14*203/72 = 39, right = (164-150)*203/72 = 39, so the printable width is 164*203/72
    		// - 78 = 462 - 78 = 384 dots.
    		int m_left   = getContext().getImageArea().left * x_dpi / 72;
    		int m_right  = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
    		int m_top    = getContext().getImageArea().top * y_dpi / 72;
    		int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
        	
    		int pp_width  = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
    		int pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
    		// bh is the band height in rows; it starts at 1024 and is halved until a band bitmap
    		// can be allocated.
    		int bh = 1024;
            boolean is_big_alloc_hack = false;
        	
        	// Each pass asks for a pp_width x bh ARGB bitmap (4 bytes per pixel) only while it
        	// stays under 16 MiB, and then probes a further 1024x256 bitmap for headroom. Success
        	// leaves xbmp set and exits without halving bh, so bh is the band height used below.
        	// At 384 dots wide, 384*4*1024 is about 1.5 MiB, so the first pass qualifies.
        	while (bh > 4) {
        		Utils.freeMem();
        		try {
	        		m_left   = getContext().getImageArea().left * x_dpi / 72;
		    		m_right  = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
		    		m_top    = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
		    		m_bottom = getContext().getImageArea().top * y_dpi / 72;
		        	pp_width  = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
		        	pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
		        	if (pp_width * 4 * bh < 16*1024*1024) {
		                xbmp = 
		                    Bitmap.createBitmap(
		                        pp_width, 
		                        bh, 
		                        Bitmap.Config.ARGB_8888);
		                if (xbmp != null) {
                            byte[] gap = new byte[256*256];
                            if (gap != null) {
                                Bitmap bgap = 
                                    Bitmap.createBitmap(
                                        1024, 
                                        256, 
                                        Bitmap.Config.ARGB_8888);
                                if (bgap != null) {
                                    bgap.recycle();
                                    break;
                                }
                            }
		                }
                    }
        		} catch (OutOfMemoryError e) {
                    // If the band bitmap was made but the probe failed, the band is released and a
                    // smaller one is tried. If the band itself failed, the allocation counter is
                    // cleared once, the first time bh drops below 256.
                    if (xbmp != null) {
                        xbmp.recycle();
                        xbmp = null;
                    } else {
                        if (!is_big_alloc_hack) {
                            if (bh < 256) {
                                is_big_alloc_hack = true;
                                Utils.clearExternalBytesAllocated();
                            }
                        }
                    }
                }
                bh = bh / 2;
        	}
            Utils.freeMem();

        	// Reaching bh <= 4 without a band bitmap means even thin bands do not fit, so the job
        	// fails before anything is sent.
        	if (xbmp==null) {
        		result = Result.PRINTING_ERROR;
        		result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
        	}
            
        	if (result==Result.OK) {
                callback.startingPrintJob();
                
        		if (transport instanceof TransportIPP) {
					((TransportIPP)transport).setLoginPass(login, password);
				}
	        	
	            // The loop runs a single pass unless the server answers HTTP 426. In that case the
	            // transport is switched to secured mode and the whole job is sent again from the
	            // first copy.
	            while (result==Result.OK) {
	            	OutputStream out = transport.getOutputStream(false);
	            	
	            	// Copies are sent whole, page after page, and cancellation is checked between
	            	// copies, pages, bands and band rows.
	            	for (int k = 0; k < copies && !callback.needCancel(); k++) {
	            		for (int i=0; i < pages.size() && !callback.needCancel(); i++) {
	            			// send page
		                    byte[] arrayOfByte = { 27, 51, 0 };
		                    out.write(arrayOfByte);
	
		                    callback.preparePage(i);
		                    IPage xpage = pages.elementAt(i);
		                    
		                    int yy = 0;
		                    callback.sendingPage(i, yy);
	
		                    // The page is fetched band by band. A band that fails with
		                    // OutOfMemoryError halves bh and retries the same yy, and halving
		                    // below 4 aborts the job.
		                    while (yy < pp_height && !callback.needCancel()) {
		                        int cn = pp_height - yy;
		                        if (cn > bh)
		                            cn = bh;
		                        // The previous band bitmap, including the one from the allocation
		                        // probe, is released before the next fragment is rendered, so only
		                        // one band is held at a time.
		                        if (xbmp != null) {
		                            xbmp.recycle();
		                            xbmp = null;
		                            Utils.freeMem();
		                        }
		                        
		                        try {
		                            xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
		                        } catch (OutOfMemoryError oome) {
		                            Utils.freeMem();
	                                bh = bh / 2;
	                                if (bh < 4)
	                                    throw new Exception(context.getString(R.string.error_oom));
		                            continue;
		                        }
		                        
		                        int width = xbmp.getWidth();
		                        int height = xbmp.getHeight();
		                        int line = 0;
		                        // each band is 8 dots high, one byte per column
		                        while (line < height) {
		                            int bandLines = height - line;
		                            if (bandLines > 8)
		                                bandLines = 8;
		                            // Each 8-row strip is one command: 5 header bytes, one byte
		                            // per column, and one trailing byte. For width 384, bytes 3
		                            // and 4 are 384 % 256 = 128 and 384 / 256 = 1.
		                            int size = width + 6;
		                            byte[] arrayOfBytes = new byte[size];
		                            for (int b = 0; b < size; b++)
		                                arrayOfBytes[b] = 0;
		                            arrayOfBytes[0] = 27; // ESC
		                            arrayOfBytes[1] = 42;
		                            arrayOfBytes[2] = 1;
		                            arrayOfBytes[3] = (byte)(width % 256);
		                            arrayOfBytes[4] = (byte)(width / 256);
		                            int dataIndex = 5;
		                            for (int x = 0; x < width; x++) {
		                                int bitIndex = 0;
		                                // Within a column byte, the strip's top row sets bit 0x80
		                                // and its eighth row 0x01, since 1 << 8 - bitIndex shifts
		                                // by 8 - bitIndex. A last strip with fewer than 8 rows
		                                // leaves its low bits clear.
		                                for (int y = line; y < line + bandLines; y++) {
		                                    int mColor = xbmp.getPixel(x, y); 
		                                    int mB = (0x00FF0000 & mColor) >> 16; 
		                                    int mG = (0x0000FF00 & mColor) >> 8; 
		                                    int mR = 0x000000FF & mColor; 
		                                    // Grey is a 0.3/0.59/0.1 weighted sum of the three
		                                    // colour channels, and any value below 128 becomes a
		                                    // printed dot.
		                                    mColor = (int)(0.3D * mR + 0.59D * mG + 0.1D * mB);
		                                    bitIndex++;
		                                    if (mColor < 128) {
		                                        int bit = 1 << 8 - bitIndex;
		                                        int value = arrayOfBytes[dataIndex] | bit;
		                                        arrayOfBytes[dataIndex] = (byte)value;
		                                    }
		                                }
		                                dataIndex++;
		                            }
		                            arrayOfBytes[dataIndex] = 10;
		                            out.write(arrayOfBytes);
		                            line += 8;
		                            Thread.sleep(10L);
		                            // Progress is the percentage of the page's printable height
		                            // sent so far.
		                            callback.sendingPage(i, (yy + line) * 100 / pp_height);
		                        }
		                        
		                        yy += cn;
		                    }
		                    
		                    // A two-byte sequence closes every page, and pagesPrinted counts pages
		                    // across all copies.
		                    out.write(27);
		                    out.write(50);
		                    pagesPrinted++;
	            		}
	            	}
	                
				    out.flush();
	
					// check errors
					try {
						// The error text is stored on the shared ERROR_TRANSPORT object, which is
						// then attached to the shared PRINTING_ERROR result.
						String err = transport.checkErrors();
						if (err != null) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_TRANSPORT.setMessage(err);
							result.setType(ResultType.ERROR_TRANSPORT);
						}
					} catch (Exception e) {
						String st = e.getMessage();
						// The secured retry is offered only while the link is not yet secured, so
						// a second 426 falls through and is rethrown to the outer handler. The
						// finally block still closes the transport before the retry.
						if ((st != null) && (st.indexOf("HTTP error 426") > 0) && (transport instanceof TransportIPP) && (!((TransportIPP)transport).isSecured())) {
							((TransportIPP)transport).setSecured(true);
							continue;
						} else if ((st != null) && (st.indexOf("HTTP error 401") > 0)) {
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setType(ResultType.ERROR_UNAUTHORIZED);
							break;
						}
						// Errors other than 401 and the first 426 go to the outer handler, which
						// turns them into a printing error.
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
				    
	            	break;
	            }
        	}
        } catch (Exception e) {
	        result = Result.PRINTING_ERROR;
	        String st = e.getMessage();
	        ResultType type = ResultType.ERROR_INTERNAL;
	        // Connection failures recognised by their message text are reported as the printer
	        // being unreachable, and everything else as an internal error.
	        if ((st != null) && (st.contains("failed to connect") || st.contains("Connection timed out") || st.contains("Host is down"))) {
	        	type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
	        }
	        type.setMessage(e.getMessage());
	        result.setType(type);
	        PrintersManager.reportThrowable(e);
        } finally {
            if (xbmp != null) {
                xbmp.recycle();
            }
        }

        // Cancellation overrides any other result, including an error.
        if (callback.needCancel()) {
        	result = Result.CANCEL;
        }

        callback.finish(result, pages.size(), pagesPrinted);

        return true;
	}
	
}

/*
 * Builds a printer driver from a capability string taken after the last "|" of the uuid, and
 * streams pages to the printer as a run-length encoded raster. The constructor parses
 * comma-separated tokens from that string into paper, printout-mode and duplex options that the
 * base driver holds. print() first tries smaller and smaller strip bitmaps until memory allows
 * one. It then writes a file header followed, for every page of every copy, by a page header and
 * encoded rows. After the job it checks the transport for errors, and an HTTP 426 reply makes it
 * send the whole job again over a secured connection.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

public class DriverURF extends Driver {

	protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";

	/**
	 * Always holds a "None" value from the constructor, plus "DuplexNoTumble" when the
	 * capabilities list a DM1, DM3 or DM4 token.
	 */
	protected PrinterOption duplexMode;

	public DriverURF(String uuid, String printerName, Transport transport,
			Context context) {
		super(uuid, printerName, transport, context);
		
		// For example, a uuid ending in "|RS300-600,W8,SRGB24" yields "RS300-600,W8,SRGB24"; each
		// token is then found with indexOf, so its position in the list does not matter.
		String urf = uuid.substring(uuid.lastIndexOf("|")+1);

		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), "na_letter_8.5x11in"));
		paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), "iso_a4_210x297mm"));
		// Auto shares Letter's size and imageable rect; below it becomes the default and current
		// paper, with Letter as its original id.
		paper.addOption(new Paper("auto", "\0"+context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), "na_letter_8.5x11in"));

		// A token's value runs from after its two-letter prefix to the next comma, or to the end
		// of the string; the photo size is added only when "10" appears among the dash-separated
		// values.
		int w = urf.indexOf("MT");
		if (w >= 0) {
			String ppu;
			int x;
			x = urf.indexOf(",", w);
			if (x < 0) {
				ppu = urf.substring(w+2); 
			} else {  
				ppu = urf.substring(w+2, x);
			}
			String[] dt = ppu.split("-");
			for (int i = 0; i < dt.length; i++) {
				if ("10".equals(dt[i])) {
					paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), "na_index-4x6_4x6in"));
					break;
				}
			}				
		}

		// The auto entry is looked up after sorting, so the default is set on the value as it sits
		// in the sorted list.
		paper.sort();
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
		
		// A value of -1 means the level is not offered; ndpi keeps 300 when no RS token exists,
		// which also gives ldpi 150.
		int ldpi = -1;
		int ndpi = 300;
		int hdpi = -1;

		w = urf.indexOf("RS");
		if (w >= 0) {
			int x;
			String res;
			x = urf.indexOf(",", w);
			if (x<0) {
				res = urf.substring(w+2);
			} else {
				res = urf.substring(w+2, x);
			}
			
			// Values are sorted so xdt[0] is the lower one; "RS600-300" becomes [300, 600] and
			// gives ndpi 300 and hdpi 600.
			String[] dt = res.split("-");
			int[] xdt = new int[dt.length];
			for (int i=0; i< dt.length; i++){
				try {
				  xdt[i]=Integer.parseInt(dt[i]);
				}catch (NumberFormatException nfe){
					continue;
				}
			}
			if ( (xdt.length>1) && (xdt[1] < xdt[0]) ) {
				int ww = xdt[0];xdt[0]=xdt[1];xdt[1]=ww;
			}
			// A lowest resolution above 400 is halved for normal and used itself for high, so
			// "RS600" gives ndpi 300 and hdpi 600; "RS360" gives ndpi 360 with no high level.
			if (xdt[0]>400){ 
				ndpi=xdt[0]/2; hdpi=xdt[0]; 
			} else { 
				ndpi=xdt[0]; if (xdt.length>1) hdpi=xdt[1]; 
			}
		}
		if (ndpi>=300) ldpi=ndpi/2; 			// min ldpi=150

      
		boolean lpq = false;
		boolean hpq = false;
		// Any "3" in the PQ value enables draft and any "5" enables high quality, so "PQ3-4-5"
		// enables both.
		w = urf.indexOf("PQ");
		if (w >= 0) {
			String pq;
			int x;
			x = urf.indexOf(",", w);
			if (x<0) {
				pq = urf.substring(w+2);
			} else {
				pq = urf.substring(w+2, x);
			}
			if (pq.indexOf("3") >= 0) lpq=true;
			if (pq.indexOf("5") >= 0) hpq=true;
		}
		
		printoutMode = new PrinterOption("printoutmode",  context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode pMode = null;
      		          
		// pMode holds the last mode added; a color mode follows when SRGB24 is listed, or when no
		// gray mode was added yet in this or an earlier block.
		if (lpq && (ldpi>0)) {
			if (urf.indexOf("W8") >= 0) {
				pMode = new PrintoutMode("Draft.Gray", context.getString(R.string.draft_grayscale), ldpi + "x"+ldpi, "");
				printoutMode.addOption(pMode);
			}
			if ( (pMode==null) || (urf.indexOf("SRGB24") >= 0) ) {
				pMode = new PrintoutMode("Draft", context.getString(R.string.draft), ldpi + "x"+ldpi, "");
				printoutMode.addOption(pMode);
			}
		}
		
		if (urf.indexOf("W8") >= 0) {
			pMode = new PrintoutMode("Normal.Gray", context.getString(R.string.normal_grayscale), ndpi + "x"+ndpi, "");
			printoutMode.addOption(pMode);
		}
		if ( (pMode==null) || (urf.indexOf("SRGB24") >= 0) ) {
			pMode = new PrintoutMode("Normal", context.getString(R.string.printoutmode_normal), ndpi + "x"+ndpi, "");
			printoutMode.addOption(pMode);
		}
		
		// The default is whatever mode was added last up to here, so with both W8 and SRGB24 it is
		// color Normal; high-quality modes added afterwards never become the default.
		printoutMode.setDefaultValue(pMode);
		try {
			printoutMode.setValue(pMode);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		
		if (hpq && (hdpi!=-1)) {
			if (urf.indexOf("W8") >= 0) {
				pMode = new PrintoutMode("High.Gray", context.getString(R.string.high_quality_grayscale), hdpi + "x"+hdpi, "");
				printoutMode.addOption(pMode);
			}
			if ( (pMode==null) || (urf.indexOf("SRGB24") >= 0) ) {
				pMode = new PrintoutMode("High", context.getString(R.string.high_quality), hdpi + "x"+hdpi, "");
				printoutMode.addOption(pMode);
			}
		}
		
        // A copy of the finished mode list is kept in prevPrintoutMode when it holds at least one
        // value.
        if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
        	prevPrintoutMode = printoutMode.copy(printoutMode.getId());
        }
		
        duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE,  context.getString(R.string.parameter_duplexmode), false);
        DuplexMode dm = new DuplexMode("None", context.getString(R.string.duplexmode_off));
    	duplexMode.addOption(dm);
		duplexMode.setDefaultValue(dm);
		try {
			duplexMode.setValue(dm);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		
					
		// Only the long-edge duplex value is offered; "None" stays the default and current value.
		if (urf.indexOf("DM1") >= 0 || urf.indexOf("DM3") >= 0 || urf.indexOf("DM4") >= 0) {
			duplexMode.addOption(new DuplexMode("DuplexNoTumble", context.getString(R.string.duplexmode_on)));
		}

	}
	
	/**
	 * Adds duplexMode after the base options; the constructor always puts a value in it, so it is
	 * added whenever it exists.
	 */
	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();
		if(duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@Override
	public List<IPrinterOption> getContextOptions() {	
		List<IPrinterOption> parametersList = super.getContextOptions();
		if(duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	/**
	 * Returns false only when the base check fails, before any callback runs; every other path
	 * reports through callback.finish and returns true.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

		if (!super.print(pages, copies, callback)) return false;

		Result result = Result.OK;
		callback.start();
		int pagesPrinted = 0;
		
		Bitmap xbmp = null;
        byte[] buf = null;
        
        // A null pid makes the job fail as an unsupported printer without opening the transport.
        if (pid == null) {
        	result = Result.PRINTING_ERROR;
        	ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
        	resultType.setMessage(printerName);
        	result.setType(resultType);
        } else try {

        	// limit the resolution to 600 dpi
			int x_dpi = getContext().getHResolution();
			int y_dpi = getContext().getVResolution();
			int pp_width = 0;
			int pp_height = 0;
			// Halving keeps the aspect ratio: 1200 goes to 600, and 2400 goes to 1200 and then
			// 600.
			while (x_dpi > 600 || y_dpi > 600) {
				x_dpi /= 2;
				y_dpi /= 2;
			}
			
			// bh is the strip height in rows; it halves after each failed allocation and again
			// whenever rendering a fragment runs out of memory.
			int bh=1024;
			
			int rowBytes = 0;  
			boolean is_big_alloc_hack = false;
			// One pass fits when the strip bitmap, its byte copy, a 64 KiB array and a 1024x256
			// probe bitmap can all be allocated; the probe is released at once, so only the strip
			// and buffer stay held.
			allocate: do {
				if (bh<=4) break allocate;
				Utils.freeMem();
				try {
					// Margins convert the imageable rect from 1/72-inch units to pixels, with the
					// top margin taken from the rect's bottom edge; Letter at 300 dpi with no
					// margins gives 612*300/72 = 2550 pixels across.
					int m_left = getContext().getImageArea().left*x_dpi/72;  										
 					int m_right = (getContext().getPaperWidth()-getContext().getImageArea().right)*x_dpi/72;  										
 					int m_top = (getContext().getPaperHeight()-getContext().getImageArea().bottom)*y_dpi/72;  										
 					int m_bottom = getContext().getImageArea().top*y_dpi/72;  										
 					pp_width = getContext().getPaperWidth()*x_dpi/72-m_left-m_right;
 					pp_height = getContext().getPaperHeight()*y_dpi/72-m_top-m_bottom;
					// The strip must stay under 16 MiB at 4 bytes per pixel; 2550*4*1024 =
					// 10,444,800 fits, but at 600 dpi 5100 pixels wide needs 20,889,600, so bh
					// drops to 512.
					if (pp_width*4*bh<16*1024*1024) {
						xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
						if (xbmp!=null) {
							rowBytes = xbmp.getRowBytes();  											
							buf = new byte[rowBytes*bh];
							byte[] gap = new byte[65536];
							if (gap!=null) {
								Bitmap bgap = Bitmap.createBitmap(1024,256, Bitmap.Config.ARGB_8888);
								if (bgap!=null) {
									bgap.recycle();
									break allocate;
								}
							}
						}
					}
				} catch(OutOfMemoryError e) {
					// A failed attempt keeps xbmp null; if every pass fails until bh reaches 4,
					// the job reports a page-too-large memory error below.
					if (xbmp!=null) {
						xbmp.recycle();
						xbmp=null;
					} else if (!is_big_alloc_hack && bh<256) { 
						// reset the external allocation counter once and try again
						is_big_alloc_hack=true;
						Utils.clearExternalBytesAllocated();
					}
					buf = null;
				}
				bh/=2;
			} while (true);
			
			Utils.freeMem();
			
			if (xbmp==null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(resultType);
			}
				
        	if (result == Result.OK) {
        		callback.startingPrintJob();

        		// Credentials go to the transport before getOutputStream, so they also apply when
        		// the job is sent again.
        		if (transport instanceof TransportIPP) {
					((TransportIPP)transport).setLoginPass(login, password);
				}   

        		while (result == Result.OK) {
        			OutputStream out = transport.getOutputStream(false);
        			
        			// "UNIRAST" file header followed by the total page count
        			int tpc=pages.size()*copies;
        			// The count covers every copy of every page; for example, 3 pages times 2
        			// copies writes 00 00 00 06 after the eight-byte magic.
        			byte bHeader[]={(byte)'U',(byte)'N',(byte)'I',(byte)'R',(byte)'A',(byte)'S',(byte)'T',0x00,
        					(byte)((tpc>>24)&0xff),(byte)((tpc>>16)&0xff),(byte)((tpc>>8)&0xff),(byte)(tpc&0xff),};
        			out.write(bHeader);
					out.flush();
					
        		    // Copies repeat the whole page sequence, and each page gets its own header, so
        		    // the printer receives the count the file header promised.
        		    for (int ic=0; ic < copies; ic++) {
						if (callback.needCancel()) break;
						for (int i = 0; i < pages.size(); i++) {
							if (callback.needCancel()) break;
							
							callback.preparePage(i);
	
							IPage xpage = pages.elementAt(i);
							int cn,yy;
							yy=0;		
							// A mode id ending in ".Gray" sends 8-bit gray, and any other id sends
							// 24-bit sRGB.
							boolean bw = printoutMode.getValue().getId().endsWith(".Gray");
							// Only the exact ids "Draft" and "High" change the quality byte from
							// 4.
							int pq = 4;
							if ("Draft".equals(printoutMode.getValue().getId())) {
								pq = 3;
							}else 
							if ("High".equals(printoutMode.getValue().getId())) {
								pq = 5;
							} 							
							
		  				    // The page header is 32 bytes; it carries the width, the height and
		  				    // only the horizontal resolution, since the loop above keeps x_dpi and
		  				    // y_dpi in step.
		  				    byte bMHeader[]={
								// bits per pixel
								(byte)(bw?8:24),
								// color space 0=gray 1=sRGB
								(byte)(bw?0:1),
								(byte)0,
								// pq 3=Draft 4=Normal 5=High
								(byte)pq,
								(byte)0,
								(byte)0,
								(byte)0,
								(byte)1,
								(byte)0,(byte)0,(byte)0,(byte)0,
								// width, height and resolution, big-endian
								(byte)((pp_width>>24)&0xff),(byte)((pp_width>>16)&0xff),(byte)((pp_width>>8)&0xff),(byte)((pp_width)&0xff),
								(byte)((pp_height>>24)&0xff),(byte)((pp_height>>16)&0xff),(byte)((pp_height>>8)&0xff),(byte)((pp_height)&0xff),
								(byte)((x_dpi>>24)&0xff),(byte)((x_dpi>>16)&0xff),(byte)((x_dpi>>8)&0xff),(byte)((x_dpi)&0xff),
								(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,
		  				    };
		  				    out.write(bMHeader);

		  				    out.flush();

		  				    callback.sendingPage(i, yy);
							// cn is the strip height, with the last strip shorter; for example,
							// 3300 rows in strips of 1024 give 1024, 1024, 1024 and 228.
							while (yy < pp_height) {
								if ((cn=pp_height-yy) > bh) cn=bh;
								// The bitmap from the allocation loop is only released here, on
								// the first strip; after that each strip is a fresh fragment from
								// the page, and buf stays sized as rowBytes*bh.
								if (xbmp!=null) {
									xbmp.recycle();  											
									xbmp = null;
									Utils.freeMem();
								}
								try {
									xbmp = xpage.getBitmapFragment(new Rect(0,yy,pp_width,yy+cn));
								} catch(OutOfMemoryError e) {
									// After memory runs out the strip is retried at the same yy
									// with half the height and a smaller buffer; the job fails
									// once bh falls below 4.
									Utils.freeMem();
									bh/=2;
									if (bh<4) throw new Exception(context.getString(R.string.error_oom));
									buf = new byte[rowBytes*bh];
									continue;
								}  							
								// ARGB_8888 pixels copy into buf as four bytes each in R, G, B, A
								// order, lb bytes per row.
								xbmp.copyPixelsToBuffer(ByteBuffer.wrap(buf));  						    
								int l,ll,cc;
								int lw = xbmp.getWidth();
							    int lb = xbmp.getRowBytes();
							    int lc = 0;
							    
							    for (int m=0;m<cn; m++) {
							    	// count lines that repeat the next one
							    	if (m+1<cn && lc<255)  {
										l=lb*m; 
										ll=lb*(m+1); 
										boolean fl=true;
										for (int p=0;p < lw*4;p++) {
											if (buf[l++]!=buf[ll++]) {fl=false;break;}
										}
										if (fl) {lc++;continue;}
							    	}
									out.write(lc);
									lc=0;
									l=lb*m; 
									// Each row is split into runs of equal pixels and literal
									// runs; p counts pixels, l walks bytes four per pixel, and ln
									// marks the run's first pixel.
									for (int p=0;p < lw;) {
										int ln=l;
										cc=0;
										boolean xf=true;
										do {
											cc++;p++;l+=4;
										} while (p < lw && buf[l]==buf[l-4] && buf[l+1]==buf[l-3] && buf[l+2]==buf[l-2] && buf[l+3]==buf[l-1]);
										// A single pixel that differs from the next starts a
										// literal run, which extends while each of the four bytes
										// differs from the previous pixel's.
										if (cc==1 && p<lw) {
											xf=false;
											do {
												cc++;p++;l+=4;
											} while (p < lw && buf[l]!=buf[l-4] && buf[l+1]!=buf[l-3] && buf[l+2]!=buf[l-2] && buf[l+3]!=buf[l-1]);
										}
										
										// Byte 128 ends the row as white, and is written only when
										// the equal run reaches the last pixel and its R, G and B
										// are all 255.
										if (xf) {
											// the rest of the line is white
											if (p == lw && (buf[ln]&0xff)==255 && (buf[ln+1]&0xff)==255 && (buf[ln+2]&0xff)==255) {
												out.write(128);	continue;
											}
											
											// The weights 306, 601 and 117 add up to 1024, so the
											// shift by 10 keeps white at 255: 255*1024 >> 10 =
											// 255.
											if (bw) buf[ln] = (byte)(((buf[ln]&0xff)*306+(buf[ln+1]&0xff)*601+(buf[ln+2]&0xff)*117)>>10);
											// A header n repeats one pixel n+1 times; 300 equal
											// pixels are sent as 127, 127 and 43, which is 128 +
											// 128 + 44.
											for (int ii=0; ii < cc/128; ii++) {out.write(127); out.write(buf,ln,bw?1:3);}
											if ((cc=(cc%128))>0) {out.write(cc-1); out.write(buf,ln,bw?1:3);}
										} else {										
											// Pixels are packed in place to 1 or 3 bytes each; the
											// write index lna never passes the read index lnb, so
											// no unread pixel is overwritten.
											int lna = ln;
											int lnb = ln;
											while (lnb < l) {
												if (bw) {
													buf[lna++] = (byte)(((buf[lnb]&0xff)*306+(buf[lnb+1]&0xff)*601+(buf[lnb+2]&0xff)*117)>>10);
													lnb+=4;
												} else {
													buf[lna++]=buf[lnb++];buf[lna++]=buf[lnb++];buf[lna++]=buf[lnb++];lnb++;
												}
											}
											// write to output
											for (int ii=0; ii < cc/128; ii++) {out.write(-127);out.write(buf,ln+(bw?1:3)*(ii*128),(bw?1:3)*128);}
											// A header of -(n-1) is followed by n literal pixels,
											// and a lone pixel uses 0, which means a run of one;
											// the remainder is read from the end of the packed
											// bytes.
											if ((cc=(cc%128))>0) {if (cc==1) out.write(0); else out.write(-(cc-1));out.write(buf,lna-(bw?1:3)*cc,(bw?1:3)*cc);}
										} 
									}
	
							    	lc=0;
							    }
								yy+=cn;
								// Progress is reported as a percentage of the page height.
								callback.sendingPage(i, (int)(yy)*100/pp_height);
							}
							pagesPrinted++;
						}
        		    }
					callback.finishingPrintJob();
					out.flush();
					boolean resend = false;
					try {
						// checkErrors is called after the last write and flush, so the printer's
						// reply to the full job is checked.
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(error);
							result.setType(resultType);
						}
					} catch (Exception ex) {
						String emsg = ex.getMessage();
						// indexOf(...) > 0 matches only when the HTTP text does not start the
						// message; the 426 retry happens once, because the transport is then
						// already secured.
						if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP
								&& !((TransportIPP) transport).isSecured()) {
							// upgrade required: send the job again over a secured connection
							((TransportIPP) transport).setSecured(true);
							resend = true;
						} else if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
						} else {
							// Other errors go to the outer catch, after the finally block below
							// has closed the transport.
							throw ex;
						}
					} finally {
						// A failed close overrides the outcome with an internal error, even when
						// the job itself succeeded.
						try {
							transport.close();
						} catch (Exception ex) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
						}
					}
					// Only a 426 upgrade loops back, and the next pass writes the header and every
					// page again over the secured transport.
					if (!resend) break;
				}
			}
        	
        } catch (Exception e) {
        	result = Result.PRINTING_ERROR;
        	String message = e.getMessage();
        	ResultType resultType = ResultType.ERROR_INTERNAL;
        	// These connection messages are reported as the printer being unreachable; any other
        	// exception message is reported as an internal error.
        	if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out")
					|| message.contains("Host is down"))) {
        		resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
        	}
        	resultType.setMessage(e.getMessage());
        	result.setType(resultType);
			PrintersManager.reportThrowable(e);
        } finally {
        	if (xbmp!=null) xbmp.recycle();  											
        }
        // A cancel request turns any earlier outcome into CANCEL, including errors.
        if (callback.needCancel()) {
        	result = Result.CANCEL;
        }
        // pagesPrinted counts every finished page of every copy, so it can be up to pages.size()
        // times copies.
        callback.finish(result, pages.size(), pagesPrinted);
        return true;
        
	}

}

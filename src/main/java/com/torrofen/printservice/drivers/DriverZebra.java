/*
 * Drives a label printer by rendering each page as a one-bit-per-dot bitmap and streaming it as
 * text commands plus raw rows over the transport. The constructor fixes three label sizes and a
 * single 203x203 mode, defaulting to 3x4in. print then sizes a raster band to fit in memory,
 * fetches page bands from IPage and dithers them. For each page and copy it writes a header, a
 * graphics block, blank feed rows and PRINT. Errors found after sending are mapped to Result
 * types, and an HTTP 426 reply on unsecured IPP switches to secured and resends the job.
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

public class DriverZebra extends Driver {

	public DriverZebra(String pid, String printerName,Transport transport, Context context) {
		super(pid, printerName, transport, context);

		// Sizes are in points (72 per inch), so 3x4in is 216x288; the Rect is the printable area
		// in points, and the last string is parsed in print as bytes per raster row.
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("2x3in", "2x3in", 144, 216, new Rect(6, 12, 138, 204), "48"));
		paper.addOption(new Paper("3x4in", "3x4in", 216, 288, new Rect( 6, 12, 210, 276), "72"));
		paper.addOption(new Paper("4x6in", "4x6in", 288, 432, new Rect(6, 12, 282, 420), "104"));
		paper.sort();
		// Selects 3x4in as both default and current value before paperCopy runs.
		for (IPrinterOptionValue option : paper.getValuesList()) {
			if (((PrinterOptionValue) option).getId().equals("3x4in")) {
				paper.setDefaultValue(option);
				try {
					paper.setValue(option);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paperCopy();
		
		// The single mode's resolution string "203x203" is what print tests to choose the 200 200
		// header and 40 feed rows.
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203", ""));
		for (IPrinterOptionValue option : printoutMode.getValuesList()) {
			if (((PrinterOptionValue) option).getId().equals("normal")) {
				printoutMode.setDefaultValue(option);
				try {
					printoutMode.setValue(option);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
	}

	/**
	 * Returns false only when the base class rejects the job; otherwise it reports through
	 * callback.finish and returns true, with any failure carried in the Result.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback)) return false;

		Result result = Result.OK;
		int pages_num = pages.size();
		int pages_printed = 0;

		callback.start();

		Bitmap xbmp = null;

		try {
		
			int x_dpi=getContext().getHResolution();
			int y_dpi=getContext().getVResolution();
			
			// Converts point margins to dots as dpi*points/72. At 203 dpi on 3x4in: left
			// 203*6/72=16, right 203*(216-210)/72=16, width 609-32=577.
			int m_left   = x_dpi * getContext().getImageArea().left / 72;
			int m_right  = x_dpi * (getContext().getPaperWidth() - getContext().getImageArea().right) / 72;
			int m_top    = y_dpi * getContext().getImageArea().top / 72;
			int m_bottom = y_dpi * (getContext().getPaperHeight() - getContext().getImageArea().bottom) / 72;
			int pp_width = x_dpi * getContext().getPaperWidth() / 72 - (m_left+m_right);
			int pp_height= y_dpi * getContext().getPaperHeight() / 72 - (m_top+m_bottom);
	
			int   bh=1024;
			int[] ibuf=null;
			int   is_big_alloc_hack=0;

			// trying to allocate memory buffers for rasterizing
			for (; bh>4; bh=bh/2)
			{
				// Tries band heights 1024, 512 and so on down to 8, halving after each skipped or
				// failed attempt. A band is skipped when its ARGB bitmap (4 bytes per pixel) would
				// reach 16 MB; 577x4x1024 is about 2.3 MB, so it is tried.
				Utils.freeMem();
				try
				{
					m_left   = x_dpi * getContext().getImageArea().left / 72;
					m_right  = x_dpi * (getContext().getPaperWidth() - getContext().getImageArea().right) / 72;
					m_top    = y_dpi * (getContext().getPaperHeight() - getContext().getImageArea().bottom) / 72;
					m_bottom = y_dpi * getContext().getImageArea().top / 72;
					pp_width = x_dpi * getContext().getPaperWidth() / 72 - (m_left+m_right);
					pp_height= y_dpi * getContext().getPaperHeight() / 72 - (m_top+m_bottom);

					if(pp_width*4*bh >= 16*1024*1024) continue; /* skip allocation */

					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp == null) continue;
					// ibuf holds up to 128 pixel rows plus one row of diffusion error, hence 129
					// rows. The 64 KB array and the 1024x256 bitmap only probe for spare memory
					// and are dropped.
					ibuf = new int[pp_width*129];
					byte[] gap = new byte[64*1024];
					if (gap == null) continue;
					Bitmap b00 = Bitmap.createBitmap(1024,256,Bitmap.Config.ARGB_8888);
					if (b00==null) continue;
					b00.recycle();
					break;
				}
				catch (OutOfMemoryError e)
				{
					// The band bitmap is freed so the next, smaller try starts clean;
					// clearExternalBytesAllocated runs at most once, only when nothing was
					// allocated and the band is under 256 rows.
					ibuf=null;
					if (xbmp != null)
					{
						xbmp.recycle();
						xbmp = null;
					}
					else if(is_big_alloc_hack==0 && bh<256)
					{
						is_big_alloc_hack=1;
						// hack Android Dalvik
						Utils.clearExternalBytesAllocated();
					}
				}
			}
			//  if anything wrong with memory then reporting error
			Utils.freeMem();
			// If every height failed, xbmp is still null and the job ends here before the
			// transport is opened.
			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (result == Result.OK) callback.startingPrintJob();

			if (result == Result.OK && transport instanceof TransportIPP) ((TransportIPP) transport).setLoginPass(login, password);
			jobLoop:
			while (result == Result.OK){
				// Each pass opens a fresh stream and sends every copy of every page; only the HTTP
				// 426 branch below loops again.
				OutputStream out = transport.getOutputStream(false);
				try {
				for (int k = 0; (k < copies) && (!callback.needCancel()); k++) {
					for (int i = 0; i < pages.size(); i++) {
						if (callback.needCancel()) break;

						// A row carries pw*8 dots; ph blank rows follow the image, 40 at 203x203
						// and 60 otherwise.
						int pw = Integer.parseInt(((Paper) paper.getValue()).drv_params);
						int ph = 60; if("203x203".equals(((PrintoutMode) printoutMode.getValue()).resolution)) ph = 40;

						// Header height and CG height are both pp_height+ph, matching the image
						// rows plus the ph blank rows written later; every row is exactly pw
						// bytes.
						out.write(("! 0 "+("203x203".equals(((PrintoutMode) printoutMode.getValue()).resolution)?"200 200":"300 300")+" "+(pp_height+ph)+" 1\r\n").getBytes());
						out.write(("NO-PACE\r\n").getBytes());
						out.write(("CG "+pw+" "+(pp_height+ph)+" 0 0 ").getBytes());

						callback.preparePage(i);
						IPage xpage=pages.elementAt(i);
						callback.sendingPage(i, 0);
						// yy advances only after a whole band is sent, so a band that hits
						// OutOfMemoryError is retried from the same row at half the height.
						for (int yy=0; (yy<pp_height) && (!callback.needCancel()); )
						{
							int cn=pp_height-yy;
							if(cn>bh) cn=bh;
							// free memory
							if(xbmp!=null)
							{
								xbmp.recycle();
								xbmp=null;
								Utils.freeMem();
							}
							// try to grab a fragment (will crash on a damn/stupid Android if memory is bad)
							try
							{
								xbmp=xpage.getBitmapFragment(new Rect(0,yy,pp_width,yy+cn));
							}
							catch (OutOfMemoryError e)
							{
								// reduce block size
								Utils.freeMem();
								bh=bh/2;
								// Below 4 rows the job gives up; the outer catch records the
								// message.
								if(bh<4) throw new Exception(context.getString(R.string.error_oom));
								// and retry the fragment
								continue;
							}
							// Splits the band into chunks of at most 128 rows, the most ibuf's
							// pixel area holds.
							for (int zh=0; zh<cn; )
							{
								int cz=128; // chunk size
								if(zh+cz>cn) cz=cn-zh;
								// convert chunk to 1bpp image
								xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, zh, xbmp.getWidth(), cz);
								// the row after the 128 pixel rows holds the diffused error
								int ii0=0, ii1=pp_width*128;
								// Floyd–Steinberg diffusion: each dot gets 7/16 of the left dot's
								// error and 1, 5 and 3 sixteenths from upper-left, above and
								// upper-right, read from the error row at ii1. perr[0] keeps the
								// left dot's old error before it is overwritten. The error row
								// persists across chunks and bands.
								int[] perr=new int[3];
								for (int ii=0; ii<cz; ii++, ii0+=pp_width) {
									byte [] dat = new byte [pw];
									// Dots past pw*8 are dropped and bytes past the image stay
									// zero; at 577 dots and pw 72 only 576 fit.
									for (int j = 0, jp=ii1-1, jc=ii1, jn=ii1+1; (j < pp_width) && (j < pw * 8); j++,jp++,jc++,jn++) {
										int cc = ibuf[ii0+j];
										// Luminance scaled by 1000, so white is 255000 and 128000
										// is mid-grey.
										int c = 299*((cc>>16)&255) + 587*((cc>>8)&255) + 114*(cc&255);
										// rgb to monochrome
										int e = perr[0] + 5*ibuf[jc] + (((j+1<pp_width)?3*ibuf[jn]:0) + ((j-1>=0)?7*ibuf[jp]:0));
										perr[0]=ibuf[jc];
										ibuf[jc] = e/16+c;
										if(ibuf[jc]<0) ibuf[jc]=0;
										if(ibuf[jc]>255000) ibuf[jc]=255000;
										// Dark dots set their bit, most significant first: dot 10
										// sets bit 5 of byte 1. The value left after subtracting 0
										// or 255000 is the error passed on.
										if (ibuf[jc]<128000) dat[j / 8] |= 1 << (7 - (j % 8));
										else ibuf[jc]-=255000;
									}
									out.write(dat);
								}
								zh+=cz;
								// With pp_height 1000, yy 512 and zh 128 this reports 64 percent.
								callback.sendingPage(i, (yy+zh)*100/pp_height);
								if(zh>=cn)
								{
									// next fragment
									yy+=cn;
									break;
								}
							}
						}
						{ // finalize page
							// Zero bytes are blank rows, feeding ph rows after the image.
							byte [] dat = new byte [pw];
							for (int j = 0; j < ph; j++) { // blank lines at the end of the page
								out.write(dat);
							}
						}
						out.write(("\r\n").getBytes());
						out.write(("PRINT\r\n").getBytes());
						out.flush();
						// Counted per page per copy, so 2 copies of 3 pages reach 6.
						pages_printed++;
					}
				} // k
				} catch (Exception e) {
					try {
						// A write failure closes the transport and passes the exception to the
						// outer catch.
						transport.close();
					} catch (Exception ce) {
					}
					throw e;
				}

				try {
					// Runs only after all data is sent; a non-null message ends the job as a
					// transport error, and the finally block still closes the transport.
					String errorMessage = transport.checkErrors();
					if (errorMessage != null) {
						result = Result.PRINTING_ERROR;
						result.setType(ResultType.ERROR_TRANSPORT);
						result.getType().setMessage(errorMessage);
						break;				
					}
				} catch (Exception e) {
					String error_msg = e.getMessage();
					// indexOf > 0 needs the code text after the start of the message. On 426 the
					// transport is closed by the finally block before the whole job is resent
					// secured.
					if ((error_msg != null) && (error_msg.indexOf("HTTP error 426") > 0) && (transport instanceof TransportIPP) && (!((TransportIPP) transport).isSecured())) {
						((TransportIPP) transport).setSecured(true);
						continue jobLoop;
					} else if ((error_msg != null) && (error_msg.indexOf("HTTP error 401") > 0)) {
						result = Result.PRINTING_ERROR;
						result.setType(ResultType.ERROR_UNAUTHORIZED);
						result.getType().setMessage(e.getMessage());
					} else {
						throw e;
					}
				} finally {
					try {
						transport.close();
					} catch (Exception e) {
						// A close failure overrides any earlier result with an internal error.
						result = Result.PRINTING_ERROR;
						result.setType(ResultType.ERROR_INTERNAL);
						result.getType().setMessage(e.getMessage());
					}
				}
				
				// Normal exit after one pass.
				break;
				
			} // jobLoop

		} catch (Exception e) {
			result = Result.PRINTING_ERROR;

			String msg = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection-style messages map to printer unreachable; any other exception is an
			// internal error, and both are reported.
			if ((msg != null) && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			
			result.setType(type);
			result.getType().setMessage(e.getMessage());

			PrintersManager.reportThrowable(e);

		} finally {

			if (xbmp != null) {
				xbmp.recycle();
			}

		}

		// Cancellation overrides any result, errors included.
		if (callback.needCancel()) result = Result.CANCEL;

		callback.finish(result, pages_num, pages_printed);
		
		return true;
	}
}

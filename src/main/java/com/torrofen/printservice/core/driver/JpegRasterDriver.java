/*
 * Drives a printer that takes whole pages as JPEG data over a stream transport. The constructor
 * registers one fixed paper size and one printout mode, and checkLicense runs the whole print job
 * once the base check passes. The job first sizes a full-page ARGB bitmap from the image area and
 * resolution, and finds a band height that still fits in memory. It then renders each page band by
 * band into that bitmap, writes it as a JPEG temp file in the cache directory, and streams the
 * file to the printer in framed chunks. Between steps it polls the printer with empty writes and
 * checks the first reply byte. Progress and results go to the PrintListener, and caught exceptions
 * become PrintResult values.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.StreamTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.MemoryUtils;

import app.common.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JpegRasterDriver extends PrinterDriver {
	
	/**
	 * Each ListParameter gets its values, a default and a current value before it is passed to
	 * applyParameters, so the driver starts with a complete selection.
	 */
	public JpegRasterDriver(String id, String name, Transport transport, Context context) {
		super(id, name, transport ,context);
 				
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// Sizes are in 1/72 inch, since printing scales them by resolution/72, so 144 by 216 is 2
		// by 3 inches; the image area covers the whole sheet, so the print-time offsets are zero.
		paper.addValue(new PaperSizeParameter(context, "", ResourceIds.paper_2x3, 144, 216, new Rect(0, 0, 144, 216), "")); // Only one paper size
		// select this paper size as default
		for (Parameter p : paper.getValuesList()) {
			// Matches the single paper added above by its empty id; a failing setValue is only
			// reported, and the default stays set.
			if (p.getId().equals("")) {
				paper.setDefaultValue(p);
				try {
					paper.setValue(p, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyParameters(paper);
		
		// Only a normal printout mode is offered, selected the same way as the paper.
		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		PrintoutModeParameter printoutmodeNormal = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "");
		printoutmode.addValue(printoutmodeNormal);
		printoutmode.setDefaultValue(printoutmodeNormal);
		try {
			printoutmode.setValue(printoutmodeNormal, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(printoutmode);
		
	}
	
	/**
	 * Returns false only when the base check fails; otherwise it runs the whole print job and
	 * returns true whatever the outcome, which is reported through listener.finish instead.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
        if (!super.checkLicense(pages, copies, listener)) {
                return false;
        }
        // Counts every page sent, across all copies, for listener.finish.
        int printedPages = 0;
        OperationStage stage = OperationStage.OK;
        listener.start();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
        	// Image-area bounds are scaled from 1/72 inch to device pixels; top takes the
        	// horizontal offset and left the vertical one, matching their use in the band
        	// rectangle below.
        	int xResolution = getParameters().getHResolution();
        	int yResolution = getParameters().getVResolution();
        	int top = getParameters().getImageArea().left * xResolution/72;
        	int left = getParameters().getImageArea().top * yResolution/72;
        	// right and bottom come out as the image-area width and height in pixels: with the
        	// paper above at 300 dpi, right = 144*300/72 - 0 - 0 = 600 and bottom = 216*300/72 =
        	// 900.
        	int right = getParameters().getPaperWidth() * xResolution/72 - top - (getParameters().getPaperWidth() - getParameters().getImageArea().right)*xResolution/72;
        	int bottom = getParameters().getPaperHeight() * yResolution/72 - left - (getParameters().getPaperHeight()- getParameters().getImageArea().bottom)*yResolution/72; 
        	// The search starts at 1024 rows and halves on each failure; a height of 4 or less
        	// ends it.
        	int bandHeight = 1024;
        	Bitmap bandBitmap = null;
        	bandStorage:
        	while (bandHeight > 4) {
        		MemoryUtils.collectGarbage();
	        	try {
		        	top = getParameters().getImageArea().left * xResolution/72;
		        	left = getParameters().getImageArea().top * yResolution/72;
		        	right = getParameters().getPaperWidth() * xResolution/72 - top - (getParameters().getPaperWidth() - getParameters().getImageArea().right)*xResolution/72;
		        	bottom = getParameters().getPaperHeight() * yResolution/72 - left - (getParameters().getPaperHeight()- getParameters().getImageArea().bottom)*yResolution/72; 
	        		// Skips any band height whose ARGB_8888 size, at 4 bytes per pixel, reaches 16
	        		// MiB: for right = 5000, 4*1024*5000 = 20,480,000 fails, so the next pass
	        		// tries 512 rows (10,240,000 bytes).
	        		if (4*bandHeight*right < 1<<24) {
	        			// The 4-row bitmap is recycled only after the page bitmap exists, so the
	        			// page allocation must succeed while it is still held; an OutOfMemoryError
	        			// from either lands in the outer catch.
	        			bandBitmap = Bitmap.createBitmap(right, 4, Config.ARGB_8888);
	        			bitmap  = Bitmap.createBitmap(right, bottom, Config.ARGB_8888);
		        		if (bandBitmap != null) {
		        			bandBitmap.recycle();
		        			bandBitmap = null;
		        		}
		        		// This bitmap is not kept, but an OutOfMemoryError here also falls to the
		        		// outer catch, dropping the page bitmap and halving the band height.
		        		Bitmap.createBitmap(1024, 256, Config.ARGB_8888);
		        		// find the largest band that can still be allocated
		        		while (bandHeight > 4) {
		        			// Keeps the first height, from the current value downward, that
		        			// allocates; that band stays in bandBitmap and is recycled before the
		        			// first page band is fetched.
		        			try {
		        				bandBitmap = Bitmap.createBitmap(right, bandHeight, Config.ARGB_8888);
		        				break;
		        			} catch (OutOfMemoryError e) {
		        				// try a smaller band
		        			}
		        			if (bandBitmap != null) {
		        				bandBitmap.recycle();
		        				bandBitmap = null;
		        			}
		        			bandHeight = bandHeight/2;
		        		}
		        		// Leaves the search once the page bitmap exists, even if no band size
		        		// allocated; bandHeight keeps its last value.
		        		break bandStorage;
	        		}
	        	} catch (OutOfMemoryError e) {
		        	// Frees the page bitmap so the next, smaller try starts from the same memory;
		        	// if every pass fails, bitmap stays null and the job ends with the
		        	// page-size-too-large result.
		        	if (bitmap != null) {
		        		bitmap.recycle();
		        		bitmap = null;
		        	}
	        	}
	        	bandHeight = bandHeight/2;
	        }
        	MemoryUtils.collectGarbage();
        	if (bitmap == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
        	if (stage == OperationStage.OK) {
	        	listener.startingPrintJob();
	        	// Runs once, except for the HTTP 426 case in the catch, which reruns the whole job
	        	// after switching the transport.
	        	while (stage == OperationStage.OK) {
	        		OutputStream stream =  transport.getOutputStream(false);
	        		try {
					// Replies are read only through a StreamTransport2; with no input stream every
					// reply check below is skipped and data is sent without waiting.
					inputStream = ((StreamTransport2) transport).getInputStream(false);
					// An empty write and flush act as a poll; the job starts only if the reply has
					// at least 3 bytes and begins with 0xA0.
					stream.write(new byte[] {});
					stream.flush();
					if (inputStream != null) {
						byte[] buf = new byte[128];
						int count = inputStream.read(buf);
						System.out.print(""+count+" = ");
						for (int j=0; j<count; j++) {
							// Prints each byte as two hex digits: adding 256 gives a three-digit
							// hex string whose leading 1 is dropped, so 0x0A becomes 10a and then
							// 0a.
							System.out.print((Integer.toHexString((buf[j] & 0xFF) + 256)).substring(1) + " ");
						}
						System.out.println();
						if (count < 3 || (buf[0]  & 0xFF) != 0xA0) {
							throw new IOException("Connection error");
						}
					}
					// One temp file per page index, reused by each copy; every copy renders its
					// pages again.
					File[] fileArray = new File[pages.size()];
	        		PaperSizeParameter paperSizeParameterJpeg = (PaperSizeParameter)getParameters().getPaper().getValue();
	        		PrintoutModeParameter printoutmodeParameterJpeg = (PrintoutModeParameter)getParameters().getParameter("printoutmode").getValue();
	        		// Cancellation and the stage are checked before each copy and each page, so a
	        		// page already started is sent in full.
	        		for (int i = 0; (i < copies) && stage == OperationStage.OK && !listener.needCancel(); i++) {
		        		// render pages;
			        	for (int j = 0; j < pages.size() && stage == OperationStage.OK && !listener.needCancel(); j++) {
			        		fileArray[j] = new File(StorageUtils.getCacheDir(context, false), "printservice_"+String.valueOf(j)+".tmp");
			        		listener.preparePage(j);
			        		Page page = pages.elementAt(j);
			        		Canvas canvas = new Canvas(bitmap);
			        		Paint paint = new Paint();
			        		paint.setFilterBitmap(true);
			        		paint.setDither(false);
			        		// render page band by band
			        		for (int k = 0; k < bottom; ) {
			        			// Bands are bandHeight rows except the last, which takes the rest;
			        			// with bottom = 900 and bandHeight = 512, the bands are 512 and
			        			// 388 rows.
			        			int currentBandHeight = bottom - k;
			        			if (currentBandHeight > bandHeight) {
			        				currentBandHeight = bandHeight;
			        			}
			        			// Recycles the previous band, or the one left by the size search,
			        			// before fetching the next.
			        			if (bandBitmap != null) {
				        			bandBitmap.recycle();
				        			bandBitmap = null;
				        			MemoryUtils.collectGarbage();
				        		}
		        				try {
		        					// The source rectangle is shifted by the image-area origin so
		        					// only the printable area is fetched.
		        					bandBitmap = page.getBitmap(new Rect(top, left+k, top + right, left + k + currentBandHeight));
		        				} catch (OutOfMemoryError e) {
		        					MemoryUtils.collectGarbage();
		        					// k is not advanced, so the same band is fetched again at half
		        					// the height; the smaller value is kept for later bands and
		        					// pages.
		        					bandHeight = bandHeight/2;
		        					if (bandHeight < 4) {
		        						throw new Exception(context.getString(ResourceIds.error_oom));
		        					}
		        					// retry the same band with a smaller height
		        					continue;
		        				}
		        				canvas.drawBitmap(bandBitmap, null, new Rect(0, k, right, k + currentBandHeight), paint);
		        				k += currentBandHeight;
			        		}
		        			FileOutputStream stream_temp = new FileOutputStream(fileArray[j]);
		        			// The page is fully written to its temp file as a JPEG at quality 95
		        			// before any of it is sent.
		        			bitmap.compress(CompressFormat.JPEG, 95, stream_temp);
		        			stream_temp.close();
		        			System.out.println("!== "+fileArray[j].length());
		        			// wait until the printer accepts the page; 0xC7 means try again later
		        			while (true) {
					        	// Polls until the reply starts with 0x90; a 0xC7 first byte waits
					        	// 2 seconds and polls again with no limit on tries, and any other
					        	// reply fails the job.
					        	stream.write(new byte[] {});
					        	stream.flush();
				        		if (inputStream != null) {
			        				byte[] buf = new byte[128];
									int count = inputStream.read(buf);
									System.out.print(""+count+" = ");
									for (int k=0; k<count; k++) {
										System.out.print((Integer.toHexString((buf[k] & 0xFF) + 256)).substring(1) + " ");
									}
									System.out.println();
						        	if (count < 3 || (buf[0] & 0xFF) != 0x90) {
										if ((buf[0] & 0xFF) == 0xC7) {
											java.lang.Thread.sleep(2000);
											continue;
										}
										throw new IOException("Connection error");
									}
			        			}
				        		// Reached on a 0x90 reply, or at once when there is no input
				        		// stream.
				        		break;
		        			}
			        		
							// The JPEG goes out in chunks of up to 32768 bytes, each framed by a
							// 6-byte header and acknowledged by a reply starting with 0x90.
							byte[] buf = new byte[32768];
		        			FileInputStream fis = new FileInputStream(fileArray[j]);
		        			for(;;) {
		        				int len = fis.read(buf);
		        				if (len == -1) {
		        					break;
		        				}
		        				// data header
		        				byte[] dataHeaderBuffer = new byte[] {0x02, 0, 0, 0x48, 0, 0};
		        				int dataLength = 3;
		        				// Both length fields are 16-bit big-endian: bytes 1-2 hold len+6
		        				// and bytes 4-5 hold len+3, so a full 32768-byte chunk gives
		        				// 0x8006 and 0x8003.
		        				dataHeaderBuffer[1] = (byte) ((len+dataLength+3) >> 8 & 0xFF);
		        				dataHeaderBuffer[2] = (byte) ((len+dataLength+3) & 0xFF);
		        				dataHeaderBuffer[4] = (byte) ((len+dataLength) >> 8 & 0xFF);
		        				dataHeaderBuffer[5] = (byte) ((len+dataLength) & 0xFF);
		        				stream.write(dataHeaderBuffer);
		        				stream.write(buf, 0, len);
		        				stream.flush();
				        		if (inputStream != null) {
			        				byte[] buf2 = new byte[128];
									int count = inputStream.read(buf2);
									System.out.print(""+count+" = ");
									for (int k=0; k<count; k++) {
										System.out.print((Integer.toHexString((buf2[k] & 0xFF) + 256)).substring(1) + " ");
									}
									System.out.println();
									if (count < 3 || (buf2[0]  & 0xFF) != 0x90) {
										throw new IOException("Connection error");
									}
			        			}
		        			}
		        			fis.close();
							// After the last chunk, two empty-write polls each need a reply
							// starting with 0xA0; the temp file is deleted between them.
							stream.write(new byte[] {});
							stream.flush();
							if (inputStream != null) {
			        			byte[] buf2 = new byte[128];
								int count = inputStream.read(buf2);
								System.out.print(""+count+" = ");
								for (int k=0; k<count; k++) {
									System.out.print((Integer.toHexString((buf2[k] & 0xFF) + 256)).substring(1) + " ");
								}
								System.out.println();
								if (count < 3 || (buf2[0]  & 0xFF) != 0xA0) {
									throw new IOException("Connection error");
								}
							}
							fileArray[j].delete();
							stream.write(new byte[] {});
							stream.flush();
							if (inputStream != null) {
			        			byte[] buf2 = new byte[128];
								int count = inputStream.read(buf2);
								System.out.print(""+count+" = ");
								for (int k=0; k<count; k++) {
									System.out.print((Integer.toHexString((buf2[k] & 0xFF) + 256)).substring(1) + " ");
								}
								System.out.println();
								if (count < 3 || (buf2[0]  & 0xFF) != 0xA0) {
									throw new IOException("Connection error");
								}
							}
							// A page counts as printed only after both final replies.
							printedPages++;
							page.release();
			        	}
	        		}
        				// A non-null last error from the transport marks the job as a transport
        				// error even though nothing was thrown.
        				String errorMessage = transport.getLastError();
        				if (errorMessage != null) {
        					stage = OperationStage.PRINTING_ERROR;
        					PrintResult.ERROR_TRANSPORT.setMessage(errorMessage);
        					stage.setResult(PrintResult.ERROR_TRANSPORT);
        				}
	        		} catch (Exception e) {
	        			String errorMessage = e.getMessage();
	        			// indexOf > 0 needs the status text after the start of the message; on a
	        			// not yet upgraded HttpTransport2 the transport is marked upgraded and the
	        			// job reruns, with the finally block disconnecting first.
	        			if (errorMessage != null && errorMessage.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
	        				// switch the transport and send the job again
	        				((HttpTransport2) transport).setUpgraded(true);
	        				continue;
	        			}
	        			// Only a 401 is kept here as an unauthorized result; every other exception
	        			// goes on to the outer catch.
	        			if (errorMessage == null || errorMessage.indexOf("HTTP error 401") <= 0) {
	        				throw e;
	        			}
	        			stage = OperationStage.PRINTING_ERROR;
	        			PrintResult.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
	        			stage.setResult(PrintResult.ERROR_UNAUTHORIZED);
	        		} finally {
	        			try {
	        				// A failed disconnect replaces whatever result the job had with an
	        				// internal error.
	        				transport.disconnect();
	        			} catch (Exception e) {
			            	stage = OperationStage.PRINTING_ERROR;
			            	PrintResult.ERROR_INTERNAL.setMessage(e.getMessage());
			    			stage.setResult(PrintResult.ERROR_INTERNAL);
	        			}
	        		}
	        		// Ends the job after one pass; only the continue above skips this.
	        		break;
	        	}
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	stage = OperationStage.PRINTING_ERROR;
    		String errorMessage = e.getMessage();
    		PrintResult printResult = PrintResult.ERROR_INTERNAL;
    		// Connection failures are recognised by their message text and reported as the printer
    		// being unreachable; anything else is an internal error.
    		if (errorMessage != null && (errorMessage.contains("failed to connect") || errorMessage.contains("Connection timed out") || errorMessage.contains("Host is down"))){
    			printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
    		}
    		printResult.setMessage(e.getMessage());
    		stage.setResult(printResult);
    		PrintersManager.reportError(e);
        } finally {
        	// Runs on every exit from the try, including the out-of-memory and cancel paths.
        	if (bitmap != null) {
        		bitmap.recycle();
        	}
		}
        // A requested cancel overrides the stage, so the job is reported as cancelled even when an
        // error was set.
        listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printedPages);
		return true;
	}
	
}

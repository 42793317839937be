/*
 * Renders pages into one-bit rows and streams them to the printer in 864-byte blocks. The
 * constructor sets up the paper option (letter by default, or legal) and a single 200x200 printout
 * mode. print first scales the context resolution down to at most 600 dpi and probes memory to
 * choose a band height. Then, for each copy and page, it fetches bitmap bands, thresholds every
 * pixel to one bit, pads each line to 1728 pixels and writes the blocks to the transport's output
 * stream, pausing after each block. Afterwards it checks transport errors, closes the transport
 * and reports the result through the callback.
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
import com.torrofen.printservice.bt.BTTransportPrintstik;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DriverPlanon extends Driver {

	// One block sent to the printer holds 4 pixel lines
	private static final int PS_BLOCK_BYTES = 864;
	/**
	 * Four lines of 216 bytes each make one 864-byte block.
	 */
	private static final int PS_BLOCK_LINES = 4;
	private static final int PS_LINE_PIXELS = 1728;
	/**
	 * 1728 / 8 = 216 bytes per packed line.
	 */
	private static final int PS_LINE_BYTES = PS_LINE_PIXELS / 8;
	
	public DriverPlanon(String uid, String name, Transport transport, Context context) {
		super(uid, name, transport, context);
		// Paper sizes (width, height in pt)
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		// Sizes are in points; at 200 dpi, 622 pt gives 622*200/72 = 1727 pixels, just under the
		// 1728-pixel line, and 792 pt gives 2200 rows.
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 622, 792, new Rect(0, 0, 622, 792), "1700x2200"));
		paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 622, 1008, new Rect(0, 0, 622, 1008), "1700x2800"));
		// Only the value with id default_letter becomes both the default and the current value; a
		// failure to set it is reported, not rethrown.
		for(IPrinterOptionValue value : paper.getValuesList()){
			if (((PrinterOptionValue)value).getId().equals("default_letter")){
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paper.sort();
		paperCopy();


		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "200x200", "");
		printoutMode.addOption(pM);
		printoutMode.setDefaultValue(pM);
		try {
			printoutMode.setValue(pM);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}

        // Keeps a copy of the option just built as the previous printout mode when it holds any
        // values.
        if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
        }
	}

	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback pc) {
		// When the base class rejects the job, false is returned before the callback is started or
		// finished.
		if (!super.print(pages, copies, pc)) {
			return false;
		}
		
		Result result = Result.OK;
		int pagesPrinted = 0;
		pc.start();
		Bitmap xbmp = null;
		try {
			int im_right = 0, im_left = 0, im_top = 0, im_bottom = 0;
			int bh = 0;
			int pp_width = 0;
			int pp_height = 0;
			int x_dpi = getContext().getHResolution();
			int y_dpi = getContext().getVResolution();

			final int minx = 600;
			boolean is_big_alloc_hack = false;
			// Halves both resolutions together until neither exceeds 600, so 1200 becomes 600 and
			// 1000 becomes 500, keeping their ratio.
			while (x_dpi > minx || y_dpi > minx)
			{
				x_dpi /= 2;
				y_dpi /= 2;
			}

			// find the largest band height whose bitmap still fits in memory
			for (bh = 1024; bh > PS_BLOCK_LINES; bh = bh / 2)
			{
				// Band heights tried are 1024, 512, down to 8; if none succeeds, xbmp stays null
				// and the job fails with an out-of-memory result.
				Utils.freeMem();
				try
				{
					// Insets convert from points to pixels; im_top is the gap between the paper
					// height and the area's bottom, and im_bottom comes from the area's top.
					im_left = getContext().getImageArea().left * x_dpi / 72;
					im_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					im_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
					im_bottom = (getContext().getImageArea().top) * y_dpi / 72;
					pp_width = (getContext().getPaperWidth() * x_dpi / 72 - im_left - im_right);
					pp_height = (getContext().getPaperHeight() * y_dpi / 72 - im_top - im_bottom);
					// Skips this height when a 4-byte-per-pixel band would reach the size cap; at
					// 1727 pixels wide, 1024 rows need 7,073,792 bytes.
					if ((pp_width * 4 * bh) >= 47775744) continue;
					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp == null) continue;

					int gsize = 256;
					int gtimes = 256;
					// The 64 KiB array and the 1024x256 bitmap only test that memory remains
					// beyond the band; an OutOfMemoryError here moves the loop to the next smaller
					// height.
					byte[] gap = new byte[gsize * gtimes];
					if (gap == null) continue;

					Bitmap bgap = Bitmap.createBitmap(1024, gsize, Bitmap.Config.ARGB_8888);
					if (bgap == null) continue;
					bgap.recycle();
					break;
				}
				catch (OutOfMemoryError e)
				{
					// A failed probe frees the band bitmap before trying smaller; when the band
					// itself could not be allocated below 256 rows, clearExternalBytesAllocated is
					// called at most once per job.
					if (xbmp != null)
					{
						xbmp.recycle();
						xbmp = null;
					}
					else if (!is_big_alloc_hack && bh < 256)
					{
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
				}
			}
			Utils.freeMem();

			if (xbmp == null)
			{
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK)
			{
				pc.startingPrintJob();

				// the whole job is repeated once if the server asks for a secured connection
				while (result == Result.OK)
				{
					byte response[] = new byte[6];

					byte data[] = new byte[PS_BLOCK_BYTES];

					// Both casts need a BTTransportPrintstik transport; any other type throws
					// ClassCastException, which the outer catch turns into an internal error.
					OutputStream out = ((BTTransportPrintstik)transport).getOutputStream(false);
					InputStream mIn = ((BTTransportPrintstik)transport).getInputStream();

					int i = 0, j = 0, k = 0, nDataIndex = 0, xi = 0, cn = 0;
					int nTempValue = 0, nPixColor = 0, width = 0, yy = 0, blackBytesNum = 0;
					byte drawByte = 0;
					int nBitIndex = 7;

					for (i = 0; i < copies && !pc.needCancel(); i++)
					{
						for (j = 0; j < pages.size() && !pc.needCancel(); j++)
						{
							IPage xpage = pages.elementAt(j);
							pc.preparePage(j);
							width = xbmp.getWidth();
							yy = 0;
							pc.sendingPage(j, yy);
							while ((yy < pp_height) && !pc.needCancel())
							{
								cn = pp_height - yy;
								if (cn > bh)
								{
									cn = bh;
								}
								// The previous band is recycled before the next is fetched, so
								// only one band bitmap is held at a time.
								if (xbmp != null)
								{
									xbmp.recycle();
									xbmp = null;
									Utils.freeMem();
								}
								try
								{
									xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
								}
								catch (OutOfMemoryError e)
								{
									// On OutOfMemoryError the band height is halved and the same
									// yy is retried; below 4 rows the job aborts with an error.
									Utils.freeMem();
									bh = bh / 2;
									if (bh < PS_BLOCK_LINES)
									{
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}
								// Packing state resets for each band; bits fill each byte from the
								// most significant bit down.
								nDataIndex = 0;
								drawByte = 0;
								nBitIndex = 7;

								for (xi = 0; xi < cn && !pc.needCancel(); xi++)
								{
									for (k = 0; k < width && !pc.needCancel(); k++)
									{
										nPixColor = xbmp.getPixel(k, xi);
										// convert to grey and threshold to black and white
										nPixColor = (int) (0.3 * ((nPixColor & 0x000000FF)) + 0.59 * ((nPixColor & 0x0000FF00) >> 8)
												+ 0.1 * ((nPixColor & 0x00FF0000) >> 16));

										// The weights 0.3, 0.59 and 0.1 apply to the low, middle
										// and third bytes; a white 0xFFFFFFFF pixel gives 252 and
										// stays unset, while anything below 128 sets a black bit.
										if (nPixColor < 128)
										{
											nTempValue = 0x1;
											nTempValue <<= nBitIndex;
											drawByte |= nTempValue;
										}
										// After bit 0 the finished byte is stored, so every 8
										// pixels yield one byte.
										if (nBitIndex > 0)
										{
											--nBitIndex;
										}
										else
										{
											nBitIndex = 7;
											data[nDataIndex++] = drawByte;
											drawByte = 0;
										}
										// A block filled in the middle of a row is written without
										// reading a reply.
										if (nDataIndex == PS_BLOCK_BYTES)
										{
											out.write(data);
											blackBytesNum = 0;
											for (int jj = 0; jj < PS_BLOCK_BYTES; jj++) blackBytesNum += numberOfSetBits(data[jj] & 0xFF);
											// The pause grows with the count of black pixels: 864
											// set bits give 100 ms, and a fully black block of
											// 6912 bits gives 800 ms.
											Thread.sleep(blackBytesNum + 50 != 0 ? (int) (100 * blackBytesNum / PS_BLOCK_BYTES) : 100);
											nDataIndex = 0;
										}
									}
									// pad the line with white up to the full print head width
									if (width < PS_LINE_PIXELS)
									{
										// Padding only moves the bit index, since white bits stay
										// zero; a 1727-pixel row gets 1 padding bit, completing
										// 216 bytes.
										for (k = 0; k < (PS_LINE_PIXELS - width); k++)
										{
											if (nBitIndex > 0)
											{
												--nBitIndex;
											}
											else
											{
												nBitIndex = 7;
												data[nDataIndex++] = drawByte;
												drawByte = 0;
											}
										}
									}
									// A block completed at the end of a line also reads the
									// printer's 6-byte reply and waits a further 100 ms before
									// packing resumes.
									if (nDataIndex == PS_BLOCK_BYTES)
									{
										out.write(data);
										blackBytesNum = 0;
										for (int jj = 0; jj < PS_BLOCK_BYTES; jj++) blackBytesNum += numberOfSetBits(data[jj] & 0xFF);
										Thread.sleep(blackBytesNum + 50 != 0 ? (int) (100 * blackBytesNum / PS_BLOCK_BYTES) : 100);
										mIn.read(response);
										Thread.sleep(100);
										nDataIndex = 0;
									}
									// Progress is the percentage of rows done, so row 1100 of 2200
									// reports 50.
									pc.sendingPage(j, (yy + xi) * 100 / pp_height);
								}
								yy = yy + cn;
							}
							// Counts each page copy whose band loop ended, including one left
							// early by cancellation.
							pagesPrinted++;
						}
					}

					out.flush();
					boolean retry = false;
					try
					{
						// A non-null message from checkErrors marks a transport error.
						String error = transport.checkErrors();
						if (error != null)
						{
							result = Result.PRINTING_ERROR;
							ResultType resulttype = ResultType.ERROR_TRANSPORT;
							resulttype.setMessage(error);
							result.setType(resulttype);
						}
					}
					catch (Exception e)
					{
						String emsg = e.getMessage();
						// An HTTP 426 message on an unsecured IPP transport switches it to secured
						// mode and reruns the whole job; once the transport is secured, a second
						// 426 is rethrown.
						if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP
								&& !((TransportIPP) transport).isSecured())
						{
							((TransportIPP) transport).setSecured(true);
							retry = true;
						}
						else if (emsg != null && emsg.indexOf("HTTP error 401") > 0)
						{
							result = Result.PRINTING_ERROR;
							ResultType resulttype = ResultType.ERROR_UNAUTHORIZED;
							resulttype.setMessage(e.getMessage());
							result.setType(resulttype);
						}
						else
						{
							// Other failures reach the outer catch after the finally below has
							// closed the transport.
							throw e;
						}
					}
					finally
					{
						try
						{
							// The transport is closed after every pass, including a pass that is
							// retried.
							transport.close();
						}
						catch (Exception e)
						{
							result = Result.PRINTING_ERROR;
							ResultType resulttype = ResultType.ERROR_INTERNAL;
							resulttype.setMessage(e.getMessage());
							result.setType(resulttype);
						}
					}
					if (!retry)
					{
						break;
					}
				}
			}
		} catch (Exception e) {
			try {
				transport.close();
			} catch (Exception ce) {
				PrintersManager.reportThrowable(ce);
			}
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resulttype = ResultType.ERROR_INTERNAL;
			// Connection-related messages are reported as the printer being unreachable; anything
			// else counts as an internal error.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				resulttype = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE; 
			}
			resulttype.setMessage(e.getMessage());
			result.setType(resulttype);
			PrintersManager.reportThrowable(e);
		}
		finally
		{
			// Recycles whatever band bitmap is still held, on success or failure.
			if (xbmp != null)
			{
				xbmp.recycle();
			}
		}
		// Cancellation overrides any other result; true is returned whenever the base class
		// accepted the job.
		if (pc.needCancel()) {
			result = Result.CANCEL;
		}
		pc.finish(result, pages.size(), pagesPrinted);
		return true;
	}

	// counts the set bits of the value
	private int numberOfSetBits(int i)
	{
		// Parallel bit count: sums pairs, then nibbles, then bytes, and the multiply gathers the
		// byte sums into the top byte; 0xB1 (10110001) gives 4.
		i = i - ((i >> 1) & 0x55555555);
		i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
		return (((i + (i >> 4)) & 0x0F0F0F0F) * 0x01010101) >> 24;
	}

}

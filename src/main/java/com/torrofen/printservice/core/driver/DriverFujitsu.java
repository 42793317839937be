/*
 * Drives two families of roll printers, chosen by whether the driver name contains ftp-628 or
 * ftp-638. It renders each page in horizontal bands, dithers them to one bit per dot, and streams
 * raw command bytes through the transport. The constructor registers paper sizes, one printout
 * mode and one duplex value; the chosen paper's drv_params string later gives the bytes per
 * printed row. print asks allocateBitmap for a band height that fits in memory, then renders bands
 * through Page.render and converts them in chunks of up to 128 rows. The result, cancellation and
 * page count are reported once through printJob.finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.OutputStream;
import java.util.Vector;

public class DriverFujitsu extends Driver {

	// rows converted and sent per chunk
	private static final int currentTransportBandHeight = 128;

	// upper limit in bytes for the band bitmap
	private static final int transportBufferSize = 16777216;

	/**
	 * Built in the constructor with a single value, None, which is both its default and its
	 * current value.
	 */
	protected PrinterOption duplexMode;

	public DriverFujitsu(String printerName, String driverName, Transport transport, Context context) {
		super(printerName, driverName, transport, context);

		// paper
		PrinterOption paper = new PrinterOption(context, "paper", R.string.parameter_paper, true);

		Paper defaultPaper = null;

		// Each roll here is 164 points wide and printable from 14 to 150. Its drv_params "48" is
		// the bytes per dot row, which is 384 dots. When neither name matches, no paper is added
		// and defaultPaper stays null.
		if (driverName.toLowerCase().contains("ftp-628")) {
			Paper paper_2x3 = new Paper(context, "roll1", R.string.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "48");
			paper.addValue(paper_2x3);
			defaultPaper = paper_2x3;

			Paper paper_2x5 = new Paper(context, "roll2", R.string.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), "48");
			paper.addValue(paper_2x5);

			Paper paper_2x7 = new Paper(context, "roll3", R.string.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), "48");
			paper.addValue(paper_2x7);

			Paper paper_2x9 = new Paper(context, "roll4", R.string.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), "48");
			paper.addValue(paper_2x9);

			Paper paper_2x11 = new Paper(context, "roll5", R.string.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), "48");
			paper.addValue(paper_2x11);

			Paper paper_2x22 = new Paper(context, "roll6", R.string.paper_2x22, 164, 1584, new Rect(14, 0, 150, 1584), "48");
			paper.addValue(paper_2x22);
		}

		// These rolls are 226 points wide, printable from 11 to 215, with 72 bytes (576 dots) per
		// row. A name containing both strings ends with 3x3 as the default, because this check
		// runs last.
		if (driverName.toLowerCase().contains("ftp-638")) {
			Paper paper_3x3 = new Paper(context, "roll1", R.string.paper_3x3, 226, 216, new Rect(11, 0, 215, 216), "72");
			paper.addValue(paper_3x3);
			defaultPaper = paper_3x3;

			Paper paper_3x5 = new Paper(context, "roll2", R.string.paper_3x5, 226, 360, new Rect(11, 0, 215, 360), "72");
			paper.addValue(paper_3x5);

			Paper paper_3x7 = new Paper(context, "roll3", R.string.paper_3x7, 226, 504, new Rect(11, 0, 215, 504), "72");
			paper.addValue(paper_3x7);

			Paper paper_3x9 = new Paper(context, "roll4", R.string.paper_3x9, 226, 648, new Rect(11, 0, 215, 648), "72");
			paper.addValue(paper_3x9);

			Paper paper_3x11 = new Paper(context, "roll5", R.string.paper_3x11, 226, 792, new Rect(11, 0, 215, 792), "72");
			paper.addValue(paper_3x11);
		}

		paper.updateOptions();
		paper.setDefault(defaultPaper);
		try {
			paper.setValue(defaultPaper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyOption(paper);

		// printoutmode
		PrintoutMode defaultPrintoutMode;
		PrinterOption printoutMode = new PrinterOption(context, "printoutmode", R.string.parameter_printoutmode, false);
		if (true) {
			PrintoutMode normal = new PrintoutMode(context, "normal", R.string.printoutmode_normal, "", "");
			printoutMode.addValue(normal);
			defaultPrintoutMode = normal;
		}
		if (true) {
			printoutMode.setDefault(defaultPrintoutMode);
			try {
				printoutMode.setValue(defaultPrintoutMode, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
			applyOption(printoutMode);
		}
		
		duplexMode = new PrinterOption(context, "duplexmode", R.string.parameter_duplexmode, false);
		if (true) {
			DuplexMode NoneMode = new DuplexMode(context, "None", R.string.duplexmode_off);
			duplexMode.addValue(NoneMode);
			duplexMode.setDefault(NoneMode);
			try {
				duplexMode.setValue(NoneMode, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
	}

	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		// Past this point print always returns true and reports every outcome through
		// printJob.finish.
		if (!super.print(pages, copies, printJob))
			return false;

		Result result = Result.OK;

		printJob.start();

		if (printerName != null) {
			Bitmap bitmapBand = null;
			int pagesPrinted = 0;
			
			try {
				// These values are passed to allocateBitmap as dpi. The loop below halves both
				// together until neither exceeds 600, so 1200 by 800 becomes 600 by 400.
				int printWidth = getCurrentContext().getPrintWidth();
				int printHeight = getCurrentContext().getPrintHeight();
				
				// trying to decrease resolution
				while (printWidth > 600 || printHeight > 600) {
					printWidth /= 2;
					printHeight /= 2;
				}

				// allocate memory
				Pair<int[], Pair<Bitmap, int[]>> res = allocateBitmap(printWidth, printHeight);
				// Only entries 0, 5 and 6 of the returned array are used: band height, bitmap
				// width and bitmap height in pixels.
				int bandHeight = res.first[0];
				int bitmapWidth = res.first[5];
				int bitmapHeight = res.first[6];

				bitmapBand = res.second.first;
				int[] pixels = (int[]) res.second.second;
				MemoryUtil.collect();

				// A null bitmap means every allocation attempt failed.
				if (bitmapBand == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == Result.OK) {
					printJob.prepare();
				}

				// print data
				if (result == Result.OK) {
					OutputStream outputStream = transport.getOutputStream(false);

					// paper width
					Paper paper = (Paper) getCurrentContext().getSelectedOption().getValue();
					// Bytes per printed row: it caps the converted columns at width*8 and sets the
					// row size in buf.
					int width = Integer.parseInt(paper.drv_params);

					byte[] buffer = new byte[] {};
					outputStream.write(buffer);
					outputStream.flush();
					
					for (int i = 0; i < copies; i++) {
						if (printJob.isCancelled())
							break;
						
						for (int j = 0; j < pages.size(); j++) {							
							if (printJob.isCancelled())
								break;
							
							printJob.setCurrentPage(j);

							outputStream.write(new byte[] {});

							// Print width in dots, low byte first: 48 gives 384, sent as 0x80 then
							// 0x01, and 72 gives 576, sent as 0x40 then 0x02.
							buffer = new byte[] { (byte) 0x1d, (byte) 0x57, (byte) (8*width & 0xFF), (byte) (8*width >> 8)}; //width
							outputStream.write(buffer);
							outputStream.flush();
							
							Page page = (Page) pages.elementAt(j);
							// This is read before the recycle below. On the first page it is the
							// allocateBitmap bitmap; on later pages it is the last band rendered
							// for the previous page.
							int imageWidth = bitmapBand.getWidth();
							int band = 0;
							
							printJob.setPageProgress(j, 0);
							
							// Only the last band of a page can be shorter than bandHeight. For
							// example, height 900 with bands of 256 gives 256, 256, 256 and 132.
							while (band < bitmapHeight) {
								int currentBandHeight = bandHeight;
								if (bitmapHeight - band < bandHeight) {
									currentBandHeight = bitmapHeight - band;
								}

								// release memory used by image
								if (bitmapBand != null) {
									// Freeing the previous band first keeps only one band bitmap
									// alive at a time.
									bitmapBand.recycle();
									bitmapBand = null;
									MemoryUtil.collect();
								}
								
								int bottom = band + currentBandHeight;

								try {
									// RENDER
									bitmapBand = page.render(new Rect(0, band, bitmapWidth, bottom));
								} catch (OutOfMemoryError e) {
									MemoryUtil.collect();
									// band is not advanced, so the same rows are retried at half
									// the height. A height below 4 aborts the job through the
									// outer catch.
									bandHeight /= 2;
									if (bandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									// retry this band with a smaller height
									continue;
								}

								int h = 0;
								
								// Chunks hold at most 128 rows, which is what pixels holds. A
								// 300-row band gives chunks of 128, 128 and 44.
								for (int i2 = 0; i2 < currentBandHeight; i2 += h) {
									h = currentTransportBandHeight;
									if (h + i2 > currentBandHeight) {
										h = currentBandHeight - i2;
									}
									
									int[] passData = new int[3];
									bitmapBand.getPixels(pixels, 0, imageWidth, 0, i2, imageWidth, h);
									
									// Holds one bit per dot; Java starts it zeroed, so only black
									// dots need their bits set.
									byte buf[] = new byte[h * width];									
									
									// error diffusion; the error row is kept behind the band data in pixels
									int errorRow = bitmapWidth * currentTransportBandHeight;
									int pos = 0;
									for (int k = 0; k < h; k++) {
										// These point to error-row cells left of, at and right of
										// column l. Cells ahead of l still hold the previous row's
										// error, and cells behind it hold the current row's.
										// pixels is never cleared, so this row carries over
										// between chunks and bands.
										int errNext = errorRow + 1;
										int errPrev = errorRow - 1;
										int errPos = errorRow;
										for (int l = 0; l < bitmapWidth && l < width * 8; l++) {
											int color = pixels[pos + l];
											// Luminance is weighted 0.299, 0.587 and 0.114, scaled
											// by 1000, so white is 255000.
											int gray = (color & 0xFF) * 114 + (color >> 8 & 0xFF) * 587 + (color >> 16 & 0xFF) * 299;
											
											// Floyd–Steinberg weights in sixteenths: 1 from
											// above-left via passData, 5 from above, 3 from
											// above-right and 7 from the left cell already done in
											// this row.
											int error = passData[0] + pixels[errPos] * 5;
											if (l + 1 < bitmapWidth) {
												error += pixels[errNext] * 3;
											}
											if (l - 1 >= 0) {
												error += pixels[errPrev] * 7;
											}
											
											int value = error / 16 + gray;
											if (value < 0) {
												value = 0;
											}
											if (value > 255000) {
												value = 255000;
											}
											
											// Example: gray 100000 with no incoming error falls
											// below 128000, so the dot is black and 100000 remains
											// as error. The next pixel then receives 7*100000/16 =
											// 43750.
											if (value < 128000) {
												buf[width*k + l/8] |= 0x80>>(l%8);
												pixels[pos + l] = -16777216;
											} else {
												// White leaves a negative residual; a value of
												// 200000 stores -55000.
												value -= 255000;
												pixels[pos + l] = -1;
											}

											// Keeps the previous row's error at l before it is
											// overwritten, so column l+1 can use it as its
											// above-left term.
											passData[0] = pixels[errPos];
											pixels[errPos] = value;
											
											errPrev++;
											errPos++;
											errNext++;
										}
										pos += bitmapWidth;
									}

									outputStream.write(new byte[] {});
									// Each row is sent PackBits-style. If all its bytes equal the
									// first, it goes as count -(width-1) plus that byte; otherwise
									// as count width-1 plus all the bytes. A blank 48-byte row
									// costs 2 bytes instead of 49.
									for (int j2 = 0; j2 < h; j2++){
										int i3 = 1;
										for (; i3<width;) {
											if (buf[j2*width] != buf[j2*width + i3]) break;
											i3++;
										}
										if (i3 == width) {
											outputStream.write(new byte[] {(byte)-(width-1), buf[j2*width]});
										} else {
											outputStream.write((byte)(width-1));
											outputStream.write(buf, j2*(width), width);
										}
									}
										
									band += h;
									// Progress moves within a band: 256 of 1024 rows gives 25.
									// After the last chunk, band already equals bottom.
									printJob.setPageProgress(j, band * 100 / bitmapHeight);
								}
								band = bottom;
							}
							
							// Ends the page with 0x1b 0x4a and then 0xA0 for 48-byte rolls or 0x60
							// otherwise, followed by one row's worth of zero bytes.
							outputStream.write(new byte[] {0x1b, 0x4a, width == 48 ? (byte) 0xA0 : (byte) 0x60});
							outputStream.write(new byte[0]);
							buffer = new byte[width];
							outputStream.write(buffer);
							outputStream.flush();
							
							// Counts every page of every copy, so 2 copies of 3 pages report 6.
							pagesPrinted++;
						}
					}

					outputStream.flush();
					try {
						// close always runs, and a failure there replaces any earlier result with
						// an internal error.
						String error = transport.getErrorMessage();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_TRANSPORT;
							type.setMessage(error);
							result.setType(type);
						}
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				
				String message = e.getMessage();
				ResultType type = ResultType.ERROR_INTERNAL;
				if (message != null) {
					// Connection failures are recognised only by these message substrings; any
					// other exception counts as an internal error.
					if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))
						type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				
				type.setMessage(e.getMessage());
				result.setType(type);
				PrintersManager.reportError(e);
			} finally {
				if (bitmapBand != null) {
					bitmapBand.recycle();
					bitmapBand = null;
				}
			}

			// Cancellation wins over any error. It is checked only between copies and pages, so a
			// page already started is sent in full.
			printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), pagesPrinted);
		} else {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
			printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
		}

		return true;
	}

	/**
	 * Starting at 1024 rows and halving down to 8, finds a band bitmap that stays under 16 MiB and
	 * still leaves room for a 1024x256 probe. The parameters act as dpi for turning point margins
	 * into pixels. The pixels array holds width*129 ints: 128 chunk rows plus one error row.
	 */
	private Pair<int[], Pair<Bitmap, int[]>> allocateBitmap(int xdpi, int ydpi) {

		// halve the band height until the bitmap can be allocated
		int bandHeight = 1024;

		Bitmap bitmapBand = null;
		int[] pixels = null;
		boolean is_memory_warned = false;
		
		int leftMargin = 0;
		int rightMargin = 0;
		int bottomMargin = 0;
		int topMargin = 0;
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		
		while (bandHeight > 4) {
			MemoryUtil.collect();
			try {
				// Margins convert from points at 72 per inch; right and bottom are rect edges
				// taken from the paper size. At 144 dpi, paper 164 wide with edges 14 and 150
				// gives 28 and 28, so bitmapWidth is 328-56 = 272.
				leftMargin = getCurrentContext().getMargins().left * xdpi / 72;
				rightMargin = (getCurrentContext().getPaperWidth() - getCurrentContext().getMargins().right) * xdpi / 72;
				bottomMargin = (getCurrentContext().getPaperHeight() - getCurrentContext().getMargins().bottom) * ydpi / 72;
				topMargin = getCurrentContext().getMargins().top * ydpi / 72;
				bitmapWidth = getCurrentContext().getPaperWidth() * xdpi / 72 - leftMargin - rightMargin;
				bitmapHeight = getCurrentContext().getPaperHeight() * ydpi / 72 - bottomMargin - topMargin;
				
				// try to allocate memory for bitmap
				if (bitmapWidth * 4 * bandHeight < transportBufferSize) {
					bitmapBand = Bitmap.createBitmap(bitmapWidth, bandHeight, Bitmap.Config.ARGB_8888);
					if (bitmapBand != null) {
						pixels = new int[bitmapWidth * (currentTransportBandHeight + 1)];
						
						// The probe must also fit, which leaves headroom. It is freed at once, and
						// the break skips the halving, so this bandHeight is returned.
						Bitmap test2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (test2 != null) {
							test2.recycle();
							break;
						}
					}
				}

			} catch (OutOfMemoryError e) {
				if (bitmapBand != null) {
					bitmapBand.recycle();
					bitmapBand = null;

				} else {
					// Called at most once, on the first failure with no bitmap after the band
					// drops below 256 rows.
					if (!is_memory_warned && bandHeight < 256) {
						MemoryUtil.release();
						is_memory_warned = true;
					}
				}
			}
			// If the 8-row try also fails, the loop ends with bandHeight 4 and no bitmap kept.
			bandHeight /= 2;
		}

		return Pair.create(new int[] {bandHeight, leftMargin, rightMargin, bottomMargin, topMargin, bitmapWidth, bitmapHeight}, Pair.create(bitmapBand, pixels));
	}
}

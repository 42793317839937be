package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Driver for Kodak ESP and HERO inkjets (OPL, "application/vnd.ek-opl"), made by the KodakOplDriver
 * resolver. The driver id ends in "|||" and the encoding of the raster data: "gziptok" sends each
 * band of raster lines gzip-compressed. "JBIG" models get the same stream with the bands
 * uncompressed (ENCODING=NONE), as no JBIG1 encoder is at hand.
 *
 * The job is a stream of text command lines, each followed by its binary data:
 * <pre>
 * OPL JOB ENCODING=GZIPTOK|NONE COPIES=1                     (each copy's pages are sent again)
 * OPL PAGE PAPER=id WIDTH=w HEIGHT=h RESOLUTION=HxV DOTS=WxH   (sheet in points, image in dots)
 * OPL BAND LINES=n BYTES=len                                   then len bytes of data
 * OPL PAGE END
 * OPL JOB END
 * </pre>
 * A band holds n raster lines of (dots wide + 7) / 8 bytes, most significant bit first, 1 = ink.
 */
public class OplDriver extends BitmapDriver {

	private final boolean gziptok;

	public OplDriver(String driverId, String name, Transport transport, Context context) {
		super(driverId, name, transport, context);
		// Any id that does not end in "|||JBIG" uses gzip bands.
		gziptok = !driverId.endsWith("|||JBIG");

		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// Sizes are in points (1/72 inch) with a 9-point margin on each side; letter 612x792 is
		// 8.5x11 inches, and "4X6" is 288x432.
		paper.addValue(new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "LETTER"), isNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "A4"), isNotNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(9, 9, 603, 999), "LEGAL"));
		paper.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(9, 9, 279, 423), "4X6"));
		paper.updateOptions();
		applyParameters(paper);

		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		// Values are "HxV" resolutions; normal, 300x300, is the default.
		printoutmode.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "300x300", ""), true);
		printoutmode.addValue(new PrintoutModeParameter(context, "best", ResourceIds.best, "600x600", ""));
		applyParameters(printoutmode);
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		if (!super.checkLicense(pages, copies, listener)) return false;

		OperationStage stage = OperationStage.OK;
		int printed = 0;
		listener.start();

		if (address == null) {
			stage = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			result.setMessage(address);
			stage.setResult(result);
		} else {
			Bitmap band = null;
			try {
				int hres = getParameters().getHResolution();
				int vres = getParameters().getVResolution();
				Pair<int[], Bitmap> buffer = createBitmapBuffer(hres, vres);
				// Band height, left, top and the image's width and height in dots are read at
				// these indices of createBitmapBuffer's array.
				int bandHeight = buffer.first[0];
				int left = buffer.first[1];
				int top = buffer.first[3];
				int width = buffer.first[5];
				int height = buffer.first[6];
				band = buffer.second;

				if (band == null) {
					stage = OperationStage.PRINTING_ERROR;
					stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				} else {
					listener.startingPrintJob();
					PaperSizeParameter paper = (PaperSizeParameter) getParameters().getParameter("paper").getValue();
					// For example, 2550 dots give (2550 + 7) / 8 = 319 bytes per line.
					int bytesPerLine = (width + 7) / 8;
					OutputStream out = transport.getOutputStream(false);
					try {

					// COPIES stays 1 because the loop below sends each copy's pages again.
					command(out, "OPL JOB ENCODING=" + (gziptok ? "GZIPTOK" : "NONE") + " COPIES=1");
					for (int copy = 0; copy < copies && !listener.needCancel(); copy++) {
						for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
							listener.preparePage(i);
							Page page = pages.elementAt(i);
							command(out, "OPL PAGE PAPER=" + paper.params + " WIDTH=" + paper.width + " HEIGHT=" + paper.height
									+ " RESOLUTION=" + hres + "x" + vres + " DOTS=" + width + "x" + height);
							listener.sendingPage(i, 0);

							for (int y = 0; y < height && !listener.needCancel();) {
								int lines = Math.min(bandHeight, height - y);
								// The previous band is freed before the next is made, so only one
								// band is held at a time.
								if (band != null) {
									band.recycle();
									band = null;
								}
								try {
									band = page.getBitmap(new Rect(left, top + y, left + width, top + y + lines));
								} catch (OutOfMemoryError e) {
									// the same rows again in a lower band
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(ResourceIds.error_oom));
									continue;
								}

								// The whole band is buffered because the BAND line must state its
								// encoded size before the data.
								ByteArrayOutputStream data = new ByteArrayOutputStream(bytesPerLine * lines);
								OutputStream encoder = gziptok ? new GZIPOutputStream(data) : data;
								int[] pixels = new int[width];
								byte[] line = new byte[bytesPerLine];
								for (int row = 0; row < lines; row++) {
									band.getPixels(pixels, 0, width, 0, row, width, 1);
									packLine(pixels, line);
									encoder.write(line);
								}
								// Close before data.size(): it finishes the gzip stream and its
								// trailer; for NONE it changes nothing.
								encoder.close();

								command(out, "OPL BAND LINES=" + lines + " BYTES=" + data.size());
								data.writeTo(out);
								y += lines;
								// Percent of the page sent; for example, y 1650 of height 3300
								// gives 50.
								listener.sendingPage(i, y * 100 / height);
							}

							command(out, "OPL PAGE END");
							// Counted per copy, so 2 copies of 3 pages give 6.
							printed++;
							page.release();
						}
					}
					command(out, "OPL JOB END");
					out.flush();
					} catch (Exception sendError) {
						try {
							transport.close();
						} catch (Exception closeError) {
							// the send error is the one reported
						}
						throw sendError;
					}
					listener.finishingPrintJob();

					try {
						String error = transport.finishJob();
						if (error != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_TRANSPORT;
							result.setMessage(error);
							stage.setResult(result);
						}
					} finally {
						transport.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				stage = OperationStage.PRINTING_ERROR;
				PrintResult result = PrintResult.ERROR_INTERNAL;
				String message = e.getMessage();
				// These connection messages are reported as an unreachable printer rather than an
				// internal error.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				result.setMessage(message);
				stage.setResult(result);
				PrintersManager.reportError(e);
			} finally {
				if (band != null) band.recycle();
			}
		}

		// A cancel is reported as CANCEL even when an error also occurred.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printed);
		// True even after a print error; false only when super.checkLicense refuses.
		return true;
	}

	private static void command(OutputStream out, String command) throws IOException {
		// Each command is one US-ASCII line ended by "\n".
		out.write((command + "\n").getBytes("US-ASCII"));
	}

	/**
	 * One row of pixels as 1-bit dots, most significant bit first; dark pixels (grey below 128)
	 * are set.
	 */
	private static void packLine(int[] pixels, byte[] line) {
		// Cleared because the same line buffer is reused for every row.
		Arrays.fill(line, (byte) 0);
		for (int x = 0; x < pixels.length; x++) {
			int color = pixels[x];
			// The weights 306 + 601 + 117 = 1024, so >> 10 divides by the total; pure red gives
			// 255 * 306 >> 10 = 76 and is inked, white gives 255 and is not.
			int grey = ((color >> 16 & 0xff) * 306 + (color >> 8 & 0xff) * 601 + (color & 0xff) * 117) >> 10;
			// Byte x / 8, bit 7 - x % 8; for example, x = 9 sets 0x40 in byte 1.
			if (grey < 128) line[x >> 3] |= (byte) (0x80 >> (x & 7));
		}
	}
}

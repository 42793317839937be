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
import java.util.Vector;

/**
 * Driver for Canon inkjets in BJ raster (the MG2500 and G series), made by the
 * CanonBjnpRasterDriver resolver; the job usually goes over BJNP. Each command is ESC, its
 * letters, a two-byte little-endian length and its data:
 * <pre>
 * ESC [ K  00 1F          reset, start of job
 * ESC ( a  01             raster page mode
 * ESC ( b  01             raster lines are PackBits-compressed
 * ESC ( d  VV VV HH HH    resolution (vertical, horizontal dpi)
 * ESC ( p  ...            sheet length and width, in dots (two bytes each, each followed by 00 00)
 * ESC ( e  NN NN          feed the paper NN raster lines
 * ESC ( A  'K' data       one black raster line, then CR
 * FF                      end of page
 * ESC @                   end of job
 * </pre>
 * Black only, 1 = ink.
 */
public class CanonBjnpRasterPrinterDriver extends BitmapDriver {

	public CanonBjnpRasterPrinterDriver(String name, String model, Transport transport, Context context) {
		super(name, model, transport, context);

		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// The second argument makes letter the default in North American locales and A4 elsewhere.
		// Every size keeps a 9-point (1/8 inch) margin on each side.
		paper.addValue(new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(9, 9, 603, 783), ""), isNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(9, 9, 586, 833), ""), isNotNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(9, 9, 279, 423), ""));
		paper.addValue(new PaperSizeParameter(context, "l", ResourceIds.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));
		paper.updateOptions();
		applyParameters(paper);

		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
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
				// Only slots 0, 1, 3, 5 and 6 of the buffer info are read: band height, left and
				// top offsets, and printable width and height, all in dots.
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
					// Paper sizes are in points (1/72 inch): at 300 dpi the 612-point letter width
					// gives 612 * 300 / 72 = 2550 dots.
					int paperLength = getParameters().getPaperHeight() * vres / 72;
					int paperWidth = getParameters().getPaperWidth() * hres / 72;
					// Rounds up to whole bytes: 2550 dots take (2550 + 7) / 8 = 319 bytes.
					int bytesPerLine = (width + 7) / 8;
					OutputStream out = transport.getOutputStream(false);

					// The reset goes out once per job; mode, compression, resolution and sheet
					// size repeat for every page of every copy.
					command(out, '[', 'K', 0x00, 0x1F);
					for (int copy = 0; copy < copies && !listener.needCancel(); copy++) {
						for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
							listener.preparePage(i);
							Page page = pages.elementAt(i);

							command(out, '(', 'a', 0x01);
							command(out, '(', 'b', 0x01);
							// Values inside the data are high byte first, unlike the length that
							// command() writes low byte first; 600 dpi is 02 58.
							command(out, '(', 'd', vres >> 8, vres & 0xFF, hres >> 8, hres & 0xFF);
							command(out, '(', 'p', paperLength >> 8, paperLength & 0xFF, 0, 0, paperWidth >> 8, paperWidth & 0xFF, 0, 0);
							listener.sendingPage(i, 0);

							// the top margin, then one line for each raster line up to the next one with ink
							int feed = top;
							int[] pixels = new int[width];
							byte[] line = new byte[bytesPerLine];
							// Sized for PackBits' worst case of one header byte per 128 literal
							// bytes, plus slack.
							ByteArrayOutputStream packed = new ByteArrayOutputStream(bytesPerLine + bytesPerLine / 128 + 2);
							for (int y = 0; y < height && !listener.needCancel();) {
								int lines = Math.min(bandHeight, height - y);
								// The first pass recycles the bitmap from createBitmapBuffer, and
								// each later pass recycles the previous band, so only one band is
								// held at a time.
								if (band != null) {
									band.recycle();
									band = null;
								}
								try {
									band = page.getBitmap(new Rect(left, top + y, left + width, top + y + lines));
								} catch (OutOfMemoryError e) {
									// The same rows are tried again with half the band height,
									// since y has not moved; below 4 lines the job fails.
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(ResourceIds.error_oom));
									continue;
								}
								for (int row = 0; row < lines; row++) {
									band.getPixels(pixels, 0, width, 0, row, width, 1);
									// A blank row is never sent; it only adds one line to the
									// pending feed.
									if (!packLine(pixels, line)) {
										feed++;
										continue;
									}
									// feed is 0 only when top is 0 and no row has been sent yet,
									// and then no feed command goes out. After each sent row it
									// counts that row plus the blank rows since.
									if (feed > 0) command(out, '(', 'e', feed >> 8, feed & 0xFF);
									feed = 1;
									packed.reset();
									packBits(line, packed);
									// The length counts the 'K' byte as well as the packed bytes,
									// and is written low byte first like command().
									int length = packed.size() + 1;
									out.write(new byte[] { 0x1B, '(', 'A', (byte) (length & 0xFF), (byte) (length >> 8), 'K' });
									packed.writeTo(out);
									out.write(0x0D);
								}
								y += lines;
								// Progress is the share of rows done: 1650 of 3300 rows gives 50.
								listener.sendingPage(i, y * 100 / height);
							}

							out.write(0x0C);
							// printed counts every page sent across all copies, while finish is
							// given pages.size() as the total.
							printed++;
							page.release();
						}
					}
					out.write(new byte[] { 0x1B, '@' });
					out.flush();
					listener.finishingPrintJob();

					try {
						// A non-null return is the transport's error text; the transport is closed
						// either way.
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
				// Connection failures are recognised only by these texts in the message.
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

		// A cancel is reported in place of any error stage.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printed);
		return true;
	}

	/**
	 * ESC, the two command letters, the data length (low byte first) and the data.
	 */
	private static void command(OutputStream out, char letter1, char letter2, int... data) throws IOException {
		// The length is the count of data bytes, low byte first: ESC ( d with four data bytes
		// writes 04 00.
		out.write(0x1B);
		out.write(letter1);
		out.write(letter2);
		out.write(data.length & 0xFF);
		out.write(data.length >> 8);
		for (int b : data) out.write(b);
	}

	/**
	 * One row of pixels as 1-bit dots, most significant bit first; dark pixels (grey below 128)
	 * are set. Returns whether any dot is set.
	 */
	private static boolean packLine(int[] pixels, byte[] line) {
		boolean ink = false;
		// The buffer is reused for every row, so it is cleared first; padding bits past the last
		// pixel stay 0.
		for (int i = 0; i < line.length; i++) line[i] = 0;
		for (int x = 0; x < pixels.length; x++) {
			int color = pixels[x];
			// The weights add up to 1024, so the shift by 10 keeps grey in 0 to 255; white gives
			// 255. Alpha is ignored.
			int grey = ((color >> 16 & 0xff) * 306 + (color >> 8 & 0xff) * 601 + (color & 0xff) * 117) >> 10;
			if (grey < 128) {
				// Pixel x goes to byte x / 8, bit 7 - x % 8: x = 10 sets 0x20 in byte 1.
				line[x >> 3] |= (byte) (0x80 >> (x & 7));
				ink = true;
			}
		}
		return ink;
	}

	/**
	 * PackBits: a run of 2 to 128 equal bytes is 1 - n and the byte; up to 128 other bytes are
	 * n - 1 and the bytes.
	 */
	private static void packBits(byte[] data, ByteArrayOutputStream out) {
		int i = 0;
		while (i < data.length) {
			int run = 1;
			while (i + run < data.length && run < 128 && data[i + run] == data[i]) run++;
			if (run > 1) {
				// The header is written as its low byte: a run of 3 gives 0xFE, a run of 128 gives
				// 0x81.
				out.write(1 - run);
				out.write(data[i]);
				i += run;
				continue;
			}
			int start = i;
			int count = 0;
			// A literal stretch stops before a byte that begins a pair, so the pair goes out as a
			// run. The last byte always joins the literal.
			while (i < data.length && count < 128 && (i + 1 >= data.length || data[i + 1] != data[i])) {
				i++;
				count++;
			}
			// count is at least 1, because run was 1 at i; 1 byte gives header 0, 128 bytes give
			// 127.
			out.write(count - 1);
			out.write(data, start, count);
		}
	}
}

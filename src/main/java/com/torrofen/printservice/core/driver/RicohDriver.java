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
 * Driver for the Ricoh Aficio SP 100 family (DDST printers), made by the PostscriptDriver
 * resolver ("internal|||generic_ricoh_jbig"). The job is PJL: each page is announced with its
 * paper, its size in dots, the resolution and the length of its image, then the image follows.
 * These printers take the image JBIG-coded; no JBIG1 encoder is at hand, so the image goes
 * uncompressed (the job names no COMPRESS): rows of (width + 7) / 8 bytes, most significant bit
 * first, 1 = toner.
 */
public class RicohDriver extends BitmapDriver {

	/**
	 * The PJL universal exit language sequence; it opens the job and is written again after EOJ to
	 * close it.
	 */
	private static final String UEL = "\u001b%-12345X";

	public RicohDriver(String deviceId, String name, Transport transport, Context context) {
		super(deviceId, name, transport, context);

		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		// The image area is the whole sheet, with no margin.
		paper.addValue(new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "LETTER"), isNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "A4"), isNotNorthAmericanLocale());
		paper.addValue(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), "LEGAL"));
		paper.updateOptions();
		applyParameters(paper);

		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		// The only mode is 600x600, so the horizontal and vertical resolutions are equal.
		printoutmode.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "600x600", ""), true);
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
					int bytesPerLine = (width + 7) / 8;
					OutputStream out = transport.getOutputStream(false);

					// The UEL must be followed directly by @PJL on the same line.
					pjl(out, UEL + "@PJL");
					pjl(out, "@PJL SET FILENAME=Document");
					pjl(out, "@PJL SET COVER=OFF");
					pjl(out, "@PJL SET HOLD=OFF");
					for (int copy = 0; copy < copies && !listener.needCancel(); copy++) {
						for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
							listener.preparePage(i);
							Page page = pages.elementAt(i);
							listener.sendingPage(i, 0);

							// the page is gathered first: its length goes before it
							ByteArrayOutputStream image = new ByteArrayOutputStream(bytesPerLine * height);
							// Counts every inked dot of the page, for the DOTCOUNT line sent after
							// the image.
							long dots = 0;
							int[] pixels = new int[width];
							byte[] line = new byte[bytesPerLine];
							// Same banding and out-of-memory retry as in OplDriver; y advances
							// only after a band is fetched.
							for (int y = 0; y < height && !listener.needCancel();) {
								int lines = Math.min(bandHeight, height - y);
								if (band != null) {
									band.recycle();
									band = null;
								}
								try {
									band = page.getBitmap(new Rect(left, top + y, left + width, top + y + lines));
								} catch (OutOfMemoryError e) {
									bandHeight /= 2;
									if (bandHeight < 4) throw new Exception(context.getString(ResourceIds.error_oom));
									continue;
								}
								for (int row = 0; row < lines; row++) {
									band.getPixels(pixels, 0, width, 0, row, width, 1);
									dots += packLine(pixels, line);
									image.write(line);
								}
								y += lines;
								listener.sendingPage(i, y * 100 / height);
							}

							// On cancel, the gathered page is dropped and none of it is sent; the
							// copy loop stops too.
							if (listener.needCancel()) break;
							pjl(out, "@PJL SET PAGESTATUS=START");
							pjl(out, "@PJL SET COPIES=1");
							pjl(out, "@PJL SET MEDIASOURCE=TRAY1");
							pjl(out, "@PJL SET MEDIATYPE=PLAINRECYCLE");
							pjl(out, "@PJL SET PAPER=" + paper.params);
							// Width and length are in dots, not in points.
							pjl(out, "@PJL SET PAPERWIDTH=" + width);
							pjl(out, "@PJL SET PAPERLENGTH=" + height);
							// Only vres is sent; this relies on the single square mode.
							pjl(out, "@PJL SET RESOLUTION=" + vres);
							// IMAGELEN must match the bytes written next, which is bytesPerLine *
							// height.
							pjl(out, "@PJL SET IMAGELEN=" + image.size());
							image.writeTo(out);
							pjl(out, "@PJL SET DOTCOUNT=" + dots);
							pjl(out, "@PJL SET PAGESTATUS=END");
							printed++;
							page.release();
						}
					}
					pjl(out, "@PJL EOJ");
					out.write(UEL.getBytes("US-ASCII"));
					out.flush();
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

		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), printed);
		return true;
	}

	private static void pjl(OutputStream out, String line) throws IOException {
		// PJL lines end in CRLF and are ASCII.
		out.write((line + "\r\n").getBytes("US-ASCII"));
	}

	/**
	 * One row of pixels as 1-bit dots, most significant bit first; dark pixels (grey below 128)
	 * are set. Returns the number of dots set.
	 */
	private static int packLine(int[] pixels, byte[] line) {
		int dots = 0;
		// The byte array is reused across rows, and only set bits are ORed in.
		for (int i = 0; i < line.length; i++) line[i] = 0;
		for (int x = 0; x < pixels.length; x++) {
			int color = pixels[x];
			// Same grey weighting as in OplDriver: the weights add up to 1024 and the shift
			// divides by it.
			int grey = ((color >> 16 & 0xff) * 306 + (color >> 8 & 0xff) * 601 + (color & 0xff) * 117) >> 10;
			if (grey < 128) {
				line[x >> 3] |= (byte) (0x80 >> (x & 7));
				dots++;
			}
		}
		return dots;
	}
}

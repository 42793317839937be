/*
 * Prints pages by rendering each page in horizontal strips, dithering them to one bit per pixel
 * with error diffusion and writing the bits as a raster graphics command over the transport. The
 * constructor sets up one paper option, whose params string holds the bytes per raster row, and
 * one printout mode. The print method reads the resolution and image area back from these
 * parameters. It first searches for a strip height whose bitmap fits in memory, then writes a job
 * header, and for each copy and page writes an "N" line, a "GW" header, the dithered rows and
 * "P1". After the pages it checks the printer for errors; an HTTP 426 reply marks the transport
 * upgraded and resends the whole job.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.ErrorReporter;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.StringResources;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Driver that sends pages as dithered 1-bit raster graphics through its
 * transport.
 */
public class ZplImageDriver extends PrinterDriver {

	/**
	 * Creates the paper and printout mode parameters of the printer.
	 * @param manufacturer printer manufacturer
	 * @param model printer model
	 * @param transport transport object
	 */
	public ZplImageDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);

		/*
		 * Add paper parameter
		 */
		ListParameter paper_parameter = new ListParameter(context, "paper", StringResources.parameter_paper, true);

		// The 288x432 area is in points (1/72 inch), so 4x6 inches; at 203 dots per inch that is
		// 288*203/72 = 812 by 432*203/72 = 1218 dots. The params string "102" is later parsed as
		// bytes per raster row, 102*8 = 816 bits, which covers the 812 dots.
		PaperSizeParameter paper_value = new PaperSizeParameter(context, "4x6in", StringResources.paper_4x6, 288, 432, new Rect(0, 0, 288, 432), "102");
		paper_parameter.addOption(paper_value);
		paper_parameter.sortValues();
		paper_parameter.setDefaultValue(paper_value);

		try {
		    // A failure here is only reported, so construction goes on and the parameter is still
		    // applied.
		    paper_parameter.setValue(paper_value, false);
		} catch (Exception e) {
		    ErrorReporter.reportError(e);
		}
		applyParameters(paper_parameter);

		ListParameter printoutmode_parameter = new ListParameter(context, "printoutmode", StringResources.parameter_printoutmode, false);

		PrintoutModeParameter printoutmode_value = new PrintoutModeParameter(context, "normal", StringResources.printoutmode_normal, "203x203", "");
		printoutmode_parameter.addOption(printoutmode_value);
		printoutmode_parameter.setDefaultValue(printoutmode_value);

		try {
		    printoutmode_parameter.setValue(printoutmode_value, false);
		} catch (Exception e) {
		    ErrorReporter.reportError(e);
		}
		applyParameters(printoutmode_parameter);
	}

    @Override
    public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {

        // When the base check fails, this returns false before listener.start, so the listener
        // gets no finish call on this path.
        if (!super.checkLicense(pages, copies, listener)) {
            return false;
        }

        Result result = Result.OK;

        listener.start();

        Bitmap image = null;
        int page_count = 0;

        try {
            int hres = getParameters().getHResolution();
            int vres = getParameters().getVResolution();

            // Despite their names, width holds the left margin and height the right margin, both
            // in dots, converted from the image area's points by resolution / 72. With the full
            // 4x6 area all four margins are 0 and the image is 812x1218 dots at 203 dpi.
            int width = getParameters().getImageArea().left * hres / 72;
            int height = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hres / 72;
            int topMargin = getParameters().getImageArea().top * vres / 72;
            int bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vres / 72;

            int imageWidth = getParameters().getPaperWidth() * hres / 72 - width - height;
            int imageHeight = getParameters().getPaperHeight() * vres / 72 - topMargin - bottomMargin;

            int strip_height = 1024;
            int[] cp2d = null;

            // Find a strip height whose bitmap and pixel buffer fit in memory
            while (strip_height > 4) {
                try {
                    // Call gc to free unused bitmaps
                    PrinterStorage.collectGarbage();
                    width = getParameters().getImageArea().left * hres / 72;
                    height = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hres / 72;
                    topMargin = getParameters().getImageArea().top * vres / 72;
                    bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vres / 72;

                    imageWidth = getParameters().getPaperWidth() * hres / 72 - width - height;
                    imageHeight = getParameters().getPaperHeight() * vres / 72 - topMargin - bottomMargin;

                    // An ARGB_8888 strip takes 4 bytes per pixel and is kept under 16 MiB. For 812
                    // dots, 812*4*1024 = 3,325,952 bytes, so 1024 rows are kept. The heights tried
                    // are 1024, 512, ... down to 8; after 8 the loop ends with image possibly
                    // null.
                    if (imageWidth * 4 * strip_height >= 16 * 0x100000) {
                        strip_height /= 2;
                        continue;
                    }

                    image = Bitmap.createBitmap(imageWidth, strip_height, Bitmap.Config.ARGB_8888);
                    if (image == null) {
                        strip_height /= 2;
                        continue;
                    }

                    // pixels of a band of 128 lines plus one line of dither errors
                    cp2d = new int[imageWidth * (128 + 1)];

                    // A spare 1024x256 bitmap is allocated and freed at once, to check that memory
                    // is left beyond the strip itself.
                    Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);

                    if (test != null) {
                        test.recycle();
                    } else {
                        strip_height /= 2;
                        continue;
                    }
                } catch (OutOfMemoryError e) {
                    // Any partly made strip is freed before halving, so the next attempt starts
                    // without it.
                    if (image != null) {
                        image.recycle();
                        image = null;
                    }
                    cp2d = null;
                    strip_height /= 2;
                    continue;
                }
                break;
            }

            PrinterStorage.collectGarbage();

            // When no strip height fitted, the job is never started and the result reports that
            // the page size is too large for memory.
            if (image == null) {
                result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

            if (result == Result.OK) {
                listener.startingPrintJob();

                // An HTTP transport is told the printer model
                if (transport instanceof HttpTransport) {
                    ((HttpTransport) transport).setPrinterModel(manufacturer, model);
                }

                    // Runs again when the transport had to be upgraded
                    while (result == Result.OK) {

                        // Start job (page description)
                        OutputStream os = transport.getOutputStream(false);

                        // The header goes out once per pass of the loop, before all copies; the
                        // "q" line carries imageWidth in dots.
                        os.write("I8,A\r\n".getBytes());
                        os.write(("q" + imageWidth + "\r\n").getBytes());
                        os.write("OD\r\n".getBytes());
                        os.write("JF\r\n".getBytes());
                        os.write("WN\r\n".getBytes());
                        os.write("ZT\r\n".getBytes());
                        os.flush();

                        for (int i = 0; i < copies; i++) {

                            // A cancel request stops the copy and page loops, but the error check
                            // and transport close below still run.
                            if (listener.needCancel()) {
                                break;
                            }

                            for (int k = 0; k <  pages.size(); k++) {
                                if (listener.needCancel()) {
                                    break;
                                }

                                Page src_page = pages.elementAt(k);

                                // A params string that is not a number throws here and ends up in
                                // the outer catch as an internal error.
                                int bytes_per_line = Integer.parseInt(((PaperSizeParameter) getParameters().getPaperParameter().getValue()).params);

                                // General part of page description
                                os.write("N\r\n".getBytes());

                                // The header carries origin 0,0, the bytes per row and the row
                                // count, and is followed by exactly imageHeight rows of
                                // bytes_per_line raw bytes.
                                os.write(("GW0,0," + bytes_per_line + "," + imageHeight + ",").getBytes());
                                listener.sendingPage(k, 0);

                                for (int j = 0; j < imageHeight; ) {

                                    // The last strip may be shorter: a 1218-row page with 1024-row
                                    // strips gives 1024 rows, then 194.
                                    int current_strip_height = imageHeight - j <= strip_height ? imageHeight - j : strip_height;
                                    if (image != null) {
                                        // The previous strip is freed before the next one is
                                        // requested, so at most one strip bitmap is held at a
                                        // time.
                                        image.recycle();
                                        image = null;
                                        PrinterStorage.collectGarbage();
                                    }

                                    try {
                                        // The requested rectangle is offset by the left and top
                                        // margins, so page coordinates start at the image area.
                                        image = src_page.getBitmap(new Rect(width, topMargin + j, width + imageWidth, topMargin + j + current_strip_height));
                                    } catch (OutOfMemoryError e) {
                                        PrinterStorage.collectGarbage();
                                        // j is not advanced here, so the same rows are fetched
                                        // again with half the strip height; below 4 the job fails
                                        // with an out-of-memory message.
                                        strip_height /= 2;
                                        if (strip_height < 4) {
                                            throw new Exception(context.getString(StringResources.error_oom));
                                        }
                                        // retry with a lower strip
                                        continue;
                                    }

                                    for (int b_index = 0; b_index < current_strip_height; b_index += 128) {
                                        // Bands are capped at 128 rows to fit cp2d; a 194-row
                                        // strip gives bands of 128 and 66 rows.
                                        int b_height = b_index + 128 <= current_strip_height ? 128 : current_strip_height - b_index;
                                        image.getPixels(cp2d, 0, image.getWidth(), 0, b_index, image.getWidth(), b_height);
                                        // err0 carries over from row to row within a band and is
                                        // reset to zero only when a new band starts.
                                        int err0=0; // error for prev pixel
                                        for (int y = 0, p = 0; y < b_height; y++, p+=imageWidth) {
                                            byte[] out = new byte[bytes_per_line];
                                            // dither errors are kept after the pixels of the band
                                            int op = imageWidth * 128;
                                            // Pixels past bytes_per_line * 8 are dropped, so the
                                            // row buffer never overflows.
                                            for (int x = 0; x < imageWidth && x < bytes_per_line * 8; x++) {

                                                int pxl = cp2d[p + x];
                                                // Luminance uses the weights 299, 587 and 114 on red
                                                // (bits 16-23), green (8-15) and blue (0-7), so
                                                // white gives 255 * 1000 = 255000.
                                                int L = (pxl >> 8 & 0xFF) * 587 + (pxl >> 16 & 0xFF) * 299 + (pxl & 0xFF) * 114;

                                                int e = err0 + cp2d[op] * 5;
                                                if (x + 1 < imageWidth) {
                                                    e += cp2d[op + 1] * 3;
                                                }
                                                if (x - 1 >= 0) {
                                                    e += cp2d[op - 1] * 7;
                                                }
                                                // The weights 7 (left), 1 (above-left), 5 (above)
                                                // and 3 (above-right) sum to 16, so dividing by 16
                                                // averages the spread error.
                                                e /= 16;

                                                L += e;
                                                if (L < 0) {
                                                    L = 0;
                                                }

                                                if (L > 255 * 1000) {
                                                    L = 255 * 1000;
                                                }

                                                // A pixel below half brightness sets its bit and
                                                // keeps L as its error. For example, L = 100000 sets
                                                // the bit and leaves 100000, while L = 200000 leaves
                                                // the bit clear and an error of -55000.
                                                if (L < 128 * 1000) {
                                                    // Each output byte holds eight pixels, highest bit
                                                    // first, so pixel x goes to byte x / 8; the row
                                                    // buffer is bytes_per_line bytes long and x is
                                                    // capped at bytes_per_line * 8.
                                                    out[x / 8] |= (1 << (7 - x % 8));
                                                } else {
                                                    L -= 255 * 1000;
                                                }

                                                // The old value above is kept as the above-left
                                                // error for the next column before this column's
                                                // error replaces it.
                                                err0 = cp2d[op];
                                                cp2d[op] = L;

                                                op++;
                                            }
                                            // Bits for columns past imageWidth stay zero, so the
                                            // row is always bytes_per_line long.
                                            os.write(out);
                                        }
                                        // Progress is a percentage of rows sent so far: after the
                                        // first band of a 1218-row page it is 128*100/1218 = 10.
                                        listener.sendingPage(k, (j + b_index + b_height) * 100 / imageHeight);
                                    }
                                    j += current_strip_height;
                                }

                                // Finish page description and print it
                                os.write("\r\n".getBytes());
                                // Each page gets its own "P1" after its rows, so every copy of
                                // every page prints separately.
                                os.write("P1\r\n".getBytes());
                                os.flush();

                                page_count++;

                                src_page.release();
                            }
                        }

                        // check printer for errors
                        try {
                            // A non-null response is the printer's error text and becomes a
                            // transport error.
                            String response = transport.checkErrors();
                            if (response != null) {
                                result = Result.PRINTING_ERROR;
                                ResultType printResult = ResultType.ERROR_TRANSPORT;
                                printResult.setMessage(response);
                                result.setType(printResult);
                            }
                        } catch (Exception e) {
                            String msg = e.getMessage();
                            // The upgrade is tried only once because isUpgraded is checked first;
                            // continue goes through the finally, which closes the transport, and
                            // then the loop resends the header and every page.
                            if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport &&
                                !((HttpTransport) transport).isUpgraded()) {
                                ((HttpTransport) transport).setUpgraded(true);
                                continue;
                            } else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
                                // After listener.start, this is the only path that returns false;
                                // the outer finally still frees the strip.
                                result = Result.PRINTING_ERROR;
                                ResultType printResult = ResultType.ERROR_UNAUTHORIZED;
                                printResult.setMessage(e.getMessage());
                                result.setType(printResult);
                                listener.finish(listener.needCancel() ? Result.CANCEL : result, pages.size(), page_count);
                                return false;
                            } else {
                                // Any other exception is rethrown to the outer catch, which
                                // records an internal or network error.
                                throw e;
                            }
                        } finally {
                            try {
                                // The close runs on every exit from the check, including continue
                                // and return, and a failed close replaces the result with an
                                // internal error.
                                transport.close();
                            } catch (Exception e) {
                                result = Result.PRINTING_ERROR;
                                ResultType printResult = ResultType.ERROR_INTERNAL;
                                printResult.setMessage(e.getMessage());
                                result.setType(printResult);
                            }
                        }
                        // Without an upgrade retry, the loop always ends after a single pass.
                        break;
                    }
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = Result.PRINTING_ERROR;
            String msg = e.getMessage();
            ResultType printResult = ResultType.ERROR_INTERNAL;
            // These connection messages are reported as the printer being unreachable rather than
            // as an internal error.
            if (msg != null && ( msg.contains("failed to connect") || 
                    msg.contains("Connection timed out") ||
                    msg.contains("Host is down") ) ) {
                printResult = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            printResult.setMessage(e.getMessage());
            result.setType(printResult);

            ErrorReporter.reportError(e);
        } finally {

            if (image != null) {
                image.recycle();
            }
        } // do all clean up in finally block

        // A cancel is reported as CANCEL even if an error was recorded, and true is returned
        // whatever the result.
        listener.finish(listener.needCancel() ? Result.CANCEL : result, pages.size(), page_count);

        return true;
    }
}

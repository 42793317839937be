/*
 * Defines a printer driver that offers four paper sizes and one printout mode, then turns pages
 * into one-bit raster data and streams it over the driver's transport. The constructor registers
 * the paper and mode lists through applyParameters, and checkLicense reads them back through
 * getParameters to derive margins, printable size in dots and bytes per raster row. Printing first
 * probes memory for a workable slice height. For each repetition and page it then fetches bitmap
 * slices, error-diffuses them up to 128 rows at a time into packed bits and writes command-framed
 * rows. The transport's response decides the outcome, including a resend of the whole job when an
 * HTTP 426 reply allows an upgrade.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Holds no state of its own; every setting lives in the parameter lists handed to the base driver,
 * so paper and mode changes go through those lists.
 */
public class PhotoPrinterDriver extends PrinterDriver {

    /**
     * Each block creates its list, fills it, sets a default and a current value, and only then
     * hands it to applyParameters, so a new option must be added before that call.
     */
    public PhotoPrinterDriver(String manufacturer, String model, Transport transport, Context context) {
        super(manufacturer, model, transport, context);

        // PAPER
        {
            ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
            // Each size gives width and height in 1/72 inch, the printable rectangle in the same
            // units, and a string that checkLicense parses as bytes per raster row; 2x3in leaves a
            // 6-point border left and right inside 144 points and sends 48 bytes, which is 384
            // dots per row.
            paper.addValue(new PaperSizeParameter(
                context,
                "2x3in",
                ResourceIds.paper_2x3,
                144, // paper width, 1/72 in
                216, // paper height, 1/72 in
                new Rect(6, 12, 138, 204),
                "48"
            ));
            // Kept in a variable because it is both the list's default and its initial selection.
            PaperSizeParameter paper34in = new PaperSizeParameter(
                context,
                "3x4in",
                ResourceIds.paper_3x4,
                216, // paper width, 1/72 in
                288, // paper height, 1/72 in
                new Rect(6, 12, 210, 276),
                "72"
            );
            paper.addValue(paper34in);
            paper.addValue(new PaperSizeParameter(
                context,
                "4x6in",
                ResourceIds.paper_4x6,
                288, // paper width, 1/72 in
                432, // paper height, 1/72 in
                new Rect(6, 12, 282, 420),
                "104"
            ));
            paper.addValue(new PaperSizeParameter(
                context,
                "4x12in",
                ResourceIds.paper_4x12,
                288, // paper width, 1/72 in
                864, // paper height, 1/72 in
                new Rect(6, 12, 282, 852),
                "104"
            ));
            // Called once all four sizes are added, before the default and selection are set on
            // the filled list.
            paper.updateOptions();
            paper.setDefaultValue(paper34in);
            // A failure to select is reported and swallowed, so construction still completes and
            // the list is still applied.
            try {
                paper.setValue(paper34in, false);
            } catch (Exception e) {
                PrintersManager.reportError(e);
            }
            applyParameters(paper);
        }

        // PRINTOUT MODE
        {
            // Only one mode is added here, so a new mode needs its own addValue call before the
            // lookup below.
            ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
            printoutmode.addValue(new PrintoutModeParameter(
                context,
                "normal",
                ResourceIds.printoutmode_normal,
                "203x203",
                ""
            ));
            // Selects by id rather than by reference; if two values shared the id "normal", each
            // would be selected in turn and the last would win.
            for (Parameter parameter : printoutmode.getValuesList()) {
                if (parameter.getId().equals("normal")) {
                    printoutmode.setDefaultValue(parameter);
                    try {
                        printoutmode.setValue(parameter, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                }
            }
            applyParameters(printoutmode);
        }

    }

    /**
     * After the base check passes, runs the whole print job: memory probing, rasterizing, sending
     * and reporting. The resolution argument is used as the number of times the page set is sent.
     * It returns false when the base check fails or the server answers 401, and true otherwise,
     * with success or failure delivered through printListener.finish.
     */
    @Override
    public boolean checkLicense(Vector<Page> pages, int resolution, PrintListener printListener) {

        // Returning here skips start and finish, so the listener sees no job at all.
        if (!super.checkLicense(pages, resolution, printListener)) {
            return false;
        }

        // Set to PRINTING_ERROR whenever a step fails; the send loop runs only while it stays OK.
        OperationStage printingResult = OperationStage.OK;
        // Counts pages written, across all repetitions, for the final finish report.
        int m_PrintedPages = 0;

        printListener.start();

        OutputStream dataOutputStream = null;

        Bitmap loadedImage = null;

        try {

            // init variables
            int hresolution = getParameters().getHResolution();
            int vresolution = getParameters().getVResolution();

            // Image area and paper size are in 1/72 inch, so each edge is scaled to dots by
            // resolution/72 with integer division; at 203 dots per inch a 6-point border becomes
            // 6*203/72 = 16 dots.
            int leftMargin = getParameters().getImageArea().left * hresolution / 72;
            int rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hresolution / 72;
            int topMargin = getParameters().getImageArea().top * vresolution / 72;
            int bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vresolution / 72;

            // Printable size in dots is the whole paper in dots minus both margins; for 4x6in at
            // 203 by 203 dots per inch that is 812-32 = 780 wide and 1218-66 = 1152 high.
            int m_PrinterMaxBitmapWidth = getParameters().getPaperWidth() * hresolution / 72 - leftMargin - rightMargin;
            int m_PrinterMaxBitmapHeight = getParameters().getPaperHeight() * vresolution / 72 - topMargin - bottomMargin;

            // find a slice height for which enough memory is left
            int bcH = 1024;
            // up to 128 rows of pixels plus one row of carried dithering error
            int[] pixels = null;
            // Tries slice heights 1024, 512 and so on down to 8, halving after each failed
            // attempt; the loop leaves on the first height that fits, with loadedImage and pixels
            // still allocated.
            while (bcH > 4) {
                try {
                    PrinterStorage.collectGarbage();
                    leftMargin = getParameters().getImageArea().left * hresolution / 72;
                    rightMargin = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hresolution / 72;
                    topMargin = getParameters().getImageArea().top * vresolution / 72;
                    bottomMargin = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vresolution / 72;
                    m_PrinterMaxBitmapWidth = getParameters().getPaperWidth() * hresolution / 72 - leftMargin - rightMargin;
                    m_PrinterMaxBitmapHeight = getParameters().getPaperHeight() * vresolution / 72 - topMargin - bottomMargin;
                    // Bytes for one ARGB slice at this height; 780 wide by 4 by 1024 rows is
                    // 3,194,880, and anything of 16 MiB or more is skipped without trying to
                    // allocate.
                    int pixelsInt = m_PrinterMaxBitmapWidth * 4 * bcH;
                    if (pixelsInt < 16 * 1024 * 1024) {
                        loadedImage = Bitmap.createBitmap(m_PrinterMaxBitmapWidth, bcH, Bitmap.Config.ARGB_8888);
                        if (loadedImage != null) {
                            // Sized for 128 pixel rows plus the error row at index width*128,
                            // whatever bcH is, because conversion later works in chunks of at most
                            // 128 rows.
                            pixels = new int[m_PrinterMaxBitmapWidth * 129];
                            // A 1 MiB throwaway bitmap checks there is headroom beyond the slice
                            // and buffer before settling on this height; it is recycled at once.
                            Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                            if (probe != null) {
                                probe.recycle();
                                break;
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // On out of memory the slice and buffer from this attempt are dropped so the
                    // next, smaller attempt starts with that memory free.
                    if (loadedImage != null) {
                        loadedImage.recycle();
                        loadedImage = null;
                    }
                    pixels = null;
                }

                bcH /= 2;
            }

            PrinterStorage.collectGarbage();
            // No height down to 8 rows could be allocated, so the job ends with the page-too-large
            // memory error and nothing is sent.
            if (loadedImage == null) {
                printingResult = OperationStage.PRINTING_ERROR;
                printingResult.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

            if (printingResult == OperationStage.OK) {
                printListener.startingPrintJob();
                // Identifies the printer to an HTTP transport before any stream is opened.
                if (transport instanceof HttpTransport2) {
                    ((HttpTransport2) transport).setManufacturerAndModel(manufacturer, model);
                }
                // Send job data
                while (printingResult == OperationStage.OK) {
                    // Each pass of this loop, including a resend after an upgrade, opens a fresh
                    // stream and writes the whole job from the start.
                    dataOutputStream = transport.getOutputStream(false);
                    try {

                    {
                        // set command
                        byte[] cmd = new byte[2];
                        // Sent once per pass, ahead of every page, and flushed on its own.
                        cmd[0] = 0x1b;
                        cmd[1] = 0x40;
                        dataOutputStream.write(cmd);
                    }

                    dataOutputStream.flush();

                    // Read once per pass, so every page in the job uses the same paper size.
                    PaperSizeParameter paperSize = (PaperSizeParameter) getParameters().getPaperParameter().getValue();

                    // Printing
                    for (int i = 0; i < resolution && !printListener.needCancel(); i++) {

                        // pages loop
                        for (int m = 0; m < pages.size(); m++) {

                            /*
                             * check for stop printing
                             */
                            if (printListener.needCancel()) {
                                // Cancel leaves only the page loop; the repetition loop checks
                                // needCancel too and stops.
                                break;
                            }

                            // Bytes per raster row for the chosen paper, e.g. 104 for 4x6in,
                            // giving 832 dots.
                            int imageWidth = Integer.parseInt(paperSize.params);

                            dataOutputStream.write(new byte[]{0x1b, 0x4c});

                            // Per-page header: bytes 6 and 7 hold the dot width and bytes 8 and 9
                            // the printable height in rows, both low byte first, and byte 10 is
                            // fixed at 24; for 1152 rows bytes 8 and 9 are 0x80 and 0x04.
                            byte[] pcParam = new byte[]{0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

                            int nDots = imageWidth * 8;
                            {
                                // Print
                                pcParam[6] = (byte) (nDots & 0xFF);
                                pcParam[7] = (byte) (nDots >> 8);
                                pcParam[8] = (byte) (m_PrinterMaxBitmapHeight & 0xFF);
                                pcParam[9] = (byte) (m_PrinterMaxBitmapHeight >> 8);
                                pcParam[10] = 24;
                            }

                            dataOutputStream.write(pcParam);
                            dataOutputStream.flush();

                            // load image (if needed)
                            printListener.preparePage(m);

                            Page page = pages.elementAt(m);

                            // report load image progress
                            printListener.sendingPage(m, 0);

                            int y = 0;

                            /*
                             * loading/printing by slices
                             */
                            while (y < m_PrinterMaxBitmapHeight && !printListener.needCancel()) {

                                // The last slice of a page may be shorter than bcH; with bcH 512
                                // and 1152 rows the slices are 512, 512 and 128.
                                int sliceHeight = m_PrinterMaxBitmapHeight - y;
                                if (sliceHeight > bcH) {
                                    sliceHeight = bcH;
                                }

                                // Frees the previous slice, or on the first slice the bitmap left
                                // from the memory probe, so at most one slice is held while the
                                // next is fetched.
                                if (loadedImage != null) {
                                    loadedImage.recycle();
                                    loadedImage = null;
                                    PrinterStorage.collectGarbage();
                                }
                                try {
                                    // The rectangle is in dots, offset by the margins, so only the
                                    // printable area of the page is fetched.
                                    loadedImage = page.getBitmapFragment(new Rect(
                                            leftMargin,
                                            topMargin + y,
                                            leftMargin + m_PrinterMaxBitmapWidth,
                                            topMargin + y + sliceHeight));
                                } catch (OutOfMemoryError e) {
                                    PrinterStorage.collectGarbage();
                                    // Halving bcH and continuing without advancing y retries the
                                    // same rows with a smaller slice; below 4 rows the job fails
                                    // with the out-of-memory message, which the outer catch
                                    // reports as an internal error.
                                    bcH /= 2;
                                    if (bcH < 4) {
                                        throw new Exception(context.getString(ResourceIds.error_oom));
                                    }
                                    // retry the same slice with a smaller height
                                    continue;
                                }

                                {
                                    // Splits the slice into chunks of at most 128 rows, the most
                                    // the pixels buffer holds; a 300-row slice becomes 128, 128
                                    // and 44.
                                    int line_end = 0;
                                    int line_beg = 0;
                                    while (line_beg < sliceHeight) {
                                        if (128 + line_beg > sliceHeight) {
                                            line_end = sliceHeight;
                                        } else {
                                            line_end = 128 + line_beg;
                                        }

                                        // Prepare additional thresholding vectors
                                        int[] errorOffset = new int[3];

                                        // Copies the chunk's rows into the start of pixels,
                                        // leaving the error row at the end untouched.
                                        loadedImage.getPixels(pixels, 0, loadedImage.getWidth(), 0, line_beg, loadedImage.getWidth(), line_end - line_beg);

                                        // Converting bitmap
                                        {
                                            // One bit per dot, imageWidth bytes per row; dots past
                                            // the printable width or past nDots keep bit 0, the
                                            // value left for light dots.
                                            byte[] cur_byte = new byte[imageWidth * (line_end - line_beg)];
                                            // diffusion error row behind the pixel rows
                                            int errorRow = m_PrinterMaxBitmapWidth * 128;
                                            for (int k = 0; k < line_end - line_beg; k++) {
                                                // Each row reads error from the start of the error
                                                // row, which holds what the previous row left, even
                                                // when that row came from an earlier chunk, slice or
                                                // page.
                                                int cur_pos = errorRow;
                                                int cur_pos0 = cur_pos - 1;
                                                int cur_pos1 = cur_pos + 1;

                                                for (int r = 0; r < m_PrinterMaxBitmapWidth && r < nDots; r++) {
                                                    int pixel = pixels[r + m_PrinterMaxBitmapWidth * k];
                                                    // Luminance scaled by 1000, since the weights add to
                                                    // 1000, so tone runs from 0 for black to 255000 for
                                                    // white.
                                                    int tone = ((pixel >> 16 & 0xFF) * 299 + (pixel >> 8 & 0xFF) * 587 + (pixel & 0xFF) * 114);

                                                    // Floyd-Steinberg algorithm
                                                    int iError = errorOffset[0] + (pixels[cur_pos] * 5);
                                                    // Gathers error from dots already processed: 5 from
                                                    // directly above, 3 from above-right, 7 from the
                                                    // left dot in this row (already overwritten with its
                                                    // new error), and through errorOffset the saved
                                                    // above-left value with weight 1; the sum is then
                                                    // divided by 16, and the guards skip neighbours
                                                    // outside the row.
                                                    if (r + 1 < m_PrinterMaxBitmapWidth)
                                                        iError += (pixels[cur_pos1] * 3);
                                                    if ((r - 1) >= 0)
                                                        iError += (pixels[cur_pos0] * 7);
                                                    tone += iError / 16;
                                                    if (tone < 0) tone = 0;
                                                    if (tone > 255000) tone = 255000;
                                                    // Below the midpoint the dot prints and its bit is
                                                    // set most significant first, so dot 10 sets mask
                                                    // 0x20 in byte 1 of the row; a printed dot keeps its
                                                    // tone as error.
                                                    if (tone < 128000) {
                                                        cur_byte[imageWidth * k + r / 8] |= (0x80 >> (r % 8));
                                                        pixels[r + m_PrinterMaxBitmapWidth * k] = 0xFF000000;
                                                    } else {
                                                        // Mid-grey 128 with no carried error gives tone
                                                        // 128000, prints white, and leaves -127000, pushing
                                                        // the following dots toward black.
                                                        tone -= 255000;
                                                        pixels[r + m_PrinterMaxBitmapWidth * k] = 0xFFFFFFFF;
                                                    }

                                                    // Saves the above value before it is replaced, so
                                                    // the next dot can use it as its above-left term.
                                                    errorOffset[0] = pixels[cur_pos];
                                                    // The error row now holds this row's error for
                                                    // column r, ready for the row below.
                                                    pixels[cur_pos] = tone;

                                                    cur_pos0++;
                                                    cur_pos++;
                                                    cur_pos1++;
                                                }
                                            }

                                            {
                                                // Chunk header: command bytes, then bytes per row
                                                // and row count, one byte each; a 128-row chunk
                                                // sends 0x80.
                                                byte[] cmd = new byte[5];
                                                cmd[0] = 0x1b;
                                                cmd[1] = 0x58;
                                                cmd[2] = 0x34;
                                                cmd[3] = (byte) imageWidth;
                                                cmd[4] = (byte) (line_end - line_beg);
                                                dataOutputStream.write(cmd);
                                            }

                                            // The packed rows follow the header, and a closing
                                            // command repeats the same row count.
                                            dataOutputStream.write(cur_byte, 0, imageWidth * (line_end - line_beg));
                                            {
                                                byte[] cmd = new byte[4];
                                                cmd[0] = 0x1b;
                                                cmd[1] = 0x58;
                                                cmd[2] = 0x32;
                                                cmd[3] = (byte) (line_end - line_beg);
                                                dataOutputStream.write(cmd);
                                            }
                                        }

                                        // Moves to the next chunk, since line_beg becomes
                                        // line_end; progress is then rows done over printable
                                        // height, so y 256 plus 128 of 1152 rows gives 33 percent.
                                        line_beg = line_beg + line_end - line_beg;

                                        // report write progress
                                        printListener.sendingPage(m, ((y + line_beg) * 100) / m_PrinterMaxBitmapHeight);

                                    }
                                }

                                // Advances only after a slice is fully sent, so the out-of-memory
                                // retry above never skips rows.
                                y += sliceHeight;

                            }

                            // Form feed, then a three-byte command, end each page, followed by a
                            // flush.
                            dataOutputStream.write(0x0C);
                            {
                                // page end sequence
                                byte[] cmd = new byte[3];
                                cmd[0] = 0x1b;
                                cmd[1] = 0x4A;
                                cmd[2] = 0x50;
                                dataOutputStream.write(cmd);
                            }
                            dataOutputStream.flush();
                            // Also reached when cancel stops the slice loop early, so a partly
                            // sent page is still ended and counted.
                            m_PrintedPages++;

                            // Releases the page's data; a resend pass calls preparePage again
                            // before fetching slices.
                            page.release();

                        }
                    }
                    } catch (Exception sendError) {
                        // On a write failure the transport is closed before the error goes to the
                        // outer catch; a failure to close is dropped.
                        try {
                            transport.close();
                        } catch (Exception closeError) {
                            // the send error is the one reported
                        }
                        throw sendError;
                    }
                    try {
                        // Checked only after the whole job is written; a non-null text becomes a
                        // transport error carrying that text.
                        String response = transport.getResponseError();
                        if (response != null) {
                            printingResult = OperationStage.PRINTING_ERROR;
                            PrintResult pr = PrintResult.ERROR_TRANSPORT;
                            pr.setMessage(response);
                            printingResult.setResult(pr);
                        }
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // indexOf must be above 0, so the status text only matches when something
                        // precedes it in the message. A 426 on a transport not yet upgraded
                        // switches it to upgraded mode and restarts the whole job; the finally
                        // block still closes this connection first.
                        if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isUpgraded()) {
                            // send the whole job again over the upgraded connection
                            ((HttpTransport2) transport).setUpgraded(true);
                            continue;
                        }
                        // Anything other than a 401 goes to the outer catch; a 401 finishes the
                        // job as unauthorized here and returns false, with both finally blocks
                        // still closing the transport and freeing the slice.
                        if (message == null || message.indexOf("HTTP error 401") <= 0) {
                            throw e;
                        }
                        printingResult = OperationStage.PRINTING_ERROR;
                        PrintResult pr = PrintResult.ERROR_UNAUTHORIZED;
                        pr.setMessage(e.getMessage());
                        printingResult.setResult(pr);
                        printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : printingResult, pages.size(), m_PrintedPages);
                        return false;
                    } finally {
                        try {
                            // A close failure after a clean send turns the result into an internal
                            // error.
                            transport.close();
                        } catch (Exception e) {
                            printingResult = OperationStage.PRINTING_ERROR;
                            PrintResult pr = PrintResult.ERROR_INTERNAL;
                            pr.setMessage(e.getMessage());
                            printingResult.setResult(pr);
                        }
                    }
                    // One completed pass ends the loop; only the 426 path loops again.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            printingResult = OperationStage.PRINTING_ERROR;
            String message = e.getMessage();
            PrintResult pr = PrintResult.ERROR_INTERNAL;
            if (message != null) {
                // Connection-style messages map to the off-network error; anything else, including
                // the slice out-of-memory exception, is an internal error.
                if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
                    pr = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
            }
            pr.setMessage(e.getMessage());
            printingResult.setResult(pr);
            PrintersManager.reportError(e);
        } finally {
            // Frees whichever slice is still held, after success, failure or the 401 return.
            if (loadedImage != null) {
                loadedImage.recycle();
                loadedImage = null;
            }
        }

        // A pending cancel overrides the result, so a cancelled job reports CANCEL even if an
        // error was recorded.
        printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : printingResult, pages.size(), m_PrintedPages);

        // True even when printing failed; the caller learns the outcome from finish.
        return true;
    }

}

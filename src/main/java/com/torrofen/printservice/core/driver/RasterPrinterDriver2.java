/*
 * Builds the paper, printout mode and duplex choice lists for a printer from the option tokens at
 * the end of its URL, then streams pages to that printer as a UNIRAST raster job. The constructor
 * parses the text after the last '|' and hands three ListParameters to applyParameters;
 * checkLicense later reads the selected paper, duplex and printout mode values through
 * getParameters. Printing first finds how tall a pixel band can be allocated, then renders each
 * page band by band into one shared byte buffer and run-length encodes it line by line into the
 * transport's output stream. After the job is written, the transport is asked for an error; an
 * HTTP 426 answer on an insecure HttpTransport2 switches it to secure mode and sends the whole job
 * again.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Raster driver whose choice lists depend on the MT, RS, PQ, W8, SRGB24 and DM tokens, and whose
 * print path writes one UNIRAST stream per attempt.
 */
public class RasterPrinterDriver2 extends PrinterDriver {
    
    /**
     * The url is passed unchanged to the superclass and is also read here for its option suffix;
     * each list is built completely before it is handed to applyParameters.
     */
    public RasterPrinterDriver2(String url, String password, Transport transport, Context context) {
        super(url, password, transport, context);
        
        // Takes everything after the last '|'; when the url has no '|', lastIndexOf gives -1, so
        // the whole url is searched for tokens.
        String options = url.substring(url.lastIndexOf("|") + 1);

        ListParameter paperListParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
        // Letter and A4 sizes are given in points at 72 per inch, with an image area covering the
        // whole sheet, so no margins are cut off later.
        paperListParameter.addValue(new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "na_letter_8.5x11in"), isNorthAmericanLocale());
        paperListParameter.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "iso_a4_210x297mm"), isNotNorthAmericanLocale());
        // Reads the MT token's value up to the next comma, or to the end of the text, and splits
        // it on '-'; for example "MT1-10,RS300" yields the values "1" and "10".
        int pos = options.indexOf("MT");
        if (pos >= 0) {
            int posEnd = options.indexOf(",", pos);
            String mt;
            if (posEnd < 0) {
                mt = options.substring(pos + 2);
            } else {
                mt = options.substring(pos + 2, posEnd);
            }
            String[] mtv = mt.split("-");
            boolean found = false;
            for (String s : mtv) {
                if ("10".equals(s)) {
                    found = true;
                }
            }
            // The 4x6 photo size is offered only when one of the MT values is exactly "10"; "100"
            // does not count.
            if (found) {
                paperListParameter.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(0, 0, 288, 432), "na_index-4x6_4x6in"));
            }
        }
        paperListParameter.updateOptions();
        applyParameters(paperListParameter);

        ListParameter printoutModeListParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
        // Defaults when no RS token is present: normal 300 dpi, draft derived below as 150, and no
        // high resolution, marked by -1.
        int gDraftResolution = -1;
        int gNormalResolution = 300;
        int gHighResolution = -1;
        // Parses the RS value list the same way as MT, as '-'-separated integers.
        pos = options.indexOf("RS");
        if (pos >= 0) {
            int posEnd = options.indexOf(",", pos);
            String rs;
            if (posEnd < 0) {
                rs = options.substring(pos + 2);
            } else {
                rs = options.substring(pos + 2, posEnd);
            }
            String[] rss = rs.split("-");
            int rsv[] = new int[rss.length];
            for (int i = 0; i < rss.length; i++) {
                try {
                    // A value that is not a number stays 0 in rsv, because new int arrays start at
                    // zero.
                    rsv[i] = Integer.parseInt(rss[i]);
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
            // Orders the first two values so that rsv[0] holds the smaller; for example
            // "RS600-300" becomes 300 and 600.
            if ((rsv.length > 1) && (rsv[1] < rsv[0])){
                int temp = rsv[0];
                rsv[0] = rsv[1];
                rsv[1] = temp;
            }
            // A smallest resolution above 400 is split in two: for example RS600 gives normal 300
            // and high 600. Otherwise the smaller value is normal and the second value, if any, is
            // high, so RS300-600 also gives normal 300 and high 600.
            if (rsv[0] > 400) {
                gNormalResolution = rsv[0] / 2;
                gHighResolution = rsv[0];
            } else {
                gNormalResolution = rsv[0];
                if (rsv.length > 1) {
                    gHighResolution = rsv[1];
                } else {
                    gHighResolution = -1;
                }
            }
        }
        // Draft runs at half the normal resolution, but only when normal is at least 300; RS200
        // leaves draft at -1, so no draft mode is added.
        if (gNormalResolution >= 300) {
            gDraftResolution = gNormalResolution / 2;
        }
        boolean gHighQuality = false;
        boolean gTwoSides = false;
        // Checks only whether the PQ value contains the characters "3" and "5"; the "3" enables
        // the draft entries and the "5" enables the high entries below.
        pos = options.indexOf("PQ");
        if (pos >= 0) {
            int posEnd = options.indexOf(",", pos);
            String pq;
            if (posEnd < 0) {
                pq = options.substring(pos + 2);
            } else {
                pq = options.substring(pos + 2, posEnd);
            }
            gHighQuality = pq.contains("3");
            gTwoSides = pq.contains("5");
        }
        // Both checks look anywhere in the option text. W8 adds the ".Gray" variants, and the
        // colour variants are added when SRGB24 is present or W8 is absent, so with W8 alone only
        // gray modes are offered.
        boolean gW8 = options.contains("W8");
        boolean gSrgb24 = options.contains("SRGB24");
        if (gHighQuality && (gDraftResolution != -1)) {
            if (gW8) {
                // Each mode id carries its resolution as an "NxN" string; for example a draft of
                // 150 gives "150x150".
                printoutModeListParameter.addValue(new PrintoutModeParameter(context, "Draft.Gray", ResourceIds.draft_grayscale, gDraftResolution + "x" + gDraftResolution, ""));
            }
            if ((gSrgb24) || (!gW8)) {
                printoutModeListParameter.addValue(new PrintoutModeParameter(context, "Draft", ResourceIds.draft, gDraftResolution + "x" + gDraftResolution, ""));
            }
        }
        // At least one Normal entry always exists: the gray one when W8 is present, otherwise the
        // colour one.
        if (gW8) {
            printoutModeListParameter.addValue(new PrintoutModeParameter(context, "Normal.Gray", ResourceIds.normal_grayscale, gNormalResolution + "x" + gNormalResolution, ""), true);
        }
        if ((gSrgb24) || (!gW8)) {
            printoutModeListParameter.addValue(new PrintoutModeParameter(context, "Normal", ResourceIds.printoutmode_normal, gNormalResolution + "x" + gNormalResolution, ""), true);
        }
        // High modes need both the PQ "5" flag and a high resolution taken from RS; without an RS
        // token gHighResolution stays -1 and these are skipped.
        if (gTwoSides && (gHighResolution != -1)) {
            if (gW8) {
                printoutModeListParameter.addValue(new PrintoutModeParameter(context, "High.Gray", ResourceIds.high_quality_grayscale, gHighResolution + "x" + gHighResolution, ""));
            }
            if ((gSrgb24) || (!gW8)) {
                printoutModeListParameter.addValue(new PrintoutModeParameter(context, "High", ResourceIds.high_quality, gHighResolution + "x" + gHighResolution, ""));
            }
        }
        applyParameters(printoutModeListParameter);

        ListParameter duplexListParameter = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
        duplexListParameter.addValue(new DuplexParameter(context, "None", ResourceIds.duplexmode_off), true);
        // "None" is always offered; duplex is added when any of DM1, DM3 or DM4 appears anywhere
        // in the option text.
        if (options.contains("DM1") || options.contains("DM3") || options.contains("DM4")) {
            duplexListParameter.addValue(new DuplexParameter(context, "DuplexNoTumble", ResourceIds.duplexmode_on));
        }
        
        applyParameters(duplexListParameter);
    }
    
    /**
     * Renders each page in horizontal bands and encodes it to the transport. It returns false only
     * when the license check fails. In every other case it reports through printListener.finish
     * and returns true.
     */
    @Override
    public boolean checkLicense(Vector<Page> pages, int copies, PrintListener printListener) {
        // Nothing is rendered or sent when the superclass check fails, and printListener.finish is
        // not called on that path.
        if (!super.checkLicense(pages, copies, printListener)) {
            return false;
        }
        
        int printed = 0;
        OperationStage operationStage = OperationStage.OK;
        printListener.start();
        Bitmap bitmap = null;
        // With no address the job ends as ERROR_PRINTER_UNSUPPORTED without opening the transport.
        if (address != null) {
            byte[] buffer = null;
            int top = 0;
            int left = 0;
            int width = 0;
            int height = 0;
            // Band height in pixel rows. It starts at 1024, is halved until allocation succeeds,
            // and keeps shrinking if rendering a band runs out of memory.
            int it = 1024;
            try {
                int hResolution = getParameters().getHResolution();
                int vResolution = getParameters().getVResolution();
                // Halves both resolutions together until neither exceeds 600, keeping their ratio;
                // for example 1200x600 becomes 600x300.
                while (hResolution > 600 || vResolution > 600) {
                    hResolution /= 2;
                    vResolution /= 2;
                }
                // Tries band heights 1024, 512, ... down to 8. After a successful break, it keeps
                // the height that fitted; if every try fails, bitmap stays null and the job
                // reports out of memory.
                while (it > 4) {
                    PrinterStorage.collectGarbage();
                    try {
                        // Converts points to pixels at resolution/72. For Letter at 300 dpi with
                        // no margins, width is 612*300/72 = 2550 and height is 792*300/72 = 3300.
                        left = getParameters().getImageArea().left * hResolution / 72;
                        int right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
                        top = getParameters().getImageArea().top * vResolution / 72;
                        int bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
                        width = getParameters().getPaperWidth() * hResolution / 72 - left - right;
                        height = getParameters().getPaperHeight() * vResolution / 72 - top - bottom;
                        // Caps one ARGB band at 32 MiB; for example 2550 pixels * 4 bytes * 1024
                        // rows = 10,444,800 bytes, so the first try passes the cap.
                        if (width * 4 * it < 1024*1024*32) {
                            bitmap = Bitmap.createBitmap(width, it, Bitmap.Config.ARGB_8888);
                            if (bitmap != null) {
                                // The buffer holds a whole band and is reused for every band of
                                // every page; the encoder also writes packed pixels back into it.
                                buffer = new byte[bitmap.getRowBytes() * it];
                                // make sure some memory is still left besides the band bitmap
                                Bitmap testBitmap = Bitmap.createBitmap(1024, 1024 / 4, Bitmap.Config.ARGB_8888);
                                if (testBitmap != null) {
                                    testBitmap.recycle();
                                    break;
                                }
                            }
                        }
                    } catch (OutOfMemoryError err) {
                        // On OutOfMemoryError the partial allocation is dropped, so the next
                        // smaller height starts from a clean state.
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        buffer = null;
                    }
                    it /= 2;
                }
                PrinterStorage.collectGarbage();
                // A null bitmap here means no band height from 1024 down to 8 could be allocated.
                if (bitmap == null) {
                    operationStage = OperationStage.PRINTING_ERROR;
                    operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }
                if (operationStage == OperationStage.OK) {
                    printListener.startingPrintJob();
                    PaperSizeParameter pp = (PaperSizeParameter) getParameters().getParameter("paper").getValue();
                    DuplexParameter dp = (DuplexParameter) getParameters().getParameter("duplexmode").getValue();
                    PrintoutModeParameter mp = (PrintoutModeParameter) getParameters().getParameter("printoutmode").getValue();
                    // Maps the printout mode id to the compression value written in every page
                    // header; any id not listed keeps the default 4.
                    int compression = 4;
                    switch (mp.getId()) {
                        case "Draft":
                        case "Draft.Gray":
                            compression = 3;
                            break;
                        case "Normal":
                        case "Norma.Gray":
                            compression = 4;
                            break;
                        case "High":
                        case "High.Gray":
                            compression = 5;
                            break;
                    }
                    // Only an HttpTransport2 receives the printer identity and job options (paper
                    // params, duplex flag, compression) before the stream is opened.
                    if (transport instanceof HttpTransport2) {
                        HttpTransport2 httpTransport = (HttpTransport2) transport;
                        httpTransport.setPrinter(manufacturer, model);
                        httpTransport.setJobOptions(pp.params, dp.getId().equals("DuplexNoTumble"), compression);
                    }
                    // Each pass writes the complete job. A pass repeats only when the transport
                    // asks for the 426 retry below and the stage is still OK.
                    while (operationStage == OperationStage.OK) {
                        OutputStream out = transport.getOutputStream(false);
                        try {
                        // The header counts every copy of every page, stored big-endian; for
                        // example 3 pages and 2 copies gives 6, written as 0, 0, 0, 6.
                        int pageCount = pages.size() * copies;
                        // "UNIRAST" signature followed by the total page count
                        byte[] fileHeader = new byte[] {
                                'U', 'N', 'I', 'R', 'A', 'S', 'T', 0,
                                (byte) ((pageCount >> 24) & 0xff), (byte) ((pageCount >> 16) & 0xff), (byte) ((pageCount >> 8) & 0xff), (byte) (pageCount & 0xff)
                        };
                        out.write(fileHeader);
                        out.flush();

                        // Cancellation is checked before each copy and each page, not between
                        // bands, so a page already started is always finished.
                        for (int c = 0; c < copies && !printListener.needCancel(); ++c) {
                            int p = 0;
                            while (p < pages.size() && !printListener.needCancel()) {
                                printListener.preparePage(p);
                                Page page = pages.elementAt(p);
                                // Gray output is chosen by the ".Gray" suffix of the mode id and
                                // gives 1 byte per pixel instead of 3.
                                boolean isGrayScale = mp.getId().endsWith(".Gray");
                                byte[] rstrHeader = new byte[] {
                                        (byte) (isGrayScale ? 8 : 24), (byte) (isGrayScale ? 0 : 1), 0, (byte) compression,                                                     // bitsPerPixel,colorSpace,reserved,compression
                                        0, 0, 0, 1, 0, 0, 0, 0,
                                        (byte) ((width >> 24) & 0xff), (byte) ((width >> 16) & 0xff), (byte)((width >> 8) & 0xff), (byte) (width & 0xff),                       // width
                                        (byte) ((height >> 24) & 0xff), (byte) ((height >> 16) & 0xff), (byte)((height >> 8) & 0xff), (byte) (height & 0xff),                    // height
                                        (byte) ((hResolution >> 24) & 0xff), (byte) ((hResolution >> 16) & 0xff), (byte)((hResolution >> 8) & 0xff), (byte) (hResolution & 0xff),// hResolution
                                        0, 0, 0, 0,
                                        0, 0, 0, 0
                                };
                                // A page header is written for every page of every copy, with the
                                // band-independent width, height and resolution computed above.
                                out.write(rstrHeader);
                                out.flush();
                                printListener.sendingPage(p, 0);

                                int y = 0;
                                // Renders the page in bands of at most it rows; the last band
                                // takes the remainder, for example 3300 rows with it = 1024 gives
                                // bands of 1024, 1024, 1024 and 228.
                                while (y < height) {
                                    int bandHeight = height - y;
                                    if (bandHeight > it) bandHeight = it;

                                    // The previous band's bitmap, including the one from the
                                    // allocation probe, is recycled before the next one is
                                    // rendered, so only one band bitmap is held at a time.
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                        bitmap = null;
                                        PrinterStorage.collectGarbage();
                                        bitmap = null;
                                    }

                                    try {
                                        // The requested rectangle is in device pixels, offset by
                                        // the image area's left and top edges.
                                        bitmap = page.getBitmap(new Rect(left, top + y, width + left, top + y + bandHeight));
                                    } catch (OutOfMemoryError err) {
                                        // retry the band with a smaller height
                                        PrinterStorage.collectGarbage();
                                        // Halving it and continuing repeats the same y with a
                                        // smaller band; once it would fall below 4, the job fails
                                        // with the out-of-memory message.
                                        it /= 2;
                                        if (it >= 4) {
                                            continue;
                                        }
                                        throw new Exception(context.getString(ResourceIds.error_oom));
                                    }
                                    // Copies the band's ARGB_8888 pixels into buffer as 4 bytes
                                    // per pixel, with the first three bytes of each pixel read as
                                    // colour below and the fourth skipped.
                                    bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
                                    int bitmapWidth = bitmap.getWidth();
                                    int bytesPerLine = bitmap.getRowBytes();
                                    int matchCount = 0;
                                    int matchLine = 0;
                                    // Encodes each line of the band. Identical lines are grouped,
                                    // so the line at matchLine is sent once, preceded by how many
                                    // extra copies follow it.
                                    while (matchLine < bandHeight) {
                                        // Compares the line with the next one byte by byte. Groups
                                        // stop at 127 repeats so the count fits one byte, and
                                        // never cross a band edge. For example, if rows 0 to 2 are
                                        // identical and row 3 differs, a count of 2 is written and
                                        // row 2 is encoded.
                                        if (matchLine + 1 < bandHeight && matchCount < 127) {
                                            boolean isMatches = true;
                                            int firstLout = matchLine * bytesPerLine;
                                            int nextLine = (matchLine + 1) * bytesPerLine;
                                            for (int x = 0; x < bytesPerLine; x++) {
                                                if (buffer[firstLout++] != buffer[nextLine++]) {
                                                    isMatches = false;
                                                    break;
                                                }
                                            }
                                            if (isMatches) {
                                                matchCount++;
                                                matchLine++;
                                                continue;
                                            }
                                        }

                                        // OutputStream.write(int) sends only the low 8 bits of its
                                        // argument; the count here is 0..127.
                                        out.write(matchCount);

                                        int total;
                                        int offset = matchLine * bytesPerLine;
                                        int pixel = 0;
                                        // Splits the line into runs of identical pixels and runs
                                        // of differing pixels; offset always points at the first
                                        // pixel of the current run in buffer.
                                        while (pixel < bitmapWidth) {
                                            total = 0;
                                            int b = offset;
                                            // Extends the run while each pixel's four bytes equal
                                            // the previous pixel's; afterwards b points at the
                                            // first pixel that breaks the run, or past the line's
                                            // end.
                                            do {
                                                total++;
                                                pixel++;
                                                b += 4;
                                            } while (pixel < bitmapWidth && buffer[b] == buffer[b-4] && buffer[b+1] == buffer[b-3] && buffer[b+2] == buffer[b-2] && buffer[b+3] == buffer[b-1]);
                                            
                                            boolean solid = true;
                                            // A run of length one that is not at the line's end is
                                            // turned into a literal run covering the pixels that
                                            // follow.
                                            if (total == 1 && pixel < bitmapWidth) {
                                                solid = false;
                                                do {
                                                    total++;
                                                    pixel++;
                                                    b += 4;
                                                } while (pixel < bitmapWidth && buffer[b] != buffer[b-4] && buffer[b+1] != buffer[b-3] && buffer[b+2] != buffer[b-2] && buffer[b+3] != buffer[b-1]);
                                            }
                                            
                                            if (solid) {
                                                // A solid run that reaches the end of the line and
                                                // whose colour bytes are all 0xff is sent as the
                                                // single byte 128, and the rest of the line is
                                                // skipped.
                                                if (pixel == bitmapWidth && ((buffer[offset] & 0xff) == 0xff) && ((buffer[offset + 1] & 0xff) == 0xff) && ((buffer[offset + 2] & 0xff) == 0xff)) {
                                                    out.write(128);
                                                    break;
                                                }
                                                
                                                if (isGrayScale) {
                                                    // Gray value from weights 306, 601 and 117, which
                                                    // add up to 1024, so the shift by 10 divides by
                                                    // 1024; a white pixel gives 255. It is stored in
                                                    // place of the run's first byte so the write below
                                                    // sends it.
                                                    buffer[offset] = (byte) ((306 * (buffer[offset] & 0xff) + 601 * (buffer[offset+1] & 0xff) + 117 * (buffer[offset+2] & 0xff)) >> 10);
                                                }

                                                // Runs of 128 pixels each use count byte 127. For
                                                // example a run of 300 pixels writes 127 twice, then
                                                // 43 for the remaining 44 pixels, each count
                                                // followed by one pixel.
                                                for (int i = 0; i < total / 128; i++) {
                                                    out.write(127);
                                                    out.write(buffer, offset, isGrayScale ? 1 : 3);
                                                }
                                                total %= 128;
                                                
                                                if (total > 0) {
                                                    out.write(total - 1);
                                                    out.write(buffer, offset, isGrayScale ? 1 : 3);
                                                }
                                            } else {
                                                // Packs the literal run in place from 4 bytes per
                                                // pixel down to 3 colour bytes or 1 gray byte. The
                                                // write index a never passes the read index b, so no
                                                // unread byte is overwritten.
                                                int a = 0;
                                                b = offset;
                                                while (b < offset + total*4) {
                                                    if (isGrayScale) {
                                                        buffer[offset + a] = (byte) ((306 * (buffer[b] & 0xff) + 601 * (buffer[b+1] & 0xff) + 117 * (buffer[b+2] & 0xff)) >> 10);
                                                        a += 1;
                                                        b += 4;
                                                    } else {
                                                        buffer[offset + a++] = buffer[b++];
                                                        buffer[offset + a++] = buffer[b++];
                                                        buffer[offset + a++] = buffer[b++];
                                                        b++;
                                                    }
                                                }

                                                for (int i = 0; i < total / 128; i++) {
                                                    // -127, sent as byte 0x81, marks a literal chunk of
                                                    // 128 pixels, followed by that many packed pixels.
                                                    out.write(-127);
                                                    out.write(buffer, offset + i*128*(isGrayScale ? 1 : 3), 128*(isGrayScale ? 1 : 3));
                                                }
                                                
                                                total %= 128;
                                                if (total > 0) {
                                                    // A single remaining pixel is written with count
                                                    // byte 0, the same form a one-pixel solid run uses;
                                                    // longer remainders use -(total-1), so 5 pixels give
                                                    // -4.
                                                    if (total == 1) {
                                                        out.write(0);
                                                    } else {
                                                        out.write(-(total - 1));
                                                    }
                                                    // After the loop, a is the packed length of the
                                                    // whole run, so a minus the remainder's size points
                                                    // at the pixels that the 128-pixel chunks did not
                                                    // send.
                                                    out.write(buffer, offset + a - total*(isGrayScale ? 1 : 3), total*(isGrayScale ? 1 : 3));
                                                }
                                            }

                                            // For both run kinds, b now points at the first pixel
                                            // after the run, which becomes the start of the next
                                            // run.
                                            offset = b;
                                        }

                                        // Moves past the line just encoded and resets the repeat
                                        // count for the next group.
                                        matchLine++;
                                        matchCount = 0;
                                    }

                                    y += bandHeight;
                                    // Progress is a whole-number percentage of rows sent; for
                                    // example 1024 of 3300 rows reports 31.
                                    printListener.sendingPage(p, y * 100 / height);
                                }

                                printed++;
                                // Each page is released after all of its bands are sent, and
                                // printed counts every copy of every page.
                                page.release();
                                p++;
                            }
                        }

                        // Runs only when every page has been written.
                        printListener.finishingPrintJob();
                        out.flush();
                        } catch (Exception writeError) {
                            // On a write failure the transport is closed before the exception is
                            // rethrown to the outer handler, which turns it into the job result.
                            try {
                                transport.close();
                            } catch (Exception closeError) {
                                // the original error is reported by the outer handler
                            }
                            throw writeError;
                        }

                        boolean retry = false;
                        boolean unauthorized = false;
                        try {
                            // A non-null error string from the transport ends the job as
                            // ERROR_TRANSPORT carrying that text.
                            String error = transport.getError();
                            if (error != null) {
                                operationStage = OperationStage.PRINTING_ERROR;
                                PrintResult.ERROR_TRANSPORT.setMessage(error);
                                operationStage.setResult(PrintResult.ERROR_TRANSPORT);
                            }
                        } catch (Exception transportError) {
                            String message = transportError.getMessage();
                            // A message containing "HTTP error 426" on an HttpTransport2 that is
                            // not yet secure switches it to secure mode and marks the job to be
                            // sent again. The indexOf(...) > 0 test needs the text to appear after
                            // the message's first character.
                            if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isSecure()) {
                                // send the whole job again after switching the transport mode
                                ((HttpTransport2) transport).setSecure(true);
                                retry = true;
                            } else if (message == null || message.indexOf("HTTP error 401") <= 0) {
                                throw transportError;
                            } else {
                                // The 401 result is stored on PRINTING_ERROR directly, since
                                // operationStage is still OK at this point.
                                PrintResult.ERROR_UNAUTHORIZED.setMessage(transportError.getMessage());
                                OperationStage.PRINTING_ERROR.setResult(PrintResult.ERROR_UNAUTHORIZED);
                                unauthorized = true;
                            }
                        } finally {
                            try {
                                // Closing runs after every pass; a close failure sets
                                // ERROR_INTERNAL, and that also stops a pending retry, because the
                                // loop only repeats while the stage is OK.
                                transport.close();
                            } catch (Exception closeError) {
                                operationStage = OperationStage.PRINTING_ERROR;
                                PrintResult.ERROR_INTERNAL.setMessage(closeError.getMessage());
                                operationStage.setResult(PrintResult.ERROR_INTERNAL);
                            }
                        }
                        // Goes back to the loop test, which reopens the stream and rewrites the
                        // whole job over the now secure transport.
                        if (retry) {
                            continue;
                        }
                        if (unauthorized) {
                            // After an HTTP 401 answer, the job ends as unauthorized.
                            operationStage = OperationStage.PRINTING_ERROR;
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Messages naming connection failures, timeouts or a down host are reported as the
                // printer being unreachable; any other exception becomes ERROR_INTERNAL. Every
                // exception is also passed to PrintersManager.reportError.
                e.printStackTrace();
                operationStage = OperationStage.PRINTING_ERROR;
                String message = e.getMessage();
                PrintResult result = PrintResult.ERROR_INTERNAL;
                if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))){
                    result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
                result.setMessage(e.getMessage());
                operationStage.setResult(result);
                PrintersManager.reportError(e);
            } finally {
                // Recycles whichever band bitmap is still held when the job ends, on success or
                // failure.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        } else {
            operationStage = OperationStage.PRINTING_ERROR;
            PrintResult.ERROR_PRINTER_UNSUPPORTED.setMessage(address);
            operationStage.setResult(PrintResult.ERROR_PRINTER_UNSUPPORTED);
        }
        // A cancel request overrides the stage, so finish gets CANCEL even if an error was
        // recorded, along with the page count and how many page copies were printed.
        printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : operationStage, pages.size(), printed);
        return true;
    }
    
}

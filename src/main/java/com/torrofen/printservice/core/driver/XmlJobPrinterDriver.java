/*
 * Drives a network printer that accepts an XML command stream. It offers paper, print mode and
 * duplex choices, rasterizes each page into one full-page bitmap, saves that bitmap as a JPEG in
 * the cache directory, then streams StartJob, SetConfiguration, SendData and EndJob commands
 * followed by the JPEG bytes. Before rendering it probes memory, lowering the resolution until a
 * page bitmap and a strip buffer fit, and then pulls each page in horizontal strips. The selected
 * parameter values, the transport and the listener connect these steps, and the listener receives
 * start, per-page, progress and finish calls. A transport failure asking for a secure connection
 * causes one full re-render and resend.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import app.common.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Printer driver whose constructor registers the paper, print mode and duplex lists, and whose
 * checkLicense override, after the base check passes, runs the whole print job and reports the
 * outcome through the listener.
 */
public class XmlJobPrinterDriver extends PrinterDriver {

    /**
     * Builds three list parameters, picks a default in each and hands each list to
     * applyParameters; checkLicense later reads the selections back by the ids "paper",
     * "printoutmode" and "duplexmode", so those ids must stay as they are.
     */
    public XmlJobPrinterDriver(String name, String address, Transport transport, Context ctx) {
        super(name, address, transport, ctx);

        // Sizes are in points, 72 per inch, as the rendering math divides by 72. Every image area
        // is inset 9 points on each side; for example letter is 612x792 with an area from 9 to 603
        // across and 9 to 783 down.
        ListParameter paper = new ListParameter(ctx, "paper", com.torrofen.printservice.ResourceIds.parameter_paper, true);
        paper.add(new PaperSizeParameter(ctx, "photo", com.torrofen.printservice.ResourceIds.paper_photo, 288, 432, new Rect(9, 9, 279, 423), ""));
        paper.add(new PaperSizeParameter(ctx, "l", com.torrofen.printservice.ResourceIds.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));
        paper.add(new PaperSizeParameter(ctx, "5x7in", com.torrofen.printservice.ResourceIds.paper_5x7, 360, 504, new Rect(9, 9, 351, 495), ""));
        PaperSizeParameter letter = new PaperSizeParameter(ctx, "letter", com.torrofen.printservice.ResourceIds.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
        paper.add(letter);
        PaperSizeParameter a4 = new PaperSizeParameter(ctx, "a4", com.torrofen.printservice.ResourceIds.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
        paper.add(a4);
        paper.updateOptions();
        // The default paper is chosen between A4 and letter by selectByLocale.
        PaperSizeParameter defaultValue = selectByLocale(a4, letter);
        paper.select(defaultValue);
        // The second select call, with false, may throw; a failure is only reported and does not
        // stop construction.
        try {
            paper.select(defaultValue, false);
        } catch (Exception e) {
            PrintersManager.reportError(e);
        }
        applyParameters(paper);

        // Modes pair an id with a resolution string: "normal" and "normal.gray" at 300x300,
        // "photo" at 600x600. checkLicense tests these ids, the ".gray" suffix for the grayscale
        // filter and monochrome command, and "photo" for the bleed offsets, photographic paper and
        // borderless printing, so renaming an id changes the output.
        ListParameter printoutmode = new ListParameter(ctx, "printoutmode", com.torrofen.printservice.ResourceIds.parameter_printoutmode, false);
        printoutmode.add(new PrintoutModeParameter(ctx, "normal", com.torrofen.printservice.ResourceIds.printoutmode_normal, "300x300", ""));
        printoutmode.add(new PrintoutModeParameter(ctx, "normal.gray", com.torrofen.printservice.ResourceIds.normal_grayscale, "300x300", ""));
        printoutmode.add(new PrintoutModeParameter(ctx, "photo", com.torrofen.printservice.ResourceIds.printoutmode_photo, "600x600", ""));
        // Selects "normal" as the default; if no value had that id, this loop would select
        // nothing.
        for (Parameter parameter : printoutmode.getValuesList()) {
            if (parameter.getId().equals("normal")) {
                printoutmode.select(parameter);
                try {
                    printoutmode.select(parameter, false);
                } catch (Exception e) {
                    PrintersManager.reportError(e);
                }
            }
        }
        applyParameters(printoutmode);

        // Only "None" turns the duplex commands off; "DuplexNoTumble" also turns every second page
        // upside down when rendering, while "DuplexTumble" sends the duplex commands without
        // rotating.
        ListParameter duplexmode = new ListParameter(ctx, "duplexmode", com.torrofen.printservice.ResourceIds.parameter_duplexmode, false);
        duplexmode.add(new DuplexParameter(ctx, "None", com.torrofen.printservice.ResourceIds.off));
        duplexmode.add(new DuplexParameter(ctx, "DuplexNoTumble", com.torrofen.printservice.ResourceIds.long_edge_standard));
        duplexmode.add(new DuplexParameter(ctx, "DuplexTumble", com.torrofen.printservice.ResourceIds.short_edge_flip));
        for (Parameter parameter : duplexmode.getValuesList()) {
            if (parameter.getId().equals("None")) {
                duplexmode.select(parameter);
                try {
                    duplexmode.select(parameter, false);
                } catch (Exception e) {
                    PrintersManager.reportError(e);
                }
            }
        }
        applyParameters(duplexmode);
    }

    /**
     * Despite its name, this method performs the whole print. It returns false when the base check
     * fails or the printer answers HTTP 401; in every other case it returns true, and errors are
     * reported only through listener.finish.
     */
    @Override
    public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {

        if (!super.checkLicense(pages, copies, listener)) {
            return false;
        }

        // Holds the job outcome; each later step runs only while it is still OK, and whatever it
        // holds at the end goes to listener.finish.
        OperationStage operationStage = OperationStage.OK;
        int pagesPrinted = 0;
        Bitmap bitmap = null;
        Bitmap bitmap2 = null;

        listener.start();

        // A single-pass loop, so any error path can break out to the one shared cancel check and
        // finish call at the end.
        do {

            // Without a printer name the job is rejected as unsupported, with the address as the
            // message.
            if (name == null) {
                operationStage = OperationStage.PRINTING_ERROR;
                PrintResult result = PrintResult.ERROR_PRINTER_UNSUPPORTED;
                result.setMessage(address);
                operationStage.setResult(result);
                break;
            }

            int bitmapRenderingResolutionVertical;
            int bitmapRenderingResolutionHorizontal;
            PrintoutModeParameter printoutModeParameter;
            DuplexParameter duplexParameter;
            PaperSizeParameter paperSizeParameter;
            int stripHeight;
            int leftOffset, rightOffset;
            int topOffset, bottomOffset;
            int w, h;
            byte[] buffer;
            Canvas canvas;
            File[] files;
            OutputStream os = null;

            try {

                // Resolution is halved until both axes are at most 600, keeping the ratio; for
                // example 2400x600 becomes 1200x300 and then 600x150.
                bitmapRenderingResolutionHorizontal = getParameters().getHResolution();
                bitmapRenderingResolutionVertical = getParameters().getVResolution();
                while (bitmapRenderingResolutionHorizontal > 600 || bitmapRenderingResolutionVertical > 600) {
                    bitmapRenderingResolutionHorizontal /= 2;
                    bitmapRenderingResolutionVertical /= 2;
                }

                // The casts rely on each list holding the parameter type the constructor put into
                // it.
                printoutModeParameter = (PrintoutModeParameter) getParameters().getParameter("printoutmode").getValue();
                duplexParameter = (DuplexParameter) getParameters().getParameter("duplexmode").getValue();
                paperSizeParameter = (PaperSizeParameter) getParameters().getParameter("paper").getValue();

                // The 4096-byte buffer copies JPEG files to the stream. stripHeight starts at 512
                // and only ever shrinks; it carries over to every page and every resend.
                buffer = new byte[4096];
                bitmap = null;
                stripHeight = 512;
                bitmap2 = null;
                leftOffset = 0;
                topOffset = 0;
                w = 0;
                h = 0;

                // Memory probe: each pass tries to allocate at the current resolution, and on
                // OutOfMemoryError it frees everything and lowers the resolution.
                do {

                    // At a resolution under 75 on either axis the probe gives up with bitmap2
                    // still null, which becomes the out-of-memory page-size error below.
                    if (bitmapRenderingResolutionHorizontal < 75 || bitmapRenderingResolutionVertical < 75) {
                        break;
                    }

                    PrinterStorage.collectGarbage();

                    try {
                        // Photo mode widens the rendered area past the image area by 28 points on
                        // the left, right and top and 14 at the bottom, so offsets can go
                        // negative. Photo paper at 600 gives left=(9-28)*600/72=-158 (truncated
                        // toward zero), right=-158, w=2400+316=2716, top=-158,
                        // bottom=(432-423-14)*600/72=-41, h=3600+199=3799.
                        if ("photo".equals(printoutModeParameter.getId())) {
                            leftOffset = (getParameters().getImageArea().left - 28) * bitmapRenderingResolutionHorizontal / 72;
                            rightOffset = (getParameters().getPaperWidth() - getParameters().getImageArea().right - 28) * bitmapRenderingResolutionHorizontal / 72;
                            topOffset = (getParameters().getImageArea().top - 28) * bitmapRenderingResolutionVertical / 72;
                            bottomOffset = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom - 14) * bitmapRenderingResolutionVertical / 72;
                            w = getParameters().getPaperWidth() * bitmapRenderingResolutionHorizontal / 72 - leftOffset - rightOffset;
                            h = getParameters().getPaperHeight() * bitmapRenderingResolutionVertical / 72 - topOffset - bottomOffset;
                        } else {
                            // Letter at 300: left=9*300/72=37 (37.5 truncated), right=37,
                            // w=2550-74=2476; top=37, bottom=37, h=3300-74=3226.
                            leftOffset = getParameters().getImageArea().left * bitmapRenderingResolutionHorizontal / 72;
                            rightOffset = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * bitmapRenderingResolutionHorizontal / 72;
                            topOffset = getParameters().getImageArea().top * bitmapRenderingResolutionVertical / 72;
                            bottomOffset = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * bitmapRenderingResolutionVertical / 72;
                            w = getParameters().getPaperWidth() * bitmapRenderingResolutionHorizontal / 72 - leftOffset - rightOffset;
                            h = getParameters().getPaperHeight() * bitmapRenderingResolutionVertical / 72 - topOffset - bottomOffset;
                        }

                        // The small bitmap is a cheap first probe, recycled right away; the
                        // full-page bitmap2 is the canvas target for every page. An
                        // OutOfMemoryError from either one jumps to the catch and lowers the
                        // resolution.
                        bitmap = Bitmap.createBitmap(w, 4, Bitmap.Config.ARGB_8888);
                        bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }

                        // keep some memory in reserve while probing for the largest strip that fits
                        Bitmap reserveBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);

                        // Tries strips of 512, 256, 128, 64, 32, 16 and 8 rows. If all of them
                        // fail, bitmap stays null and stripHeight ends at 4. This bitmap only
                        // measures what fits; the real strips come from page.getBitmap.
                        for (; stripHeight > 4; stripHeight /= 2) {
                            try {
                                bitmap = Bitmap.createBitmap(w, stripHeight, Bitmap.Config.ARGB_8888);
                                break;
                            } catch (OutOfMemoryError e) {
                            }
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmap = null;
                            }
                        }

                        // The reserve is freed once the strip height is known, and the break
                        // leaves the probe with bitmap2 allocated.
                        if (reserveBitmap != null) {
                            reserveBitmap.recycle();
                        }
                        break;

                    } catch (OutOfMemoryError e) {
                    }

                    // Reached only after an OutOfMemoryError: both bitmaps are freed before trying
                    // a lower resolution.
                    if (bitmap2 != null) {
                        bitmap2.recycle();
                        bitmap2 = null;
                    }

                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    // The step is a tenth of the smaller axis, at least 5, rounded up to a
                    // multiple of 5. From 540 the step is 54 rounded to 55, giving 485; from 85 it
                    // is max(8,5)=8 rounded to 10, giving 75; 75 then becomes 65, and the next
                    // pass stops.
                    int decr = Math.max(Math.min(bitmapRenderingResolutionHorizontal / 10, bitmapRenderingResolutionVertical / 10), 5);
                    if (decr % 5 != 0) decr += (5 - decr % 5);
                    bitmapRenderingResolutionHorizontal -= decr;
                    bitmapRenderingResolutionVertical -= decr;

                } while (true);

                PrinterStorage.collectGarbage();

                // A null bitmap2 means the probe ran below 75 without fitting a page.
                if (bitmap2 == null) {
                    operationStage = OperationStage.PRINTING_ERROR;
                    operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }

                if (operationStage == OperationStage.OK) {

                    listener.startingPrintJob();

                    // HttpTransport2 receives the inherited manufacturer and model before any data
                    // is sent.
                    if (transport instanceof HttpTransport2) {
                        ((HttpTransport2) transport).setDeviceInfo(manufacturer, model);
                    }

                    // the whole job is rendered and sent again when the transport asks to retry
                    while (operationStage == OperationStage.OK) {

                        // The array has one slot per page, but fileCounter counts only the pages
                        // actually written, so after a cancel only the first fileCounter files are
                        // sent and deleted.
                        files = new File[pages.size()];
                        int fileCounter = 0;
                        for (int pageCounter = 0; pageCounter < pages.size(); pageCounter++) {

                            if (listener.needCancel()) {
                                break;
                            }

                            // File names depend only on the page index, so a resend overwrites the
                            // same files.
                            File cacheDir = StorageUtils.getCacheDir(context, false);
                            files[pageCounter] = new File(cacheDir, "printservice" + "_" + String.valueOf(pageCounter) + ".tmp");

                            listener.preparePage(pageCounter);

                            Page page = pages.elementAt(pageCounter);

                            // A fresh Canvas for each page starts with an identity transform, so
                            // the rotation below affects only the current page.
                            canvas = new Canvas(bitmap2);

                            // On the 2nd, 4th and later pages, the rotation about the origin
                            // followed by translate(-w,-h) maps a point (x,y) to (w-x,h-y),
                            // turning the page upside down within the same bitmap.
                            if ("DuplexNoTumble".equals(duplexParameter.getId()) && (pageCounter + 1) % 2 == 0) {
                                canvas.rotate(180, 0, 0);
                                canvas.translate(-w, -h);
                            }

                            // drawBitmap scales each strip into its destination rectangle, so
                            // filtering matters whenever a returned strip's size differs from that
                            // rectangle; grayscale modes add a zero-saturation color filter.
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            paint.setDither(false);
                            ColorMatrix cm;
                            if (printoutModeParameter.getId().endsWith(".gray")) {
                                cm = new ColorMatrix();
                                cm.setSaturation(0);
                                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                            }

                            // Fills the page top to bottom one strip at a time; with h=3226 and
                            // stripHeight 512 that is six full strips covering 3072 rows plus a
                            // last strip of 154.
                            int sy = 0;
                            while (sy < h) {
                                int nextHeight = h - sy;
                                if (nextHeight > stripHeight) {
                                    nextHeight = stripHeight;
                                }

                                // The previous strip is freed before the next one is requested, so
                                // at most one strip is held next to bitmap2.
                                if (bitmap != null) {
                                    bitmap.recycle();
                                    bitmap = null;
                                    PrinterStorage.collectGarbage();
                                }

                                try {
                                    // The source rectangle is in page coordinates shifted by the
                                    // offsets, while the destination passed to drawBitmap is in
                                    // bitmap2 coordinates starting at 0.
                                    Rect rect = new Rect(leftOffset, sy + topOffset, leftOffset + w, sy + topOffset + nextHeight);
                                    bitmap = page.getBitmap(rect);
                                } catch (OutOfMemoryError e) {
                                    // Halves the strip and retries the same sy; falling below 4
                                    // rows throws with the out-of-memory text, which the outer
                                    // catch turns into an internal error.
                                    PrinterStorage.collectGarbage();
                                    stripHeight /= 2;
                                    if (stripHeight < 4) {
                                        String msg = context.getString(com.torrofen.printservice.ResourceIds.error_oom);
                                        throw new Exception(msg);
                                    }
                                    continue;
                                }

                                canvas.drawBitmap(bitmap, null, new Rect(0, sy, w, sy + nextHeight), paint);
                                sy += nextHeight;
                            }

                            FileOutputStream fos = null;
                            // Writes the page as a JPEG at quality 95. An IOException marks the
                            // job failed and stops the page loop; an exception from close in the
                            // finally block goes to the outer catch instead.
                            try {
                                fos = new FileOutputStream(files[pageCounter]);
                                bitmap2.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            } catch (IOException e) {
                                e.printStackTrace();
                                operationStage = OperationStage.PRINTING_ERROR;
                                PrintResult result = PrintResult.ERROR_INTERNAL;
                                result.setMessage(String.format(context.getString(com.torrofen.printservice.ResourceIds.error_oos), pageCounter, pages.size()));
                                operationStage.setResult(result);
                                break;
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                            }
                            // Counted only after the file is written, so fileCounter always
                            // matches the number of complete files.
                            fileCounter++;
                            page.release();

                        }

                        // Stops before opening the stream when any page failed to render or save.
                        if (operationStage != OperationStage.OK) break;
                        // Every copy repeats the full StartJob, configuration and data sequence,
                        // while EndJob is sent once, after all copies.
                        os = transport.getOutputStream(false);
                        for (int jobCounter = 0; jobCounter < copies && !listener.needCancel(); jobCounter++) {

                            // Each command is a standalone XML document with the same fixed job
                            // id, flushed before the next one.
                            os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                            os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                            os.write("<ivec:contents>".getBytes());
                            os.write("<ivec:operation>StartJob</ivec:operation>".getBytes());
                            os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                            os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                            os.write("<ivec:bidi>0</ivec:bidi>".getBytes());
                            os.write("</ivec:param_set>".getBytes());
                            os.write("</ivec:contents>".getBytes());
                            os.write("</cmd>".getBytes());

                            os.flush();

                            // Maps the paper id to a media name; an unknown id keeps the letter
                            // default.
                            String type = "na_letter_8.5x11in";

                            String paper = paperSizeParameter.getId();

                            if ("photo".equals(paper)) {
                                type = "na_index-4x6_4x6in";
                            }

                            if ("l".equals(paper)) {
                                type = "custom_canon_89x127mm";
                            }

                            if ("5x7in".equals(paper)) {
                                type = "na_5x7_5x7in";
                            }

                            if ("letter".equals(paper)) {
                                type = "na_letter_8.5x11in";
                            }

                            if ("a4".equals(paper)) {
                                type = "iso_a4_210x297mm";
                            }

                            // Any mode id containing "photo" selects photographic paper and
                            // borderless printing, matching the bleed offsets used in rendering.
                            String mode = "stationery";
                            String borderless = "OFF";

                            if (printoutModeParameter != null && printoutModeParameter.getId().toLowerCase().contains("photo")) {
                                mode = "photographic";
                                borderless = "ON";
                            }

                            os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                            os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                            os.write("<ivec:contents>".getBytes());
                            os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                            os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                            os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                            os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                            os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                            os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                            os.write("</ivec:param_set>".getBytes());
                            os.write("</ivec:contents>".getBytes());
                            os.write("</cmd>".getBytes());

                            os.flush();

                            // Duplex settings are sent only when more than one page was rendered
                            // and duplex is not "None". They go out twice, the second time adding
                            // the short-side staple setting.
                            if (fileCounter > 1 && !"None".equals(duplexParameter.getId())) {

                                os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                os.write("<ivec:contents>".getBytes());
                                os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                                os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                                os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                                os.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                os.write("</ivec:param_set>".getBytes());
                                os.write("</ivec:contents>".getBytes());
                                os.write("</cmd>".getBytes());

                                os.flush();

                                os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                os.write("<ivec:contents>".getBytes());
                                os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                                os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                                os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                                os.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                os.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
                                os.write("</ivec:param_set>".getBytes());
                                os.write("</ivec:contents>".getBytes());
                                os.write("</cmd>".getBytes());

                                os.flush();

                            }

                            // Grayscale modes add monochrome configurations. Every
                            // SetConfiguration restates paper size, paper type and borderless
                            // alongside its new fields, so the duplex pair is repeated here with
                            // monochrome included.
                            if (printoutModeParameter.getId().toLowerCase().endsWith(".gray")) {

                                os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                os.write("<ivec:contents>".getBytes());
                                os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                                os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                                os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                                os.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                                os.write("</ivec:param_set>".getBytes());
                                os.write("</ivec:contents>".getBytes());
                                os.write("</cmd>".getBytes());

                                os.flush();

                                if (fileCounter > 1 && !"None".equals(duplexParameter.getId())) {

                                    os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                    os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                    os.write("<ivec:contents>".getBytes());
                                    os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                    os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                    os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                    os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                                    os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                                    os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                                    os.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                                    os.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                    os.write("</ivec:param_set>".getBytes());
                                    os.write("</ivec:contents>".getBytes());
                                    os.write("</cmd>".getBytes());

                                    os.flush();

                                    os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                    os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                    os.write("<ivec:contents>".getBytes());
                                    os.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                    os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                    os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                    os.write(("<ivec:papersize>" + type + "</ivec:papersize>").getBytes());
                                    os.write(("<ivec:papertype>" + mode + "</ivec:papertype>").getBytes());
                                    os.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
                                    os.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                                    os.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                    os.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
                                    os.write("</ivec:param_set>".getBytes());
                                    os.write("</ivec:contents>".getBytes());
                                    os.write("</cmd>".getBytes());

                                    os.flush();

                                }

                            }

                            // Each rendered page is announced with SendData carrying the JPEG's
                            // byte length, followed by the raw file bytes; cancel is checked
                            // between pages.
                            for (int i = 0; i < fileCounter && !listener.needCancel(); i++) {

                                os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                os.write("<ivec:contents>".getBytes());
                                os.write("<ivec:operation>SendData</ivec:operation>".getBytes());
                                os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                os.write("<ivec:format>JPEG</ivec:format>".getBytes());
                                os.write(("<ivec:datasize>" + files[i].length() + "</ivec:datasize>").getBytes());
                                os.write("</ivec:param_set>".getBytes());
                                os.write("</ivec:contents>".getBytes());
                                os.write("</cmd>".getBytes());

                                os.flush();

                                // Progress starts at 0 and is then total*100 divided by the file
                                // length; after 4096 of 200000 bytes it reports 409600/200000=2.
                                listener.sendingPage(i, 0);

                                FileInputStream is = new FileInputStream(files[i]);
                                int read = 0;
                                int total = 0;
                                while ((read = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, read);
                                    total += read;
                                    int progress = (int) (total * 100 / files[i].length());
                                    listener.sendingPage(i, progress);
                                }
                                is.close();
                                os.flush();

                                // Counts pages sent across all copies, so two copies of three
                                // pages give 6, while finish receives pages.size() as 3.
                                pagesPrinted++;
                            }
                        }

                        // EndJob is sent even when a cancel stopped the copies early.
                        os.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                        os.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                        os.write("<ivec:contents>".getBytes());
                        os.write("<ivec:operation>EndJob</ivec:operation>".getBytes());
                        os.write("<ivec:param_set servicetype=\"print\">".getBytes());
                        os.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                        os.write("</ivec:param_set>".getBytes());
                        os.write("</ivec:contents>".getBytes());
                        os.write("</cmd>".getBytes());

                        os.flush();

                        // Removes only the files that were written in this pass.
                        for (int i = 0; i < fileCounter; i++) {
                            files[i].delete();
                        }

                        listener.finishingPrintJob();

                        try {
                            // The transport's error text, if any, is read after the job has been
                            // written.
                            String transportError = transport.getError();
                            if (transportError != null) {
                                operationStage = OperationStage.PRINTING_ERROR;
                                PrintResult result = PrintResult.ERROR_TRANSPORT;
                                result.setMessage(transportError);
                                operationStage.setResult(result);
                            }
                        } catch (Exception e) {
                            String message = e.getMessage();
                            // the printer asks for a secure connection: switch once and send the job again
                            if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2 && !((HttpTransport2) transport).isSecure()) {
                                ((HttpTransport2) transport).setSecure(true);
                                continue;
                            }
                            // Anything other than an HTTP 401 is rethrown to the outer catch,
                            // after the finally block has closed the transport.
                            if (message == null || message.indexOf("HTTP error 401") <= 0) {
                                throw e;
                            }
                            // On 401 the job ends here with an unauthorized result: finish is
                            // called directly and the method returns false, skipping the shared
                            // finish at the end.
                            operationStage = OperationStage.PRINTING_ERROR;
                            PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
                            result.setMessage(e.getMessage());
                            operationStage.setResult(result);
                            listener.finish(listener.needCancel() ? OperationStage.CANCEL : operationStage, pages.size(), pagesPrinted);
                            return false;
                        } finally {
                            try {
                                // Runs on every path, including the resend. A failing close
                                // overrides the stage with an internal error, which also ends the
                                // resend loop.
                                transport.close();
                            } catch (Exception e) {
                                operationStage = OperationStage.PRINTING_ERROR;
                                PrintResult result = PrintResult.ERROR_INTERNAL;
                                result.setMessage(e.getMessage());
                                operationStage.setResult(result);
                            }
                        }

                        // One complete pass ends the loop; only the resend path continues it.
                        break;
                    }
                }

            } catch (Exception e) {
                // Any other failure becomes an internal error, unless the message shows the
                // printer could not be reached, in which case it is reported as off the network.
                e.printStackTrace();
                operationStage = OperationStage.PRINTING_ERROR;
                String message = e.getMessage();
                PrintResult printResult = PrintResult.ERROR_INTERNAL;
                if (message != null) {
                    if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
                        printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                    }
                }
                printResult.setMessage(e.getMessage());
                operationStage.setResult(printResult);
                PrintersManager.reportError(e);
                break;
            } finally {

                // Runs on every exit, including the 401 return, and frees the page bitmap and the
                // last strip.
                if (bitmap2 != null) {
                    bitmap2.recycle();
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

            }

        } while (false);

        // A cancel request overrides any result gathered so far.
        if (listener.needCancel()) {
            operationStage = OperationStage.CANCEL;
        }

        // Reports the total page count and the pages sent, then returns true even when the job
        // failed.
        listener.finish(operationStage, pages.size(), pagesPrinted);
        return true;
    }

}

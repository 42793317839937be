/*
 * Drives Star Micronics printers through the StarIO port library, although the print work itself
 * lives in checkLicense. The constructor reads the port name and port settings out of the printer
 * name. It then fills a paper list with the roll sizes of the model lists that the URI matches,
 * and sets a single printout mode. checkLicense first probes for a band height whose bitmaps fit
 * in memory. It then renders each page of each copy in horizontal bands and passes every band to
 * printBitmap, which turns it into raster command bytes. sendToPrinter opens the port, checks
 * status, writes the bytes, waits for completion and always releases the port.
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
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.internaldrivers.StarMicronicsDriver;
import com.torrofen.printservice.util.CutCommandBuilder;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.RasterImage;
import com.starmicronics.stario.StarIOPortException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StarDriver extends PrinterDriver {

    /**
     * Both fields are cut from the printer name in the constructor and are passed unchanged to
     * StarIOPort.getPort for every band.
     */
    private String portName;
    private String portSettings;

    public StarDriver(String name, String uri, Transport transport, Context context) {
        super(name, uri, transport, context);

        // The text between "portName:" (9 characters skipped) and the one separator character
        // before "portSettings" becomes the port name. For example,
        // "portName:BT:X;portSettings:escpos" gives "BT:X". If "portSettings" is absent, the end
        // index is -2 and substring throws StringIndexOutOfBoundsException.
        portName = name.substring(name.indexOf("portName:") + 9, name.indexOf("portSettings") - 1);
        // Adding 13 skips the label "portSettings:", so everything after it, such as "escpos" or
        // text containing "portable", becomes the settings passed to the port.
        portSettings = name.substring(name.indexOf("portSettings:") + 13);

        // Options are added only when the URI contains a known model name. If nothing matches, the
        // list reaches applyParameters with no options and no default.
        ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper,
                true);

        // The portable branch also checks the low-end list, and the other branch does not. Each
        // break leaves only its own model loop. A URI that matches names in several lists
        // therefore adds options from each list and calls setDefaultValue again.
        if (portSettings.toLowerCase().contains("portable")) {
            for (String model : StarMicronicsDriver.lowEndModels) {
                if (uri.toLowerCase().contains(model.toLowerCase())) {

                    // Sizes and image areas are in points (1/72 inch), and "384" is the dot width
                    // later parsed into printWidth. At a horizontal resolution of 203 the paper is
                    // 164*203/72 = 462 dots wide and each margin is 14*203/72 = 39 dots. That
                    // leaves 462-39-39 = 384, which matches the string.
                    PaperSizeParameter size15x2 = new PaperSizeParameter(context, "roll1",
                            ResourceIds.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), "384");
                    paper.addOption(size15x2);
                    paper.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_2x5, 164, 360,
                            new Rect(14, 0, 150, 360), "384"));
                    paper.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_2x7, 164, 504,
                            new Rect(14, 0, 150, 504), "384"));
                    paper.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_2x9, 164, 648,
                            new Rect(14, 0, 150, 648), "384"));
                    paper.addOption(new PaperSizeParameter(context, "roll5", ResourceIds.paper_2x11, 164, 792,
                            new Rect(14, 0, 150, 792), "384"));
                    paper.addOption(new PaperSizeParameter(context, "roll6", ResourceIds.paper_2x22, 164, 1584,
                            new Rect(14, 0, 150, 1584), "384"));

                    // A failure to select the default is reported and swallowed, so the
                    // constructor still finishes and registers the list.
                    paper.setDefaultValue(size15x2);
                    try {
                        paper.setValue(size15x2, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                    break;
                }
            }
            for (String model : StarMicronicsDriver.t300Models) {
                if (uri.toLowerCase().contains(model.toLowerCase())) {

                    // Each three-inch entry's image area ends at its paper height.
                    PaperSizeParameter size3x3 = new PaperSizeParameter(context, "roll1",
                            ResourceIds.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576");
                    // At resolution 203 the width works out as 246*203/72 = 693 dots, the left
                    // margin as 39 and the right margin as (246-218)*203/72 = 78. That gives
                    // 693-39-78 = 576, matching the "576" width string.
                    paper.addOption(size3x3);
                    paper.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_3x5, 246, 360,
                            new Rect(14, 0, 218, 360), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_3x7, 246, 504,
                            new Rect(14, 0, 218, 504), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_3x9, 246, 648,
                            new Rect(14, 0, 218, 648), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll5", ResourceIds.paper_3x11, 246, 792,
                            new Rect(14, 0, 218, 792), "576"));

                    paper.setDefaultValue(size3x3);
                    try {
                        paper.setValue(size3x3, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                    break;
                }
            }
            for (String model : StarMicronicsDriver.t400Models) {
                if (uri.toLowerCase().contains(model.toLowerCase())) {

                    PaperSizeParameter size4x6 = new PaperSizeParameter(context, "roll1",
                            ResourceIds.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832");
                    // The same arithmetic at resolution 203 gives 328*203/72 = 924 dots, a left
                    // margin of 39 and a right margin of (328-309)*203/72 = 53. The result is 832,
                    // matching "832".
                    paper.addOption(size4x6);
                    paper.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_4x9, 328, 648,
                            new Rect(14, 0, 309, 648), "832"));
                    paper.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_4x12, 328, 864,
                            new Rect(14, 0, 309, 864), "832"));

                    paper.setDefaultValue(size4x6);
                    try {
                        paper.setValue(size4x6, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                    break;
                }
            }

        } else {
            // Non-portable ports offer only the three-inch and four-inch rolls; the low-end
            // two-inch sizes are never added here.
            for (String model : StarMicronicsDriver.t300Models) {
                if (uri.toLowerCase().contains(model.toLowerCase())) {

                    PaperSizeParameter size3x3 = new PaperSizeParameter(context, "roll1",
                            ResourceIds.paper_3x3, 246, 216, new Rect(14, 0, 218, 216), "576");
                    paper.addOption(size3x3);
                    paper.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_3x5, 246, 360,
                            new Rect(14, 0, 218, 360), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_3x7, 246, 504,
                            new Rect(14, 0, 218, 504), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll4", ResourceIds.paper_3x9, 246, 648,
                            new Rect(14, 0, 218, 648), "576"));
                    paper.addOption(new PaperSizeParameter(context, "roll5", ResourceIds.paper_3x11, 246, 792,
                            new Rect(14, 0, 218, 792), "576"));

                    paper.setDefaultValue(size3x3);
                    try {
                        paper.setValue(size3x3, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                    break;
                }
            }
            for (String model : StarMicronicsDriver.t400Models) {
                if (uri.toLowerCase().contains(model.toLowerCase())) {

                    PaperSizeParameter size4x6 = new PaperSizeParameter(context, "roll1",
                            ResourceIds.paper_4x6, 328, 432, new Rect(14, 0, 309, 432), "832");
                    paper.addOption(size4x6);
                    paper.addOption(new PaperSizeParameter(context, "roll2", ResourceIds.paper_4x9, 328, 648,
                            new Rect(14, 0, 309, 648), "832"));
                    paper.addOption(new PaperSizeParameter(context, "roll3", ResourceIds.paper_4x12, 328, 864,
                            new Rect(14, 0, 309, 864), "832"));

                    paper.setDefaultValue(size4x6);
                    try {
                        paper.setValue(size4x6, false);
                    } catch (Exception e) {
                        PrintersManager.reportError(e);
                    }
                    break;
                }
            }

        }

        applyParameters(paper);

        // The printout mode list holds one option, "203x203", whose resolution feeds the
        // point-to-dot conversions in checkLicense.
        ListParameter printoutmode = new ListParameter(context, "printoutmode",
                ResourceIds.parameter_printoutmode, false);

        PrintoutModeParameter standard = new PrintoutModeParameter(context, "normal",
                ResourceIds.printoutmode_normal, "203x203", "");
        printoutmode.addOption(standard);

        printoutmode.setDefaultValue(standard);
        try {
            printoutmode.setValue(standard, false);
        } catch (Exception e) {
            PrintersManager.reportError(e);
        }
        applyParameters(printoutmode);
    }

    /**
     * Works in two passes: the first sums the lengths to size the result exactly, and the second
     * copies each array in list order right after the previous one. An empty list yields a
     * zero-length array.
     */
    private static byte[] joinByteArrays(List<byte[]> list) {
        int byteCount = 0;
        int i;

        for (i = 0; i < list.size(); i++) {
            byteCount += list.get(i).length;
        }

        byte[] byteArray = new byte[byteCount];
        int index = 0;
        for (i = 0; i < list.size(); i++) {
            System.arraycopy(list.get(i), 0, byteArray, index,
                    list.get(i).length);
            index += list.get(i).length;
        }
        return byteArray;
    }


    /**
     * Public entry point that always asks for the trailing paper feed after the image.
     */
    public static void printBitmap(Context context, String portName, String portSettings,
                                   Bitmap bitmap, int printWidth, boolean advancedDithering, PrintMode printSpeed) throws StarIOPortException {
        printBitmap(context, portName, portSettings, bitmap, printWidth, advancedDithering, printSpeed, true);
    }

    /**
     * The command format is chosen from portSettings: "escpos" selects ESC/POS raster data and
     * ignores printSpeed. Otherwise Standard wraps standard raster data in the cut builder's begin
     * and end document bytes, and Graphics sends graphic raster data. feedAfter matters only for
     * Graphics. checkLicense sets it only on a page's last band, so the bands of one page are sent
     * without feeds between them.
     */
    private static void printBitmap(Context context, String portName, String portSettings,
                                    Bitmap bitmap, int printWidth, boolean advancedDithering, PrintMode printSpeed,
                                    boolean feedAfter) throws StarIOPortException {
        try {
            ArrayList<byte[]> commands = new ArrayList<>();
            RasterImage rasterImage = new RasterImage(bitmap, false, printWidth);
            if (portSettings.contains("escpos")) {
                commands.add(rasterImage.toEscPosData(advancedDithering, true));
            } else {
                CutCommandBuilder _commandBuilder = new CutCommandBuilder(CutCommandBuilder.Size.Medium, CutCommandBuilder.CutMode.FeedAndFullCut, CutCommandBuilder.CutMode.FeedAndFullCut, CutCommandBuilder.Style.Standard, 0, 0, 0);

                if (printSpeed == PrintMode.Standard) {
                    commands.add(_commandBuilder.beginDocument());
                    commands.add(rasterImage.toStandardRasterData(advancedDithering));
                    commands.add(_commandBuilder.endDocument());
                } else {
                    commands.add(rasterImage.toGraphicRasterData(advancedDithering));
                    // ESC d 2 feeds two lines after the last band's graphic data.
                    if (feedAfter) {
                        commands.add(new byte[]{0x1b, 0x64, 0x02});
                    }
                }
            }

            sendToPrinter(context, portName, portSettings, commands);
        } catch (OutOfMemoryError e) {
            throw (e);
        }
    }

    /**
     * Each call opens its own port with a 30 second timeout, sends the joined commands as one
     * write and blocks until the printer confirms the block. Errors are logged and rethrown to the
     * caller.
     */
    private static void sendToPrinter(Context context, String portName, String portSettings, ArrayList<byte[]> commands) throws StarIOPortException {
        com.starmicronics.stario.StarIOPort port = null;
        try {
            port = com.starmicronics.stario.StarIOPort.getPort(portName, portSettings, 30000, context);

            try {
                // An interrupted pause is ignored and the send goes ahead.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            // Offline status is checked before any bytes are written, so an offline printer
            // receives nothing.
            if (true == port.retreiveStatus().offline) {
                throw new StarIOPortException("A printer is offline");
            }

            byte[] commandToSendToPrinter = joinByteArrays(commands);

            port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

            int millsecond = 30000;
            // endCheckedBlock waits up to 30 seconds for the printer to finish the written data
            // and returns its final status.
            port.setEndCheckedBlockTimeoutMillis(millsecond);

            com.starmicronics.stario.StarPrinterStatus status = port.endCheckedBlock();

            // Only the first matching condition is reported, checked in the order cover open,
            // paper empty, offline.
            if (status.coverOpen == true) {
                throw new StarIOPortException("Printer cover is open");
            } else if (status.receiptPaperEmpty == true) {
                throw new StarIOPortException("Receipt paper is empty");
            } else if (status.offline == true) {
                throw new StarIOPortException("Printer is offline");
            }
        } catch (StarIOPortException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The port is released even after an exception; a failure while releasing is ignored
            // so it cannot hide the original error.
            if (port != null) {
                try {
                    com.starmicronics.stario.StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                }
            }
        }
    }

    /**
     * Despite its name, this runs the whole print job once the superclass check passes. If that
     * check fails, it returns false before the listener is started. Otherwise it always returns
     * true and reports the outcome only through listener.finish.
     */
    @Override
    public boolean checkLicense(Vector<Page> printJob, int copies, PrintListener listener) {
        if (super.checkLicense(printJob, copies, listener)) {
        } else {
            return false;
        }

        OperationStage finalResult = OperationStage.OK;
        listener.start();

        {
            Bitmap preview = null;
            int pagesPrinted = 0;
            try {
                int markerHR = getParameters().getHResolution();
                int markerVR = getParameters().getVResolution();

                int left, right, top, bottom;

                // Margins convert from points to dots as value*resolution/72 with integer
                // truncation. For 4x12 paper at 203 dpi the bottom margin is (864-864)*203/72 = 0,
                // and the sheet height is 864*203/72 = 2436 dots.
                left = getParameters().getImageArea().left * markerHR / 72;
                right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * markerHR
                        / 72;
                top = getParameters().getImageArea().top * markerVR / 72;
                bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * markerVR
                        / 72;

                int sheetWidth = getParameters().getPaperWidth() * markerHR / 72 - left - right;
                int sheetHeight = getParameters().getPaperHeight() * markerVR / 72 - top - bottom;

                // Band height in device rows; it only ever halves, both in the probe loop and
                // after an out-of-memory failure while rendering.
                int markerBandHeight = 1024;

                // find the largest available heights; the probe bitmap is kept for the first band
                for (; markerBandHeight > 4; markerBandHeight = markerBandHeight / 2) {
                    PrinterStorage.collectGarbage();
                    try {
                        left = getParameters().getImageArea().left * markerHR / 72;
                        right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * markerHR
                                / 72;
                        top = getParameters().getImageArea().top * markerVR / 72;
                        bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * markerVR
                                / 72;

                        sheetWidth = getParameters().getPaperWidth() * markerHR / 72 - left - right;
                        sheetHeight = getParameters().getPaperHeight() * markerVR / 72 - top - bottom;

                        // An ARGB_8888 band takes 4 bytes per pixel and must stay under 16 MiB.
                        // For a 576-dot sheet, 576*4*1024 = 2,359,296 bytes, so the first height
                        // of 1024 passes this check.
                        if (sheetWidth * 4 * markerBandHeight < 16777216) {
                            // The band bitmap is allocated along with a scratch int array and a
                            // 1024x256 bitmap as headroom. The extra bitmap is freed at once, and
                            // the band bitmap is kept as preview at the height that succeeded.
                            preview = Bitmap.createBitmap(sheetWidth, markerBandHeight, Bitmap.Config.ARGB_8888);
                            if (preview != null) {
                                final int cellSize = preview.getWidth();
                                int[] cell = new int[cellSize * 129];
                                Bitmap perbandBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (perbandBitmap != null) {
                                    perbandBitmap.recycle();
                                    break;
                                }
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // On out-of-memory the partial band bitmap is freed and the loop halves
                        // the height. The heights tried are 1024, 512 and so on down to 8, because
                        // the loop stops once the height is no longer above 4.
                        if (preview != null) {
                            preview.recycle();
                            preview = null;
                        }
                    }
                }

                PrinterStorage.collectGarbage();

                // No height fitted, so printing is skipped and the job finishes with the
                // page-too-large memory error.
                if (preview == null) {
                    finalResult = OperationStage.PRINTING_ERROR;
                    finalResult.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }

                if (finalResult == OperationStage.OK) {
                    listener.startingPrintJob();
                }

                if (finalResult == OperationStage.OK) {
                    OutputStream out = transport.getOutputStream(false);

                    // Cancellation is checked per copy, page and band. A break leaves only its own
                    // loop, and the enclosing loop's check then stops the rest.
                    for (int k = 0; k < copies; k++) {
                        if (listener.needCancel()) {
                            break;
                        }
                        for (int i = 0; i < printJob.size(); i++) {
                            if (listener.needCancel()) {
                                break;
                            }

                            listener.preparePage(i);

                            Page page = printJob.elementAt(i);

                            listener.sendingPage(i, 0);

                            // j is the first row of the next band, and it advances only after a
                            // band is sent. The out-of-memory path below retries the same j with a
                            // smaller height. For a 2436-row sheet with 1024-row bands, the bands
                            // are 1024, 1024 and 388 rows.
                            for (int j = 0; j < sheetHeight; ) {
                                if (listener.needCancel()) {
                                    break;
                                }

                                int localHeight = markerBandHeight;
                                if (localHeight > sheetHeight - j) {
                                    localHeight = sheetHeight - j;
                                }

                                // The previous band's bitmap, or the probe bitmap on the first
                                // band, is freed before the next band is rendered, so only one
                                // band is in memory at a time.
                                if (preview != null) {
                                    preview.recycle();
                                    preview = null;
                                    PrinterStorage.collectGarbage();
                                }

                                try {
                                    preview = page.getBitmap(new Rect(left, top + j, left + sheetWidth, top + j + localHeight));
                                } catch (OutOfMemoryError e) {
                                    // retry the same band with a smaller height
                                    PrinterStorage.collectGarbage();
                                    // Halving lasts for the rest of the job, so later bands and
                                    // pages also use the smaller height. Below 4 rows the job
                                    // fails with the localized out-of-memory message.
                                    markerBandHeight = markerBandHeight / 2;
                                    if (markerBandHeight < 4) {
                                        String message = context.getString(ResourceIds.error_oom);
                                        throw new Exception(message);
                                    }
                                    continue;
                                }

                                // The selected paper's params string, such as "576", is the target
                                // print width in dots. A non-numeric string throws
                                // NumberFormatException, which the outer catch reports as an
                                // internal error.
                                int printWidth = Integer.valueOf(((PaperSizeParameter) getParameters().getPaper().getValue()).params);

                                printBitmap(context, portName, portSettings, preview, printWidth, false, StarDriver.PrintMode.Graphics,
                                        j + localHeight >= sheetHeight);

                                j += localHeight;
                                // Progress is the integer percentage of rows sent; after the first
                                // 1024 of 2436 rows it reports 42.
                                listener.sendingPage(i, 0 + 100 * j / sheetHeight);
                            }

                            // Incremented once per page per copy, so two copies of three pages
                            // report 6.
                            pagesPrinted++;
                            page.release();
                        }
                    }

                    out.flush();
                    try {
                        // A transport error string turns the result into a transport error
                        // carrying that message. The transport is closed afterwards either way,
                        // and a failure to close overrides the result with an internal error.
                        String error = transport.getError();
                        if (error != null) {
                            finalResult = OperationStage.PRINTING_ERROR;
                            PrintResult printResult = PrintResult.ERROR_TRANSPORT;
                            printResult.setMessage(error);
                            finalResult.setResult(printResult);
                        }
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        try {
                            transport.close();
                        } catch (Exception e) {
                            finalResult = OperationStage.PRINTING_ERROR;
                            PrintResult printResult = PrintResult.ERROR_INTERNAL;
                            printResult.setMessage(e.getMessage());
                            finalResult.setResult(printResult);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                finalResult = OperationStage.PRINTING_ERROR;
                String message = e.getMessage();
                PrintResult printResult = PrintResult.ERROR_INTERNAL;
                // Connection failures are recognised only by these message substrings and mapped
                // to the network-unreachable result; any other exception, including StarIO status
                // errors, becomes an internal error.
                if (message != null
                        && (message.contains("failed to connect")
                        || message.contains("Connection timed out") || message
                        .contains("Host is down"))) {
                    printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }
                printResult.setMessage(e.getMessage());
                finalResult.setResult(printResult);
                PrintersManager.reportError(e);
            } finally {

                // Frees the last band bitmap on every exit path, including exceptions.
                if (preview != null) {
                    preview.recycle();
                    preview = null;
                }

            }

            // A pending cancellation takes precedence over any success or error result when the
            // listener is told the job finished.
            listener.finish(listener.needCancel() ? OperationStage.CANCEL : finalResult, printJob.size(),
                    pagesPrinted);

        }
        return true;
    }

    /**
     * Selects the raster command form in printBitmap. It has no effect when portSettings contains
     * "escpos", and checkLicense always passes Graphics.
     */
    public enum PrintMode {
        Standard,
        Graphics
    }

}

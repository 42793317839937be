/*
 * Drives Star Micronics receipt printers through the StarIO library. The constructor splits the
 * printer URL into a StarIO port name and port settings, then registers the paper rolls and the
 * single printout mode that fit the model. print renders each page in horizontal bands and sends
 * every band as its own StarIO write. Paper sizes and imageable areas are in points at 72 per inch
 * and become pixels at print time. Each paper's last argument is the raster width in dots passed
 * to RasterImage. Band height is first probed against free memory and is halved again whenever a
 * band bitmap cannot be allocated.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Resources;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.models.ModelLists;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.RasterDocumentStarMicronics;
import com.torrofen.printservice.util.RasterImage;
import com.torrofen.printservice.util.MemoryUtil;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DriverStarmicronics extends Driver {
	
	boolean compressionEnable = true;
	boolean pageModeEnable = true;	
	
	/**
	 * Set from the URL and passed, with portSettings, to StarIOPort.getPort for every band sent.
	 */
	private String portName;
	private String portSettings;
	
		
	public DriverStarmicronics(String url, String model, Transport transport, Context context) {
		super(url, model, transport, context);
		
		// Expects "portName:" followed later by "portSettings:". For example,
		// "portName:BT:P1;portSettings:portable" yields "BT:P1" and "portable"; the one character
		// just before "portSettings" is dropped as a separator.
		int portNameBegin = url.indexOf("portName:") + 9;
		int portNameEnd = url.indexOf("portSettings") - 1;
		portName = url.substring(portNameBegin, portNameEnd);
		
		int port_settings_begin = url.indexOf("portSettings:") + 13;
		portSettings = url.substring(port_settings_begin);
		
		PrinterOption option;
				
		option = new PrinterOption(
				context,
				"paper",
				Resources.Strings.parameter_paper,
				true);
		
		// Only port settings containing "portable", in any case, make the two-inch rolls
		// available; other settings offer just the three- and four-inch lists. In each list the
		// first model name found as a substring of the model adds that width's rolls, makes the
		// first roll default and selected, and stops scanning that list.
		if(portSettings.toLowerCase().contains("portable")) {					
			
			for( String s : ModelLists.modelsTwoInch ){
				if( model.toLowerCase().contains(s.toLowerCase())){
					//length 2
					Paper paper = new Paper(
									context,
									"roll1", 
									Resources.Strings.paper_2x3, 
									164, 230,
									new Rect(14, 0, 150, 230),
									"384");
					// Each Paper holds width and height in points, the imageable Rect and the dot
					// width. At 203 dpi a 164-point roll is 164*203/72 = 462 pixels. Margins of
					// 14*203/72 = 39 on the left and (164-150)*203/72 = 39 on the right leave the
					// 384 dots given as the last argument.
					option.addValue(paper);						
					option.addValue(new Paper(
									context,
									"roll2", 
									Resources.Strings.paper_2x5, 
									164, 360,
									new Rect(14, 0, 150, 360),
									"384"));
					
					option.addValue(new Paper(
									context,
									"roll3", 
									Resources.Strings.paper_2x7, 
									164, 504,
									new Rect(14, 0, 150, 504),
									"384"));
					
					option.addValue(new Paper(
									context,
									"roll4", 
									Resources.Strings.paper_2x9, 
									164, 648,
									new Rect(14, 0, 150, 648),
									"384"));
					
					option.addValue(new Paper(
									context,
									"roll5", 
									Resources.Strings.paper_2x11, 
									164, 792,
									new Rect(14, 0, 150, 792),
									"384"));
					
					option.addValue(new Paper(
							 		context,
									"roll6",									 
									Resources.Strings.paper_2x22, 
									164, 1584,
									new Rect(14, 0, 150, 1584),
									"384"));
					
					// Failing to select the default is only logged, so construction goes on with
					// the option still applied below.
					option.setDefaultValue(paper);
					try {
						option.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.logException(e);
					}
					break;
				}
			}
						
			for( String s : ModelLists.modelsThreeInch ){
				if( model.toLowerCase().contains(s.toLowerCase())){
					//length 3
					
					Paper paper = new Paper(
									context,
									"roll1", 
									Resources.Strings.paper_3x3, 
									246, 216,
									new Rect(14, 0, 218, 216),
									"576");
					// Same arithmetic for three-inch rolls: 246 points is 693 pixels at 203 dpi,
					// and 693 minus 39 left and 28*203/72 = 78 right gives 576.
					option.addValue(paper);						
					option.addValue(new Paper(
									context,
									"roll2", 
									Resources.Strings.paper_3x5, 
									246, 360,
									new Rect(14, 0, 218, 360),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll3", 
									Resources.Strings.paper_3x7, 
									246, 504,
									new Rect(14, 0, 218, 504),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll4", 
									Resources.Strings.paper_3x9, 
									246, 648,
									new Rect(14, 0, 218, 648),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll5", 
									Resources.Strings.paper_3x11, 
									246, 792,
									new Rect(14, 0, 218, 792),
									"576"));
					
					option.setDefaultValue(paper);
					try {
						option.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.logException(e);
					}
					break;
				}
			}	
			
			for( String s : ModelLists.modelsFourInch ){
				if( model.toLowerCase().contains(s.toLowerCase())){
					//length 4
					Paper paper = new Paper(
							 		context,
									"roll1",									 
									Resources.Strings.paper_4x6, 
									328, 432,
									new Rect(14, 0, 309, 432),
									"832");
					// For four-inch rolls, 328 points is 924 pixels, and 924 minus 39 left and
					// 19*203/72 = 53 right gives 832.
					option.addValue(paper);						
					option.addValue(new Paper(
							 		context,
									"roll2",									 
									Resources.Strings.paper_4x9, 
									328, 648,
									new Rect(14, 0, 309, 648),
									"832"));
					
					option.addValue(new Paper(
							 		context,
									"roll3",									 
									Resources.Strings.paper_4x12, 
									328, 864,
									new Rect(14, 0, 309, 864),
									"832"));
					
					option.setDefaultValue(paper);
					try {
						option.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.logException(e);
					}
					break;
				}
			}
						
		}else{
			// Non-portable settings offer the same three- and four-inch tables, without the
			// two-inch rolls.
			for( String s : ModelLists.modelsThreeInch ){
				if( model.toLowerCase().contains(s.toLowerCase())){
					//length 3
					Paper paper = new Paper(
									context,
									"roll1", 
									Resources.Strings.paper_3x3, 
									246, 216,
									new Rect(14, 0, 218, 216),
									"576");
					option.addValue(paper);						
					option.addValue(new Paper(
									context,
									"roll2", 
									Resources.Strings.paper_3x5, 
									246, 360,
									new Rect(14, 0, 218, 360),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll3", 
									Resources.Strings.paper_3x7, 
									246, 504,
									new Rect(14, 0, 218, 504),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll4", 
									Resources.Strings.paper_3x9, 
									246, 648,
									new Rect(14, 0, 218, 648),
									"576"));
					
					option.addValue(new Paper(
									context,
									"roll5", 
									Resources.Strings.paper_3x11, 
									246, 792,
									new Rect(14, 0, 218, 792),
									"576"));
					
					option.setDefaultValue(paper);
					try {
						option.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.logException(e);
					}
					break;
				}
			}	
			
			for( String s : ModelLists.modelsFourInch ){
				if( model.toLowerCase().contains(s.toLowerCase())){
					//length 4
					Paper paper = new Paper(
							 		context,
									"roll1",									 
									Resources.Strings.paper_4x6, 
									328, 432,
									new Rect(14, 0, 309, 432),
									"832");
					option.addValue(paper);						
					option.addValue(new Paper(
							 		context,
									"roll2",									 
									Resources.Strings.paper_4x9, 
									328, 648,
									new Rect(14, 0, 309, 648),
									"832"));
					
					option.addValue(new Paper(
							 		context,
									"roll3",									 
									Resources.Strings.paper_4x12, 
									328, 864,
									new Rect(14, 0, 309, 864),
									"832"));
					
					option.setDefaultValue(paper);
					try {
						option.setValue(paper, false);
					} catch (Exception e) {
						PrintersManager.logException(e);
					}
					break;
				}
			}
		}
		// If no model list matched, the paper option is applied with no values in it.
		applyOption(option);
		
		
		option = new PrinterOption(
				context,
				"printoutmode",
				Resources.Strings.parameter_printoutmode,
				false);
		// The one printout mode offered is "203x203", the resolution at which the dot widths in
		// the paper entries match their imageable areas.
		PrintoutMode mode = new PrintoutMode(context, "normal", Resources.Strings.printoutmode_normal, "203x203", "");
		option.addValue(mode);
		option.setDefaultValue(mode);
		try {
			option.setValue(mode, false);
		} catch (Exception e) {
			PrintersManager.logException(e);
		}
		applyOption(option);
	}

       
	/**
	 * Concatenates the chunks in list order so sendToPort can make a single writePort call. An
	 * empty list gives a zero-length array, and every element must be non-null.
	 */
	private static byte[] joinBytes(List<byte[]> data) {
		byte[] command = null;
		
		int length = 0;
		for (int i = 0; i < data.size(); i++)  {
			length += data.get(i).length;
		}
		
		command = new byte[length];
		
		int index = 0;
		for (int i = 0; i < data.size(); i++) {
			System.arraycopy(data.get(i), 0, command, index, data.get(i).length);
			index += data.get(i).length;
		}
		
		return command;
	}


	/**
	 * Chooses the framing in printRaster. Standard wraps the raster data in the document's begin
	 * and end commands; Graphics sends the graphics command plus a 3-byte trailer. Neither applies
	 * when the port settings contain "escpos".
	 */
	public enum RasterCommand {
		Standard,
		Graphics
	}


	/**
	 * Builds all commands for one bitmap and sends them in their own StarIO port session; a
	 * StarIOPortException reaches the caller. MaxWidth is the raster width in dots.
	 */
	public static void printRaster( Context context, String portName, String portSettings, Bitmap targetBitmap, int MaxWidth, boolean compressionEnable, RasterCommand rasterComamnd) throws StarIOPortException {
		try {

			ArrayList<byte[]> commands = new ArrayList<byte[]>();
			

			RasterImage rasterImage = new RasterImage(targetBitmap, false, MaxWidth);
			
			if (portSettings.contains("escpos")) {
				commands.add(rasterImage.getEscPosCommand(compressionEnable, true));
				
			} else {
				RasterDocumentStarMicronics rasterDoc = new RasterDocumentStarMicronics(
						RasterDocumentStarMicronics.RasSpeed.Medium,
						RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut,
						RasterDocumentStarMicronics.RasPageEndMode.FeedAndFullCut,
						RasterDocumentStarMicronics.RasTopMargin.Standard, 0, 0, 0);

				if (rasterComamnd == RasterCommand.Standard) {
					commands.add(rasterDoc.getBeginDocumentCommand());
					commands.add(rasterImage.getRasterCommand(compressionEnable));
					commands.add(rasterDoc.getEndDocumentCommand());
				} else {
					commands.add(rasterImage.getGraphicsCommand(compressionEnable));

					// Only this Graphics path appends a trailing sequence after the image data.
					byte[] cutCommand = new byte[]{0x1b, 0x64, 0x02};
					commands.add(cutCommand);
				}
			}

			sendToPort(context, portName, portSettings, commands);

		} catch (OutOfMemoryError e) {
			throw e;
		}
	}

	/**
	 * Opens a port with a 30 s timeout and writes all commands as one block between
	 * beginCheckedBlock and endCheckedBlock. A bad printer status becomes a StarIOPortException.
	 * The port is released in every outcome, and an error while releasing is ignored, so it cannot
	 * replace the error already thrown.
	 */
	private static void sendToPort(Context context, String portName, String portSettings, ArrayList<byte[]> commands) throws StarIOPortException {
		StarIOPort port = null;
		try {

			port = StarIOPort.getPort(portName, portSettings, 30000, context);

			try {
				// A fixed 100 ms pause after opening; an interrupt only ends it early and is
				// swallowed.
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			// Before writing, only offline is checked, so nothing is written to an offline
			// printer.
			StarPrinterStatus status = port.beginCheckedBlock();

			if (true == status.offline) {
				throw new StarIOPortException("A printer is offline");
			}

			byte[] commandToSendToPrinter = joinBytes(commands);
			port.writePort(commandToSendToPrinter, 0, commandToSendToPrinter.length);

			// endCheckedBlock waits up to 30 s. Its status is checked in the order cover open,
			// paper empty, offline, and only the first match is reported.
			port.setEndCheckedBlockTimeoutMillis(30000);
			status = port.endCheckedBlock();

			if (true == status.coverOpen) {
				throw new StarIOPortException("Printer cover is open");
			} else if (true == status.receiptPaperEmpty) {
				throw new StarIOPortException("Receipt paper is empty");
			} else if (true == status.offline) {
				throw new StarIOPortException("Printer is offline");
			}
		} catch (StarIOPortException e) {
			// Only StarIOPortException is printed before rethrowing; other exceptions pass
			// straight through to the finally block.
			e.printStackTrace();
			throw e;
		} finally {
			if (port != null) {
				try {
					StarIOPort.releasePort(port);
				} catch (StarIOPortException e) {
					
				}
			}
		}
	}		


	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		// If the base class refuses the job, false is returned and nothing starts. Otherwise the
		// method returns true, and failure is reported only through printJob.finish.
		if (!super.print(pages, copies, printJob))
			return false;
		Result result = Result.OK;
		int numPagesPrinted = 0;
		printJob.start();
		Bitmap pageBitmap = null;
		try {
			
			int desiredDpiX = getCurrentContext().getResolutionX();
			int desiredDpiY = getCurrentContext().getResolutionY();
			Rect margins = getCurrentContext().getImageableArea();
			// Left and top margins come straight from the rect, and right and bottom are the paper
			// size minus rect.right and rect.bottom. Each is scaled from points to dots at the
			// current resolution.
			int marginLeft = margins.left*desiredDpiX/72;
			int marginRight = (getCurrentContext().getPaperWidth()-margins.right)*desiredDpiX/72;
			int marginTop = margins.top*desiredDpiY/72;
			int marginBottom = (getCurrentContext().getPaperHeight()-margins.bottom)*desiredDpiY/72;	
			
			int pageWidthPixels = getCurrentContext().getPaperWidth()*desiredDpiX/72 - marginLeft - marginRight;
			int pageHeightPixels = getCurrentContext().getPaperHeight()*desiredDpiY/72 - marginTop - marginBottom;
			
			boolean cannotGetMemory = false;

			// estimating maximum band height that satisfies limit
			int MaxBandHeight = 256;
			int bandSize = 1024; // it's will satisfy any formula
			// Tries band heights 1024, 512 and so on down to 8, halving after each failed try. A
			// success leaves through break before the halving, so bandSize keeps that height, and
			// pageBitmap stays allocated until the first band recycles it.
			while (bandSize > 4) {
				try {
					MemoryUtil.collectGarbage();
					
					// Recomputed on each try; the values from the last try are the ones the band
					// loop uses.
					marginLeft = margins.left*desiredDpiX/72;
					marginRight = (getCurrentContext().getPaperWidth()-margins.right)*desiredDpiX/72;
					marginTop = (getCurrentContext().getPaperHeight()-margins.bottom)*desiredDpiY/72;	
					marginBottom = margins.top*desiredDpiY/72;

					pageWidthPixels = getCurrentContext().getPaperWidth()*desiredDpiX/72 - marginLeft - marginRight;
					pageHeightPixels = getCurrentContext().getPaperHeight()*desiredDpiY/72 - marginTop - marginBottom;
					
					// 0x1000000 bytes is 16 MiB of ARGB_8888 data at 4 bytes per pixel. A 576-dot
					// band at height 1024 needs 576*4*1024 = 2,359,296 bytes, so only a memory
					// failure makes its band smaller.
					if(pageWidthPixels * 4 * bandSize < 0x1000000){ // it's will satisfy limit
						pageBitmap = Bitmap.createBitmap(pageWidthPixels, bandSize, Bitmap.Config.ARGB_8888);		
						if(pageBitmap != null){
							pageBitmap.getWidth();
							int[] iii = new int[pageWidthPixels * 129]; // probe that a buffer of this size can be allocated
							Bitmap testBmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if(testBmp != null){
								testBmp.recycle();
								break;	
							}
						}
					}
				} catch (OutOfMemoryError error) {
					// A failure after the band bitmap exists frees it before the smaller retry. A
					// failure creating it at a height below MaxBandHeight calls
					// MemoryUtil.releaseMemory, at most once per job.
					if(pageBitmap != null){
						pageBitmap.recycle();
						pageBitmap = null;
					} else {
						if (!cannotGetMemory && bandSize < MaxBandHeight) {
							cannotGetMemory = true;
							MemoryUtil.releaseMemory();
						}									
					}
				}
				bandSize /= 2;
			}
			MemoryUtil.collectGarbage();
			// Still null after the try at height 8 means no band fits in memory, so the job fails
			// before anything is sent.
			if (pageBitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (result == Result.OK) {
				printJob.beginSending();
			}
			
			if (result == Result.OK) {
				OutputStream os = transport.getOutputStream(false);
				try {
				// page loop
				for (int j = 0; j < copies; j++) {
					if (printJob.isCancelled()) {
						break;
					}
					for (int k = 0; k < pages.size(); k++) {
						if (printJob.isCancelled()) {
							break;
						}
						printJob.startPage(k);
						Page page = pages.elementAt(k);
						printJob.setPageProgress(k, 0);

						for (int heightPos = 0; heightPos < pageHeightPixels; ) {
							if (printJob.isCancelled()) {
								break;
							}
							// Each band is bandSize high except the last, which takes what
							// remains. A 4x6 roll at 203 dpi is 432*203/72 = 1218 pixels high, so
							// bandSize 1024 gives bands of 1024 and 194, with progress 84 then
							// 100.
							int bandHeight = pageHeightPixels - heightPos;
							if (bandHeight > bandSize)
								bandHeight = bandSize;
							// Release the bitmap of the previous band
							if (pageBitmap != null) {
								// Keeps at most one band bitmap alive; on the first band this
								// frees the bitmap kept from the size probe.
								pageBitmap.recycle();
								pageBitmap = null;
								MemoryUtil.collectGarbage();
							}

							// the rect for this packet
							Rect rect = new Rect(
									marginLeft,
									heightPos + marginTop,
									marginLeft + pageWidthPixels,
									heightPos + marginTop + bandHeight);
							// The rect is in page pixel coordinates, shifted by the left and top
							// margins, so only the imageable area is rendered.
							try {
								// Create bitmap of size that already known
								pageBitmap = page.getBitmap(rect);
							} catch (OutOfMemoryError e) {					
								// Out of memory. Decrease band size and try again
								MemoryUtil.collectGarbage();
								// continue skips the advance, so the same heightPos is retried at
								// half height. The smaller size stays for later bands and pages,
								// and once it falls below 4 the job fails with the localized
								// out-of-memory message.
								bandSize /= 2;
								if (bandSize < 4) {
									
									String message = context.getString(Resources.Strings.error_oom); 
									throw new Exception(message);
								}
								continue; // and try again
							}
							
							// The selected paper's drv_params must parse as an integer. It is read
							// for every band, and a non-numeric value ends the job through the
							// outer catch as ERROR_INTERNAL.
							int MaxWidth =Integer.valueOf( ((Paper) getCurrentContext().getPaperOption().getSelectedValue()).drv_params );
							// Each band is sent as its own graphics job over a fresh StarIO port,
							// rather than through the transport stream opened above; only the last
							// band of a page ends with the 3-byte feed command.
							if (heightPos + bandHeight < pageHeightPixels && !portSettings.contains("escpos")) {
								ArrayList<byte[]> commands = new ArrayList<byte[]>();
								commands.add(new RasterImage(pageBitmap, false, MaxWidth).getGraphicsCommand(false));
								sendToPort(context, portName, portSettings, commands);
							} else {
								// With escpos settings printRaster ignores the RasterCommand and
								// sends an ESC/POS image for every band; compression is off on
								// both paths.
								printRaster(context, portName, portSettings, pageBitmap, MaxWidth, false, RasterCommand.Graphics);
							}
							
							heightPos += bandHeight;
							printJob.setPageProgress(k, 0 + (heightPos) * 100 / pageHeightPixels);
						}
						// Counted once per page of each copy, so two uncancelled copies of three
						// pages report 6.
						numPagesPrinted++;
					}

				}
				
				} catch (Exception e) {
					// Any failure in the loops closes the transport, ignoring close errors, and is
					// rethrown so the outer catch sets the result.
					try {
						transport.close();
					} catch (Exception closeError) {
					}
					throw e;
				}
				
				// Bands bypass this stream, but it is still flushed. A non-null transport error
				// message then makes the result ERROR_TRANSPORT, and the transport is always
				// closed. A close failure replaces any earlier result with ERROR_INTERNAL.
				os.flush();
				try {
					String errMessage = transport.getErrorMessage();
					if (errMessage != null) {
						result = Result.PRINTING_ERROR;
						ResultType resultType = ResultType.ERROR_TRANSPORT;
						resultType.setMessage(errMessage);
						result.setType(resultType);
					}
				} finally {
					try {
						transport.close();
					} catch (Exception e) {
						result = Result.PRINTING_ERROR;
						ResultType resultType = ResultType.ERROR_INTERNAL;
						resultType.setMessage(e.getMessage());
						result.setType(resultType);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection failures are recognised only by these message substrings; any other
			// message, or none, stays ERROR_INTERNAL.
			if (message != null && 
				(message.contains("failed to connect") ||
						message.contains("Connection timed out") ||
						message.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			
			PrintersManager.logException(e);
		} finally {
			// Frees the last band bitmap, or the probe bitmap if no band was rendered.
			if (pageBitmap != null)
				pageBitmap.recycle();
		}

		// A cancelled job always finishes as CANCEL, whatever error was recorded.
		printJob.finish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), numPagesPrinted);

		return true;
	}

}

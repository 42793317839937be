/*
 * Drives roll-paper thermal printers by turning each page into 1-bit raster rows and writing them
 * as byte commands to a transport. The constructor fills the "paper" and "printoutmode" list
 * parameters based on substrings of the model name. onStatus rescales the custom roll sizes from
 * reported dimensions. checkLicense finds a strip height that fits in memory, renders each page
 * strip by strip, thresholds and packs pixels, trims blank edges with trimRowBytes through the
 * shared minByteIndex field, and reports progress and the outcome to the listener.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.MemoryUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class RollPaperDriver extends PrinterDriver {
	
	public RollPaperDriver(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);

		// The paper list depends on which model substring matches first; a model matching none
		// leaves the list empty but still applies it.
		ListParameter param = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		if (model.contains("MDP58")) {
			param.addValue(new PaperSizeParameter(context, "2x3in", ResourceIds.paper_2x3, 164, 216, new Rect(14, 0, 150, 216), "240"));
			param.addValue(new PaperSizeParameter(context, "custom_roll_2_inch", ResourceIds.paper_roll_custom_2_inch, 164, 216, new Rect(14, 0, 150, 216), "384"));
			param.setDefaultValue(param.getValuesList().get(0));
			try {
				param.setValue(param.getValuesList().get(0), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		} else if (model.contains("MTP58")) {
			param.addValue(new PaperSizeParameter(context, "2x3in", ResourceIds.paper_2x3, 164, 216, new Rect(14, 0, 150, 216), "384"));
			param.addValue(new PaperSizeParameter(context, "custom_roll_2_inch", ResourceIds.paper_roll_custom_2_inch, 136, 216, new Rect(14, 0, 150, 216), "384"));
			param.setDefaultValue(param.getValuesList().get(0));
			try {
				param.setValue(param.getValuesList().get(0), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		} else if (model.contains("MLP80") || model.contains("MTP80")) {
			param.addValue(new PaperSizeParameter(context, "2x3in", ResourceIds.paper_2x3, 164, 216, new Rect(14, 0, 150, 216), "384"));
			param.addValue(new PaperSizeParameter(context, "custom_roll_2_inch", ResourceIds.paper_roll_custom_2_inch, 136, 216, new Rect(14, 0, 150, 216), "384"));
			param.addValue(new PaperSizeParameter(context, "3x6in", ResourceIds.paper_3x6, 216, 432, new Rect(14, 0, 202, 432), "576"));
			param.addValue(new PaperSizeParameter(context, "custom_roll_3_inch", ResourceIds.paper_roll_custom_3_inch, 216, 432, new Rect(14, 0, 202, 432), "576"));
			// For the 80 mm models the default is the third entry, 3x6in, not the first 2-inch
			// size.
			param.setDefaultValue(param.getValuesList().get(2));
			try {
				param.setValue(param.getValuesList().get(2), false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		} 
		param.updateOptions();
		applyParameters(param);

		param = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		// The resolution string is 203x203 unless the model contains MDP58, which gets 127x127.
		String hHores = "203x203"; 
		if (model.contains("MDP58")) {
			hHores = "127x127";
		}
		
		param.addValue(new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, hHores));
		
		// Only "normal" is added, so this loop makes it both the default and the current value.
		for (Parameter p: param.getValuesList()) {
			if(p.getId().equals("normal")) {
				param.setDefaultValue(p);
				try {
					param.setValue(p, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}

		
		applyParameters(param);
	}

	@Override
	public void onStatus(int h, int v, int i) {
		// Both dimensions become points by scaling with 72 / i; for example h=2, v=3, i=1 gives
		// paperWidth 144 and paperHeight 216.
		int paperHeight = v * 72 / i;
		int paperWidth = h * 72 / i;
		ListParameter paper = getParameters().getParameter("paper");
		for (Parameter p: paper.getValuesList()) {
			// Only the custom roll entries are resized: the height is width × paperWidth /
			// paperHeight and the image bottom sits 9 points above it, so a width of 164 with the
			// numbers above gives height 109 and bottom 100.
			if (p.getId().equals("custom_roll_2_inch") || p.getId().equals("custom_roll_3_inch") || p.getId().equals("custom_roll_4_inch")) {
				((PaperSizeParameter) p).height = ((PaperSizeParameter) p).width * paperWidth / paperHeight;
				((PaperSizeParameter) p).imageArea.bottom = ((PaperSizeParameter) p).height - 9;
			}
		}
	}

	
	/**
	 * Set per row in checkLicense to the first non-zero byte of the packed row, and read by
	 * trimRowBytes; it equals the row byte count when the row is blank.
	 */
	int minByteIndex = 0;
	
	// Cuts off the bytes before minByteIndex and the trailing zero bytes of a row.
	private byte[] trimRowBytes(byte[] bytes) {
		// Scans from the end down to minByteIndex for the last non-zero byte; for [0,0,5,7,0,0]
		// with minByteIndex 2 it stops at index 3 and returns [5,7].
		int firstIndex = bytes.length - 1;
		while (firstIndex >= minByteIndex) {
			if (bytes[firstIndex] != 0)
				break;
			firstIndex--;
		}
		byte[] result = null;
		// An all-zero span leaves result null; the caller only calls this for rows holding a
		// non-zero byte.
		if (firstIndex >= minByteIndex) 
			result = new byte[firstIndex + 1 - minByteIndex];
		else
			firstIndex = 0;
		for (int i = minByteIndex, j = 0; i < firstIndex + 1; ++i, ++j ) {
			result[j] = bytes[i];
		}
		
		return result; 
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, final int copies, final PrintListener listener) {

		if (!super.checkLicense(pages, copies, listener))
			return false;

		OutputStream transportOutputStream;
		Bitmap image = null;
		OperationStage result = OperationStage.OK;
		
		listener.start();
		int startPage = 0;
		int copiesPrinted = 0;
		try {
			// Margins are stored in points and converted to dots with resolution / 72; at 203 dpi
			// on 3x6in paper (216 wide, image area 14 to 202) both side margins are 39 dots and
			// width is 609 - 78 = 531.
			int hResolution = getParameters().getHResolution();
			int vResolution = getParameters().getVResolution();
			int imageAreaX = getParameters().getImageArea().left * hResolution / 72;
			int printAreaX = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
			int imageAreaY = getParameters().getImageArea().top * vResolution / 72;
			int printAreaY = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
			int width = getParameters().getPaperWidth() * hResolution / 72 - printAreaX - imageAreaX;
			int height = getParameters().getPaperHeight() * vResolution / 72 - printAreaY - imageAreaY;

			// Starts at 1024 rows and halves after each failed attempt, keeping the first height
			// for which the strip fits under 16 MiB at 4 bytes per pixel and a further 1024×256
			// probe bitmap can also be allocated; 384 × 4 × 1024 = 1,572,864 bytes passes at once.
			int partHeight = 1024;
			while (partHeight > 4) {
				MemoryUtils.collectGarbage();
				try {
					imageAreaX = getParameters().getImageArea().left * hResolution / 72;
					printAreaX = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hResolution / 72;
					imageAreaY = getParameters().getImageArea().top * vResolution / 72;
					printAreaY = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vResolution / 72;
					width = getParameters().getPaperWidth() * hResolution / 72 - printAreaX - imageAreaX;
					height = getParameters().getPaperHeight() * vResolution / 72 - printAreaY - imageAreaY;
					if (width * 4 * partHeight < 1024 * 1024 * 16) {
						image = Bitmap.createBitmap(width, partHeight, Bitmap.Config.ARGB_8888);
						if (image != null) {
							int colorMap[] = new int[width * 129];
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					if (image != null) {
						image.recycle();
						image = null;
					}
				}
				partHeight = partHeight / 2;
			}
			MemoryUtils.collectGarbage();
			// If no strip height down to 8 rows succeeded, the job ends with an out-of-memory
			// error before anything is sent.
			if (image == null) {
				result = OperationStage.PRINTING_ERROR;
				result.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (result == OperationStage.OK) {
				listener.startingPrintJob();
			}
			if (result == OperationStage.OK) {

				transportOutputStream = transport.openOutputStream(false);
				try {

				// start printing
				for (int currentCopy = 0; currentCopy < copies && !listener.needCancel(); currentCopy++) {
					for (int page_count = startPage; page_count < pages.size() && !listener.needCancel(); page_count++) {
						listener.preparePage(page_count);
						Page page = pages.elementAt(page_count);
						Integer.parseInt(((PaperSizeParameter) getParameters().getParameter("paper").getValue()).params);
						
						listener.sendingPage(page_count, 0);
						
						int readyHeight = 0;
						
						// Each page is rendered in strips of partHeight rows, and the last strip
						// is shorter when the height is not a multiple of it.
						while (readyHeight < height) {
							if (listener.needCancel())
								break;
							int targetHeight = height - readyHeight > partHeight ? partHeight : height - readyHeight;
							if (image != null) {
								image.recycle();
								image = null;
								MemoryUtils.collectGarbage();
							}
							try {
								Rect imageSize = 
									new Rect(imageAreaX, (imageAreaY + readyHeight), imageAreaX + width, imageAreaY + readyHeight
									+ targetHeight);
								image = page.getBitmap(imageSize);
							} catch (OutOfMemoryError e) {
								MemoryUtils.collectGarbage();
								partHeight = partHeight / 2;
								if (partHeight < 4) {
									throw new Exception(context.getString(ResourceIds.error_oom));
								}
								continue;
							}
							
							// Rows are padded to a multiple of 8 pixels so each packed byte covers
							// exactly eight pixels; the padding stays 0 and prints nothing.
							int matrix[][] = new int[targetHeight][(width + 7) / 8 * 8];
							byte packedRows[][] = new byte[targetHeight][(width + 7) / 8];
							
							byte commandFirstPart[] = new byte[] {0x1D, 0x44, 0x01};
							byte commandStartJob[] = new byte[] {0x15, 0x01};
							byte commandEndJob[] = new byte[] {0x1D, 0x44, 0x00};
							byte commandDataHeader[] = new byte[] {0x15, 0x01, 0x16, (byte) ((width + 7) / 8)};
							byte commandPrintPart[] = new byte[] {0x1b, 0x24, 0};

							// 1 marks a dark pixel that gets printed
							for (int x = 0; x < width; x++) {
								for (int y = 0; y < targetHeight; y++) {
									int pixel = image.getPixel(x, y);
									// Gray level uses weights 30/59/11 with rounding; mid-gray
									// 0x808080 gives (128×100+50)/100 = 128, which is at most 129
									// and so prints.
									matrix[y][x] = (((pixel & 0xff0000) >> 16) * 30 + ((pixel & 0xff00) >> 8) * 59
											+ (pixel & 0xff) * 11 + 50) / 100 <= 129 ? 1 : 0;
								}
							}

							ArrayList<byte[]> commandParts = new ArrayList<byte[]>();
							
							int commandLength = 0;
							
							commandParts.add(commandFirstPart);
							commandLength += commandFirstPart.length;
							commandParts.add(commandStartJob);
							commandLength += commandStartJob.length;
							
							// Counts rows to advance before the next printed row: blank rows only
							// increment it, and it is written into the header of the next
							// non-blank row and then reset to 0.
							int counter = 1;

							for (int h = 0; h < targetHeight; h++) {
								minByteIndex = (width + 7) / 8;
								for (int w = 0; w < ((width + 7) / 8); w++) {
									// Packs eight pixels into one byte with the leftmost pixel in
									// the highest bit while tracking the first non-zero byte of
									// the row.
									packedRows[h][w] = (byte) ((matrix[h][w * 8] << 7) | (matrix[h][w * 8 + 1] << 6)
											| (matrix[h][w * 8 + 2] << 5) | (matrix[h][w * 8 + 3] << 4)
											| (matrix[h][w * 8 + 4] << 3) | (matrix[h][w * 8 + 5] << 2)
											| (matrix[h][w * 8 + 6] << 1) | matrix[h][w * 8 + 7]);
									if (packedRows[h][w] != 0)
										minByteIndex = w < minByteIndex ? w : minByteIndex;
								}
								if (minByteIndex == (width + 7) / 8) {
									counter++;
									minByteIndex = (width + 7) / 8;
								} else {
									byte[] line = trimRowBytes(packedRows[h]);
									// Each non-blank row is sent as the starting byte offset, a
									// header with the accumulated advance and the trimmed length,
									// then the trimmed bytes.
									commandPrintPart = new byte[] {0x1b, 0x24, (byte) minByteIndex};
									commandParts.add(commandPrintPart);
									commandLength += commandPrintPart.length;
									commandDataHeader = new byte[] {0x15, (byte) counter, 0x16, (byte) line.length};
									commandParts.add(commandDataHeader);
									commandLength += commandDataHeader.length;
									commandParts.add(line);
									commandLength += line.length;
									counter = 0;
								}
							}
							// Trailing blank rows are emitted in chunks of at most 255 because
							// each count must fit in one byte; 300 rows become 255 then 45.
							while (counter > 0) {
								int feed = counter > 255 ? 255 : counter;
								byte[] commandFeed = new byte[] {0x15, (byte) feed};
								commandParts.add(commandFeed);
								commandLength += commandFeed.length;
								counter -= feed;
							}
							commandParts.add(commandEndJob);
							commandLength += commandEndJob.length;
							
							// All parts are joined into one array so each strip goes to the stream
							// in a single write.
							byte[] command = new byte[commandLength];
							
							int j = 0;
							for (byte[] part : commandParts) {
								for (int i = 0; i < part.length; i++) {
									command[j++] = part[i];
								}
							}
							
							transportOutputStream.write(command);

							readyHeight += targetHeight;
							listener.sendingPage(page_count, readyHeight * 100 / height);
						}

						// After the last strip a closing sequence is written and flushed before
						// the page bitmap is released.
						byte transportCommand[] = new byte[] { 0x1D, 0x44, 0x00 };
						transportOutputStream.write(transportCommand);
						transportOutputStream.flush();
						copiesPrinted++;
						page.release();
					}
				}
					// A transport error is checked only after every copy has been sent, and it
					// replaces an OK result.
					String errorMessage = transport.getError();
					if (errorMessage != null) {
						result = OperationStage.PRINTING_ERROR;
						PrintResult errorResult = PrintResult.ERROR_TRANSPORT;
						errorResult.setMessage(errorMessage);
						result.setResult(errorResult);
					}
				} finally {
					try {
						// The transport is closed even after an exception, and a failure while
						// closing also turns the result into an internal error.
						transport.close();
					} catch (Exception e) {
						result = OperationStage.PRINTING_ERROR;
						PrintResult errorResult = PrintResult.ERROR_INTERNAL;
						errorResult.setMessage(e.getMessage());
						result.setResult(errorResult);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = OperationStage.PRINTING_ERROR;
			String errorMessage = e.getMessage();
			PrintResult errorResult = PrintResult.ERROR_INTERNAL;
			// Connection failures are recognized only by these message substrings; any other
			// exception is reported as an internal error.
			if (errorMessage != null
					&& (errorMessage.contains("failed to connect") || errorMessage.contains("Connection timed out") || errorMessage
							.contains("Host is down"))) {
				errorResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			errorResult.setMessage(e.getMessage());
			result.setResult(errorResult);
			PrintersManager.reportError(e);
		} finally {
			if (image != null)
				image.recycle();
		}
		// A requested cancellation overrides whatever result was reached; the method returns true
		// whenever the superclass check passed, and the outcome is reported only through the
		// listener.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : result, pages.size(), copiesPrinted);
		
		return true;
	}

}

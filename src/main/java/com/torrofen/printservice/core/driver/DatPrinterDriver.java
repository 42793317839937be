/*
 * Builds a printer driver whose paper, tray, print-mode and duplex choices come either from a
 * fixed set or from a ".dat" asset table, then prints by running an external program and streaming
 * rendered page bands into it. The constructor parses the asset, fills four ListParameters and
 * sets printerKey; checkLicense only prints when printerKey is set. Pages are rasterized band by
 * band into one reused Bitmap, converted to packed RGB or gray bytes and written to the process's
 * stdin. Meanwhile OutputPumpThread copies the process's stdout to the transport, and a second
 * thread collects its stderr as error text. After each row the writer waits on the pump, so
 * writing and transport output move in step.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.printerparameters.TrayBin;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.MemoryUtils;

import app.common.StorageUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

public class DatPrinterDriver extends PrinterDriver {

    /**
     * Formats inch values with two decimals and a dot separator whatever the device locale, e.g.
     * 595 / 72.0 gives "8.26"; used to build the "PaperSize=WxH" strings.
     */
    private static final DecimalFormat sizeFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    
	// copies the output of the driver process to the printer transport
	private class OutputPumpThread extends Thread {
		InputStream input;
		OutputStream output;
		/**
		 * Collects stdout bytes between writes; run flushes before a chunk would overflow it, so
		 * one write carries at most 8192 bytes.
		 */
		final byte[] buffer = new byte[8 * 1024];
		/**
		 * Count of valid bytes in buffer; reset to 0 only after a flush succeeds, so on failure it
		 * keeps its value.
		 */
		int bufferLength = 0;
		/**
		 * First write failure, kept so the print loop can rethrow it through getError after the
		 * pump stops.
		 */
		Exception error;
		/**
		 * reading and readStartTime are only touched under this object's monitor, because the pump
		 * thread sets them in readChunk while the print thread polls them through isReadStalled.
		 */
		boolean reading;
		long readStartTime;

		/**
		 * Each OutputPumpThread is started once, since a Thread can't be started twice; the print
		 * loop creates a new pump for every process.
		 */
		public void startPump(InputStream input, OutputStream output) {
			this.input = input;
			this.output = output;
			start();
		}

		/**
		 * Returns false and stores the exception on any write failure so run can stop at once.
		 */
		boolean flushBuffer() {
			try {
				// For addresses with this prefix the buffer is written in separately flushed
				// pieces, each starting at a marker. Example: markers at 0 and 100 in 300 buffered
				// bytes give no write at 0 (lastPos < i is false), a flushed write of bytes 0 to
				// 99, then bytes 100 to 299 after the loop.
				if (transport.getAddress().startsWith("bjnp://")) {
					// the data is split before each command block and each XML document
					int lastPos = 0;
					for (int i = 0; i < bufferLength; i++) {
						if (buffer[i] == 27) {
							// Requiring i + 5 < bufferLength keeps the six-byte look-ahead inside
							// the valid bytes; a marker cut by the buffer end is not found and
							// goes out with the tail.
							if ((i + 5) < bufferLength
									&& buffer[i + 1] == 91
									&& buffer[i + 2] == 75
									&& buffer[i + 3] == 2
									&& buffer[i + 4] == 0
									&& buffer[(i + 5)] == 0
									&& lastPos < i) {
								this.output.write(this.buffer, lastPos, i - lastPos);
								this.output.flush();
								lastPos = i;
							}
						} else if (buffer[i] == '<') {
							if ((i + 5) < bufferLength
									&& buffer[i + 1] == '?'
									&& buffer[i + 2] == 'x'
									&& buffer[i + 3] == 'm'
									&& buffer[i + 4] == 'l'
									&& buffer[i + 5] == ' '
									&& lastPos < i) {
								this.output.write(this.buffer, lastPos, i - lastPos);
								this.output.flush();
								lastPos = i;
							}
						}
					}
					// The bytes after the last marker are written here without their own flush.
					if (lastPos < bufferLength) {
						this.output.write(this.buffer, lastPos, bufferLength - lastPos);
					}
				} else {
					// Other transports get the whole buffer in one write.
					output.write(buffer, 0, bufferLength);
				}
				bufferLength = 0;
				return true;
			} catch (Exception e) {
				error = e;
				return false;
			}
		}

		Exception getError() {
			return error;
		}

		/**
		 * True when the pump has been blocked in input.read for more than 10 ms; a dead pump
		 * counts as not stalled, so the caller's own isAlive check decides that case.
		 */
		boolean isReadStalled() {
			if (!isAlive()) {
				return false;
			}
			synchronized (this) {
				if (reading
						&& System.currentTimeMillis() - readStartTime > 10) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Reads 4 KB chunks until end of stream. Example: two 4096-byte chunks fill the buffer
		 * exactly (8192 > 8192 is false), so the third chunk triggers a flush first. A failed
		 * flush returns at once, leaving the error for getError, and the last flushBuffer sends
		 * the remainder.
		 */
		@Override
		public void run() {
			try {
				byte[] temp = new byte[4096];

				while (true) {
					int readed = readChunk(temp);
					if (readed == -1) {
						break;
					}
					if (bufferLength + readed > buffer.length) {
						if (!flushBuffer()) {
							return;
						}
					}
					System.arraycopy(temp, 0, buffer, bufferLength, readed);
					bufferLength += readed;
				}
				flushBuffer();
			} catch (Exception e) {
				// A failing read lands here and is only reported, so error stays null for read
				// failures.
				e.printStackTrace();
				PrintersManager.reportError(e);
			}
		}

		/**
		 * The flag and start time are set before the blocking read and the flag cleared after it,
		 * so isReadStalled measures how long the current read has waited. The parameter shadows
		 * the field buffer and fills the caller's temp array.
		 */
		int readChunk(byte[] buffer) throws IOException {
			int readed;
			synchronized (this) {
				reading = true;
				readStartTime = System.currentTimeMillis();
			}
			readed = input.read(buffer);
			synchronized (this) {
				reading = false;
			}
			return readed;
		}
	}

	/**
	 * Pump for the current process; replaced for each new process, the previous one being
	 * interrupted.
	 */
	private OutputPumpThread pumpThread;
	/**
	 * The asset's header line plus the first "|" field of the selected device line. It stays null
	 * on the "epson l" branch and when parsing fails before it is set, and checkLicense then
	 * reports the printer as unsupported.
	 */
	private String printerKey;

	public DatPrinterDriver(String printerName, String uri, Transport transport, Context context) {
		super(printerName, uri, transport, context);

		ListParameter paperList = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		ListParameter printoutModeList = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		ListParameter trayList = new ListParameter(context, "tray", ResourceIds.parameter_tray, false);
		ListParameter duplexList = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);

		// Names containing "epson l" skip the asset: two fixed sizes in points (612x792 and
		// 595x842, whole sheet as image area) and two print modes at 360x360.
		if (printerName.contains("epson l")) {
			PaperSizeParameter paperSize1 = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paperList.addValue(paperSize1);
			PaperSizeParameter paperSize2 = new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
			paperList.addValue(paperSize2);
			paperList.updateOptions();
			// The locale-based choice between A4 and letter becomes both the default and the
			// current value.
			PaperSizeParameter paperSize = selectByLocale(paperSize2, paperSize1);
			paperList.setDefaultValue(paperSize);
			try {
				paperList.setValue(paperSize, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
			
			PrintoutModeParameter printoutMode1 = new PrintoutModeParameter(context, "PLAIN_NORMAL", ResourceIds.standard, "360x360", "");
			printoutModeList.addValue(printoutMode1);
			PrintoutModeParameter printoutMode2 = new PrintoutModeParameter(context, "PLAIN_NORMAL.MONO", ResourceIds.standard_grayscale, "360x360", "");
			printoutModeList.addValue(printoutMode2);
			// Only "PLAIN_NORMAL" becomes default and current; the ".MONO" variant is the one
			// checkLicense later turns into gray output.
			for (Parameter printoutMode : printoutModeList.getValuesList()) {
				if (printoutMode.getId().equals("PLAIN_NORMAL")) {
					printoutModeList.setDefaultValue(printoutMode);
					try {
						printoutModeList.setValue(printoutMode, false);
					} catch (Exception e) {
						PrintersManager.reportError(e);
					}
				}
			}
		} else { 
			uri.indexOf(" series");
			// fileId is the number after the last "|" in printerName, e.g. "name|5" gives 5; the
			// asset file is the text before the first "|" plus ".dat".
			int fileId = Integer.parseInt(printerName.substring(printerName.lastIndexOf("|") + 1));

			try {
				InputStream is = context.getAssets().open(printerName.substring(0, printerName.indexOf("|")) + ".dat");
				InputStreamReader ir = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(ir, 8 * 1024);
				String line;
				// Asset layout as read here: a header line, one skipped line, a device block
				// ending at an empty line, then four blank-line-terminated blocks of paper, tray,
				// print-mode and duplex lines, in that order.
				String header = reader.readLine();
				reader.readLine();
				String deviceLine = null;
				// Reads fileId - 2 device lines and keeps the last, e.g. fileId 5 runs i = 3, 2, 1
				// and keeps the third line. With fileId 2 or less nothing is read, deviceLine
				// stays null, the split below throws and the catch reports it.
				for (int i = fileId - 1 - 1; i > 0; i--) {
					deviceLine = reader.readLine();
					if (deviceLine == null || deviceLine.length() <= 0) {
						break;
					}
				}
				// skip to the end of the current block
				while (true) {
					line = reader.readLine();
					if (line == null || line.length() <= 0) {
						break;
					}
				}
				// Lines are kept in file order so the device line's ranges can address them by
				// position from 0.
				Vector<String> paperLines = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null || line.length() <= 0) {
						break;
					}
					paperLines.add(line);
				}
				Vector<String> trayLines = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null || line.length() <= 0) {
						break;
					}
					trayLines.add(line);
				}
				Vector<String> printoutLines = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null || line.length() <= 0) {
						break;
					}
					printoutLines.add(line);
				}
				Vector<String> duplexLines = new Vector<String>();
				while (true) {
					line = reader.readLine();
					if (line == null || line.length() <= 0) {
						break;
					}
					duplexLines.add(line);
				}
				// Device fields split on "|": [0] joins printerKey, while [1] paper, [2] tray, [3]
				// print mode and [4] duplex each hold "ranges;defaultIndex".
				String[] deviceSettings = deviceLine.split("\\|");
				printerKey = header + "|" + deviceSettings[0];
				reader.close();
				int separatorIndex = deviceSettings[1].indexOf(";");
				int defaultPaper = Integer.parseInt(
						deviceSettings[1].substring(separatorIndex + 1));
				String paperSettings = deviceSettings[1].substring(0, separatorIndex);
				// An empty range list yields no entries instead of parsing "".
				String[] paperRanges = paperSettings.length() == 0 
						? new String[0] : paperSettings.split("\\,");
				PaperSizeParameter a4 = null;
				PaperSizeParameter letter = null;
				PaperSizeParameter defaultPaperSize = null;
				// index counts sizes added across all ranges, so defaultPaper is a position among
				// added sizes, not a line number.
				int index = 0;
				for (int i = 0; i < paperRanges.length; i++) {
					// A range without "-" is one line number used as both from and to.
					int from = Integer.parseInt(
							paperRanges[i].indexOf("-") < 0
							? paperRanges[i]
							: paperRanges[i].substring(0, paperRanges[i].indexOf("-")));
					int to = Integer.parseInt(
							paperRanges[i].indexOf("-") < 0
							? paperRanges[i]
							: paperRanges[i].substring(paperRanges[i].indexOf("-") + 1));
					for (int j = from; j <= to; j++) {
						// Field [2] holds "width height" in points, [3] four edges. Example:
						// height 842 and "18 36 577 824" give Rect(18, 18, 577, 806), since the
						// top is 842 - 824 and the bottom 842 - 36.
						String[] paperLine = paperLines.get(j).split("\\|");
						String[] mediaAreas = paperLine[2].split("\\ ");
						float imageWidth = Float.parseFloat(mediaAreas[0]);
						float imageHeight = Float.parseFloat(mediaAreas[1]);
						mediaAreas = paperLine[3].split("\\ ");
						float maxLeft = Float.parseFloat(mediaAreas[0]);
						float maxTop = Float.parseFloat(mediaAreas[1]);
						float maxRight = Float.parseFloat(mediaAreas[2]);
						float maxBottom = Float.parseFloat(mediaAreas[3]);
						RectF area = new RectF(
								maxLeft, maxTop, maxRight, maxBottom);
						// the file counts the vertical coordinates from the bottom of the paper
						Rect imageArea = new Rect(
								Math.round(area.left),
								Math.round(imageHeight - area.bottom),
								Math.round(area.right),
								Math.round(imageHeight - area.top));
						// The name is lowercased, parentheses and hyphens are removed, runs of
						// spaces become "_", and "paper_" is prefixed; e.g. "A4 (Small)" looks up
						// paper_a4_small on ResourceIds. Any lookup failure leaves 0, and the raw
						// name becomes the label.
						int paperId = 0;
						String paperName = paperLine[1];
						try {
							paperId = ResourceIds.class.getField(
									"paper_" + paperName.toLowerCase().
										replaceAll("\\(|\\)|\\-", "").
										replaceAll("\\ +", "_")).
									getInt(null);
						} catch (Exception e) {
						}
						// Both branches get the same size string; 612 x 792 points gives
						// "PaperSize=8.50x11.00".
						PaperSizeParameter paperSize = paperId == 0 
								?	new PaperSizeParameter(
										context, 
										paperLine[0], 
										paperName,
										Math.round(imageWidth),
										Math.round(imageHeight),
										imageArea,
										"PaperSize=" + sizeFormat.format(imageWidth / 72.0) + "x" + sizeFormat.format(imageHeight / 72.0))
								:	new PaperSizeParameter(
										context,
										paperLine[0],
										paperId,
										Math.round(imageWidth),
										Math.round(imageHeight),
										imageArea,
										"PaperSize=" + sizeFormat.format(imageWidth / 72.0) + "x" + sizeFormat.format(imageHeight / 72.0));
						// When both A4 and letter are found, the locale choice below overrides the
						// file's default.
						if (paperSize.getId().equalsIgnoreCase("a4")) {
							a4 = paperSize;
						}
						if (paperSize.getId().equalsIgnoreCase("letter")) {
							letter = paperSize;
						}
						if (defaultPaper == index) {
							defaultPaperSize = paperSize;
						}
						paperList.addValue(paperSize);
						index++;
					}
				}
				paperList.updateOptions();
				PaperSizeParameter paperSize;
				// If either is missing the file's default is used; a default index past the added
				// sizes leaves paperSize null.
				if (letter != null && a4 != null) {
					paperSize = selectByLocale(a4, letter);
				} else {
					paperSize = defaultPaperSize;
				}
				paperList.setDefaultValue(paperSize);
				try {
					paperList.setValue(paperSize, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
				// Tray, print-mode and duplex fields use the same "ranges;default" format, but the
				// default is set as soon as the matching entry is added.
				separatorIndex = deviceSettings[2].indexOf(";");
				int defaultTrayIndex = Integer.parseInt(
						deviceSettings[2].substring(separatorIndex + 1));
				String traySettings = deviceSettings[2].substring(0, separatorIndex);
				String[] trayRanges = traySettings.length() == 0
						? new String[0] : traySettings.split("\\,");
				int trayIndex = 0;
				for (int i = 0; i < trayRanges.length; i++) {
					int from = Integer.parseInt(
							trayRanges[i].indexOf("-") < 0
							? trayRanges[i]
							: trayRanges[i].substring(0, trayRanges[i].indexOf("-")));
					int to = Integer.parseInt(
							trayRanges[i].indexOf("-") < 0
							? trayRanges[i]
							: trayRanges[i].substring(trayRanges[i].indexOf("-") + 1));
					for (int j = from; j <= to; j++) {
						String[] tray = trayLines.get(j).split("\\|");
						String name = tray[1];
						int id = 0;
						try {
							// Unlike paper names, these are looked up without a prefix.
							id = ResourceIds.class.getField(
									name.toLowerCase().
										replaceAll("\\(|\\)|\\-", "").
										replaceAll("\\ +", "_")).
									getInt(null);
						} catch (Exception e) {
						}
						// The third tray field is optional and becomes "" when absent.
						TrayBin tb = id == 0 
								? new TrayBin(context, tray[0], name, tray.length < 3 ? "" : tray[2])
								: new TrayBin(context, tray[0], id, tray.length < 3 ? "" : tray[2]);
						trayList.addValue(tb);
						if (defaultTrayIndex == trayIndex) {
							trayList.setDefaultValue(tb);
							try {
								trayList.setValue(tb, false);
							} catch (Exception e) {
								PrintersManager.reportError(e);
							}
						}
						trayIndex++;
					}
				}
				separatorIndex = deviceSettings[3].indexOf(";");
				int defaultPrintoutModeIndex = Integer.parseInt(
						deviceSettings[3].substring(separatorIndex + 1));
				String printoutSettings = deviceSettings[3].substring(0, separatorIndex);
				String[] printoutModeRanges = printoutSettings.length() == 0
						? new String[0] : printoutSettings.split("\\,");
				int printoutModeIndex = 0;
				for (int i = 0; i < printoutModeRanges.length; i++) {
					int from = Integer.parseInt(
							printoutModeRanges[i].indexOf("-") < 0
							? printoutModeRanges[i]
							: printoutModeRanges[i].substring(0, printoutModeRanges[i].indexOf("-")));
					int to = Integer.parseInt(
							printoutModeRanges[i].indexOf("-") < 0
							? printoutModeRanges[i]
							: printoutModeRanges[i].substring(printoutModeRanges[i].indexOf("-") + 1));
					for (int j = from; j <= to; j++) {
						String[] printoutModeLine = printoutLines.get(j).split("\\|");
						// An empty resolution field becomes "300".
						if (printoutModeLine[2].length() == 0) {
							printoutModeLine[2] = "300";
						}
						String name = printoutModeLine[1];
						int id = 0;
						try {
							id = ResourceIds.class.getField(
									name.toLowerCase().
										replaceAll("\\(|\\)|\\-", "").
										replaceAll("\\ +", "_")).
									getInt(null);
						} catch (Exception e) {
						}
						PrintoutModeParameter printoutMode = id == 0
								? new PrintoutModeParameter(context, printoutModeLine[0], name, printoutModeLine[2])
								: new PrintoutModeParameter(context, printoutModeLine[0], id, printoutModeLine[2]);
						printoutModeList.addValue(printoutMode);
						if (defaultPrintoutModeIndex == printoutModeIndex) {
							printoutModeList.setDefaultValue(printoutMode);
							try {
								printoutModeList.setValue(printoutMode, false);
							} catch (Exception e) {
								PrintersManager.reportError(e);
							}
						}
						printoutModeIndex++;
					}
				}
				separatorIndex = deviceSettings[4].indexOf(";");
				int defaultDuplexModeIndex = Integer.parseInt(
						deviceSettings[4].substring(separatorIndex + 1));
				String duplexSettings = deviceSettings[4].substring(0, separatorIndex);
				String[] duplexModeRanges = duplexSettings.length() == 0
						? new String[0] : duplexSettings.split("\\,");
				int duplexModeIndex = 0;
				for (int i = 0; i < duplexModeRanges.length; i++) {
					int from = Integer.parseInt(
							duplexModeRanges[i].indexOf("-") < 0
							? duplexModeRanges[i]
							: duplexModeRanges[i].substring(0, duplexModeRanges[i].indexOf("-")));
					int to = Integer.parseInt(
						duplexModeRanges[i].indexOf("-") < 0
						? duplexModeRanges[i]
						: duplexModeRanges[i].substring(duplexModeRanges[i].indexOf("-") + 1));
					for (int j = from; j <= to; j++) {
						String[] duplexLine = duplexLines.get(j).split("\\|");
						String name = duplexLine[1];
						int id = 0;
						try {
							id = ResourceIds.class.getField(
									name.toLowerCase().
										replaceAll("\\(|\\)|\\-", "").
										replaceAll("\\ +", "_")).
									getInt(null);
						} catch (Exception e) {
						}
						DuplexParameter duplexMode = id == 0
								? new DuplexParameter(context, duplexLine[0], name)
								: new DuplexParameter(context, duplexLine[0], id);
								
						duplexList.addValue(duplexMode);
						if (defaultDuplexModeIndex == duplexModeIndex) {
							duplexList.setDefaultValue(duplexMode);
							try {
								duplexList.setValue(duplexMode, false);
							} catch (Exception e) {
								PrintersManager.reportError(e);
							}
						}
						duplexModeIndex++;
					}
				}
			} catch (Exception e) {
				PrintersManager.reportError(e);
				e.printStackTrace();
			}
		}
		// Only non-empty lists are applied, so a failed parse leaves those parameters off the
		// driver.
		if (paperList.getValuesList().size() > 0) {
			applyParameters(paperList);
		}
		if (printoutModeList.getValuesList().size() > 0) {
			applyParameters(printoutModeList);
		}
		if (trayList.getValuesList().size() > 0) {
			applyParameters(trayList);
		}
		if (duplexList.getValuesList().size() > 0) {
			applyParameters(duplexList);
		}
	}

	/**
	 * Returns false only when the base check fails; otherwise returns true, and the outcome goes
	 * to printListener.finish.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int numCopies,
			PrintListener printListener) {
		if (!super.checkLicense(pages, numCopies, printListener)) {
			return false;
		}
		int printedPages = 0;
		OperationStage operationStage = OperationStage.OK;
		printListener.start();

		if (printerKey != null) {
			Bitmap theBitmap = null;
			try {
				String[] pdfSettings = printerKey.split("\\|");
				// Both resolutions are halved together until neither exceeds 600, keeping their
				// ratio: 1440x720 becomes 720x360, then 360x180.
				int hDpi = getParameters().getHResolution();
				int vDpi = getParameters().getVResolution();
				while (hDpi > 600 || vDpi > 600) {
					hDpi /= 2;
					vDpi /= 2;
				}

				int bandHeight = 1024;
				int bandWidth = 0;
				int rasterHeight = 0;
				int left = 0;
				int top = 0;
				byte[] bandBuffer = null;
				int lineBytes = 0;
				// halve the band height until a band bitmap fits into memory
				while (bandHeight > 4) {
					MemoryUtils.collectGarbage();
					try {
						// Margins go from points to pixels by dpi / 72. Example at 360 dpi, width
						// 595 and image area 18 to 577: left 90, right 90, bandWidth 2975 - 180 =
						// 2795.
						left = getParameters().getImageArea().left * hDpi / 72;
						int right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hDpi / 72;
						top = getParameters().getImageArea().top * vDpi / 72;
						int bottom = (getParameters().getPaperHeight()
								- getParameters().getImageArea().bottom)
								* vDpi / 72;
						bandWidth = (getParameters().getPaperWidth() * hDpi / 72) - left - right;
						rasterHeight = (getParameters().getPaperHeight()
								* vDpi / 72)
								- top - bottom;
						// The band must stay under 16 MB at 4 bytes per pixel: 2795 x 4 x 1024 =
						// 11,448,320, so 1024 rows are tried first. A 1024x256 test bitmap is then
						// allocated and freed, and only when both succeed does the loop exit with
						// this bandHeight.
						if (bandWidth * 4 * bandHeight < 16 * 1024 * 1024) {
							theBitmap = Bitmap.createBitmap(bandWidth,
									bandHeight, Bitmap.Config.ARGB_8888);
							if (theBitmap != null) {
								lineBytes = theBitmap.getRowBytes();
								bandBuffer = new byte[lineBytes * bandHeight];
								Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (testBitmap != null) {
									testBitmap.recycle();
									break;
								}
							}
						}
					} catch (OutOfMemoryError e) {
						if (theBitmap != null) {
							theBitmap.recycle();
							theBitmap = null;
						}
						bandBuffer = null;
					}

					bandHeight /= 2;
				}

				MemoryUtils.collectGarbage();

				if (theBitmap == null) {
					operationStage = OperationStage.PRINTING_ERROR;
					operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (operationStage == OperationStage.OK) {
					printListener.startingPrintJob();
					
					if (transport instanceof HttpTransport2) {
						((HttpTransport2) transport).setPrinterModel(manufacturer, model);
					}

					// Runs once, except that HTTP 426 on a non-secure HttpTransport2 switches it
					// to secure and repeats the whole job with a new process.
					while (operationStage == OperationStage.OK) {
						OutputStream out = transport.getOutputStream(false);
						// Program path and first argument come from printerKey's "|" fields 0, 2
						// and 3; the program runs in its own directory.
						File bFile = new File(StorageUtils.getFilesSubdir(context, pdfSettings[0]), pdfSettings[2]);
						String paperType = getParameters().getPaperParameter().getValue().getId();
						ListParameter printoutModeList = getParameters().getListParameter("printoutmode");
						Parameter printoutModeValue = printoutModeList != null ? printoutModeList.getValue() : null;
						String printoutMode = printoutModeValue != null ? printoutModeValue.getId() : "";
						int colorMode = 0;
						// The ".MONO" suffix is stripped and selects gray: "PLAIN_NORMAL.MONO"
						// passes "PLAIN_NORMAL" and "MONO", with 1 byte per pixel.
						if (printoutMode.endsWith(".MONO")) {
							printoutMode = printoutMode.substring(0, printoutMode.length() - 5);
							colorMode = 1;
						}
						ListParameter duplexList = getParameters().getListParameter("duplexmode");
						Parameter duplexValue = duplexList != null ? duplexList.getValue() : null;
						String duplexMode = (duplexValue != null ? duplexValue.getId() : "None"); 
						ListParameter trayList = getParameters().getListParameter("tray");
						Parameter trayValue = trayList != null ? trayList.getValue() : null;
						String tray = (trayValue != null ? trayValue.getId() : "Auto");
						String[] cmd = new String[] { bFile.getAbsolutePath(), pdfSettings[3], String.valueOf(bandWidth), 
								String.valueOf(rasterHeight), String.valueOf(hDpi), colorMode == 1 ? "MONO" : "COLOR", 
								paperType, printoutMode, duplexMode, tray, "0", "0", "0"};
						Process process = java.lang.Runtime.getRuntime().exec(
								cmd,
								null, bFile.getParentFile());

						if (pumpThread != null) {
							pumpThread.interrupt();
						}
						pumpThread = new OutputPumpThread();
						pumpThread.startPump(process.getInputStream(), out);

						final String[] errString = new String[1];
						final Process localProcess = process;
						// stderr is drained on its own thread, its lines joined with newlines in
						// errString[0]; that text can replace the message of a failed write.
						new Thread() {
							
							@Override
							public void run() {
								try {
									DataInputStream in = new DataInputStream(
											localProcess.getErrorStream());
									String line;
									while ((line = in.readLine()) != null) {
										if (errString[0] == null) {
											errString[0] = line;
										} else {
											errString[0] += "\n" + line;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.reportError(e);
								}
							}

						}.start();

						final OutputStream outStream = process.getOutputStream();
						try {
							// stdin gets one byte of total pages, then per page one byte of page
							// number and rasterHeight rows. Only the low 8 bits are sent, so 300
							// pages send 44.
							int totalPages = 0;
							for (int j = 0; j < numCopies; j++) {
								totalPages += pages.size();
							}
							outStream.write(new byte[] { (byte) (totalPages & 0xFF) });

							int pageNumber = 0;
							// Cancellation is checked before each page; on cancel the loops end,
							// stdin is closed normally, and finish reports CANCEL.
							for (int j = 0; j < numCopies && !printListener.needCancel(); j++) {
								for (int pageIndex = 0; pageIndex < pages.size() && !printListener.needCancel(); pageIndex++) {
									outStream.write(new byte[] { (byte) (pageNumber & 0xFF) });
									pageNumber++;
									printListener.preparePage(pageIndex);
									Page page = pages.elementAt(pageIndex);
									printListener.sendingPage(pageIndex, 0);
									int i = 0;
									// The last band is shorter: rasterHeight 3000 with bands of
									// 1024 gives 1024, 1024 and 952 rows.
									while (i < rasterHeight) {
										int rasterBandHeight = Math.min(bandHeight,
												rasterHeight - i);
										// Recycling before each getBitmap keeps at most one band
										// bitmap alive.
										if (theBitmap != null) {
											theBitmap.recycle();
											theBitmap = null;
											MemoryUtils.collectGarbage();
										}
										int bandTop = i + top;
										try {
											theBitmap = page.getBitmap(new Rect(left, bandTop, bandWidth + left, bandTop + rasterBandHeight));
										} catch (OutOfMemoryError e) {
											// retry the same band with half the height
											MemoryUtils.collectGarbage();
											// The same rows are retried at half height, with
											// bandBuffer shrunk to match; below 4 rows the job
											// fails with error_oom.
											bandHeight /= 2;
											if (bandHeight < 4) {
												throw new Exception(context.getString(ResourceIds.error_oom));
											}
											bandBuffer = new byte[lineBytes * bandHeight];
											continue;
										}

										theBitmap.copyPixelsToBuffer(ByteBuffer
												.wrap(bandBuffer));

										// The conversion runs in place: src steps 4 bytes and
										// skips linePadding at each row end, while dst restarts at
										// 0 per row, so dst never passes src and unread pixels
										// aren't overwritten.
										int bytesPerPixel = colorMode == 1 ? 1 : 3;
										int srcLineBytes = theBitmap.getWidth() * bytesPerPixel;
										int dstLineBytes = bytesPerPixel * bandWidth;
										int linePadding = theBitmap.getRowBytes() - theBitmap.getWidth() * 4;
										int src = 0;
										for (int row = 0; row < rasterBandHeight; row++) {
											// each line is converted from RGBA to RGB or gray in place
											int dst = 0;
											do {
												if (colorMode == 1) {
													// Weights sum to 1024 and >> 10 divides by 1024, so
													// white 255, 255, 255 stays 255 and pure red gives
													// 78030 >> 10 = 76.
													bandBuffer[dst] = (byte) ((bandBuffer[src] & 0xff) * 306
															+ (bandBuffer[src + 1] & 0xff) * 601
															+ (bandBuffer[src + 2] & 0xff) * 117 >> 10);
													dst++;
												} else {
													bandBuffer[dst] = bandBuffer[src];
													bandBuffer[dst + 1] = bandBuffer[src + 1];
													bandBuffer[dst + 2] = bandBuffer[src + 2];
													dst += 3;
												}
												src += 4;
											} while (dst < srcLineBytes);
											src += linePadding;
											// the rest of the line is filled with white
											for (; dst < dstLineBytes; dst++) {
												bandBuffer[dst] = -1;
											}
											outStream.write(bandBuffer, 0, dst);
											outStream.flush();
											// After each row the writer yields until the pump has
											// waited in read over 10 ms or has exited; a dead pump
											// with an error aborts the job.
											while (pumpThread.isAlive() && !pumpThread.isReadStalled()) {
												Thread.yield();
											}
											if (!pumpThread.isAlive()) {
												Exception pumpError = pumpThread.getError();
												if (pumpError != null) {
													throw pumpError;
												}
											}
										}
										i += rasterBandHeight;
										// Progress in percent, e.g. 2048 of 3000 rows gives 68.
										printListener.sendingPage(pageIndex, i * 100 / rasterHeight);
									}
									printedPages++;
									page.release();
								}
							}
							printListener.finishingPrintJob();
							
							// Closing stdin ends the process input; waiting for the process, then
							// joining the pump, ensures all stdout reached the transport before
							// the pump error is checked.
							outStream.close();
							
							process.waitFor();
							pumpThread.join();
							if (pumpThread.getError() != null) {
								throw pumpThread.getError();
							}
						} catch (Exception e) {
							// Cleanup closes stdin, kills the process, then closes the output and
							// transport, only printing their failures.
							try {
								outStream.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							process.destroy();
							try {
								out.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							try {
								transport.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							// With stderr text, an IO or broken-pipe failure that isn't the pump's
							// own error is rethrown with that text as message and the original as
							// cause.
							if (errString[0] != null && e != pumpThread.getError()
									&& (e instanceof IOException || "Broken pipe".equals(e.getMessage()))) {
								throw new Exception(errString[0], e);
							}
							throw e;
						}
						out.flush();

						try {
							// A transport error message turns the result into ERROR_TRANSPORT.
							String transportError = transport.getErrorMessage();
							if (transportError != null) {
								operationStage = OperationStage.PRINTING_ERROR;
								PrintResult.ERROR_TRANSPORT.setMessage(transportError);
								operationStage.setResult(PrintResult.ERROR_TRANSPORT);
							}
						} catch (Exception e) {
							if (e.getMessage() != null
									&& e.getMessage().indexOf("HTTP error 426") > 0
									&& transport instanceof HttpTransport2
									&& ((HttpTransport2) transport).isSecure() == false) {
								((HttpTransport2) transport).setSecure(true);
								// Retries after the finally block closes the transport.
								continue;
							} else if (e.getMessage() != null
									&& e.getMessage().indexOf("HTTP error 401") > 0) {
								operationStage = OperationStage.PRINTING_ERROR;
								PrintResult.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
								operationStage.setResult(PrintResult.ERROR_UNAUTHORIZED);
							} else {
								throw e;
							}
						} finally {
							try {
								transport.close();
							} catch (Exception e2) {
								operationStage = OperationStage.PRINTING_ERROR;
								PrintResult.ERROR_INTERNAL.setMessage(e2.getMessage());
								operationStage.setResult(PrintResult.ERROR_INTERNAL);
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				operationStage = OperationStage.PRINTING_ERROR;
				// Connection-failure texts map to the network-unreachable result; any other
				// exception is an internal error, with its message kept.
				String message = e.getMessage();
				PrintResult printResult = PrintResult.ERROR_INTERNAL;
				if (message != null && (message.contains("failed to connect")
						|| message.contains("Connection timed out") || message.contains("Host is down"))) {
					printResult = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				printResult.setMessage(message);
				operationStage.setResult(printResult);
				PrintersManager.reportError(e);
			} finally {
				// Frees the last band bitmap on every path.
				if (theBitmap != null) {
					theBitmap.recycle();
				}
			}
		} else {
			// Without printerKey nothing is sent; the result names the address.
			operationStage = OperationStage.PRINTING_ERROR;
			PrintResult printResult = PrintResult.ERROR_PRINTER_UNSUPPORTED;
			printResult.setMessage(address);
			operationStage.setResult(printResult);
		}
		// Cancellation overrides the stage; printedPages counts every page sent, across copies.
		printListener.finish(printListener.needCancel() ? OperationStage.CANCEL : operationStage,
				pages.size(), printedPages);
		return true;
	}

}

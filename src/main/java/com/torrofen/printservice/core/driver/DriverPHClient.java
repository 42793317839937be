/*
 * Builds printer options from the details XML of a PHClientTransport, then prints by rendering
 * pages to JPEG and uploading each one over HTTP. The constructor copies the capability attributes
 * into a map and fills the paper, printout mode, tray and duplex options, falling back to built-in
 * values where the XML gives none. print posts a job description from buildJobXml and reads a job
 * id from the reply. It then calls uploadPage for each page under that id. uploadPage renders a
 * page either as one JPEG or as a run of stripe JPEGs with a size trailer, and streams the result.
 * Rendering fills the first half of each page's progress and upload fills the second half.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.FileHelper;
import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printhandutils.httptransport.HttpTransport;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.PHClientTransport;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.Resources.Strings;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverPHClient extends DriverPH {
	
	/**
	 * Maps each attribute name of the capabilities element to its value, and stays empty when that
	 * element is absent; the constructor reads "color" and "duplex", and print reads "stripes".
	 */
	private Hashtable<String, String> capabilities;

	public DriverPHClient(String servicePrefix, String printerUrl, Transport transport, Context context) {
		super(servicePrefix, printerUrl, transport, context);
		
		// The transport must be a PHClientTransport, or this cast throws before any option is
		// built.
		Element details = XmlUtil.getChild(((PHClientTransport) transport).getDetails(), "details");
		capabilities = new Hashtable<String, String>();
		Element capabilitiesXml = XmlUtil.getChild(details, "capabilities");
		if (capabilitiesXml != null) {
			NamedNodeMap attributes = capabilitiesXml.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				capabilities.put(item.getNodeName(), item.getNodeValue());
			}
		}
		
		PrinterOption paperOption = new PrinterOption(context, "paper", Strings.parameter_paper, true);
		PrinterOption printoutModeOption = new PrinterOption(context, "printoutmode", Strings.parameter_printoutmode, false);
		PrinterOption trayOption = new PrinterOption(context, "tray", Strings.parameter_tray, false);
		PrinterOption duplexModeOption = new PrinterOption(context, "duplexmode", Strings.parameter_duplexmode, false);

		Element paperFormatsXML = XmlUtil.getChild(details, "paper-formats");
		if (paperFormatsXML != null) {
			String defaultPaper = paperFormatsXML.getAttribute("default");
			NodeList papers = paperFormatsXML.getElementsByTagName("paper");
			int papersCount = papers.getLength();
			// Elements named "paper-format" are used only when there are no "paper" elements at
			// all.
			if (papersCount == 0) {
				papers = paperFormatsXML.getElementsByTagName("paper-format");
				papersCount = papers.getLength();
			}
			for (int i = 0; i < papersCount; i++) {
				Paper paper = Paper.fromXml(context, (Element) papers.item(i));
				// Entries that Paper.fromXml returns as null are skipped; if several papers match
				// the default id, the last one wins.
				if (paper != null) {
					paperOption.addValue(paper);
					if (paper.getId().equals(defaultPaper)) {
						paperOption.setDefaultValue(paper);
						try {
							paperOption.setValue(paper, false);
						} catch (Exception e) {
							PrintersManager.reportError(e);
						}
					}
				}
			}
			// When no paper matched the "default" attribute, the first listed paper becomes both
			// default and current value.
			if (paperOption.getDefaultValue() == null && paperOption.getValuesList().size() > 0) {
				Paper paper = (Paper) paperOption.getValuesList().get(0);
				paperOption.setDefaultValue(paper);
				try {
					paperOption.setValue(paper, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		} 
		// The built-in list is used when the XML had no paper-formats element or every entry was
		// rejected; chooseDefaultPaper then picks between A4 and Letter.
		if (paperOption.getValuesList().size() == 0) {
			Paper paper = new Paper(context, "photo", Strings.paper_photo, 288, 432, new Rect(0, 0, 288, 432), "");
			paperOption.addValue(paper);
			paper = new Paper(context, "l", Strings.paper_l, 252, 360, new Rect(0, 0, 252, 360), "");
			paperOption.addValue(paper);
			Paper paperLetter = new Paper(context, "letter", Strings.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paperOption.addValue(paperLetter);
			Paper paperA4 = new Paper(context, "a4", Strings.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
			paperOption.addValue(paperA4);
			paper = new Paper(context, "legal", Strings.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), "");
			paperOption.addValue(paper);
			paper = new Paper(context, "a3", Strings.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), "");
			paperOption.addValue(paper);
			paper = new Paper(context, "ledger", Strings.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), "");
			paperOption.addValue(paper);
			paper = new Paper(context, "b4", Strings.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), "");
			paperOption.addValue(paper);
			Paper defaultPaper = chooseDefaultPaper(paperA4, paperLetter);
			paperOption.setDefaultValue(defaultPaper);
			try {
				paperOption.setValue(defaultPaper, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		paperOption.refresh();

		Element binsXML = XmlUtil.getChild(details, "bins");
		if (binsXML != null) {
			String defaultBin = binsXML.getAttribute("default");
			NodeList bins = binsXML.getElementsByTagName("bin");
			int binsCount = bins.getLength();
			for (int i = 0; i < binsCount; i++) {
				Tray tray = Tray.fromXml(context, (Element) bins.item(i));
				trayOption.addValue(tray);
				if (tray.getId().equals(defaultBin)) {
					trayOption.setDefaultValue(tray);
				}
			}
			trayOption.refresh();
		} 
		// A single tray with an empty id stands in when there are no bins; buildJobXml then leaves
		// out the "bin" element.
		if (trayOption.getValuesList().size() == 0) {
			Tray tray = new Tray(context, "", Strings.tray_default, "");
			trayOption.addValue(tray);
		}
		// If no bin id matched the default attribute, the first tray becomes the default.
		if (trayOption.getDefaultValue() == null && trayOption.getValuesList().size() > 0) {
			trayOption.setDefaultValue((ParameterValue) trayOption.getValuesList().get(0));
		}
		
		// Mode "0" is always present and is the default; its resolution "200" is parsed in print
		// as 200 by 200.
		PrintoutMode printoutMode = new PrintoutMode(context, "0", Strings.printoutmode_default, "200", "");
		printoutModeOption.addValue(printoutMode);
		printoutModeOption.setDefaultValue(printoutMode);
		// Grayscale and color modes are offered only when the color capability is exactly "1".
		if ("1".equals(capabilities.get("color"))) {
			printoutMode = new PrintoutMode(context, "1", Strings.printoutmode_grayscale, "200", "");
			printoutModeOption.addValue(printoutMode);
			printoutMode = new PrintoutMode(context, "2", Strings.printoutmode_color, "200", "");
			printoutModeOption.addValue(printoutMode);
		}

		// Duplex "1" is offered only when the capability is "1", while "0" (off) is always present
		// and is the default.
		if ("1".equals(capabilities.get("duplex"))) {
			duplexModeOption.addValue(new DuplexMode(context, "1", Strings.duplexmode_on, false, ""));
		}
		DuplexMode duplexMode = new DuplexMode(context, "0", Strings.duplexmode_off, false, "");
		duplexModeOption.addValue(duplexMode);
		duplexModeOption.setDefaultValue(duplexMode);
		
		addOption(paperOption);
		addOption(printoutModeOption);
		addOption(trayOption);
		addOption(duplexModeOption);
	}

	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob job) {
		
		// Nothing is started when the base class rejects the job.
		if (!super.print(pages, copies, job)) return false;
		
		Result result = Result.OK;
		int pagePrinted = 0;
		
		job.start();
		job.prepare();
		
		boolean sprites;
		
		// The stripes flag must be the string "true", unlike color and duplex, which are compared
		// with "1".
		if (capabilities != null && "true".equals(capabilities.get("stripes"))) {
			sprites = true;
		} else {
			sprites = false;
		}
		
		Paper paper = null;
		PrintoutMode printoutMode = null;
		DuplexMode duplexMode = null;
		Tray tray = null;
		
		Bitmap bookmap = null;
		Bitmap bookmap2 = null;
		HttpTransport transport = null;
		
		String message = null;

		try {
			paper = (Paper) getOptions().getPaperOption().getValue();
			printoutMode = (PrintoutMode) getOptions().getOption("printoutmode").getValue();
			tray = (Tray) getOptions().getOption("tray").getValue();
			duplexMode = (DuplexMode) getOptions().getOption("duplexmode").getValue();
			int x = -1;
			int y = -1;
			// The resolution is "X" or "XxY": "300x600" gives x=300 and y=600, while "200" gives
			// x=y=200; a non-numeric part throws and ends up as the error message.
			int x1 = printoutMode.resolution.indexOf("x");
			if (x1 >= 0) {
				x = Integer.parseInt(printoutMode.resolution.substring(0, x1));
			} else {
				x = Integer.parseInt(printoutMode.resolution);
			}
			if (x1 < 0) {
				y = x;
			} else {
				y = Integer.parseInt(printoutMode.resolution.substring(x1 + 1));
			}
			int[] sizes = null;
			// Whole-page mode needs two bitmaps, one for the full page and one for scratch strips,
			// while stripe mode needs only one.
			if (!sprites) {
				Pair<int[], Bitmap[]> bitmaps = createPageBitmaps(x, y);
				bookmap = bitmaps.second[0];
				bookmap2 = bitmaps.second[1];
				sizes = bitmaps.first;
			} else {
				Pair<int[], Bitmap> bitmaps = createStripeBitmap(x, y);
				bookmap = bitmaps.second;
				sizes = bitmaps.first;
			}
			// Slice height, offsets and total size are read from fixed slots of the sizes array
			// returned by the bitmap helpers.
			int hSlice = sizes[0];
			int xOffset = sizes[1];
			int yOffset = sizes[3];
			int wTotal = sizes[5];
			int hTotal = sizes[6];

			// A null bitmap is reported as out of memory and no job is sent to the printer.
			if (bookmap == null) {
				message = context.getString(Strings.error_oom);
			} else {
				transport = ((PHClientTransport) printerTransport).createJobTransport();
				// The job description must be accepted before any page goes out, because its reply
				// carries the job id; a failed response throws with "HTTP error" in the message.
				XmlUtil.write(buildJobXml(paper, tray, printoutMode, duplexMode, sprites, copies), transport.getOutputStream());
				transport.send();
				int httpResponce = transport.getResponseCode();
				if (!transport.isSuccessful()) {
					String httpResponceText = transport.getResponseMessage();
					throw new Exception("HTTP error " + httpResponce + (httpResponceText == null ? "" : ": " + httpResponceText));
				}
				Document docResponce = XmlUtil.parse(transport.getInputStream());
				if (transport != null) {
					transport.close();
				}
				
				Element jobElement = XmlUtil.getChild(docResponce.getDocumentElement(), "job");
				final String jobId = jobElement.getAttribute("id");
				
				for (int i = 0; i < pages.size(); i++) {
					// Cancellation is checked before each page, so later pages are not sent.
					if (job.isCancelled()) break;
					
					Page page = pages.elementAt(i);
					
					job.setProgress(i, 0);
					
					uploadPage(page, job, bookmap, bookmap2, sprites, hSlice, hTotal, wTotal, xOffset, yOffset, transport, jobId, i, pages.size());
					// Counts only pages whose upload returned normally; the first exception leaves
					// the loop and skips finishSending.
					pagePrinted ++;
				}
				job.finishSending();
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = e.getMessage();
			PrintersManager.reportError(e);
		} finally {
			
			// Runs on success, error and cancellation, so the bitmaps and both transports are
			// released in every case.
			if (bookmap != null) {
				bookmap.recycle();
			}
			if (bookmap2 != null) {
				bookmap2.recycle();
			}
			try {
				printerTransport.disconnect();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
			if (transport != null) {
				transport.close();
			}
		}

		// Errors whose text mentions a refused or timed-out connection or a down host are reported
		// as the printer being unreachable; all others are internal errors.
		if (message != null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_INTERNAL;
			if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(message);
			result.setType(type);
		} 

		// Cancellation overrides any error result and reports zero printed pages.
		if (job.isCancelled()) {
			result = Result.CANCEL;
			pagePrinted = 0;
		}

		job.finish(result, pages.size(), pagePrinted);

		// Returns true once the job has started; success or failure is passed on through
		// job.finish.
		return true;
	}
	
	/**
	 * Builds a "data" root holding one "job" element, whose children the printer reads as the job
	 * settings.
	 */
	private Document buildJobXml(Paper p, Tray t, PrintoutMode pm, DuplexMode dm, boolean sprite, int copies) throws Exception {
		Document doc = XmlUtil.newDocument();
		Element rootElement = doc.createElement("data");
		doc.appendChild(rootElement);
		rootElement.setAttribute("xmlns", "");
		Element job = XmlUtil.addChild(rootElement, "job");
		XmlUtil.addTextChild(job, "document", "Printed from Android Device");
		// The printer name is the part of the transport address before "@"; an address without "@"
		// makes substring throw, and print reports that as an error.
		XmlUtil.addTextChild(job, "printer", printerTransport.getAddress().substring(0, printerTransport.getAddress().indexOf("@")));
		String format = p.getId();
		// An empty paper id is sent as "0".
		if ("".equals(format)) format = "0";
		XmlUtil.addTextChild(job, "paper-format", format);
		XmlUtil.addTextChild(job, "paper-orientation", "1");
		// Explicit width and height are added only when the paper's drv_params parses as true,
		// case-insensitively.
		if (Boolean.parseBoolean(p.drv_params)) {
			XmlUtil.addTextChild(job, "width", String.valueOf(p.width));
			XmlUtil.addTextChild(job, "height", String.valueOf(p.height));
		}
		// Empty ids are left out, as with the fallback tray; the same holds for color and duplex
		// below.
		if (!"".equals(t.getId())) XmlUtil.addTextChild(job, "bin", t.getId());
		if (sprite) XmlUtil.addTextChild(job, "stripes", "1");
		XmlUtil.addTextChild(job, "transport", "jpg");
		XmlUtil.addTextChild(job, "pack", "0");
		XmlUtil.addTextChild(job, "encrypt", "0");
		XmlUtil.addTextChild(job, "copies", String.valueOf(copies));
		if (!"".equals(pm.getId())) XmlUtil.addTextChild(job, "color", pm.getId());
		if (!"".equals(dm.getId())) XmlUtil.addTextChild(job, "duplex", dm.getId());
		
		return doc;
	}

	/**
	 * Renders one page into a temp file and uploads it, retrying failed attempts; hSlice is a
	 * local copy, so a smaller slice found after running out of memory carries over to later
	 * attempts.
	 */
	private void uploadPage(Page page, PrintJob job, Bitmap bookmap, Bitmap bookmap2, boolean sprites, int hSlice, int hTotal, int wTotal, int xOffset, int yOffset, final HttpTransport transport2, String jobId, int index, int total) throws Exception {
		
		boolean doneSuccessfully = false;
		int attempt = 0;
	
		HttpTransport transport = transport2;
		Bitmap bookmapCopy = bookmap;
		Bitmap bookTemp = bookmap2;
	
		while (!doneSuccessfully && !job.isCancelled()) {
			try {
				File cacheDir = FileHelper.getTempDir(context, true, false);
				// The same file name is reused on every attempt and deleted in the inner finally.
				final File tmp = new File(cacheDir, "printservice.tmp");
	
				try {
					final FileOutputStream fos = new FileOutputStream(tmp);
					final CountingOutputStream jos = new CountingOutputStream(fos);
					int interval = 0;
					if (sprites) {
						Vector<Integer> positions = new Vector<Integer>();
						int yPos = 0;
						// Each stripe covers up to hSlice rows: with hTotal=1000 and hSlice=300,
						// the stripes span 0-300, 300-600, 600-900 and 900-1000, and four sizes
						// are recorded.
						while (yPos < hTotal) {
							int yMax = yPos + hSlice;
							if (yMax > hTotal) yMax = hTotal;
	
							// The previous stripe is recycled before the next is rendered, and on
							// the first pass this is the bitmap passed in.
							if (bookmapCopy != null) {
								bookmapCopy.recycle();
								bookmapCopy = null;
								MemoryUtil.freeMemory();
							}
							try {
								bookmapCopy = page.getBitmap(new Rect(xOffset, yPos + yOffset, wTotal + xOffset, yMax + yOffset));
							} catch (OutOfMemoryError e) {
								MemoryUtil.freeMemory();
								hSlice /= 2;
								if (hSlice < 4) throw new Exception(context.getString(Strings.error_oom));
								continue;
							}
							jos.count = 0;
							bookmapCopy.compress(Bitmap.CompressFormat.JPEG, 95, jos);
							positions.add(jos.count);
							yPos = yMax;
	
							// Rendering maps to 0-50 percent: yPos 600 of 1000 gives 30.
							int progress = yPos * 50 / hTotal;
							if (interval != progress) {
								interval = progress;
								job.setProgress(index, interval);
							}
						}
						// Trailer: the byte size of every stripe, then the stripe count, all little-endian
						int positionsSize = positions.size();
						for (int i = 0; i < positionsSize; i++) {
							int pos = positions.get(i);
							// A stripe of 70000 bytes, 0x11170, is written as 0x70, 0x11, 0x01,
							// 0x00.
							jos.write(pos & 0xFF);
							jos.write((pos >> 8) & 0xFF);
							jos.write((pos >> 16) & 0xFF);
							jos.write((pos >> 24) & 0xFF);
						}
						jos.write(positionsSize & 0xFF);
						jos.write((positionsSize >> 8) & 0xFF);
						jos.write((positionsSize >> 16) & 0xFF);
						jos.write((positionsSize >> 24) & 0xFF);
					} else {
						// Whole-page mode draws each strip into the full-page bitmap at its own
						// row and compresses the finished page once.
						Canvas bookCanvas = new Canvas(bookmapCopy);
						Paint bookPaint = new Paint();
						bookPaint.setFilterBitmap(true);
						bookPaint.setDither(false);
						Rect drawRect;
						int yPos = 0;
						while (yPos < hTotal) {
							int hStripe = hTotal - yPos;
							if (hStripe > hSlice) {
								hStripe = hSlice;
							}
							int vYFinish = yPos + hStripe;
							// The scratch strip from the previous step is released first to free
							// memory for the next one.
							if (bookTemp != null) {
								bookTemp.recycle();
								bookTemp = null;
								MemoryUtil.freeMemory();
							}

							try {
								bookTemp = page.getBitmap(new Rect(xOffset, yPos + yOffset, wTotal + xOffset, vYFinish + yOffset));
							} catch (OutOfMemoryError e) {
								MemoryUtil.freeMemory();
								hSlice /= 2;
								if (hSlice < 4) throw new Exception(context.getString(Strings.error_oom));
								continue;
							}

							// Strips are placed at their page row without the offsets, so the page
							// bitmap starts at the offset origin.
							drawRect = new Rect(0, yPos, wTotal, vYFinish);
							bookCanvas.drawBitmap(bookTemp, null, drawRect, bookPaint);
							yPos = vYFinish;
							int progress = 50 * yPos / hTotal;
							if (interval != progress) {
								interval = progress;
								job.setProgress(index, interval);
							}
						}
						bookmapCopy.compress(Bitmap.CompressFormat.JPEG, 95, jos);
					}
					jos.close();
					long length = tmp.length();
					transport = ((PHClientTransport) printerTransport).createPageTransport(jobId, index, total);

					// The content length is set from the temp file size before any bytes are
					// written.
					transport.setContentLength((int) length);

					final FileInputStream fis = new FileInputStream(tmp);
					OutputStream os = printerTransport.getOutputStream(false);
					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					int written = 0;
					int interval2 = 50;
					while ((len = fis.read(buffer)) != -1) {
						os.write(buffer, 0, len);
						written += len;
						// Upload maps to 50-100 percent: 4096 of 8192 bytes written gives 75.
						int progress2 = 50 + (int)(50 * written / tmp.length());
						if (interval2 != progress2) {
							interval2 = progress2;
							job.setProgress(index, interval2);
						}
					}
					fis.close();
					
					Thread.sleep(800);
					
				} finally {
					// The temp file is deleted whether or not rendering and writing succeeded, and
					// before the response is read.
					tmp.delete();
				}
				
				// A failed response throws with "HTTP" in the message, so the catch below rethrows
				// it without another attempt.
				transport.send();
				int responseCode = transport.getResponseCode();
				if (!transport.isSuccessful()) {
					String httpResponceText = transport.getResponseMessage();
					throw new Exception("HTTP error " + responseCode + (httpResponceText == null ? "" : ": " + httpResponceText));
				}
				job.setProgress(index, 100);
				doneSuccessfully = true;

			} catch (Exception e) {
				e.printStackTrace();
				String message = e.getMessage();
				// HTTP errors are final; anything else is retried up to three times
				if (message != null && message.contains("HTTP")) {
					throw e;
				} else {
					// Allows the first try plus three retries, waiting 1, 2 and 3 seconds before
					// them; the fourth failure is rethrown to print.
					if (attempt >= 3) {
						throw e;
					}
					attempt ++;
					Thread.sleep(attempt * 1000);
				}
			}
		}
	}

}

/*
 * Sets up a network printer driver from the details XML of its HTTP transport and runs print jobs
 * through a SOAP service. The constructor reads the capability attributes and the paper and bin
 * lists, falling back to built-in lists, and registers paper, tray, printout-mode and duplex
 * parameters. checkLicense registers the job with "PrePostJob2", renders pages to JPEG data (one
 * image per page, or a series of stripes with a length trailer), uploads each page through the
 * transport with retries, and closes the job with "UpdateJob". The capabilities table from the
 * constructor decides stripes mode and which modes are offered, and passCode carries a value from
 * the job response into the result.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.common.StorageUtils;
import app.common.XmlParser;
import app.common.net.HttpRequest;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.printerparameters.TrayBin;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.discover.BusinessPrinterSearch;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.SoapClient;
import com.torrofen.printservice.util.SoapRequest;

/**
 * The constructor casts the transport to HttpTransport, so any other Transport type fails with
 * ClassCastException.
 */
public class XmlPrintDriver extends BitmapDriver {

	/**
	 * The same object as the inherited transport, typed as HttpTransport for the details XML, the
	 * token and page uploads.
	 */
	private HttpTransport transport2;
	
	protected SoapClient client;

	/**
	 * Taken from the job response's pass-code element in checkLicense, then reported as the OK
	 * result's message and reset to null.
	 */
	private String passCode;

	/**
	 * Maps each attribute of the "capabilities" element to its value, and stays empty if that
	 * element is absent; "color" and "duplex" are compared with "1", "stripes" with "true".
	 */
	private Hashtable<String, String> capabilities;

	public XmlPrintDriver(String name, String details, Transport transport,	Context context) {
		super(name, details, transport, context);
		
		ListParameter paperParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		ListParameter printoutmodeParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		ListParameter trayParameter = new ListParameter(context, "tray", ResourceIds.parameter_tray, false);
		ListParameter duplexParameter = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);
		transport2 = (HttpTransport) transport;
		Element root = XmlParser.getChild(transport2.getDetailsXml(), "details");

		client = new SoapClient(
				BusinessPrinterSearch.serviceUrl, 
				"PS4Android 10.6.7");
		
		capabilities = new Hashtable<String, String>();
		Element element;
		
		element = XmlParser.getChild(root, "capabilities");
		if (element != null) {
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				capabilities.put(item.getNodeName(), item.getNodeValue());
			}
		}

		ParameterValue value;
		// When the element is present, each accepted entry becomes a paper choice, and the entry
		// whose id equals the "default" attribute is selected.
		Element pape = XmlParser.getChild(root, "paper-formats");
		if (pape != null) {
			String defaultValue = pape.getAttribute("default");
			NodeList papers = pape.getElementsByTagName("paper");
			int papersCount = papers.getLength();
			// Falls back to "paper-format" tags only when no "paper" tags exist, so the two tag
			// names are never mixed.
			if (papersCount == 0) {
				papers = pape.getElementsByTagName("paper-format");
				papersCount = papers.getLength();
			}
			for (int i = 0; i < papersCount; i++) {
				value = PaperSizeParameter.fromXml(context, (Element) papers.item(i));
				// Entries that fromXml rejects (null) are skipped. If several ids match the
				// default, the last match stays selected.
				if (value != null) {
					paperParameter.addValue(value);
					if (value.getId().equals(defaultValue)) {
						paperParameter.selectValue(value);
						try {
							paperParameter.setValue(value, false);
						} catch (Exception e) {
							PrintersManager.reportError(e);
						}
					}
				}
			}
			// No entry matched the default, so the first accepted entry is selected instead.
			if (paperParameter.getSelectedValue() == null && paperParameter.getValuesList().size() > 0) {
				value = (PaperSizeParameter) paperParameter.getValuesList().get(0);
				paperParameter.selectValue(value);
				try {
					paperParameter.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		// Runs when the paper element is absent or none of its entries were accepted. Sizes are in
		// points, e.g. letter is 8.5 x 11 in at 72 per inch, giving 612 x 792, with a printable
		// Rect covering the whole sheet.
		if (paperParameter.getValuesList().size() == 0) {
			paperParameter.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "l", ResourceIds.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
			ParameterValue value2 = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paperParameter.addValue(value2);
			paperParameter.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "a3", ResourceIds.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "ledger", ResourceIds.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "b4", ResourceIds.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));

			// Letter is the default selection for the built-in list.
			paperParameter.selectValue(value2);
			try {
				paperParameter.setValue(value2, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		// Sorting happens after selection, which holds the value object and not a list position.
		paperParameter.sortValues();
		applyParameters(paperParameter);

		Element bins = XmlParser.getChild(root, "bins");
		if (bins != null) {
			String defaultValue = bins.getAttribute("default");
			NodeList binList = bins.getElementsByTagName("bin");
			int binsCount = binList.getLength();
			for (int i = 0; i < binsCount; i++) {
				value = TrayBin.fromXml(context, (Element) binList.item(i));
				trayParameter.addValue(value);
				if (value.getId().equals(defaultValue)) {
					trayParameter.selectValue(value);
				}
			}
			trayParameter.sortValues();
		}
		// An empty tray id means no "bin" element is sent in the job request.
		if (trayParameter.getValuesList().size() == 0) {
			trayParameter.addValue(new TrayBin(context, "", ResourceIds.tray_default, ""));
		}
		if ((trayParameter.getSelectedValue() == null) && (trayParameter.getValuesList().size() > 0)) {
			trayParameter.selectValue(trayParameter.getValuesList().get(0));
		}
		applyParameters(trayParameter);

		// The "0" mode is always present and selected. checkLicense parses this value's
		// displayName as a width, or as "WxH", for the render buffers.
		PrintoutModeParameter printoutmode = new PrintoutModeParameter(context, "0", ResourceIds.printoutmode_default, "200", "");
		printoutmodeParameter.addValue(printoutmode);
		printoutmodeParameter.selectValue(printoutmode);

		// Grayscale "1" and color "2" are offered only when the color capability is "1". The
		// selected id is sent as the job's "color" element.
		if ("1".equals(capabilities.get("color"))) {
			printoutmodeParameter.addValue(new PrintoutModeParameter(context, "1", ResourceIds.printoutmode_grayscale, "200", ""));
			printoutmodeParameter.addValue(new PrintoutModeParameter(context, "2", ResourceIds.printoutmode_color, "200", ""));
		}
		applyParameters(printoutmodeParameter);

		// "On" is offered only with the duplex capability. "Off" (id "0") is always added last and
		// selected.
		if ("1".equals(capabilities.get("duplex"))) {
			duplexParameter.addValue(new DuplexParameter(context, "1", ResourceIds.duplexmode_on, false, ""));
		}
		DuplexParameter duplexMode = new DuplexParameter(context, "0", ResourceIds.duplexmode_off, false, "");
		duplexParameter.addValue(duplexMode);
		duplexParameter.selectValue(duplexMode);
		applyParameters(duplexParameter);
	}

	/**
	 * Carries out the whole print job and always returns true. Success, error or cancel goes to
	 * the listener through finish, with the number of pages sent.
	 */
	@Override
	public boolean checkLicense(Vector<Page> pages, int copiesCount, PrintListener listener) {
		OperationStage state = OperationStage.OK;
		listener.start();
		listener.startingPrintJob();
		int sentPages = 0;
		// Stripes mode applies only when the capabilities table has "stripes" set to "true".
		boolean useStripes = (capabilities != null && "true".equals(capabilities.get("stripes")));
		String error = null;
		Bitmap bitmap1 = null;
		Bitmap bitmap = null;
		try {
			PrintoutModeParameter printoutModeValue = (PrintoutModeParameter) getParameters().getParameter("printoutmode").getValue();
			String widthStr;
			String heightStr;
			// For example "300x600" gives w = 300 and h = 600, and "200" gives w = h = 200. A
			// non-numeric part throws NumberFormatException, which the outer catch turns into the
			// error message.
			int ind = printoutModeValue.displayName.indexOf("x");
			if (ind >= 0) {
				widthStr = printoutModeValue.displayName.substring(0, ind);
			} else {
				widthStr = printoutModeValue.displayName;
			}
			int w = Integer.parseInt(widthStr);
			int h;
			if (ind < 0) {
				h = w;
			} else {
				heightStr = printoutModeValue.displayName.substring(ind + 1);
				h = Integer.parseInt(heightStr);
			}
			byte[] buffer = new byte[16 * 1024];
			int[] sizes;
			// Without stripes there are two bitmaps: bitmap1 is the full-page target and bitmap
			// holds one rendered strip. With stripes a single bitmap holds one strip at a time.
			if (!useStripes) {
				Pair<int[], Bitmap[]> pair = createImageBuffers(w, h);
				bitmap1 = pair.second[0];
				bitmap = pair.second[1];
				sizes = pair.first;
			} else {
				Pair<int[], Bitmap> pair = createBitmapBuffer(w, h);
				bitmap1 = pair.second;
				bitmap = null;
				sizes = pair.first;
			}

			// Only these entries of sizes are read: 0 strip height, 1 and 3 the x and y offsets
			// into the page, 5 and 6 the image width and height.
			int stripHeight = sizes[0];
			int imgOffsetX = sizes[1];
			int imgOffsetY = sizes[3];
			int imageWidth = sizes[5];
			int imageHeight = sizes[6];

			// A null target bitmap means the buffers could not be allocated, reported as out of
			// memory.
			if (bitmap1 == null) {
				error = context.getString(ResourceIds.error_oom);
			} else {
				SoapRequest jobRequest = new SoapRequest("PrePostJob2", "Param", "data");
				Element data = jobRequest.getBody();
				XmlParser.addTextChild(data, "token", transport2.getToken());
					
				Element job = XmlParser.addChild(data, "job");
				XmlParser.addTextChild(job, "printer", transport.getPrinterId());
				PaperSizeParameter paper = (PaperSizeParameter) getParameters().getPaperParameter().getValue();
				String paperSize = paper.getId();
				// An empty paper id is sent as "0".
				if ("".equals(paperSize)) {
					paperSize = "0";
				}
				XmlParser.addTextChild(job, "paper-format", paperSize);
				XmlParser.addTextChild(job, "paper-orientation", "1");
				
				// Explicit width and height are sent only when the paper's params string parses as
				// true; the built-in sizes use "", so they send none.
				boolean modify = Boolean.parseBoolean(paper.params);
				if (modify) {
					XmlParser.addTextChild(job, "width", String.valueOf(paper.width));
					XmlParser.addTextChild(job, "height", String.valueOf(paper.height));
				}
				ParameterValue tray = (TrayBin) getParameters().getParameter("tray").getValue();
				if (!"".equals(tray.getId())) {
					XmlParser.addTextChild(job, "bin", tray.getId());
				}
				if (useStripes) {
					XmlParser.addTextChild(job, "stripes", "1");
				}
				XmlParser.addTextChild(job, "transport", "jpg");
				XmlParser.addTextChild(job, "pack", "0");
				XmlParser.addTextChild(job, "encrypt-method", "0");
				XmlParser.addTextChild(job, "copies", String.valueOf(copiesCount));
				if (!"".equals(printoutModeValue.getId())) {
					XmlParser.addTextChild(job, "color", printoutModeValue.getId());
				}
				ParameterValue duplex = (DuplexParameter) getParameters().getParameter("duplexmode").getValue();
				if (!"".equals(duplex.getId())) {
					XmlParser.addTextChild(job, "duplex", duplex.getId());
				}
				XmlParser.addTextChild(job, "document", "Printed from Android Device");
				Element response = client.send(jobRequest).getBody();
				// The job counts as registered only if the response's success attribute is exactly
				// "true"; otherwise its message child becomes the error.
				if (!"true".equals(response.getAttribute("success"))) {
					error =  "Error: " + XmlParser.getChildText(response, "message");
				} else {
					error = null;
				}
				if (error == null) {
					// jobId and postAddress from this response are used by every page upload and
					// by the final UpdateJob.
					String jobId = XmlParser.getChild(response, "job").getAttribute("id"); 
					String postAddress = XmlParser.getChildText(response, "post-address");
					if (XmlParser.getChild(response, "job").getElementsByTagName("pass-code").item(0) != null) {
						passCode = XmlParser.getChild(response, "job").getElementsByTagName("pass-code").item(0).getTextContent();
					}
					if (error == null) {
						int uploadedPages = 0;
						for (int i = 0; i < pages.size() && !listener.needCancel(); i++) {
							Page page = pages.elementAt(i);
							listener.sendingPage(i, 0);
							// The retry count is per page and starts again at zero for the next
							// page.
							int retry = 0;
							// Leaves through break after a successful upload, through a rethrown
							// exception, or on cancel.
							while (!listener.needCancel()) {
								HttpRequest request = null;
								try {
									Vector<Integer> stripSizes = new Vector<Integer>();
									// t collects the page's upload body, and temp holds each JPEG
									// before it is copied into t. Both names are fixed and reused
									// for every page.
									File t = new File(StorageUtils.getCacheDir(context, false), "printservice.tmp");
									File temp = new File(StorageUtils.getCacheDir(context, false), "printservice.tmp2");
									CountingOutputStream pos = new CountingOutputStream(new FileOutputStream(t));
									if (!useStripes) {
										// the whole page is drawn into one bitmap and sent as a single JPEG
										Canvas stripCanvas = new Canvas(bitmap1);
										Paint pp = new Paint();
										pp.setFilterBitmap(true);
										pp.setDither(false);
										int previousProgress = 0;
										// Strips are at most stripHeight rows, e.g. imageHeight
										// 1000 with stripHeight 300 renders 300, 300, 300 and 100.
										for (int imgI = 0; imgI < imageHeight; ) {
											int hh = imageHeight - imgI;
											if (hh > stripHeight) {
												hh = stripHeight;
											}
											if (bitmap != null) {
												bitmap.recycle();
												bitmap = null;
												PrinterStorage.collectGarbage();
											}
											int next;
											try {
												bitmap = page.getBitmap(new Rect(imgOffsetX, imgI + imgOffsetY, imageWidth + imgOffsetX, imgI + imgOffsetY + hh));
												next = hh + imgI;
											} catch (OutOfMemoryError e) {
												PrinterStorage.collectGarbage();
												stripHeight /= 2;
												if (stripHeight < 4) {
													throw new Exception(context.getString(ResourceIds.error_oom));
												}
												continue;
											}
											// The strip is scaled into rows imgI to next of the
											// full-page bitmap, with bitmap filtering on.
											stripCanvas.drawBitmap(bitmap, null, new Rect(0, imgI, imageWidth, next), pp);
											// Rendering counts 0 to 50 and the JPEG copy 50 to
											// 100; both are halved for the listener, so this phase
											// reports 0 to 50.
											int progress = next * 50 / imageHeight; 
											if (previousProgress != progress) {
												listener.sendingPage(i, progress / 2);
												previousProgress = progress;
											}
											imgI = next;
										}
										OutputStream fos = new FileOutputStream(temp);
										bitmap1.compress(Bitmap.CompressFormat.JPEG, 95, fos);
										fos.close();
										FileInputStream fis = new FileInputStream(temp);
										int n;
										int uploadLength = 0;
										previousProgress = 50;
										while ((n = fis.read(buffer)) != -1) {
											pos.write(buffer, 0, n);
											uploadLength += n;
											int progress = (int) (uploadLength * 50 / temp.length()) + 50; 
											if (previousProgress != progress) {
												listener.sendingPage(i, progress / 2);
												previousProgress = progress;
											}
										}
										fis.close();
									} else {
										// every stripe is sent as a separate JPEG
										int previousProgress = 0;
										for (int imgI = 0; imgI < imageHeight; ) {
											int hh = imageHeight - imgI;
											if (hh > stripHeight) {
												hh = stripHeight;
											}
											// Each stripe replaces the previous one, so on the
											// first pass the buffer from createBitmapBuffer is
											// recycled before any page data is drawn.
											if (bitmap1 != null) {
												bitmap1.recycle();
												bitmap1 = null;
												PrinterStorage.collectGarbage();
											}
											try {
												bitmap1 = page.getBitmap(new Rect(imgOffsetX, imgI + imgOffsetY, imageWidth + imgOffsetX, imgI + imgOffsetY + hh));
												imgI += hh;
											} catch (OutOfMemoryError e) {
												PrinterStorage.collectGarbage();
												stripHeight /= 2;
												if (stripHeight < 4) {
													throw new Exception(context.getString(ResourceIds.error_oom));
												}
												continue;
											}
											// Resetting the counter makes pos.count the length of
											// this stripe's JPEG alone.
											pos.count = 0;
											OutputStream fos = new FileOutputStream(temp);
											bitmap1.compress(Bitmap.CompressFormat.JPEG, 95, fos);
											fos.close();
											FileInputStream fis = new FileInputStream(temp);
											int n;
											while ((n = fis.read(buffer)) != -1) {
												pos.write(buffer, 0, n);
											}
											fis.close();
											stripSizes.add(Integer.valueOf(pos.count));
											// Stripe rendering reports 0 to 50 to the listener,
											// based on rows done.
											int progress = imgI * 100 / imageHeight; 
											if (previousProgress != progress) {
												listener.sendingPage(i, progress / 2);
												previousProgress = progress;
											}
										}
										// trailer: length of every stripe, then the stripe count, little-endian
										int size = stripSizes.size();
										for (int ii = 0; ii < size; ii++) {
											int length = stripSizes.get(ii);
											pos.write(length & 0xff);
											pos.write((length >> 8) & 0xff);
											pos.write((length >> 16) & 0xff);
											pos.write((length >> 24) & 0xff);
										}
										pos.write(size & 0xff);
										pos.write((size >> 8) & 0xff);
										pos.write((size >> 16) & 0xff);
										pos.write((size >> 24) & 0xff);
									}
									// t is closed before its length is read, so the upload size
									// includes the whole body.
									pos.close();
									request =  ((HttpTransport) transport).startPageUpload(jobId, uploadedPages, pages.size(), postAddress, (int) t.length());
									FileInputStream fis = new FileInputStream(t);
									OutputStream os = transport.getOutputStream(false);
									byte[] uploadBuffer = new byte[4096];
									int n;
									int uploadLength = 0;
									int previousProgress = 50;
									while ((n = fis.read(uploadBuffer)) != -1) {
										os.write(uploadBuffer, 0, n);
										uploadLength += n;
										// The upload maps to 50 to 100 here and then to 75 to 100
										// for the listener.
										int progress = (int) (uploadLength * 50 / t.length()) + 50;
										if (previousProgress != progress) {
											listener.sendingPage(i, progress / 2 + 50);
											previousProgress = progress;
										}
									}
									fis.close();
									Thread.sleep(800L);
									temp.delete();
									t.delete();
									// A non-success status throws a message containing "HTTP",
									// which the catch below rethrows without retrying.
									request.complete();
									int status = request.getResponseCode();
									if (!request.isSuccessful()) {
										String statusText = request.getResponseMessage();
										throw new Exception("HTTP error " + status + ((statusText != null) ? ": " + statusText : ""));
									}
									uploadedPages++;
									listener.sendingPage(i, 100);
									sentPages++;
									page.release();
									break;
								} catch (Exception e) {
									e.printStackTrace();
									String msg = e.getMessage();
									// Network and file errors are retried with waits of 1, 2 and 3
									// seconds, so a page gets at most four attempts. The && binds
									// first, so an HTTP message ends the job at once whatever the
									// count.
									if (msg != null && msg.indexOf("HTTP") >= 0 || retry >= 3) {
										throw e;
									}
									retry++;
									Thread.sleep(retry * 1000);
								} finally {
									if (request != null) {
										request.disconnect();
									}
								}
							}
						}
						// Marks the job with status "1" and the page count. Runs when the loop
						// ends, including after a cancel.
						SoapRequest updateRequest = new SoapRequest("UpdateJob", "Param", "data");
						Element updateData = updateRequest.getBody();
						updateData.setAttribute("echo", "none");
						XmlParser.addTextChild(updateData, "token", transport2.getToken());
						Element updateJob = XmlParser.addChild(updateData, "job");
						updateJob.setAttribute("id", jobId);
						updateJob.setAttribute("new-status", "1");
						updateJob.setAttribute("pages", String.valueOf(pages.size()));
						Element updateResponse = client.send(updateRequest).getBody();
						if (!"true".equals(updateResponse.getAttribute("success"))) {
							error = "Error: " + XmlParser.getChildText(updateResponse, "message");
						}
						listener.finishingPrintJob();
					}
				}
			}
		
		} catch (Exception e) {
			// Any failure, including a rethrown upload error, ends the job and becomes the error
			// message.
			e.printStackTrace();
			error = e.getMessage();
			PrintersManager.reportError(e);
		} finally {
			// Recycles whichever render bitmaps are still held, in both modes.
			if (bitmap1 != null) {
				bitmap1.recycle();
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		if (error != null) {
			state = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_INTERNAL;
			// Connection failures are recognized only by substrings of the exception message. Any
			// other error is reported as an internal error.
			if (error.contains("failed to connect") || 
				error.contains("Connection timed out") || 
				error.contains("Host is down"))
			{
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(error);
			state.setResult(result);
		}
		
		// A pass code is returned only with a successful job.
		if (state.equals(OperationStage.OK) && passCode != null) {
			PrintResult result = PrintResult.OK;
			result.setMessage(passCode);
			state.setResult(result);
			passCode = null;
		}
		
		// Cancellation overrides the computed stage and reports zero sent pages.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : state, pages.size(), listener.needCancel() ? 0 : sentPages);
		
		return true;
	}
}

package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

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
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportPHClient;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.ProxyOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.common.XmlParser;

/**
 * Driver of a printer shared by a PrintHand client on a computer (PrintHandClientDriver resolves
 * it). The client describes the printer in its details XML (capabilities, paper formats, bins);
 * a job is announced with a job XML, then each page goes up as a JPEG, or with the "stripes"
 * capability as a series of JPEG stripes followed by their sizes and count (32-bit little
 * endian).
 */
public class NetworkPrintDriver extends PrinterDriver {

	/**
	 * The attribute names and values of the client's capabilities element. It stays empty when the
	 * transport is not a TransportPHClient or sends no details.
	 */
	private Hashtable<String, String> capabilities = new Hashtable<String, String>();

	public NetworkPrintDriver(String driverId, String name, Transport transport, Context context) {
		super(driverId, name, transport, context);

		ListParameter paperParameter = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		ListParameter printoutmodeParameter = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		ListParameter trayParameter = new ListParameter(context, "tray", ResourceIds.parameter_tray, false);
		ListParameter duplexParameter = new ListParameter(context, "duplexmode", ResourceIds.parameter_duplexmode, false);

		// Only a TransportPHClient supplies printer data; with no details, every list below gets
		// its fallback values.
		Element root = transport instanceof TransportPHClient ? XmlParser.getChild(((TransportPHClient) transport).getPrinterData(), "details") : null;

		// Capabilities are compared as strings: "1" for color and duplex, "true" for stripes.
		Element element = root == null ? null : XmlParser.getChild(root, "capabilities");
		if (element != null) {
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node item = attributes.item(i);
				capabilities.put(item.getNodeName(), item.getNodeValue());
			}
		}

		Element papers = root == null ? null : XmlParser.getChild(root, "paper-formats");
		if (papers != null) {
			// getAttribute gives an empty string when default is missing, so then only a paper
			// with an empty id becomes the default.
			String defaultValue = papers.getAttribute("default");
			// Clients may name entries either paper or paper-format; the second name is tried only
			// when the first finds none.
			NodeList list = papers.getElementsByTagName("paper");
			if (list.getLength() == 0) {
				list = papers.getElementsByTagName("paper-format");
			}
			for (int i = 0; i < list.getLength(); i++) {
				PaperSizeParameter value = PaperSizeParameter.fromXml(context, (Element) list.item(i));
				// Entries that fromXml cannot read are skipped.
				if (value != null) {
					paperParameter.addValue(value);
					if (value.getId().equals(defaultValue)) {
						paperParameter.setDefaultValue(value);
						paperParameter.selectValue(value, false);
					}
				}
			}
		}
		// The fallback sizes are in points, letter selected.
		if (paperParameter.getValuesList().size() == 0) {
			paperParameter.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "l", ResourceIds.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
			PaperSizeParameter letter = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			paperParameter.addValue(letter);
			paperParameter.addValue(new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "a3", ResourceIds.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "ledger", ResourceIds.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paperParameter.addValue(new PaperSizeParameter(context, "b4", ResourceIds.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));
			paperParameter.setDefaultValue(letter);
			paperParameter.selectValue(letter, false);
		}
		paperParameter.sortValues();
		paperParameter.updateOptions();
		applyParameters(paperParameter);

		Element bins = root == null ? null : XmlParser.getChild(root, "bins");
		if (bins != null) {
			String defaultValue = bins.getAttribute("default");
			NodeList list = bins.getElementsByTagName("bin");
			for (int i = 0; i < list.getLength(); i++) {
				TrayBin value = TrayBin.fromXml(context, (Element) list.item(i));
				trayParameter.addValue(value);
				if (value.getId().equals(defaultValue)) {
					trayParameter.setDefaultValue(value);
				}
			}
			trayParameter.sortValues();
		}
		// With no bins there is one tray with an empty id, and then no bin element is sent.
		if (trayParameter.getValuesList().size() == 0) {
			trayParameter.addValue(new TrayBin(context, "", ResourceIds.tray_default, ""));
		}
		trayParameter.updateOptions();
		applyParameters(trayParameter);

		// Mode "0" is always the default; grayscale and color only when the client reports color.
		PrintoutModeParameter mode = new PrintoutModeParameter(context, "0", ResourceIds.printoutmode_default, "200", "");
		printoutmodeParameter.addValue(mode, true);
		if ("1".equals(capabilities.get("color"))) {
			printoutmodeParameter.addValue(new PrintoutModeParameter(context, "1", ResourceIds.printoutmode_grayscale, "200", ""));
			printoutmodeParameter.addValue(new PrintoutModeParameter(context, "2", ResourceIds.printoutmode_color, "200", ""));
		}
		applyParameters(printoutmodeParameter);

		// Off is always offered and is the default; on only when the client reports duplex.
		if ("1".equals(capabilities.get("duplex"))) {
			duplexParameter.addValue(new DuplexParameter(context, "1", ResourceIds.duplexmode_on, false, ""));
		}
		// Off is added last but is marked as the default.
		duplexParameter.addValue(new DuplexParameter(context, "0", ResourceIds.duplexmode_off, false, ""), true);
		applyParameters(duplexParameter);
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		if (!super.checkLicense(pages, copies, listener)) {
			return false;
		}

		OperationStage stage = OperationStage.OK;
		int pagesPrinted = 0;
		String error = null;

		listener.start();
		listener.startingPrintJob();
		boolean stripes = "true".equals(capabilities.get("stripes"));
		Bitmap xbmp = null;
		Bitmap fbmp = null;
		try {
			int bh;
			int xDpi = getParameters().getHResolution();
			int yDpi = getParameters().getVResolution();
			int ppWidth = 0;
			int ppHeight = 0;

			if (stripes) {
				// A strip height is taken only if the strip and a 1 MB probe both allocate, which
				// leaves room for the JPEG compression; the strip stays under 16 MiB.
				bh = 1024;
				// Letter at 200 dpi with no margins is 1700 dots wide, and 1700 * 4 * 1024 =
				// 6963200 passes the 16 MiB test, so 1024 lines are tried first.
				while (bh > 4) {
					PrinterStorage.collectGarbage();
					// Margins are the points outside the image area, scaled to dots the same way
					// as the paper.
					int mLeft = getParameters().getImageArea().left * xDpi / 72;
					int mRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * xDpi / 72;
					int mTop = getParameters().getImageArea().top * yDpi / 72;
					int mBottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * yDpi / 72;
					ppWidth = getParameters().getPaperWidth() * xDpi / 72 - mLeft - mRight;
					ppHeight = getParameters().getPaperHeight() * yDpi / 72 - mTop - mBottom;
					try {
						if (ppWidth * 4 * bh < 16777216) {
							xbmp = Bitmap.createBitmap(ppWidth, bh, Bitmap.Config.ARGB_8888);
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							probe.recycle();
							break;
						}
					} catch (OutOfMemoryError e) {
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						}
					}
					// If bh falls to 4 without success, xbmp stays null and the job ends with the
					// out-of-memory error.
					bh /= 2;
				}
			} else {
				// The whole page is drawn into one bitmap; on failure both resolutions drop by a
				// tenth of the smaller one (at least 5, rounded up to a multiple of 5) down to 75.
				bh = 512;
				mainloop:
				while (xDpi >= 75 && yDpi >= 75) {
					PrinterStorage.collectGarbage();
					try {
						int mLeft = getParameters().getImageArea().left * xDpi / 72;
						int mRight = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * xDpi / 72;
						int mTop = getParameters().getImageArea().top * yDpi / 72;
						int mBottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * yDpi / 72;
						ppWidth = getParameters().getPaperWidth() * xDpi / 72 - mLeft - mRight;
						ppHeight = getParameters().getPaperHeight() * yDpi / 72 - mTop - mBottom;
						// A whole letter page at 200 dpi is 1700 x 2200 x 4 = 14960000 bytes.
						xbmp = Bitmap.createBitmap(ppWidth, ppHeight, Bitmap.Config.ARGB_8888);
						// fbmp is the band each page is rendered into before it is drawn onto
						// xbmp; only its height bh shrinks here.
						while (bh > 4) {
							try {
								fbmp = Bitmap.createBitmap(ppWidth, bh, Bitmap.Config.ARGB_8888);
								break mainloop;
							} catch (OutOfMemoryError e) {
								bh /= 2;
							}
						}
						// If no band fits, the loop still ends here with bh at 4 and the page
						// bitmap kept.
						break;
					} catch (OutOfMemoryError e) {
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						}
					}
					// Starting at 200 dpi, the steps are 180, 160, 140, 125, 110, 95, 85 and 75;
					// both resolutions drop by the same amount.
					int dp = Math.max(Math.min(xDpi / 10, yDpi / 10), 5);
					if ((dp % 5) != 0) {
						dp += (5 - dp % 5);
					}
					xDpi -= dp;
					yDpi -= dp;
				}
			}

			if (xbmp != null) {
				TransportPHClient client = (TransportPHClient) transport;
				Document doc = XmlParser.newDocument();
				Element data = doc.createElement("data");
				doc.appendChild(data);
				Element job = XmlParser.appendElement(data, "job");
				XmlParser.addTextChild(job, "document", "Printed from Android Device");
				// The printer name sent is the transport id up to the first '@'.
				XmlParser.addTextChild(job, "printer", transport.getId().substring(0, transport.getId().indexOf("@")));

				PaperSizeParameter paper = (PaperSizeParameter) getParameters().getPaper().getValue();
				// An empty paper id is sent as 0.
				XmlParser.addTextChild(job, "paper-format", "".equals(paper.getId()) ? "0" : paper.getId());
				XmlParser.addTextChild(job, "paper-orientation", "1");
				// A custom size (its params say "true") also sends its size.
				if (Boolean.parseBoolean(paper.params)) {
					XmlParser.addTextChild(job, "width", String.valueOf(paper.width));
					XmlParser.addTextChild(job, "height", String.valueOf(paper.height));
				}
				Parameter tray = getParameters().getParameter("tray").getValue();
				if (!"".equals(tray.getId())) {
					XmlParser.addTextChild(job, "bin", tray.getId());
				}
				if (stripes) {
					XmlParser.addTextChild(job, "stripes", "1");
				}
				XmlParser.addTextChild(job, "transport", "jpg");
				XmlParser.addTextChild(job, "pack", "0");
				XmlParser.addTextChild(job, "encrypt", "0");
				// Copies are left to the client: each page below is uploaded only once.
				XmlParser.addTextChild(job, "copies", String.valueOf(copies));
				Parameter mode = getParameters().getParameter("printoutmode").getValue();
				if (!"".equals(mode.getId())) {
					// The printout mode id is sent as color: 0 default, 1 grayscale, 2 color.
					XmlParser.addTextChild(job, "color", mode.getId());
				}
				Parameter duplex = getParameters().getParameter("duplexmode").getValue();
				if (!"".equals(duplex.getId())) {
					XmlParser.addTextChild(job, "duplex", duplex.getId());
				}

				HttpTransportBase con = client.getConnection();
				OutputStream jobOut = con.getOutputStream();
				// The job XML is the whole request body; closing jobOut ends it before the
				// response code is read.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(jobOut));
				jobOut.close();
				int code = con.getResponseCode();
				if (code != 200) {
					String msg = con.getResponseMessage();
					throw new Exception("HTTP error " + code + (msg != null ? (": " + msg) : ""));
				}
				// The job id in the reply is what every page upload refers to.
				Element answer = XmlParser.getChild(XmlParser.parse(con.getInputStream()).getDocumentElement(), "job");
				String jobId = answer.getAttribute("id");

				int i = 0, cp = 0;
				while (i < pages.size() && !listener.needCancel()) {
					Page page = pages.elementAt(i);
					listener.preparePage(i);
					listener.sendingPage(i, 0);
					// n counts retries of the current page and starts at 0 for each page.
					int n = 0;
					while (!listener.needCancel()) {
						try {
							// cp counts only pages the client accepted, so a retry resends the same
							// page.
							HttpTransportBase pcon = client.getPostConnection(jobId, cp, pages.size());
							// One cache file is used for every page, and it is deleted after each
							// upload attempt.
							File tf = new File(context.getCacheDir(), "printservice.tmp");
							try {
								ProxyOutputStream pos = new ProxyOutputStream(new FileOutputStream(tf));
								Vector<Integer> sizes = new Vector<Integer>();
								int yy = 0, cn, pr, opr = 0;
								if (stripes) {
									while (yy < ppHeight) {
										cn = ppHeight - yy;
										if (cn > bh) cn = bh;
										// The first stripe recycles the bitmap from the size test;
										// after that xbmp holds one stripe at a time.
										if (xbmp != null) {
											xbmp.recycle();
											xbmp = null;
											PrinterStorage.collectGarbage();
										}
										try {
											xbmp = page.getBitmap(new Rect(0, yy, ppWidth, yy + cn));
											yy += cn;
										} catch (OutOfMemoryError e) {
											PrinterStorage.collectGarbage();
											// The smaller height stays for later stripes, pages
											// and retries.
											bh /= 2;
											if (bh < 4) throw new Exception(context.getString(ResourceIds.error_oom));
											continue;
										}
										// each entry of sizes is the byte length of one stripe's JPEG
										pos.length = 0;
										xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
										sizes.add(pos.length);
										// rendering fills progress from 0 to 50, uploading from 50 to 100
										pr = yy * 50 / ppHeight;
										if (opr != pr) listener.sendingPage(i, opr = pr);
									}
									// Layout after the JPEGs: each stripe's length, then the
									// stripe count, all 32-bit little endian. A 5000-byte stripe
									// adds 88 13 00 00, and three stripes add 16 bytes in all.
									int cs = sizes.size();
									for (int j = 0; j < cs; j++) {
										int cl = sizes.get(j);
										pos.write(cl & 0xff); pos.write((cl >> 8) & 0xff); pos.write((cl >> 16) & 0xff); pos.write((cl >> 24) & 0xff);
									}
									pos.write(cs & 0xff); pos.write((cs >> 8) & 0xff); pos.write((cs >> 16) & 0xff); pos.write((cs >> 24) & 0xff);
								} else {
									// Without stripes, the page is built up in xbmp band by band
									// and sent as a single JPEG.
									Canvas canvas = new Canvas(xbmp);
									Paint p = new Paint();
									p.setFilterBitmap(true);
									p.setDither(false);
									while (yy < ppHeight) {
										cn = ppHeight - yy;
										if (cn > bh) cn = bh;
										if (fbmp != null) {
											fbmp.recycle();
											fbmp = null;
											PrinterStorage.collectGarbage();
										}
										try {
											fbmp = page.getBitmap(new Rect(0, yy, ppWidth, yy + cn));
										} catch (OutOfMemoryError e) {
											PrinterStorage.collectGarbage();
											bh /= 2;
											if (bh < 4) throw new Exception(context.getString(ResourceIds.error_oom));
											continue;
										}
										// Each band lands at rows yy to yy + cn of the page
										// bitmap.
										canvas.drawBitmap(fbmp, null, new Rect(0, yy, ppWidth, yy + cn), p);
										yy += cn;
										pr = yy * 50 / ppHeight;
										if (opr != pr) listener.sendingPage(i, opr = pr);
									}
									xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
								}
								// The page goes to a file first, so its length is known for the
								// fixed-length upload.
								pos.close();
								pcon.setFixedLengthStreamingMode((int) tf.length());
								FileInputStream fis = new FileInputStream(tf);
								OutputStream os = pcon.getOutputStream();
								byte[] buf = new byte[4096];
								int z, zz = 0;
								int tz = (int) tf.length();
								opr = 50;
								while ((z = fis.read(buf)) != -1) {
									os.write(buf, 0, z);
									zz += z;
									// The long product keeps zz * 50 in range; 2000 of 4000 bytes
									// gives 75.
									pr = (int) (((long) zz * 50) / tz) + 50;
									if (pr != opr) {
										listener.sendingPage(i, opr = pr);
									}
								}
								fis.close();
								os.close();
							} finally {
								tf.delete();
							}
							code = pcon.getResponseCode();
							if (code != 200) {
								String msg = pcon.getResponseMessage();
								throw new Exception("HTTP error " + code + (msg != null ? (": " + msg) : ""));
							}
							// cp and pagesPrinted advance only after the client answers 200.
							cp++;
							listener.sendingPage(i, 100);
							pagesPrinted++;
							page.release();
							break;
						} catch (Exception e) {
							// Errors without "HTTP" in the message are retried up to three times,
							// after 1, 2 and 3 seconds; HTTP errors and a fourth failure end the job.
							String msg = e.getMessage();
							if ((msg == null || msg.indexOf("HTTP") < 0) && n < 3) {
								Thread.sleep(1000 * (++n));
								continue;
							}
							throw e;
						}
					}
					i++;
				}
				listener.finishingPrintJob();
			} else {
				// xbmp is null only when no strip or page bitmap could be made at any size tried.
				error = context.getString(ResourceIds.error_oom);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage() == null ? e.toString() : e.getMessage();
			PrintersManager.reportError(e);
		} finally {
			if (xbmp != null) xbmp.recycle();
			if (fbmp != null) fbmp.recycle();
		}

		if (error != null) {
			stage = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_INTERNAL;
			// Connection failures are recognised only by these texts in the message.
			if (error.contains("failed to connect") || error.contains("Connection timed out") || error.contains("Host is down")) {
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(error);
			stage.setResult(result);
		}
		// A cancelled job reports no pages printed.
		if (listener.needCancel()) {
			pagesPrinted = 0;
		}
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), pagesPrinted);
		return true;
	}

}

/*
 * Implements a printer driver for printers reached through TransportPHClient. The constructor
 * reads the printer's "details" XML into a capability map and builds the paper, printout mode,
 * tray and duplex options, adding built-in papers or trays when the XML lists none. print() first
 * sizes the bitmaps to what memory allows, then posts one XML job description and reads back a job
 * id. It then uploads every page as JPEG data on its own connection, reporting progress through
 * the callback. Page uploads depend on the job id, so the job request must succeed before any page
 * is sent.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportPHClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverPHClient extends Driver {

	protected final static String PARAMETER_NAME_TRAY = "Tray";
	protected final static String PARAMETER_ID_TRAY = "tray";
	protected final static String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
	protected final static String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	/**
	 * Attribute name to value pairs copied from the <capabilities> element; it stays empty when
	 * that element is missing. Only the keys "color", "duplex" and "stripes" are read.
	 */
	private Hashtable<String, String> capabilities;
	
	private PrinterOption tray;
	private PrinterOption duplexMode;
	
	public DriverPHClient(String pid, String printerName,
			Transport transport, Context context) {
		super(pid, printerName, transport, context);
		// The cast means this driver can only be built with a TransportPHClient; any other
		// transport throws here.
		Element details = XmlUtil.getFirstElement(((TransportPHClient) transport).getPrinterData(), "details");
		Element ce;
		capabilities = new Hashtable<String, String>();
		ce = XmlUtil.getFirstElement(details, "capabilities");
		if (ce != null) {
			NamedNodeMap nn = ce.getAttributes();
			for (int i = 0; i < nn.getLength(); i++) {
				Node n = nn.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
		
		Element pe = XmlUtil.getFirstElement(details, "paper-formats");
		if (pe != null) {
			String default_paper = pe.getAttribute("default");
			NodeList nl = pe.getElementsByTagName("paper");
			int z = nl.getLength();
			// Some printers list papers as <paper>, others as <paper-format>; the second tag is
			// tried only when the first yields nothing.
			if (z == 0) {
				nl = pe.getElementsByTagName("paper-format");
				z = nl.getLength();
			}
			for (int i = 0; i < z; i++) {
				Paper paperOption = Paper.getInstance((Element) nl.item(i));
				if (paperOption != null) {
					// The paper matching the "default" attribute is stored as "default_<id>" and
					// is also copied into an "auto" entry that becomes the default and current
					// value. print() later maps "auto" back through the original id.
					if (!paperOption.getId().equals(default_paper)) {
						paper.addOption(paperOption);
					} else {
						paper.addOption(new Paper("default_" + paperOption.getId(), paperOption.getName(), paperOption.width, paperOption.height, paperOption.image_area, paperOption.drv_params));
						Paper pAuto = new Paper("auto", ((char) 0) + context.getString(R.string.paper_auto_prefix) + paperOption.getName(), paperOption.width, paperOption.height, paperOption.image_area, paperOption.drv_params);
						pAuto.setOriginalId(paperOption.getId());
						paper.addOption(pAuto);
						paper.setDefaultValue(pAuto);
						try {
							paper.setValue(pAuto);
						} catch (Exception e) {
							PrintersManager.reportThrowable(e);
						}
					}
				}
			}
			// When no paper matched the default attribute, the first listed paper is renamed
			// "default_<id>" and feeds the "auto" entry. Its original id therefore keeps the
			// prefix, which print() strips.
			if (paper.getDefaultValue() == null && paper.getValuesList().size() > 0) {
				Paper firstPaper = (Paper)paper.getValuesList().get(0);
				firstPaper.setId("default_" + firstPaper.getId());
				Paper pAuto = new Paper("auto", ((char) 0) + context.getString(R.string.paper_auto_prefix) + firstPaper.getName(), firstPaper.width, firstPaper.height, firstPaper.image_area, firstPaper.drv_params);
				pAuto.setOriginalId(firstPaper.getId());
				paper.addOption(pAuto);
				paper.setDefaultValue(pAuto);
				try {
					paper.setValue(pAuto);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		// Sizes are in 1/72-inch units, the unit print() divides by 72 when converting to pixels:
		// 612 x 792 is US Letter at 8.5 x 11 inches.
		if (paper.getValuesList().size() == 0) {
			// Default paper sizes
			paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
			paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), ""));
			paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), ""));
			paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paper.addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paper.addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033), ""));
			Paper pAuto = new Paper("auto", ((char) 0) + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), "");
			pAuto.setOriginalId("default_letter");
			paper.addOption(pAuto);
			// Makes the "auto" entry, which stands for Letter through its original id
			// "default_letter", both the default and the selected paper.
			for (IPrinterOptionValue value: paper.getValuesList()) {
				if (((PrinterOptionValue) value).getId().equals("auto")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		}
		paper.sort();
		paperCopy();

		Element be = XmlUtil.getFirstElement(details, "bins");
		if (be != null) {
			String default_tray = be.getAttribute("default");
			NodeList nl = be.getElementsByTagName("bin");
			int z = nl.getLength();
			for (int i = 0; i < z; i++) {
				// The tray whose id equals the bins element's "default" attribute becomes the
				// default.
				Tray trayOption = Tray.getInstance((Element) nl.item(i));
				tray.addOption(trayOption);
				if (trayOption.getId().equals(default_tray)) {
					tray.setDefaultValue(trayOption);
				}
			}
			tray.sort();
		}
		// With no bins, a single tray with an empty id is offered; print() sends no <bin> element
		// for an empty id.
		if (tray.getValuesList().size() == 0) {
			Tray trayOption = new Tray("", context.getString(R.string.tray_default), "");
			tray.addOption(trayOption);
		}
		if (tray.getDefaultValue() == null && tray.getValuesList().size() > 0) {
			tray.setDefaultValue((IPrinterOptionValue) tray.getValuesList().get(0));
		}

		PrintoutMode m;
		// Mode "0" is always present and default; its resolution "200" is parsed in print() as 200
		// dpi on both axes.
		m = new PrintoutMode("0", context.getString(R.string.printoutmode_default), "200", "");
		printoutMode.addOption(m);
		printoutMode.setDefaultValue(m);
		// Colour printers also get grayscale ("1") and colour ("2"); the chosen id is sent as the
		// job's <color> element.
		if ("1".equals(capabilities.get("color"))) {
			m = new PrintoutMode("1", context.getString(R.string.printoutmode_grayscale), "200", "");
			printoutMode.addOption(m);
			m = new PrintoutMode("2", context.getString(R.string.printoutmode_color), "200", "");
			printoutMode.addOption(m);
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		DuplexMode dm;
		// "On" is offered only when duplex is "1", while "off" ("0") is always added and made the
		// default.
		if  ("1".equals(capabilities.get("duplex"))) {
			dm = new DuplexMode("1", context.getString(R.string.duplexmode_on), "");
			duplexMode.addOption(dm);
		}
		dm = new DuplexMode("0", context.getString(R.string.duplexmode_off), "");
		duplexMode.addOption(dm);
		duplexMode.setDefaultValue(dm);
	}
	
	@Override
	public List<IPrinterOption> getOptions() {
		// Tray and duplex are appended after the base options, and only when they hold at least
		// one value.
		List<IPrinterOption> parametersList = super.getOptions();
		if (tray != null && tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();
		if (tray != null && tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}	
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

		// calling super method;
		if (!super.print(pages, copies, callback)) return false;

		Result result = Result.OK;
		int pagesPrinted = 0;
		String error = null;

		callback.start();
		callback.startingPrintJob();
		boolean stripes = false;
		// Striped output is enabled only by the exact string "true", while colour and duplex
		// compare against "1".
		if ((capabilities != null) && "true".equals(capabilities.get("stripes"))) stripes = true;
		int x_dpi, y_dpi;
		Bitmap xbmp = null;
		Bitmap fbmp = null;
		try {
			int bh;
			String job_id;
			
			// Resolution is either one number or "XxY": "200" gives 200 x 200, and "300x600" gives
			// x 300 and y 600.
			int c = ((PrintoutMode) printoutMode.getValue()).resolution.indexOf("x");
			x_dpi = Integer.parseInt(c < 0 ? ((PrintoutMode) printoutMode.getValue()).resolution : ((PrintoutMode) printoutMode.getValue()).resolution.substring(0, c));
			y_dpi = c < 0 ? x_dpi : Integer.parseInt(((PrintoutMode) printoutMode.getValue()).resolution.substring(c + 1));
			
			boolean is_big_alloc_hack = false;

			int pp_width = 0;
			int pp_height = 0;

			// Striped mode never holds the whole page; it only searches for a strip height bh,
			// from 1024 down by halving, that allocates together with a 1 MB probe.
			if (stripes) {
				bh = 1024;
				while (bh > 4) {
					Utils.freeMem();
					// Margins are image-area offsets in 1/72 inch converted to pixels: at 200 dpi
					// a left offset of 18 gives 50 pixels.
					int m_left = getContext().getImageArea().left * x_dpi / 72;
					int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					int m_top = getContext().getImageArea().top * y_dpi / 72;
					int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;

					// Printable size in pixels; Letter at 200 dpi with no margins gives 1700 x
					// 2200.
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
					try {
						// 16777216 bytes is 16 MiB; with 1700 pixels a row, 1700 * 4 * 1024 =
						// 6963200 bytes passes on the first try.
						if (pp_width * 4 * bh < 16777216) { // check if pixels array could be filled
							xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
							if (xbmp != null) {
								byte[] gap = new byte[65536];
								if (gap != null) {
									Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888); // 1MB probe, released at once
									if (bgap != null) {
										bgap.recycle();
										break;
									}
								}
							}
						}
						// only an out-of-memory failure releases the strip or triggers the allocation hack
						bh /= 2;
						continue;
					} catch (OutOfMemoryError e) {
						// just do nothing
					}
					// After an out-of-memory error, a strip that was allocated is freed before
					// retrying at half height. If no strip was allocated, the external allocation
					// counter is cleared once, at the first failure with bh below 256.
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					} else if (!is_big_alloc_hack && bh < 256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
					bh /= 2;
				}
			} else {
				// Non-striped mode needs a full-page bitmap (xbmp) plus a fragment bitmap (fbmp)
				// of height bh, tried from 512 down by halving.
				bh = 512;
				boolean isBigAllocHackDone = false;
				mainloop:
				while (x_dpi >= 75 && y_dpi >= 75) {
					Utils.freeMem();
					try {
						int m_left = getContext().getImageArea().left * x_dpi / 72;
						int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
						int m_top = getContext().getImageArea().top * y_dpi / 72;
						int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;

						pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
						pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
						// The 4-row bitmap only checks that a row of this width can be allocated
						// before the full page is attempted; it is released at once.
						fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
						xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);
						if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
						}
						// find the largest fragment height that still fits next to the full page
						while (bh > 4) {
							try {
								fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								break mainloop;
							} catch (OutOfMemoryError e) {}
							if (fbmp != null) {
								fbmp.recycle();
								fbmp = null;
							}
							bh /= 2;
						}
						// Reached when no fragment height above 4 fits: the full page is kept and
						// bh is left at 4.
						break;
					} catch (OutOfMemoryError e) {
						// just do nothing
					}
					if (fbmp != null) {
						fbmp.recycle();
						fbmp = null;
					}
					if (!isBigAllocHackDone){
						isBigAllocHackDone = true;
						Utils.clearExternalBytesAllocated();
					}
					// When the full page does not fit, both resolutions drop by a tenth of the
					// smaller one, at least 5 and rounded up to a multiple of 5. 200 dpi drops by
					// 20 to 180, and 180 drops by 20 (18 rounded up) to 160. The search gives up
					// once either axis falls below 75, leaving xbmp null.
					int dp = Math.max(Math.min(x_dpi / 10, y_dpi / 10), 5);
					if ((dp % 5) != 0) {
						dp += (5 - dp % 5);
					} 
					x_dpi -= dp;
					y_dpi -= dp;
				}
			}

			if (xbmp != null) {
				// The job request is <data><job>...</job></data> written to the transport's
				// connection; the response must be HTTP 200 and carry a <job id="...">.
				HttpURLConnection con = ((TransportPHClient) transport).getConnection();
				Document doc = XmlUtil.newDocument();
				Element db = doc.createElement("data");
				doc.appendChild(db);
				db.setAttribute("xmlns", "");
				Element jb = XmlUtil.appendElement(db, "job");

				XmlUtil.appendElement(jb, "document", "Printed from Android Device");

				// The printer name is the transport id up to "@"; an id without "@" makes
				// substring throw, which the outer catch turns into an error result.
				XmlUtil.appendElement(jb, "printer", transport.getId().substring(0, transport.getId().indexOf("@")));

				// Maps the selected paper to the id sent: an empty id becomes "0" and "auto"
				// becomes its original id. A leading "default" plus one character is dropped, so
				// "default_a4" becomes "a4" and the built-in "default_letter" becomes "letter".
				String paper_id = "";
				if (!"".equals(getPaper().getValue().getId())) {
					paper_id = getPaper().getValue().getId();
					if ("auto".equals(paper_id)) {
						paper_id = ((Paper) getPaper().getValue()).getOriginalId();
					}
				} else {
					paper_id =  "0";
				}
				if (paper_id.startsWith("default")) {
					paper_id = paper_id.substring(8);
				}
				XmlUtil.appendElement(jb, "paper-format", paper_id);
				XmlUtil.appendElement(jb, "paper-orientation", "1");

				// Explicit width and height (in 1/72 inch) are sent only when the paper's
				// drv_params string parses as true.
				if (Boolean.parseBoolean(((Paper) paper.getValue()).drv_params)) {
					XmlUtil.appendElement(jb, "width", String.valueOf(((Paper) paper.getValue()).width));
					XmlUtil.appendElement(jb, "height", String.valueOf(((Paper) paper.getValue()).height));
				}

				if (!"".equals(tray.getValue().getId())) {
					XmlUtil.appendElement(jb, "bin", tray.getValue().getId());
				}

				if (stripes) {
					XmlUtil.appendElement(jb, "stripes", "1");
				}
				XmlUtil.appendElement(jb, "transport", "jpg");
				XmlUtil.appendElement(jb, "pack", "0");
				XmlUtil.appendElement(jb, "encrypt", "0");
				XmlUtil.appendElement(jb, "copies", String.valueOf(copies));
				if (!"".equals(printoutMode.getValue().getId())) {
					XmlUtil.appendElement(jb, "color", printoutMode.getValue().getId());
				}
				if (!"".equals(duplexMode.getValue().getId())) {
					XmlUtil.appendElement(jb, "duplex", duplexMode.getValue().getId());
				}
				XmlUtil.writeDocument(doc, con.getOutputStream());
				int code = con.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					String msg = con.getResponseMessage();
					throw new Exception("HTTP error "+code+(msg!=null?(": "+msg):""));
				}
				db = XmlUtil.getDocument(con.getInputStream()).getDocumentElement();
				jb = XmlUtil.getFirstElement(db, "job");
				job_id = jb.getAttribute("id");
				if (true) {
					int i = 0, cp = 0;
					pagesloop:
					while (i < pages.size() && !callback.needCancel()) {
						IPage xpage = pages.elementAt(i);
						callback.sendingPage(i, 0);
						int n = 0;
						HttpURLConnection pcon;
						File tf;
						// Each page gets up to three retries, waiting 1, 2 and then 3 seconds, but
						// only for errors whose message is null or lacks "HTTP". HTTP errors, and
						// a fourth failure, are rethrown and end the whole job.
						while (!(callback.needCancel())) {
							try {
								pcon = ((TransportPHClient) transport).getPostConnection(job_id, cp, pages.size());
								// Each page is fully encoded into one temporary file first, so its
								// exact length can be set on the upload; the finally block deletes
								// the file.
								tf = new File(Utils.getTempDir(), "printservice.tmp");
								try {
									// In striped mode the file holds the JPEG strips back to back,
									// then each strip's size as 4 little-endian bytes, then the
									// strip count the same way. For three strips the file ends
									// with 03 00 00 00.
									ProxyOutputStream pos = new ProxyOutputStream(new FileOutputStream(tf));
									Vector<Integer> sizes = new Vector<Integer>();
									int yy = 0, cn, cl, cs, pr, opr = 0;
									if (stripes) {
										// Each strip is rendered on its own; the bitmap from the
										// size search is released first and served only to prove
										// memory was available. An out-of-memory error halves bh
										// and retries from the same row, since yy advances only on
										// success, and fails the job when bh drops below 4.
										while (yy < pp_height) {
											cn = pp_height - yy;
											if (cn > bh) cn = bh;
											if (xbmp != null) {
												xbmp.recycle();
												xbmp = null;
												Utils.freeMem();
											}
											try {
												xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
												yy += cn;
											} catch (OutOfMemoryError e) {
												Utils.freeMem();
												bh /= 2;
												if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
												continue;
											}
											// Resetting the counter before each compress makes
											// length that strip's JPEG byte count.
											pos.length = 0;
											xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
											sizes.add(pos.length);
											// Rendering reports progress 0 to 50: with 2200 rows
											// and yy at 1024, 1024 * 50 / 2200 gives 23.
											pr = yy * 50 / pp_height;
											if (opr != pr) callback.sendingPage(i, opr = pr);
										}
										cs = sizes.size();
										for (int j = 0; j < cs; j++) {
											cl = sizes.get(j);
											pos.write(cl & 0xff); pos.write((cl >> 8) & 0xff); pos.write((cl >> 16) & 0xff); pos.write((cl >> 24) & 0xff);
										}
										pos.write(cs & 0xff); pos.write((cs >> 8) & 0xff); pos.write((cs >> 16) & 0xff); pos.write((cs >> 24) & 0xff);
									} else {
										// Non-striped mode draws each fragment into its rows of
										// the full-page bitmap and then compresses the whole page
										// as one JPEG at quality 95.
										Canvas canvas = new Canvas(xbmp);
										Paint p = new Paint();
										p.setFilterBitmap(true);
										p.setDither(false);
										while (yy < pp_height) {
											cn = pp_height - yy;
											if (cn > bh) cn = bh;
											if (fbmp != null) {
												fbmp.recycle();
												fbmp = null;
												Utils.freeMem();
											}
											try {
												fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
											} catch (OutOfMemoryError e) {
												Utils.freeMem();
												bh /= 2;
												if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
												continue;
											}
											canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, yy + cn), p);
											yy += cn;
											pr = yy * 50 / pp_height;
											if (opr != pr) callback.sendingPage(i, opr = pr);
										}
										xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
									}
									pos.close();
									if (tf != null) {
										// Uploading reports progress from 50 to 100 in proportion
										// to the bytes copied from the file.
										pcon.setFixedLengthStreamingMode((int) tf.length());
										FileInputStream fis = new FileInputStream(tf);
										OutputStream os = pcon.getOutputStream();
										byte[] buf = new byte[4096];
										int z, zz = 0, tz;
										tz = (int) tf.length();
										opr = 50;
										while (true) {
											z = fis.read(buf);
											if (z == -1) break;
											os.write(buf, 0, z);
											zz += z;
											pr = (int) ((zz * 50) / tz) + 50;
											if (pr != opr) {
												callback.sendingPage(i, opr = pr);
											}
										}
										fis.close();
										Thread.sleep(800);
									}
								} finally {
									if (tf != null) {
										tf.delete();
									}
								}
								// The page's own connection must also return HTTP 200 before the
								// page counts as printed.
								code = pcon.getResponseCode();
								if (code != HttpURLConnection.HTTP_OK) {
									String msg = pcon.getResponseMessage();
									throw new Exception("HTTP error "+code+(msg!=null?(": "+msg):""));
								}
								cp++;
								callback.sendingPage(i, 100);
								pagesPrinted++;
								break;
							} catch (Exception e) {
								e.printStackTrace();
								String msg = e.getMessage();
								if (msg == null || msg.indexOf("HTTP") < 0) {
									if (n < 3) {
										Thread.sleep(1000 * (++n));
										continue;
									}
								}
								throw e;
							}
						}
						i++;
						continue pagesloop;
					}
					// Also reached after a cancel, since the page loop stops when needCancel()
					// returns true.
					callback.finishingPrintJob();
				}
			} else {
				// Reached when no resolution or strip height allowed the bitmaps to be allocated.
				error = context.getString(R.string.error_oom);
			}


		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
			PrintersManager.reportThrowable(e);
		} finally {
			// Bitmaps are freed whether printing succeeded, failed or was cancelled.
			if (xbmp != null) xbmp.recycle();
			if (fbmp != null) fbmp.recycle();
		}

		if (error != null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection failure messages are classed as the printer being off or unreachable;
			// every other error is reported as internal.
			if (error.contains("failed to connect") || error.contains("Connection timed out") || error.contains("Host is down")) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(error);
			result.setType(resultType);
		}
		// Cancellation overrides any error and reports zero pages printed.
		if (callback.needCancel()) result = Result.CANCEL;
		int size = pages.size();
		if (callback.needCancel()) {
			pagesPrinted = 0;
		}
		callback.finish(result, size, pagesPrinted);
		// Once the base checks pass, the outcome reaches the caller through callback.finish()
		// rather than through the return value.
		return true;
	}

	// Counts the bytes written through it, so each compressed stripe's size can be recorded
	class ProxyOutputStream extends OutputStream {
		OutputStream out;
		/**
		 * Bytes written since the caller last set it to 0; the striped upload resets it per strip
		 * to record each JPEG's size.
		 */
		int length;

		public ProxyOutputStream(OutputStream out) {
			this.out = out;
			length = 0;
		}

		@Override
		public void write(int dat) throws IOException {
			out.write(dat);
			length++;
		}

		@Override
		public void write(byte[] dat) throws IOException {
			out.write(dat);
			length += dat.length;
		}

		@Override
		public void write(byte[] dat, int pos, int len) throws IOException {
			out.write(dat, pos, len);
			length += len;
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}

}

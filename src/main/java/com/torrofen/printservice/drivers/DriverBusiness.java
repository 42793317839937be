/*
 * Implements a printer driver that sends rendered pages to a SOAP print service. The constructor
 * reads a printer description from the transport's XML data and builds the paper, print mode, tray
 * and duplex options, using built-in defaults where the description lists none. print() sizes
 * bitmaps for the chosen paper and resolution and registers a job with PrePostJob2. It then
 * uploads each page as JPEG over a POST connection from the transport and reports the job with
 * UpdateJob. The capabilities table filled in the constructor decides which options exist and
 * whether pages go out whole or in horizontal strips.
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
import com.torrofen.printservice.data.SoapEnvelope;
import com.torrofen.printservice.data.SoapService;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.transports.TransportBusiness;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The transport passed in must be a TransportBusiness, because the constructor casts it to that
 * type.
 */
public class DriverBusiness extends Driver {
	
	/**
	 * SOAP endpoint handed to psService; both job registration and the status update go to it.
	 */
	private static final String connectionString = "https://bizserv.example/paService.asmx";
	
	private PrinterOption tray;
	private PrinterOption duplexMode;
	/**
	 * Created once per driver with the transport's user agent and reused for each SOAP call in
	 * print().
	 */
	protected SoapService psService;
	/**
	 * Same object as transport, kept with its concrete type for the token, the description data
	 * and the user agent.
	 */
	private TransportBusiness businessTransport;
	
	protected static final String PARAMETER_NAME_TRAY = "Tray";
	protected static final String PARAMETER_ID_TRAY = "tray";
	protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	/**
	 * Attribute name and value pairs copied from the capabilities element; the constructor reads
	 * color and duplex, and print() reads stripes. It stays empty when the description has no such
	 * element.
	 */
	private Hashtable<String, String> capabilities = null;
	
	public DriverBusiness(String pid, String printerName, Transport transport, Context context) {
		
		super(pid, printerName, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption("tray", context.getString(R.string.parameter_tray), false);
		duplexMode = new PrinterOption("duplexmode", context.getString(R.string.parameter_duplexmode), false);

		businessTransport = (TransportBusiness) transport;
		// Every later lookup of papers, bins and capabilities reads from this details element.
		Element details = XmlUtil.getFirstElement(businessTransport.getData(), "details");
		
		psService = new SoapService(connectionString, businessTransport.getUserAgent());
		
        capabilities = new Hashtable<String, String>();
        
		// Each attribute becomes one entry, so capabilities color="1" duplex="1" stores color to 1
		// and duplex to 1.
		Element ce = XmlUtil.getFirstElement(details, "capabilities");
		if (ce != null) {
			NamedNodeMap nn = ce.getAttributes();
			for (int i = 0; i < nn.getLength(); i++) {
				Node n = nn.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}

		Element pe = XmlUtil.getFirstElement(details, "paper-formats");
		if (pe != null) {
			
			String default_paper = pe.getAttribute("default");

			// The paper-format tag is tried only when no paper element is found.
			NodeList nl = pe.getElementsByTagName("paper");
			int z = nl.getLength();

			if (z == 0) {
				nl = pe.getElementsByTagName("paper-format");
				z = nl.getLength();
			}

			for (int i = 0; i < z; i++) {
				Paper paperOption = Paper.getInstance((Element) nl.item(i));
				// Entries for which Paper.getInstance returns null are skipped.
				if (paperOption != null) {
					// The default size is added twice: under id default_<id>, and as the auto
					// entry, whose original id keeps the bare id for print() to send. Example:
					// default="a4" yields default_a4 plus auto with original id a4, and auto
					// becomes both default and current value.
					if (!paperOption.getId().equals(default_paper)) {
						paper.addOption(paperOption);
					} else {
						paper.addOption(new Paper("default_" + paperOption.getId(), paperOption.getName(), paperOption.width, paperOption.height, paperOption.image_area, paperOption.drv_params));
						Paper pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto_prefix) + paperOption.getName(), paperOption.width, paperOption.height, paperOption.image_area, paperOption.drv_params);
						pAuto.setOriginalId(paperOption.getId());
						paper.addOption(pAuto);
						paper.setDefaultValue(pAuto);
						// A failure to select auto is reported and construction goes on.
						try {
							paper.setValue(pAuto);
						} catch (Exception e) {
							PrintersManager.reportThrowable(e);
						}
					}
				}
			}
			
			// When no entry matched the default attribute, the first listed size is renamed with
			// the default_ prefix and auto is built from it. Its original id then carries that
			// prefix, which print() strips.
			if (paper.getDefaultValue() == null) {
				Paper firstPaper = (Paper) paper.getValuesList().get(0);
				firstPaper.setId("default_" + firstPaper.getId());
				Paper pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto_prefix) + firstPaper.getName(), firstPaper.width, firstPaper.height, firstPaper.image_area, firstPaper.drv_params);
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
		
		// Built-in sizes are in points (1/72 inch), the unit print() converts with dpi/72; letter
		// 612x792 is 8.5x11 inches. Auto copies letter and is made default and current by the loop
		// below.
		if (paper.getValuesList().size() == 0) {
			paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
			paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), ""));
			paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), ""));
			paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paper.addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paper.addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033), ""));
			Paper pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), "");
			pAuto.setOriginalId("default_letter");
			paper.addOption(pAuto);
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("auto")) {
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

		// create a copy of paper options
		paperCopy();
		
		// Each bin becomes a tray, and the one whose id equals the default attribute becomes the
		// default.
		Element be = XmlUtil.getFirstElement(details, "bins");
		if (be != null) {
			
			String default_tray = be.getAttribute("default");

			NodeList nl = be.getElementsByTagName("bin");
			int z = nl.getLength();

			for (int i = 0; i < z; i++) {
				Tray trayOption = Tray.getInstance((Element) nl.item(i));
				tray.addOption(trayOption);
				if (trayOption.getId().equals(default_tray)) {
					tray.setDefaultValue(trayOption);
				}
			}

			tray.sort();
		}
		
		// With no bins, one tray with an empty id is added; print() sends no bin element for an
		// empty id.
		if (tray.getValuesList().size() == 0) {
			Tray trayOption = new Tray("", context.getString(R.string.tray_default), "");
			tray.addOption(trayOption);
		}
		
		// Falls back to the first tray when no bin matched the default attribute, or for the
		// built-in tray.
		if ((tray.getDefaultValue() == null) && (tray.getValuesList().size() > 0)) {
			tray.setDefaultValue((IPrinterOptionValue) tray.getValuesList().get(0));
		}
		
		// Every mode carries resolution "200", which print() parses as the rendering DPI; its id
		// is sent as the color element. Mode 0 is added on every path and is the default.
		PrintoutMode pm = new PrintoutMode("0", context.getString(R.string.printoutmode_default), "200", "");
		printoutMode.addOption(pm);
		printoutMode.setDefaultValue(pm);
		
		// Grayscale (1) and color (2) are offered only when the capability value is exactly "1".
		if ("1".equals(capabilities.get("color"))) {
			
			PrintoutMode m = new PrintoutMode("1", context.getString(R.string.printoutmode_grayscale), "200", "");
			printoutMode.addOption(m);
			PrintoutMode m1 = new PrintoutMode("2", context.getString(R.string.printoutmode_color), "200", "");
			printoutMode.addOption(m1);
			
		}
		
		if (printoutMode != null  &&  printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
		// Duplex on (1) is added only for duplex="1". Off (0) is added on every path and is the
		// default, so this option never ends up empty after construction.
		if ("1".equals(capabilities.get("duplex"))) {
			DuplexMode dm = new DuplexMode("1", context.getString(R.string.duplexmode_on), "");
			duplexMode.addOption(dm);
		}
		
		DuplexMode dm = new DuplexMode("0", context.getString(R.string.duplexmode_off), "");
		duplexMode.addOption(dm);
		
		duplexMode.setDefaultValue(dm);
		
	}
	
	@Override
	public List<IPrinterOption> getOptions() {
		// Tray and duplex are appended after the base class options, each only when it has values.
		List<IPrinterOption> parametersList = super.getOptions();
		if (tray != null  &&  tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		if (duplexMode != null  &&  duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@Override
	public List<IPrinterOption> getContextOptions() {
		// Same additions as getOptions, applied to the base class context options.
		List<IPrinterOption> parametersList = super.getContextOptions();
		if (tray != null  &&  tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		if (duplexMode != null  &&  duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		
    	// Stays OK unless an error or a cancel is found at the end.
    	Result result = Result.OK;
		int pagesPrinted = 0;
    	String error = null;
    	
    	callback.start();
    	callback.startingPrintJob();
    	
    	int opr;
    	IPage xpage;
    	String job_id;
    	String postAddress;
    	
    	// Stripes mode is set by the value "true", unlike the "1" used for color and duplex. It
    	// sends each page as several JPEG strips instead of one full-page JPEG.
    	boolean stripes = false;
		if ((capabilities != null) && ("true".equals(capabilities.get("stripes"))) ) {
			stripes = true;
		}
		
    	Bitmap xbmp = null;
    	Bitmap fbmp = null;
    	
    	// The label lets setup failures jump past the uploads and UpdateJob with break job, while
    	// finally and the result handling still run.
    	job: try {
    		
    		String paperId;

        	int x_dpi, y_dpi, pp_width, pp_height, z;
        	
        	// Resolution is one number or WxH: "200" gives 200 by 200, and "300x600" gives x 300
        	// and y 600.
        	z = ((PrintoutMode) printoutMode.getValue()).resolution.indexOf("x");
    		x_dpi = Integer.parseInt((z < 0) ?
    				((PrintoutMode) printoutMode.getValue()).resolution :
    				((PrintoutMode) printoutMode.getValue()).resolution.substring(0, z));
    		y_dpi = (z < 0) ? x_dpi : Integer.parseInt(((PrintoutMode) printoutMode.getValue()).resolution.substring(z + 1));

    		int bh, dp;
    		boolean is_big_alloc_hack = false; 
		
			pp_width = pp_height = 0;
			
			// Copy buffer for streaming the temp JPEG into the connection.
			byte[] buf = new byte[BLOCK_SIZE];
			
			if (stripes) {
			
    			// Searches strip heights from 1024 down to 8, halving each time, for one whose
    			// ARGB buffer (4 bytes per pixel) stays under 16 MiB and can be allocated with
    			// headroom. Letter at 200 dpi gives pp_width 1700, and 1700*4*1024 = 6963200
    			// bytes, so bh stays 1024.
    			for (bh = 1024; bh > 4; bh = bh / 2) {
    				
    				Utils.freeMem();
    				
        			try {
        				// Image area and paper size are in points; multiplying by dpi/72 gives
        				// pixels, and the printable size is the paper minus the margins. Letter
        				// with a full image area at 200 dpi gives 612*200/72 = 1700 by 792*200/72
        				// = 2200.
        				int m_left = (getContext().getImageArea().left * x_dpi) / 72;
        				int m_right = ((getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi) / 72;
        				int m_top = (getContext().getImageArea().top * y_dpi) / 72;
        				int m_bottom = ((getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi) / 72;
        				
        				pp_width = (getContext().getPaperWidth() * x_dpi) / 72 - m_left - m_right;
        				pp_height = (getContext().getPaperHeight() * y_dpi) / 72 - m_top - m_bottom;
        				
        				if ((pp_width * 4 * bh) < (16 * 1024 * 1024)) {
            				// xbmp is only a reservation here; the first strip frees it and
            				// fetches the real fragment in its place.
            				xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
            				if (xbmp != null) {
                				// The extra 64 KiB array and 1024x256 bitmap check that memory is
                				// left beyond the strip, and the bitmap is released at once.
                				byte[] gap = new byte[BLOCK_SIZE * 4];
                				if (gap != null) {
                					Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                					if (bgap != null) {
                						bgap.recycle();
                			   			break;
                					}
                				}
            				}
        				}
        			
        			} catch (OutOfMemoryError e) {
        				
        				// If the strip bitmap was allocated but the headroom check failed, it is
        				// freed and the next, smaller height is tried.
        				if (xbmp != null) {
        					xbmp.recycle();
        					xbmp = null;
        				} else {
    						// Utils.clearExternalBytesAllocated runs at most once per job, and on
    						// this path only after heights below 256 still fail.
    						if (!is_big_alloc_hack && bh < 256) {
    							is_big_alloc_hack = true;
    							Utils.clearExternalBytesAllocated();
    						}
        				}
        			}
    			}
    			
			} else {
			
    			// A full-page bitmap is needed here, so a failure lowers the resolution instead of
    			// the strip height. bh carries over between attempts, and the loop leaves xbmp
    			// null once either DPI drops under 75.
    			for (bh = 512; (x_dpi >= 75) && (y_dpi >= 75); x_dpi -= dp, y_dpi -= dp) {
    				
    				Utils.freeMem();
    				
    				try {

    					int m_left = (getContext().getImageArea().left * x_dpi) / 72;
    					int m_right = ((getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi) / 72;
    					int m_top = (getContext().getImageArea().top * y_dpi) / 72;
    					int m_bottom = ((getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi) / 72;
    					
    					pp_width = (getContext().getPaperWidth() * x_dpi) / 72 - m_left - m_right;
    					pp_height = (getContext().getPaperHeight()  * y_dpi) / 72 - m_top - m_bottom;
    					
    					fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
        				xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);
        				
        				if (fbmp != null) {
        					fbmp.recycle();
        					fbmp = null;
        				}
    					
        				// Halves bh from 512 until a strip buffer of that height fits; each
        				// fragment fetched while rendering takes its place.
        				for ( ; bh > 4; bh = bh / 2) {
        					
                			try {
                				fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
                				break;
        					} catch (OutOfMemoryError e) {
                				if (fbmp != null) {
                					fbmp.recycle();
                					fbmp = null;
                				}
        					}
                		}
        				
        				// the page bitmap fits at this resolution
        				break;
    				
    				} catch (OutOfMemoryError e) {
        				if (fbmp != null) {
        					fbmp.recycle();
        					fbmp = null;
        				}
        				if (!is_big_alloc_hack) {
        					is_big_alloc_hack = true;
        					Utils.clearExternalBytesAllocated();
        				}
    				}
                		
    				// Only reached after an OOM. The step is a tenth of the smaller DPI, at least
    				// 5 and rounded up to a multiple of 5. From 200 the step is 20, giving 180;
    				// from 180, 18 rounds to 20, giving 160; from 75, 7 rounds to 10, giving 65
    				// and ending the search.
    				dp = Math.max(Math.min(x_dpi / 10, y_dpi / 10), 5);
        			if ((dp % 5) != 0) { dp += 5 - (dp % 5); }
    				
    			}
    			
			}
    			
			// Nothing fitted at any height or resolution, so the job fails before anything is sent
			// to the service.
			if (xbmp == null) {
				error = context.getString(R.string.error_oom);
				break job;
			}
			
	    	// Pre PostJob
			
	        SoapEnvelope rq = new SoapEnvelope("PrePostJob2", "Param", "data");
	        // PrePostJob2 registers the job and returns its id and the address for page uploads.
	        Element dat = rq.getDataRoot();
	        XmlUtil.appendElement(dat, "token", businessTransport.getToken());
	        
	        Element jb = XmlUtil.appendElement(dat, "job");
	        XmlUtil.appendElement(jb, "printer", transport.getId());
	        
	        // Works out the paper id sent to the service. Auto maps to its original id and an
	        // empty id to "0". A default prefix is cut by 8 characters, so default_a4 becomes a4.
	        if (!"".equals(getPaper().getValue().getId())) {
				if ("auto".equals(getPaper().getValue().getId())) {
                    paperId = ((Paper)getPaper().getValue()).getOriginalId(); 					
				} else {
					paperId = getPaper().getValue().getId();
				}
			} else {
                paperId = "0";
			}
	        
			if (paperId.startsWith("default")) {
				paperId = paperId.substring(8);
			}
			
	        XmlUtil.appendElement(jb, "paper-format", paperId);
	        XmlUtil.appendElement(jb, "paper-orientation", "1");
	        
	        // Explicit width and height in points are sent only when the paper's drv_params string
	        // parses as true.
	        if (Boolean.parseBoolean(((Paper) paper.getValue()).drv_params)) {
	        	XmlUtil.appendElement(jb, "width", String.valueOf(((Paper) paper.getValue()).width));
		        XmlUtil.appendElement(jb, "height", String.valueOf(((Paper) paper.getValue()).height));
	        }
	        
	        // The built-in tray has an empty id, so no bin element is sent for it.
	        if (!"".equals(tray.getValue().getId())) {
		        XmlUtil.appendElement(jb, "bin", tray.getValue().getId());
	        }

	        if (stripes) {
	        	XmlUtil.appendElement(jb, "stripes", "1");
	        }
	        
	        XmlUtil.appendElement(jb, "transport", "jpg");
	        
	        XmlUtil.appendElement(jb, "pack", "0");
	        XmlUtil.appendElement(jb, "encrypt-method", "0");
	        XmlUtil.appendElement(jb, "copies", String.valueOf(copies));
	        
	        if (!"".equals(printoutMode.getValue().getId())) {
		        XmlUtil.appendElement(jb, "color", printoutMode.getValue().getId());
	        }
	        if (!"".equals(duplexMode.getValue().getId())) {
		        XmlUtil.appendElement(jb, "duplex", duplexMode.getValue().getId());
	        }
	        
	        XmlUtil.appendElement(jb, "document", "Printed from Android Device");

	        // A reply without success="true" sets the error from its message element, which skips
	        // all uploads and UpdateJob.
	        dat = psService.doAction(rq).getDataRoot();
	        if (!"true".equals(dat.getAttribute("success"))) {
	        	error = "Error: " + XmlUtil.getFirstNodeValue(dat, "message");	        	
	        }

	        if (error != null) { break job; }
			
			job_id = XmlUtil.getFirstElement(dat, "job").getAttribute("id");

			postAddress = XmlUtil.getFirstNodeValue(dat, "post-address");

			if (error != null) { break job; }

			// cp counts pages the server accepted and is passed to each post connection, so
			// retries of a page reuse the same index.
			int cp = 0;
			
    		// Cancellation is checked before each page and each attempt; a cancel leaves the
    		// remaining pages unsent but still sends UpdateJob.
    		for (int i = 0; i < pages.size()  &&  !callback.needCancel(); i++) {
    			
    			xpage = pages.elementAt(i);
    			
				callback.sendingPage(i, 0);

				// Counts retries of the current page.
				int n = 0;
    				
				while (!callback.needCancel()) {
					
					try {
						
	        			// Each attempt opens a new POST connection; the wrapper counts bytes so
	        			// strip sizes can be recorded.
	        			HttpURLConnection con = ((TransportBusiness) transport).getPostConnection(job_id, cp, pages.size(), postAddress);
	        			ProxyOutputStream pos = new ProxyOutputStream(con.getOutputStream());
	        			int tzz, tz;
	        			
	        			Vector<Integer> sizes = new Vector<Integer>();
	        			
	        			OutputStream fos;
	        			FileInputStream fis;
	        			
	        			// One temp file holds each JPEG before it is copied to the connection.
	        			// FileOutputStream overwrites it for every strip or page, and it is
	        			// deleted once the page's data is written.
	        			File tf = new File(Utils.getTempDir(), "printservice.tmp");
	        			int pr;
	        			opr = 0;
	        			
	        			if (stripes) {
	        				
	            			// Each strip is at most bh rows and the last takes what remains; 2200
	            			// rows with bh 1024 gives strips of 1024, 1024 and 152.
	            			for (int yy = 0; yy < pp_height;) {
	    		    			
	            				int cn = pp_height - yy;
	            				if (cn > bh) { cn = bh; }
	            	   			
	            				// The previous strip, or the reservation from sizing, is freed
	            				// first, so one strip is held in memory at a time.
	            				if (xbmp != null) {
	            					xbmp.recycle();
	            					xbmp = null;
		            				Utils.freeMem();
	            				}
	            				
	            				try {
	            					xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, (yy + cn)));
	        						yy += cn;
	            				} catch (OutOfMemoryError e) {
		    						Utils.freeMem();
	    							bh = bh / 2;
	    							if (bh < 4) {
	            						throw new Exception(context.getString(R.string.error_oom));
	    							}
	    							continue;
	            				}
	            			 
								// Reset so that after the copy length holds this strip's JPEG size
								// alone.
								pos.length = 0;
	        	        		fos = new FileOutputStream(tf);
	        	        		xbmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	        	        		fos.close();
	        	        		fis = new FileInputStream(tf);
	        	        		for ( ; (tz = fis.read(buf)) != -1; ) {
	        			        		pos.write(buf, 0, tz);
	        	        		}
	        	        		fis.close();
	        	        		
	        	        		sizes.add(pos.length);
		        	    			
	    	            		// Progress here is the share of rows sent, 0 to 100.
	    	            		pr = (yy * 100) / pp_height;
	    						if (opr != pr) {
	    							opr = pr;
	    							callback.sendingPage(i, pr);
	    						}
	        					
	            			}
	            			
	        	    		// A trailer follows the strips: each strip's byte length as 4
	        	    		// little-endian bytes, then the strip count the same way. Strips of
	        	    		// 50000 and 30000 bytes give 50 C3 00 00, 30 75 00 00, then 02 00 00
	        	    		// 00.
	        	    		int cs = sizes.size();
	        	    		for (int j = 0; j < cs; j++) {
	        	    			int cl = sizes.get(j);
	        	    			pos.write(cl & 0xff);
	        	    			pos.write((cl >> 8) & 0xff);
	        	    			pos.write((cl >> 16) & 0xff);
	        	    			pos.write((cl >> 24) & 0xff);
	        	    		}

		        			pos.write(cs & 0xff);
		        			pos.write((cs >> 8) & 0xff);
		        			pos.write((cs >> 16) & 0xff);
		        			pos.write((cs >> 24) & 0xff);
			        		
	        			} else {

	            			// Each fragment is drawn into the full-page bitmap at its rows, scaled
	            			// with filtering if its size differs, and then the page goes out as
	            			// one JPEG.
	            			Canvas canvas = new Canvas(xbmp);
	            			Paint p = new Paint();
	            			p.setFilterBitmap(true);
	            			p.setDither(false);
	            			
	            			for (int yy = 0; yy < pp_height;) {
	    		    			
	            				int cn = pp_height - yy;
	            				if (cn > bh) { cn = bh; }

	            				if (fbmp != null) {
	            					fbmp.recycle();
	            					fbmp = null;
	            					Utils.freeMem();
	            				}
	            			
	            				try {
	                				fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, (yy + cn)));
	            				} catch (OutOfMemoryError e) {
	                				Utils.freeMem();
	        						bh = bh / 2;
	        						if (bh < 4) {
	                					throw new Exception(context.getString(R.string.error_oom));
	        						}
		            				continue;
	            				}
	            			 
	            				canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, (yy + cn)), p);
	        						yy += cn;
	        					
	        					// Rendering reports 0 to 50 percent, and the upload below reports
	        					// 50 to 100 by bytes read, so half the file gives 75.
	        					pr = (yy * 50) / pp_height;
	        					if (opr != pr) {
	        						opr = pr;
	            					callback.sendingPage(i, pr);
	        					}
	            			}

	    	        		fos = new FileOutputStream(tf);
	    	        		xbmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
	    	        		fos.close();

	    	        		fis = new FileInputStream(tf);
	    	        		for (tzz = 0, opr = 50; (tz = fis.read(buf)) != -1; ) {
	    			        		pos.write(buf, 0, tz);
	    	        			tzz += tz;
	    	            		pr = ((int) (tzz * 50 / tf.length())) + 50;
	    						if (pr != opr) {
	    							opr = pr;
	    							callback.sendingPage(i, pr);
	    						}
	    	        		}
	    	        		fis.close();
	    
	        			}
	        				
	        			tf.delete();

	        			// Reading the response code completes the request. Any status but 200
	        			// throws a message containing HTTP, which the handler below does not
	        			// retry.
	        			int code = con.getResponseCode();
	        			
	        			if (code != HttpURLConnection.HTTP_OK) {
	        				String msg = con.getResponseMessage();
	        				throw new Exception("HTTP error " + code + (msg != null ? ": " + msg : ""));
	        			}
	        			
	        			// Only a 200 makes the page count as printed and moves the index on.
	        			cp++;
	        			callback.sendingPage(i, 100);
	        			
	        			pagesPrinted++;
	        			
	        			break;
						
					} catch (Exception e) {
						
						e.printStackTrace();
						
						// Other failures are retried up to three times after waits of 1, 2 and 3
						// seconds. A page therefore gets four attempts before the error ends the
						// job.
						String msg = e.getMessage();
						if (msg != null  &&  msg.indexOf("HTTP") >= 0) {
							throw e;
						}
						
						if (n >= 3) {
							throw e;
						}
						
						n++;
						
						Thread.sleep(n * 1000);
					}
				}
			}
			

        	// Update Job status

	    	rq = new SoapEnvelope("UpdateJob", "Param", "data");
	    	// UpdateJob sets new-status 1 for the job with the total page count, and echo none is
	    	// set on the request.
	    	dat = rq.getDataRoot();
	    	dat.setAttribute("echo", "none");
	    	XmlUtil.appendElement(dat, "token", businessTransport.getToken());
	    	Element pj = XmlUtil.appendElement(dat, "job");
	    	pj.setAttribute("id", job_id);
	    	pj.setAttribute("new-status", "1");
	    	pj.setAttribute("pages", String.valueOf(pages.size()));
	    	
	    	dat = psService.doAction(rq).getDataRoot();
	    	// A failed reply sets the error, but finishingPrintJob is still called.
	    	if (!"true".equals(dat.getAttribute("success"))) {
	    		error = "Error: " + XmlUtil.getFirstNodeValue(dat, "message");	        	
	    	}

	    	callback.finishingPrintJob();

		} catch (Exception e) {
    		// Any exception, including a failed page or an interrupted sleep, ends the job with
    		// its message as the error.
    		e.printStackTrace();
    		error = e.getMessage();
    		PrintersManager.reportThrowable(e);
    	} finally {
    		// Both bitmaps are released whichever path the job took.
    		if (xbmp != null) {
    			xbmp.recycle();
    		}
    		if (fbmp != null) {
    			fbmp.recycle();
    		}
    	}
		
    	// Errors are classed as internal unless the message has one of these connection failure
    	// texts, which mark the printer as unreachable.
    	if (error != null) {
    		result = Result.PRINTING_ERROR;
    		ResultType resultType = ResultType.ERROR_INTERNAL;
    		if (error.contains("failed to connect") || error.contains("Connection timed out") || error.contains("Host is down")) {
    			resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
    		}
    		resultType.setMessage(error);
    		result.setType(resultType);
    	}
    	// A cancel overrides any error and reports zero pages printed.
    	if (callback.needCancel()) {
    		result = Result.CANCEL;
    	}
    	
    	int size = pages.size();
    	if (callback.needCancel()) {
    		pagesPrinted = 0;
    	}
    	callback.finish(result, size, pagesPrinted);
    	
    	// The outcome reaches the caller only through callback.finish; the return value is true.
    	return true;
    	
	}
	
	/**
	 * Passes writes through to the connection stream and counts bytes in length, which print()
	 * resets and reads for each strip.
	 */
	class ProxyOutputStream extends OutputStream {
	    
	    int length;
	    
	    OutputStream out;
	    
	    public ProxyOutputStream(OutputStream out) {
	    	this.out = out;
	    	length = 0;
	    }
	    
	    /**
	     * A single int write counts as one byte, as in the strip-length trailer.
	     */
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

	    /**
	     * flush and close only forward and leave the count unchanged.
	     */
	    @Override
		public void flush() throws IOException {
	    	out.flush();
	    }
	    
	    @Override
		public void close() throws IOException {
	    	out.close();
	    }
	    
	}
 
	/**
	 * Size of the copy buffer; the stripe sizing check allocates four times this.
	 */
	private static final int BLOCK_SIZE = 16 * 1024;

	@SuppressWarnings("unused")
	private static final boolean ENCRYPTION_ENABLED = false;
	
	@SuppressWarnings("unused")
	private static final byte[] IV = new byte[]{ 0x50, 0x72, 0x69, 0x6E, 0x74, 0x65, 0x72, 0x41, 0x6E, 0x79, 0x77, 0x68, 0x65, 0x72, 0x65, 0x00 };
	
}

/*
 * Models one printer driver. It holds the printer's paper and printout-mode options, fills an
 * "auto" paper entry to suit the current job kind, and checks a stored license result before
 * printing. Three paper options (plain, files, images) start from the same values, which paperCopy
 * copies. contextType, set by paperAutoSelect, decides which of the three getPaper,
 * getContextOptions and the inner PrinterContext read. Auto selection overwrites the "auto" value
 * in place with another paper's name, size, image area and driver params. It then switches
 * printoutMode to a photo-quality value or restores the mode kept in prevPrintoutMode by
 * savePrevOptions.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterContext;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrintoutMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class Driver {
	
	protected static final String paper_id_a3 = "a3";
	protected static final String paper_id_a4 = "a4";
	protected static final String paper_id_letter = "default_letter";
	protected static final String paper_id_a4_roll = "a4_roll";
	protected static final String paper_id_letter_roll = "letter_roll";
	protected static final String paper_id_a4_proll = "a4_proll";
	protected static final String paper_id_legal = "legal";
	protected static final String paper_id_b4 = "b4";
	protected static final String paper_id_ledger = "ledger";
	protected static final String paper_id_legal_roll = "legal_roll";
	protected static final String paper_id_legal_proll = "legal_proll";
	protected static final String paper_id_letter_proll = "letter_proll";
	protected static final String paper_id_photo = "photo";
	protected static final String paper_id_l = "l";
	protected static final String paper_id_a6 = "a6";
	protected static final String paper_id_a7 = "a7";
	protected static final String paper_id_roll1 = "roll1";
	protected static final String paper_id_roll2 = "roll2";
	protected static final String paper_id_roll3 = "roll3";
	protected static final String paper_id_roll4 = "roll4";
	protected static final String paper_id_roll5 = "roll5";
	protected static final String paper_id_roll6 = "roll6";
	protected static final String paper_id_rd4x3 = "rd4x3";
	protected static final String paper_id_rd4x2 = "rd4x2";
	protected static final String paper_id_rd4x4 = "rd4x4";
	protected static final String paper_id_rd4x6 = "rd4x6";
	protected static final String paper_id_rd4x1 = "rd4x1";
	protected static final String paper_id_rd4x9 = "rd4x9";
	protected static final String paper_id_rd4x12 = "rd4x12";
	/**
	 * Id of the paper value that paperAutoSelect, selectDefaultPaper and choosePaper overwrite
	 * with a chosen paper's parameters; if an option lacks it, those methods return without
	 * changes.
	 */
	protected static final String paper_id_auto = "auto";
	protected static final String paper_id_custom_roll_2_inch = "custom_roll_2_inch";	// roll 2
	protected static final String paper_id_custom_roll_4_inch = "custom_roll_4_inch";	// roll 4


	/**
	 * The "default" id is also used as a prefix when selectDefaultPaper looks for a fallback paper
	 * value.
	 */
	protected static final String printoutmode_id_default = "default";
	protected static final String printoutmode_id_draft = "draft";
	protected static final String printoutmode_id_normal = "normal";
	protected static final String printoutmode_id_high = "high";
	protected static final String printoutmode_id_photo = "photo";
	protected static final String printoutmode_id_fast = "fast";
	protected static final String printoutmode_id_best = "best";
	protected static final String printoutmode_id_normal_grayscale = "normal.gray";
	protected static final String printoutmode_id_fast_grayscale = "fast.gray";
	protected static final String printoutmode_id_best_grayscale = "best.gray";

	/**
	 * "paper" is a substring of "paper_files" and "paper_images", so the contains check in
	 * autoPhotoOptionsSelect accepts all three paper options.
	 */
	protected static final String PARAMETER_ID_PAPER = "paper";
	protected static final String PARAMETER_ID_PAPER_FILES = "paper_files";
	protected static final String PARAMETER_ID_PAPER_IMAGES = "paper_images";
	protected static final String PARAMETER_ID_PAPER_ROLL = "paper_roll";
	protected static final String PARAMETER_ID_PRINTOUTMODE = "printoutmode";
	
	protected String pid;
	protected String printerName;
	
	protected Context context;
	
	/**
	 * paper_files and paper_images are separate copies with their own ids, so each job kind keeps
	 * its own selected paper.
	 */
	protected PrinterOption paper;
	protected PrinterOption paper_files;
	protected PrinterOption paper_images;
	protected PrinterOption printoutMode;
	/**
	 * Holds the last printout mode recorded by savePrevOptions, so autoPhotoOptionsSelect can
	 * restore it when the paper is not photo paper.
	 */
	protected PrinterOption prevPrintoutMode;

	/**
	 * One adapter for the whole driver; it reads the live fields on every call, so its answers
	 * follow contextType and the current selections.
	 */
	private PrinterContext printerContext;
	private ContextType contextType;

	protected Transport transport;

	protected OutputStream out;

	protected String login;
	protected String password;

	public Driver(String pid, String printerName, Transport transport, Context context) {
		this.pid = pid;
		this.printerName = printerName;
		this.transport = transport;
		this.context = context;
		// Plain paper is used until paperAutoSelect is given a non-null context type.
		contextType = ContextType.PAPER;
		printerContext = new PrinterContext();
	}
	
	public String getId() {
		return pid;
	}
	
	public String getName() {
		return printerName;
	}
	
	public String getPrinterId() {
		return transport.getId();
	}
	
	public IPrinterContext getContext() {
		return printerContext;
	}
	
	/**
	 * Stays null when the option for the current context has not been set, e.g. paper_files before
	 * paperCopy runs.
	 */
	protected PrinterOption getPaper() {
		
		PrinterOption paper = null;
		
		switch (contextType) {
		
		case PAPER :
			paper = this.paper;
			break;
			
		case PAPER_FILES :
			paper = paper_files;
			break;
			
		case PAPER_IMAGES :
			paper = paper_images;
			break;
		}
		
		return paper;
		
	}
		
	/**
	 * Skips null or empty options, so the list holds between zero and four entries in fixed order.
	 */
	public List<IPrinterOption> getOptions() {		
		
		List<IPrinterOption> parametersList = new ArrayList<IPrinterOption>();
		
		if (paper != null && paper.getValuesList().size() > 0) parametersList.add(paper);
		if (paper_files != null && paper_files.getValuesList().size() > 0) parametersList.add(paper_files);
		if (paper_images != null && paper_images.getValuesList().size() > 0) parametersList.add(paper_images);
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) parametersList.add(printoutMode);
		
		return parametersList;
		
	}
	
	/**
	 * Only the paper option of the current context plus the printout mode, so at most two entries.
	 */
	public List<IPrinterOption> getContextOptions() {		
		
		List<IPrinterOption> parametersList = new ArrayList<IPrinterOption>();
		
		switch (contextType) {
		
		case PAPER :
			if (paper != null && paper.getValuesList().size() > 0) parametersList.add(paper);
			break;
			
		case PAPER_FILES :
			if (paper_files != null && paper_files.getValuesList().size() > 0) parametersList.add(paper_files);
			break;
						
		case PAPER_IMAGES :
			if (paper_images != null && paper_images.getValuesList().size() > 0) parametersList.add(paper_images);
			break;
			
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) parametersList.add(printoutMode);
		
		return parametersList;
		
	}
	
	public void setTransport(Transport transport) {
		this.transport = transport;
	}
	
	/**
	 * 
	 * must call after initialization of 'paper' option
	 */
	public void paperCopy() {
		// paper must already be set; on null this throws NullPointerException.
		paper_files = paper.copy(PARAMETER_ID_PAPER_FILES);
		paper_images = paper.copy(PARAMETER_ID_PAPER_IMAGES);
	}
	
	public void setLoginPass(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	/**
	 * Returns true only when checkLicense passes. Otherwise it reports PRINTING_ERROR typed
	 * ERROR_FREE_VERSION to the callback, with the page count and 0, and returns false.
	 */
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

		Result result;
		boolean resultPrint = false;

		if (checkLicense()) {
			resultPrint = true;
		} else {
			result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			callback.finish(result, pages.size(), 0);
		}

		return resultPrint;
	}
	
	/**
	 * Canvas over a bitmap whose drawPicture has the Picture draw itself onto this canvas.
	 */
	public static class PCanvas extends Canvas {
		public PCanvas(Bitmap bitmap) {
			super(bitmap);
		}
		
		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}
	}	
	
	private class PrinterContext implements IPrinterContext {
		
		@Override
		public Rect getImageArea() {
			// Throws if getPaper returns null or its value is not a Paper; a new Rect is built, so
			// callers cannot change the stored image area.
			Paper paperValue = (Paper) Driver.this.getPaper().getValue();
			return new Rect(paperValue.image_area.left, paperValue.image_area.top, paperValue.image_area.right, paperValue.image_area.bottom);
		}

		@Override
		public int getPaperWidth() {
			return ((Paper)Driver.this.getPaper().getValue()).width;
		}

		@Override
		public int getPaperHeight() {
			return ((Paper)Driver.this.getPaper().getValue()).height;
		}

		@Override
		public int getHResolution() {
			// The resolution string is read as "HxV". "300x600" gives 300 here, while a string
			// without 'x' such as "600" is used whole. With no printoutMode, the null is reported
			// and 100 is returned. A non-numeric part makes parseInt throw.
			int result = 100;
			if (printoutMode == null) {
				PrintersManager.reportThrowable(new NullPointerException());
			} else {
				String res = ((PrintoutMode)Driver.this.printoutMode.getValue()).resolution;
				int x = res.indexOf("x");
				if (x >= 0) res = res.substring(0, x);
				result = Integer.parseInt(res);
			}
			return result;
		}
		
		@Override
		public int getVResolution() {
			// Same parsing, taking the part after 'x': "300x600" gives 600, "600" gives 600.
			int result = 100;
			if (printoutMode == null) {
				PrintersManager.reportThrowable(new NullPointerException());
			} else {
				String res = ((PrintoutMode)Driver.this.printoutMode.getValue()).resolution;
				int x = res.indexOf("x");
				if (x >= 0) res = res.substring(x + 1);
				result = Integer.parseInt(res);
			}
			return result;
		}

		@Override
		public void setRollPaperSize(int height, int width, int dpi) {
			Driver.this.setRollPaperSize(height, width, dpi);		
		}
	}

	/**
	 * Does nothing here; drivers that support roll paper can override it.
	 */
	protected void setRollPaperSize(int height, int width, int dpi) {
		
	}
	
	/**
	 * Passes at once when the stored "result" is "255" or the package name contains one of two
	 * fixed names. Otherwise it starts a background POST with the stored "ltid" and the device ID
	 * and returns false. The reply is saved under "result", so only a later call can pass on it.
	 */
	private boolean checkLicense() {
		
		
		boolean toResult = true;
		
		final String id = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);
		// The "" default means a missing key still reaches the check and starts a query.
		String resultStored = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		
		if (resultStored != null) {
			
			if (resultStored.equals("255") || 
					context.getPackageName().contains("com.torrofen.printhand") ||
					context.getPackageName().contains("com.hammermill.premium") ) {
				return true;
			}
			
			// Query the license state in the background; the answer is stored for the next check
			Thread t = new Thread() {
				
				@Override
				public void run() {
					
			        HttpParams httpParameters = new BasicHttpParams();
			        // Connect and read timeouts are both 15 s; they only delay the background
			        // thread, never the caller.
			        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);		 
			        HttpPost rq = new HttpPost("http://vendor.example/php/CheckPrintLicense.php"); 
					
			        try {
			        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        	nameValuePairs.add(new BasicNameValuePair("id", id));
			        	nameValuePairs.add(new BasicNameValuePair("devId", PrintersManager.getDeviceID()));
						rq.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				        HttpResponse rs = httpClient.execute(rq);
				        
						StatusLine res = rs.getStatusLine();

				        // Only a 200 reply updates the stored result; other statuses and any
				        // exception keep the previous value.
				        if (res.getStatusCode() == 200) {
				        	BufferedReader r = new BufferedReader(new InputStreamReader(rs.getEntity().getContent()));			        	
				        	String result;
			        		result = r.readLine();
				        	r.close();
				        	
				        	// Keep only digits and '-' from the response
				        	char[] sym = result.toCharArray();
				        	result = "";
				        	// Only the first line is used, and a one-character line yields an
				        	// empty result. A line such as " 255\r" becomes "255".
				        	if (sym.length > 1) {		        	
					        	for (int i = 0; i < sym.length; i++) {
					        		if ((sym[i] >= '0' && sym[i] <= '9') || sym[i] == '-') {
					        			result += sym[i];
					        		}
					        	}
				        	}
				        	
							// commit writes synchronously, which is acceptable since this runs off
							// the calling thread.
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Driver.this.context).edit();
							editor.putString("result", result);
							editor.commit();
				        }
				        
			        } catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
			        }
				}
			};
			
			t.start();
			// Starting the query does not let this print proceed; the caller still gets false.
			toResult = false;
		} else {
			toResult = false;
		}
		
		return toResult;
	}
	
	/**
	 * A null contextType keeps the current context. For files, each candidate paper's width and
	 * height are scaled by 100/72 and rounded, and must be within 1 of the request. For example, a
	 * 612x792 paper gives 850x1100 and matches a request of 850x1100 or 1100x850.
	 */
	public void paperAutoSelect(int width, int height, ContextType contextType) {
		
		if (contextType != null) {
			this.contextType = contextType;
		}
		
		switch (this.contextType) {
		
		case PAPER :
			selectDefaultPaper(paper);
			break;
		
		case PAPER_FILES :
			if (width != 0 && height != 0) {
				// Puts the short side in w and the long side in h, so portrait and landscape
				// requests compare alike; the papers' own sizes are compared as stored.
				float w = width > height ? height : width;
				float h = width > height ? width : height;				
				
				PrinterOption papers;
				
				IPrinterOptionValue paperValueAuto = null;
				for (IPrinterOptionValue paperOption : paper_files.getValuesList()) {
					if (paperOption.getId().equals(paper_id_auto)) {
						paperValueAuto = paperOption;
						break;
					}
				}
				if (paperValueAuto == null) return;
				
				// Temporary option gathering the matching papers for choosePaper to pick from.
				papers = new PrinterOption("temp_paper", context.getString(R.string.parameter_paper), true);
				
				for (IPrinterOptionValue paperOption : paper_files.getValuesList()) {
					
					if (!paperOption.getId().equals(paper_id_auto)) {
						float tw = ((Paper)paperOption).width;
						float th = ((Paper)paperOption).height;
						if (Math.abs(Math.round((float)100 * tw/72) - w) <= 1 && 
								Math.abs(Math.round((float)100 * th/72) - h) <= 1) {
							papers.addOption((Paper)paperOption);
						}
					}
					
				}
				
				// When no paper matched the size, the locale default is used instead.
				if (!choosePaper(paperValueAuto, papers)) {			
					selectDefaultPaper(paper_files);
				}
			} else {
				selectDefaultPaper(paper_files);
			}
			break;
									
		case PAPER_IMAGES :
			IPrinterOptionValue paperValueAuto = null;
			for (IPrinterOptionValue paperOption : paper_images.getValuesList()) {
				if (paperOption.getId().equals(paper_id_auto)) {
					paperValueAuto = paperOption;
					break;
				}
			}
			if (paperValueAuto == null) return;
			for (IPrinterOptionValue paperOption : paper_images.getValuesList()) {
				// The first non-auto value whose name has a 4 x 6 pattern, such as "4x6" or "4\" x
				// 6", is copied into the auto value, and its id is kept as the original id.
				if (!paperOption.getId().equals(paper_id_auto) && paperOption.getName().matches("(.*)4\"?\\s?x\\s?6(.*)")) {
					((Paper)paperValueAuto).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + paperOption.getName(),
							((Paper)paperOption).width,
							((Paper)paperOption).height,
							((Paper)paperOption).image_area,
							((Paper)paperOption).drv_params);
					
					((Paper)paperValueAuto).setOriginalId(paperOption.getId());
					// Passes the currently selected paper_images value, which need not be the auto
					// entry.
					autoPhotoOptionsSelect(paper_images, paper_images.getValue());
					return;
				}
			}
			// Reached when no name has the 4 x 6 pattern.
			selectDefaultPaper(paper_images);
			break;
			
		}
	}
	
	/**
	 * Chooses Letter for US and Canadian locales and A4 otherwise, matching the value's display
	 * name against the string resource. An exact match is copied into the auto value and ends the
	 * search. Before that, each value whose id starts with "default" is copied in as a fallback, a
	 * later one replacing an earlier one, so with no match the last such value stays.
	 */
	private void selectDefaultPaper(PrinterOption paper) {
		
		// Find paper "auto" for configure
		IPrinterOptionValue paperValueAuto = null;
		for (IPrinterOptionValue paperOption : paper.getValuesList()) {
			if (paperOption.getId().equals(paper_id_auto)) {
				paperValueAuto = paperOption;
				break;
			}
		}
		if (paperValueAuto == null) return;
		
		// Define paper format by locale
		String paperSize;
		Locale locale = Locale.getDefault();
		// Needs exact locale equality, so only en_US, en_CA and fr_CA get Letter; es_US gets A4.
		if (locale.equals(Locale.CANADA) || 
		locale.equals(Locale.CANADA_FRENCH) || 
		locale.equals(Locale.US)) {			
			paperSize = context.getString(R.string.paper_letter);
		} else {
			paperSize = context.getString(R.string.paper_a4);
		}
		

		for (IPrinterOptionValue paperOption : paper.getValuesList()) {
			if (!paperOption.getId().equals(paper_id_auto)) {
				if (paperSize.equals(paperOption.getName())) {
					((Paper)paperValueAuto).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + paperOption.getName(),
							((Paper)paperOption).width,
							((Paper)paperOption).height,
							((Paper)paperOption).image_area,
							((Paper)paperOption).drv_params);

					((Paper)paperValueAuto).setOriginalId(paperOption.getId());
					autoPhotoOptionsSelect(paper, paper.getValue());
					return;
				} else {
					if (paperOption.getId().startsWith(printoutmode_id_default)) {
						((Paper)paperValueAuto).changeParams(context.getString(R.string.paper_auto_prefix) + paperOption.getName(),
								((Paper)paperOption).width,
								((Paper)paperOption).height,
								((Paper)paperOption).image_area,
								((Paper)paperOption).drv_params);
						
						((Paper)paperValueAuto).setOriginalId(paperOption.getId());
					}
				}
			}
		}
		
	}
	
	/**
	 * Prefers the first candidate whose whole name is Letter, A4 or Ledger, else the first
	 * candidate. It returns false only for an empty list, leaving the auto value untouched.
	 */
	private boolean choosePaper(IPrinterOptionValue paperAuto, PrinterOption paper) {
		
		if (paper.getValuesList().size() > 0) {
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (value.getName().matches("Letter|A4|Ledger")) {
					((Paper)paperAuto).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + value.getName(),
							((Paper)value).width,
							((Paper)value).height,
							((Paper)value).image_area,
							((Paper)value).drv_params);
					((Paper)paperAuto).setOriginalId(value.getId());
					autoPhotoOptionsSelect(paper_files, paper_files.getValue());
					return true;
				}
			}
			IPrinterOptionValue paperOption = paper.getValuesList().get(0);
			((Paper)paperAuto).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + paperOption.getName(),
					((Paper)paperOption).width,
					((Paper)paperOption).height,
					((Paper)paperOption).image_area,
					((Paper)paperOption).drv_params);
			((Paper)paperAuto).setOriginalId(paperOption.getId());
			autoPhotoOptionsSelect(paper_files, paper_files.getValue());
			return true;
		}
		return false;
		
	}

	/**
	 * Acts only on paper options. Photo paper is id "photo" or a name containing "Photo". On photo
	 * paper, every printout mode whose id matches is set in turn, so the last match in list order
	 * stays selected. The case-insensitive pattern matches ids ending in "photo", equal to "best"
	 * or "veryhigh", or starting with "high"; "high.gray" matches, "normal.best" does not.
	 */
	public void autoPhotoOptionsSelect(IPrinterOption paperOption, IPrinterOptionValue paperValue) {
		if (printoutMode == null) return;
		if (paperOption.getId().contains(PARAMETER_ID_PAPER)) {
			if (paperValue.getId().equals(paper_id_photo) || paperValue.getName().contains("Photo")) {
				for (IPrinterOptionValue value : printoutMode.getValuesList()) {
					if (value.getId().matches(("(?i).*"+paper_id_photo+"|"+printoutmode_id_best+"|"+
				"veryhigh|"+printoutmode_id_high+".*"))) {
						try {
							printoutMode.setValue(value);
						} catch (Exception e) {
							PrintersManager.reportThrowable(e);
							e.printStackTrace();
						}
					}
				}
			} else {
				// Restores the recorded mode; a null prevPrintoutMode throws inside the try and is
				// caught and reported.
				try {
					printoutMode.setValue(prevPrintoutMode.getValue());
				} catch (Exception e) {					
					PrintersManager.reportThrowable(e);
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Only the printout mode is recorded; changes to other options are ignored.
	 */
	public void savePrevOptions(IPrinterOption option, IPrinterOptionValue val) {
		if (PARAMETER_ID_PRINTOUTMODE.equals(option.getId())) {
			try {
				prevPrintoutMode.setValue(val);
			} catch (Exception e) {					
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}
		}
	}


}

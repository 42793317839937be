/*
 * Builds a driver for one printer model from a bundled text asset and prints by streaming raster
 * data into an external driver executable. The constructor reads the model's line and its option
 * tables, turns them into paper, paper type, tray, printout mode, color mode and duplex choices,
 * and sets drv_name and drv_params, which print needs. print joins the selected values' drv_params
 * into one option string and starts the executable with the PPD path in its environment. It then
 * renders each page in horizontal strips and writes a raster header, page headers and stripes to
 * the process's input. Meanwhile an IjsFilterThread copies the process output to the transport,
 * and a second thread gathers its error output.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Resources.Strings;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValueImpl;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.SlowTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Relies on fields and helpers inherited from Driver (transport, context, printerName, login,
 * password, applyOption, selectPaper, getCurrentContext).
 */
public class DriverCUPSHPLIP extends Driver {
	
	/**
	 * PPD file name taken from field 8 of the model line; print resolves it under the "ppd" folder
	 * of the driver's data directory.
	 */
	protected String drv_params;
	/**
	 * The asset's first line joined to the model name by '|'. print splits it on '|' and uses
	 * element 0 for the directories, 2 as the executable name and 3 for a model check. It stays
	 * null if parsing fails before it is set, and print then reports the printer as unsupported.
	 */
	protected String drv_name;

	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Kept across print calls so that a copy thread left over from an earlier job can be
	 * interrupted before a new one starts.
	 */
	private DriverIJS.IjsFilterThread rasterThread;
	
	/**
	 * Filled from the comma-separated field 7 of the model line; repeated entries collapse into
	 * one.
	 */
	private HashSet<String> constraint_list;
	
	String[] drv_envp;
	
	/**
	 * Reads the asset in this order: an id line, one skipped line, the model lines up to a blank
	 * line, a '|'-separated line of parameter keys, another skipped line, then six
	 * blank-terminated tables. The tables are paper, paper type, tray, printout mode, color mode
	 * and duplex, and each is indexed by its row number.
	 */
	public DriverCUPSHPLIP(String printerId, String printerName, Transport transport, Context context) {
		super(printerId, printerName, transport, context);		
		InputStream is;
		InputStreamReader rs;		
		BufferedReader br;
		String printerId1 = null;
		// Only the local copy is rewritten, so super has already received the unchanged id. The
		// asset name is the part before the first '|', and the model index is the number after the
		// last '|'.
		printerId = printerId.replace("drv_hplip_cups", "drv_hplip");
		int ppdIndex = Integer.parseInt(printerId.substring(printerId.lastIndexOf("|") + 1));
		
		String str;
		String modelLine = null;
		String[] model;
		String[] sa;			
		Paper paper;
		String[] params;
		Paper defaultPaper = null;
		Paper a4Paper = null;
		Paper letterPaper = null;
		int defaultIndex;
		
		PrinterOption paperOption = new PrinterOption(context, "paper", Strings.parameter_paper, true);
		PrinterOption trayOption = new PrinterOption(context, "tray", Strings.parameter_tray, false);
		PrinterOption printoutModeOption = new PrinterOption(context, "printoutmode", Strings.parameter_printoutmode, false);
		PrinterOption duplexModeOption = new PrinterOption(context, "duplexmode", Strings.parameter_duplexmode, false);
		PrinterOption paperTypeOption = new PrinterOption(context, "papertype", Strings.parameter_papertype, false);
		PrinterOption colorModeOption = new PrinterOption(context, "color_mode", Strings.parameter_colormode, false);
		
		try {
			is = context.getAssets().open("printservice/" + printerId.substring(0, printerId.indexOf("|")) + ".dat");									
			rs = new InputStreamReader(is);		  		
			br = new BufferedReader(rs, 8192);	
			printerId1 = br.readLine();
			br.readLine();
			// the line describing the model is selected by the index at the end of the printer id
			for (int i = ppdIndex - 2; i > 0; i--) {
				modelLine = br.readLine();
				if ((modelLine == null) || (modelLine.length() == 0)) break;
			}
			while ((str = br.readLine()) != null && str.length() > 0);
			// params[0] to params[5] are the keys for paper, paper type, tray, printout mode,
			// color mode and duplex; each value's command is built as key=value.
			params = (br.readLine()).split("\\|");
			br.readLine();
			
			Vector<String> vpaper = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vpaper.add(str);
			Vector<String> vpapertype = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vpapertype.add(str);
			Vector<String> vtray = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vtray.add(str);
			Vector<String> vprintoutmode = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vprintoutmode.add(str);	
			Vector<String> vcolormode = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vcolormode.add(str);
			Vector<String> vduplexmode = new Vector<String>();
			while ((str = br.readLine()) != null && str.length() > 0) vduplexmode.add(str);
					
			// Model fields: 0 is the name, optionally followed by ';'; 1 to 6 are the option
			// selections; 7 holds the constraints; 8 is the PPD file.
			model = modelLine.split("\\|");
					
			int o = model[0].indexOf(";");
			drv_name = printerId1 + "|" + (o < 0 ? model[0] : model[0].substring(0, o));
			drv_params = model[8];			
			constraint_list = new HashSet<String>();
			String[] sa1 = model[7].split("\\,");
			for (int i=0; i<sa1.length; i++) constraint_list.add(sa1[i]);
			
			String[] ra;
			int start, end, count;
			
			// each option field is "ranges;defaultIndex", the ranges being comma separated "first-last" line numbers
			o = model[1].indexOf(";");
			// A field with no ';' leaves that option without values, so it is neither filled nor
			// applied later.
			if (o != -1) {
				// The default counts over the listed rows, not over table row numbers. With
				// "3-5,8;2" the rows 3, 4, 5 and 8 get counts 0 to 3, and count 2 picks row 5.
				defaultIndex = Integer.parseInt(model[1].substring(o + 1));
				str = (o < 0 ? "" : model[1].substring(0, o));
				ra = str.length() == 0 ? new String[0] : str.split("\\,");			
								
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {				
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						// A paper row holds the value, the display name, "width height" and four
						// margins "left bottom right top", all measured from the lower edge.
						sa = vpaper.get(j).split("\\|");					
						String[] size = sa[2].split("\\ ");	
						float ssizex = Float.parseFloat(size[0]);
						float ssizey = Float.parseFloat(size[1]);
						String[] margin = sa[3].split("\\ ");
						RectF limit = new RectF(Float.parseFloat(margin[0]), Float.parseFloat(margin[1]), Float.parseFloat(margin[2]), Float.parseFloat(margin[3]));
						// Flips the margins to a top-down rectangle. For a height of 792 and
						// margins "12 24 600 780" this gives top 792 - 780 = 12 and bottom 792 -
						// 24 = 768.
						Rect printArea = new Rect(Math.round(limit.left), Math.round(ssizey - limit.bottom), Math.round(limit.right), Math.round(ssizey - limit.top));
						
						int id = 0;
						try {
							// Resolves a string resource by reflection: the name is lowercased,
							// parentheses and hyphens are removed, and runs of spaces become '_'.
							// "Letter (Small)" thus looks up paper_letter_small. If no such field
							// exists, id stays 0 and the raw name is used as the label.
							id = Strings.class.getField("paper_" + (sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {
							id = 0;
						}
						if (id == 0) {
							paper = new Paper(
									context, 
									sa[0], sa[1], Math.round(ssizex), Math.round(ssizey), printArea, 
									params[0] + "=" + sa[0]);
						} else {
							paper = new Paper(
									context, 
									sa[0], id, Math.round(ssizex), Math.round(ssizey), printArea, 							 
									params[0] + "=" + sa[0]);
						};
						if (paper.getId().equalsIgnoreCase("a4")) a4Paper = paper;
						if (paper.getId().equalsIgnoreCase("letter")) letterPaper = paper;
						// Checked before count advances, so defaultIndex 0 is the first listed
						// row.
						if (defaultIndex == count) defaultPaper = paper;
						paperOption.addValue(paper);
						
						count++;
					}
				}
				
				paperOption.sortValues();
				// When both A4 and Letter are offered, selectPaper chooses between them, and that
				// choice replaces the default from the file.
				if ((letterPaper != null) && (a4Paper != null)) defaultPaper = selectPaper(a4Paper, letterPaper);
				paperOption.setDefaultValue(defaultPaper);
				try {
					// Failures are reported rather than thrown so that parsing continues with the
					// remaining options.
					paperOption.setValue(defaultPaper, false);
				} catch (Exception ex) {
					PrintersManager.reportException(ex);				
				}
			}
			
			o = model[2].indexOf(";");
			if (o != -1) {
				defaultIndex = Integer.parseInt(model[2].substring(o + 1));
				str = model[2].substring(0, o);
				ra = str.length() == 0 ? new String[0] : str.split("\\,");	
				
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {				
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						sa = vpapertype.get(j).split("\\|");
						int id = 0;
						try {
							// Unlike paper, these lookups use the transformed name with no prefix.
							id = Strings.class.getField((sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {														
						}
						PrinterOptionValueImpl papertype = id == 0 ? new PrinterOptionValueImpl(
							context, 
							sa[0], sa[1], 
							params[1] + "=" + sa[0])
							: new PrinterOptionValueImpl(
							context, 
							sa[0], id, 
							params[1] + "=" + sa[0]);
						paperTypeOption.addValue(papertype);
						if (defaultIndex == count) {						
							paperTypeOption.setDefaultValue(papertype);
							try {
								paperTypeOption.setValue(papertype, false);
							} catch (Exception ex) {
								PrintersManager.reportException(ex);
							}
						}
						count++;																	
					}
				}
			}
			
			o = model[3].indexOf(";");
			if (o != -1) {
				defaultIndex = Integer.parseInt(model[3].substring(o + 1));
				str = model[3].substring(0, o);
				ra = str.length() == 0 ? new String[0] : str.split("\\,");	
				
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {				
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						sa = vtray.get(j).split("\\|");
						int id = 0;
						try {
							id = Strings.class.getField((sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {						
						}
						Tray tray = id == 0 ? new Tray(
							context, 
							sa[0], sa[1], 
							params[2] + "=" + sa[0])
							: new Tray(
							context, 
							sa[0], id, 
							params[2] + "=" + sa[0]);
						trayOption.addValue(tray);
						if (defaultIndex == count) {
							trayOption.setDefaultValue(tray);
							try {
								trayOption.setValue(tray, false);
							} catch (Exception ex) {
								PrintersManager.reportException(ex);
							}
						}
						count++;																	
					}
				}
			}
			
			o = model[4].indexOf(";");
			if (o != -1) {
				defaultIndex = Integer.parseInt(model[4].substring(o + 1));
				str = model[4].substring(0, o);
				ra = str.length() == 0 ? new String[0] : str.split("\\,");	
				
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {			
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						sa = vprintoutmode.get(j).split("\\|");
						// An empty third field is passed on as "300".
						if (sa[2].length() == 0) sa[2] = "300";
						int id = 0;
						try {
							id = Strings.class.getField((sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {							
						}
						PrintoutMode printoutmode = id == 0 ? new PrintoutMode(
							context, 
							sa[0], sa[1], sa[2],
							params[3] + "=" + sa[0])
							: new PrintoutMode(
							context, 
							sa[0], id, sa[2],
							params[3] + "=" + sa[0]);
						printoutModeOption.addValue(printoutmode);
						if (defaultIndex == count) {
							printoutModeOption.setDefaultValue(printoutmode);
							try {
								printoutModeOption.setValue(printoutmode, false);
							} catch (Exception ex) {
								PrintersManager.reportException(ex);
							}
						}
						count++;																	
					}
				}
			}
			
			o = model[5].indexOf(";");
			if (o != -1) {
				defaultIndex = Integer.parseInt(model[5].substring(o + 1));
				str = model[5].substring(0, o);
				ra = str.length() == 0 ? new String[0] : str.split("\\,");	
				
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {			
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						sa = vcolormode.get(j).split("\\|");					
						int id = 0;
						try {
							id = Strings.class.getField((sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {								
						}
						PrinterOptionValueImpl colormode = id == 0 ? new PrinterOptionValueImpl(
							context, 
							sa[0], sa[1],
							params[4] + "=" + sa[0])
							: new PrinterOptionValueImpl(
							context, 
							sa[0], id,
							params[4] + "=" + sa[0]);
						colorModeOption.addValue(colormode);
						if (defaultIndex == count) {
							colorModeOption.setDefaultValue(colormode);
							try {
								colorModeOption.setValue(colormode, false);
							} catch (Exception ex) {
								PrintersManager.reportException(ex);
							}
						}
						count++;																	
					}		
				}
			}
			
			o = model[6].indexOf(";");
			if (o != -1) {
				defaultIndex = Integer.parseInt(model[6].substring(o + 1));
				str = model[6].substring(0, o);
				ra = str.length() == 0 ? new String[0] : str.split("\\,");	
				
				start = 0; end = 0; count = 0;		
				for (int i=0; i < ra.length; i++) {			
					o = ra[i].indexOf("-");
					start = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(0, o));
					end = Integer.parseInt(o < 0 ? ra[i] : ra[i].substring(o + 1));
					for (int j = start; j <= end; j++) {							
						sa = vduplexmode.get(j).split("\\|");					
						int id = 0;
						try {
							id = Strings.class.getField((sa[1].toLowerCase()).replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						} catch (Exception ex) {									
						}
						// Only a third field equal to "Rotated" marks the mode as rotated; a row
						// with two fields is not rotated.
						DuplexMode duplexmode = id == 0 ? new DuplexMode(
							context, 
							sa[0], sa[1],
							sa.length > 2 && "Rotated".equals(sa[2]), 
							params[5] + "=" + sa[0])
							: new DuplexMode(
							context, 
							sa[0], id,
							sa.length > 2 && "Rotated".equals(sa[2]), 
							params[5] + "=" + sa[0]);
						duplexModeOption.addValue(duplexmode);
						if (defaultIndex == count) {
							duplexModeOption.setDefaultValue(duplexmode);
							try {
								duplexModeOption.setValue(duplexmode, false);
							} catch (Exception ex) {
								PrintersManager.reportException(ex);
							}
						}
						count++;																	
					}
				}
			}
					
		} catch (Exception ex) {
			// A missing asset, a short line, a bad number or a row index past a table's end stops
			// parsing here. Options filled up to that point are still applied below.
			PrintersManager.reportException(ex);
			ex.printStackTrace(); 					
		}
				
		// Only options that received at least one value are applied.
		if (paperOption.getValuesList().size() > 0) applyOption(paperOption);
		if (printoutModeOption.getValuesList().size() > 0) applyOption(printoutModeOption);			
		if (trayOption.getValuesList().size() > 0) applyOption(trayOption);
		if (duplexModeOption.getValuesList().size() > 0) applyOption(duplexModeOption);		
	}

	/**
	 * Returns true in every case; the outcome reaches the caller through printJob.onFinish, and
	 * cancellation is reported in place of any other result.
	 */
	@Override
	public boolean print(Vector<Page> pages, int copies, PrintJob printJob) {
		
		Result result = Result.OK;
		
		printJob.onStart();
		
		if (drv_name == null) {
			result = Result.PRINTING_ERROR;
			ResultType errorType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			errorType.setMessage(printerName);
			result.setType(errorType);						
		} else {
					
			String[] drv;			
			Paper paper;									
			String params, trimmedParams;
			File driver, ppd;
			String errorMessage;			
			Bitmap buffer = null;
			
			try {
				drv = drv_name.split("\\|");
					
				int dpi = getCurrentContext().getHorizontalResolution();
				int dpi2 = getCurrentContext().getVerticalResolution();
				
				// Halves both resolutions together until neither exceeds 600. 1200x1200 becomes
				// 600x600, and 2400x1200 becomes 600x300.
				while ((dpi > 600) || (dpi2 > 600)) {
					dpi /= 2;
					dpi2 /= 2;
				}
				
				// For a model name containing "h470" on a SlowTransport, the resolution drops to a
				// third with a floor of 100, so 600 becomes 200 and 300 becomes 100.
				if (drv[3].toLowerCase().indexOf("h470") >= 0) {					
					if (transport.getClass().equals(SlowTransport.class)) {
						dpi /= 3;
						dpi2 /= 3;
						if (dpi < 100) dpi = 100;
						if (dpi2 < 100) dpi2 = 100;
					}
				}
						
				int bufferHeight = 1024;
				boolean oomReported = false;
				
				int bufferLimit = 4;
				int pageWidth = 0;
				int pageHeight = 0;
				int[] row = null;
				int paperLeftMargin = 0;
				int paperRightMargin = 0;
				int paperTopMargin = 0;
				int paperBottomMargin = 0;			
				int stripHeight;
				
				// find the highest strip that fits into memory
				for (stripHeight = bufferHeight; stripHeight > bufferLimit; stripHeight /= 2) {
					
					MemoryUtil.collectGarbage();
					try {
						// Margins in points are scaled by dpi / 72, so 18 points at 600 dpi is 150
						// pixels. The page size is the printable area in pixels.
						paperLeftMargin = getCurrentContext().getImageArea().left * dpi / 72;
						paperRightMargin = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageArea().right) * dpi / 72;
						paperTopMargin = getCurrentContext().getImageArea().top * dpi2 / 72;
						paperBottomMargin = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageArea().bottom) * dpi2 / 72;
						pageWidth = getCurrentContext().getPaperWidth() * dpi / 72 - paperLeftMargin - paperRightMargin;
						pageHeight = getCurrentContext().getPaperHeight() * dpi2 / 72 - paperTopMargin - paperBottomMargin;
						// Skips heights whose ARGB strip would reach 16 MiB. A width of 4800 needs
						// 4800*4*1024, about 19.7 million bytes, at 1024 but fits at 512.
						if (pageWidth * 4 * stripHeight >= 16 * 1024 * 1024) continue;
						buffer = Bitmap.createBitmap(pageWidth, stripHeight, Bitmap.Config.ARGB_8888);
						if (buffer == null) continue;
						buffer.getRowBytes();		
						row = new int[pageWidth * stripHeight];					
						// A spare 1024x256 bitmap is allocated and freed at once to make sure
						// memory remains beyond the strip and the pixel array.
						Bitmap testBuffer = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (testBuffer == null) continue;
						testBuffer.recycle();					
						break;
					} catch (OutOfMemoryError e) {
						// If the strip buffer was already allocated, it is freed and the next,
						// halved height is tried. If allocation failed before any buffer existed,
						// memory is reported once, and only below 256 rows.
						if (buffer != null) {
							buffer.recycle();
							buffer = null;
						} else if ((!oomReported) && (stripHeight < 256)) {
							MemoryUtil.reportOutOfMemory();
							oomReported = true;
						}
						row = null;
					}			
				}
				MemoryUtil.collectGarbage();
				
				// Every height failed, so nothing is sent.
				if (buffer == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}								
				
				if (result == Result.OK) {
					printJob.onSending();
										
					if (transport instanceof HttpTransport)					
						((HttpTransport) transport).setCredentials(login, password);
					
					// Runs once; it repeats only through the continue taken after an HTTP 426
					// reply, when the whole job is sent again.
					while (result == Result.OK) {										

						// Element 0 of drv_name selects the binary and data directories; element 2
						// names the executable.
						File tmpd = com.torrofen.printhandutils.DriverPaths.getBinaryDir(context, drv[0]);					
						driver = new File(tmpd, drv[2]);
						tmpd = com.torrofen.printhandutils.DriverPaths.getDataDir(context, drv[0]);
						ppd = new File(tmpd, "ppd" + File.separator + drv_params);
						params = "";

						paper = (Paper) getCurrentContext().getPaperOption().getValue();
						PrinterOption printoutModeOptionSelected = getCurrentContext().getOption("printoutmode");
						PrintoutMode printoutMode = printoutModeOptionSelected != null ? (PrintoutMode) printoutModeOptionSelected.getValue() : null;
						PrinterOption trayOptionSelected = getCurrentContext().getOption("tray");
						Tray tray = trayOptionSelected != null ? (Tray) trayOptionSelected.getValue() : null;
						PrinterOption duplexModeOptionSelected = getCurrentContext().getOption("duplexmode");
						DuplexMode duplexMode = duplexModeOptionSelected != null ? (DuplexMode) duplexModeOptionSelected.getValue() : null;
						PrinterOption colorModeOption = getCurrentContext().getOption("color_mode");
						if (colorModeOption != null) colorModeOption.getValue();
						PrinterOption paperTypeOption = getCurrentContext().getOption("papertype");;
						if (paperTypeOption != null) paperTypeOption.getValue();				
														
						String[] paramsSelected;
						
						// Each selected value's comma-separated drv_params is appended with a
						// leading space, in the order paper, printout mode, duplex, tray.
						// "A=1,B=2" plus a tray "C=3" gives "A=1 B=2 C=3" after trimming.
						paramsSelected = paper.drv_params.split("\\,");
						for (int i=0, len=paramsSelected.length; i<len; i++) params += (" " + paramsSelected[i]);
						if (printoutMode != null) 
							paramsSelected = (printoutMode.drv_params != null ? printoutMode.drv_params.split("\\,") : new String[0]);
						else
							paramsSelected = new String[0];
						for (int i=0, len=paramsSelected.length; i<len; i++) params += (" " + paramsSelected[i]);
						if (duplexMode != null) 
							paramsSelected = (duplexMode.drv_params != null ? duplexMode.drv_params.split("\\,") : new String[0]);
						else
							paramsSelected = new String[0];
						for (int i=0, len=paramsSelected.length; i<len; i++) params += (" " + paramsSelected[i]);
						if (tray != null) 
							paramsSelected = (tray.drv_params != null ? tray.drv_params.split("\\,") : new String[0]);
						else
							paramsSelected = new String[0];
						for (int i=0, len=paramsSelected.length; i<len; i++) params += (" " + paramsSelected[i]);							
						
						trimmedParams = params.trim();
												
						Process driverProcess = null;
						OutputStream rasterFileOutputStream = null;					
						
						// The transport stream is opened before the process starts so the copy
						// thread can attach both ends.
						rasterFileOutputStream = transport.getOutputStream(false);												
						
						// The arguments follow the CUPS filter order of job id, user, title,
						// copies and options, all options in one argument, and no file, so the
						// raster is read from standard input. Copies are produced by repeating
						// pages in the stream, so "1" is passed. The environment holds only these
						// three variables.
						driverProcess = Runtime.getRuntime().exec(
								new String[] {
										driver.getAbsolutePath(),
										"1",
										"android",
										"document",
										"1",
										trimmedParams },
								new String[] {"ANDROID_ROOT=/system", "ANDROID_DATA=/data", "PPD=" + ppd.getAbsolutePath()},
								driver.getParentFile());
						
						// Stops a copy thread still running from an earlier job.
						if (rasterThread != null) rasterThread.interrupt();
						final Process proc = driverProcess;
						final String[] errorHolder = new String[1];
						
						int copyIndex;
						int y;
						// copies the driver output to the transport
						rasterThread = new DriverIJS.IjsFilterThread(transport.getAddress().startsWith("bjnp://"));
						rasterThread.attach(driverProcess.getInputStream(), rasterFileOutputStream);
						Exception rasterThreadException = null;
						
						// collects the driver's error output
						new Thread() {
							@Override
							public void run() {
								try {
									DataInputStream errorStream = new DataInputStream(proc.getErrorStream());
									String line;
									while ((line = errorStream.readLine()) != null) {
										if (errorHolder[0] == null)
											errorHolder[0] = line;
										else
											errorHolder[0] += ("\n" + line);
									}
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.reportException(e);
								}						
							}											
						}.start();					
						
						OutputStream outputStream = driverProcess.getOutputStream();
						
						try {
							RasterFile rasterFile = new RasterFile(ppd, trimmedParams);
							rasterFile.writeFileHeader(outputStream);
							
							// With any duplex mode other than "None", an odd page count gets a
							// null page appended so the last sheet has a back. This changes the
							// caller's vector and the count given to onFinish.
							if (duplexMode != null) {
								if (!duplexMode.getId().equals("None") && ((pages.size() % 2) == 1))
									pages.add(null);							
							}
							Page page;
							Rect area;
							for (copyIndex = 0; copyIndex < copies; copyIndex++) {
								if (printJob.isCancelled()) break;
								for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
									if (printJob.isCancelled()) break;
									printJob.onPageStart(pageIndex);
									page = pages.elementAt(pageIndex);
									// Sizes are the printable area in pixels, computed during the
									// strip search.
									rasterFile.writePageHeader(outputStream, pageWidth * 1, pageHeight * 1);
									
									printJob.onPageProgress(pageIndex, 0);
									
									// y advances only after a strip is written; an out-of-memory
									// error halves stripHeight and retries the same y. Because
									// heights only shrink, row, sized for the first height, always
									// holds a strip.
									for (y = 0; y < pageHeight; ) {
										int h = pageHeight - y;
										if (h > stripHeight) h = stripHeight;									

										// Frees the previous strip before rendering the next so
										// that only one strip bitmap is alive.
										if (buffer != null) {
											buffer.recycle();
											buffer = null;
											MemoryUtil.collectGarbage();
										}
										
										try {
											if (page == null) {
												// blank page added to complete a duplex sheet
												buffer = Bitmap.createBitmap(pageWidth, h, Bitmap.Config.ARGB_8888);
												buffer.eraseColor(0xFFFFFFFF);
											} else {
												if ((duplexMode != null) && (duplexMode.isRotated()) && ((pageIndex % 2) == 1)) {
													// Back sides of rotated duplex pages are read from
													// the page bottom upward, with the margins swapped.
													// For pageHeight 1000 and a 256-row strip at y = 0,
													// the area spans bottomMargin + 744 to bottomMargin
													// + 1000.
													area = new Rect(paperRightMargin, paperBottomMargin + pageHeight - h - y, paperRightMargin + pageWidth, paperBottomMargin + pageHeight - y);
													buffer = page.getBitmap(area);
												} else {
													area = new Rect(paperLeftMargin, paperTopMargin + y, paperLeftMargin + pageWidth, paperTopMargin + y + h);
													buffer = page.getBitmap(area);
												}
											}									
										} catch (OutOfMemoryError e) {
											MemoryUtil.collectGarbage();					
											stripHeight /= 2;													
											// Fails once a strip of bufferLimit rows no longer
											// fits.
											if (stripHeight < bufferLimit) {
												errorMessage = context.getString(Strings.error_oom);
												throw new Exception(errorMessage);
											}
											continue;
										}
										
										// Copies h rows into row using pageWidth as the row
										// stride.
										buffer.getPixels(row, 0, pageWidth, 0, 0, pageWidth, h);
										
										// back sides of rotated duplex pages are printed upside down
										if ((duplexMode != null) && (duplexMode.isRotated()) && ((pageIndex % 2) == 1)) {
											// Reversing all pixels of the strip turns it 180
											// degrees; together with taking strips from the bottom
											// up, the whole page ends up upside down.
											int n = pageWidth * h;
											for (int i = 0; i < n / 2; i++) {
												int t = row[i];
												row[i] = row[n - i - 1];
												row[n - i - 1] = t;
											}
										}
										
										rasterFile.writePageStripe(outputStream, row, y, h, 1);

										y += h;
										
										// Percent done for this page: y = 512 of pageHeight 1000
										// reports 51.
										printJob.onPageProgress(pageIndex, y * 100 / pageHeight);
										
									}							
								}							
							}
							// Closing the process input ends its raster. The code then waits for
							// the process and for the copy thread, so all output reaches the
							// transport before any copy error is rethrown.
							outputStream.close();
									
							driverProcess.waitFor();
													
							while (rasterThread.isAlive()) Thread.yield();
							if ((rasterThreadException = rasterThread.getException()) != null) 
								throw rasterThreadException;
						} catch (Exception e) {
							// Cleans up the process, the copy thread and the transport. The
							// driver's error text becomes the message unless the failure came from
							// the copy thread itself.
							try {
								outputStream.close();
							} catch (Exception ex) {
							}
							driverProcess.destroy();
							while (rasterThread.isAlive()) Thread.yield();
							try {
								transport.close();
							} catch (Exception ex) {
							}
							if ((errorHolder[0] != null) && (e != rasterThread.getException())) 
								throw new Exception(errorHolder[0], e);							
							else
								throw e;
						}
							
						rasterFileOutputStream.flush();
						
						try {
							// getError may throw. An HTTP 426 on a transport not yet upgraded
							// marks it upgraded and sends the job again, after the finally block
							// has closed the transport. 401 becomes an unauthorized result, and
							// other errors propagate.
							String transportException = transport.getError();
							if (transportException != null) {
								result = Result.PRINTING_ERROR;
								ResultType errorType = ResultType.ERROR_TRANSPORT;
								errorType.setMessage(transportException);
								result.setType(errorType);
							}
						} catch (Exception e) {
							String message = e.getMessage();
							// the server asks for a protocol upgrade: send the job again
							if ((message != null) && (message.indexOf("HTTP error 426") > 0) && (transport instanceof HttpTransport) && !((HttpTransport) transport).isUpgraded()) {
								((HttpTransport) transport).setUpgraded(true);
								continue;
							}
							// indexOf must be above 0, so the status text has to follow other text
							// in the message.
							if ((message == null) || (message.indexOf("HTTP error 401") <= 0))
								throw e;
							result = Result.PRINTING_ERROR;
							ResultType.ERROR_UNAUTHORIZED.setMessage(e.getMessage());
							result.setType(ResultType.ERROR_UNAUTHORIZED);
						} finally {
							try {
								transport.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType errorType = ResultType.ERROR_INTERNAL;
								errorType.setMessage(e.getMessage());
								result.setType(errorType);
							}
						}
	
						// Leaves the retry loop after a single successful or failed attempt.
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				String message = e.getMessage();					
				ResultType errorType = ResultType.ERROR_INTERNAL;
				// Connection failures named in the message are reported as the printer being
				// unreachable; anything else is an internal error.
				if ((message != null) && ((message.contains("failed to connect")) || ((message.contains("Connection timed out")) || (message.contains("Host is down"))))) {
					errorType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				errorType.setMessage(message);
				result.setType(errorType);
				PrintersManager.reportException(e);
			} finally {
				// Frees the last strip whatever the outcome.
				if (buffer != null) buffer.recycle();
			}
		}
		
		// The page count includes any blank duplex page added above.
		printJob.onFinish(printJob.isCancelled() ? Result.CANCEL : result, pages.size(), 0);

		return true;
	}
}

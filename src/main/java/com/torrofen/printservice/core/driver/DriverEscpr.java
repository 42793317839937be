/*
 * Builds a printer's paper, tray, print-out mode and duplex options from a description asset, and
 * prints by piping rendered page rows into an external executable whose output goes to the printer
 * transport. The constructor parses the asset chosen by the drv string and stores drv_name, which
 * print depends on: while it is null, print reports the printer as unsupported. print renders each
 * page in horizontal bands into a bitmap and packs every row to 3-byte color or 1-byte gray. It
 * writes those rows to the process's stdin after one page-count byte and one index byte per page.
 * A ProcessOutputPump thread copies the process's stdout to the transport and paces print's
 * writes, while a second thread gathers stderr text to explain failures.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printhandutils.FileHelper;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.ParameterValue;
import com.torrofen.printservice.PrintJobImpl;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Resources;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.MemoryUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * Options are filled once in the constructor; each print call starts a fresh driver process per
 * send attempt.
 */
public class DriverEscpr extends Driver {

	// fixed locale so the decimal separator is always a dot
	private static final DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Pump for the process of the latest send attempt; print replaces it on every attempt and
	 * polls it for stalls and stored write errors.
	 */
	private ProcessOutputPump outputPump;

	/**
	 * Set only by the constructor after a successful asset parse: the model line, a bar, then the
	 * first bar field of the selected printer line. print splits it on bars to get the folder, the
	 * executable name and the first argument.
	 */
	private String drv_name;

	/**
	 * drv carries the asset name before its first bar and a line number after its last bar. The
	 * four options are built here and applied at the end only if they received values, so a
	 * printer whose asset lists no trays or duplex modes exposes no such options.
	 */
	public DriverEscpr(String drv, String printerName, Transport transport, Context context) {
		super(drv, printerName, transport, context);
		PrinterOption paperOption, printOutModeOption, trayOption, duplexOption;
	    paperOption = new PrinterOption(context, "paper", Resources.Strings.parameter_paper, true);
	    printOutModeOption = new PrinterOption(context, "printoutmode", Resources.Strings.parameter_printoutmode, false);
	    trayOption = new PrinterOption(context, "tray", Resources.Strings.parameter_tray, false);
	    duplexOption = new PrinterOption(context, "duplexmode", Resources.Strings.parameter_duplexmode, false);
		do {
			// Names containing "epson l" skip the asset and get fixed values; this branch leaves
			// drv_name unset, so print takes its unsupported path for these printers.
			if(! drv.contains("epson l")){
		        printerName.indexOf(" series");
		        // The text after the last bar, e.g. "abc|x|5" gives 5, and the asset opened below
		        // is printservice/abc.dat.
		        int value = Integer.parseInt(drv.substring(drv.lastIndexOf("|") + 1));

		        try {
		            InputStream is;

		            is = context.getAssets().open("printservice/" + drv.substring(0, drv.indexOf("|")) + ".dat");

		            InputStreamReader streamReader;
		            BufferedReader reader;
		            streamReader = new InputStreamReader(is);
		            reader = new BufferedReader(streamReader, 8192);

		            // Asset layout: a model line, one skipped line, a block of printer lines ended
		            // by a blank line, then blank-line-ended sections of papers, trays, print-out
		            // modes and duplex modes, in that order.
		            String printerModel = reader.readLine();

		            reader.readLine();

		            // the line describing the selected printer
		            String printerLine = null;
		            // Reads value minus 2 lines after the two header lines, so printerLine ends up
		            // as file line number value; with value 5 the loop reads three lines and keeps
		            // the third.
		            for (int j = 0; j < value - 1 - 1; j++) {
		                printerLine = reader.readLine();
		                if (printerLine == null || printerLine.length() <= 0)
		                    break;
		            }
		            String line;
		            // Skips the rest of the printer block so the next read starts the paper
		            // section.
		            for (; ; ) {
		                line = reader.readLine();
		                if (line == null || line.length() <= 0) break;
		            }
		            // Section lines are kept verbatim; position i in each vector is what the
		            // printer line's index lists refer to.
		            Vector<String> papers = new Vector<String>();
		            for (; ; ) {
		                line = reader.readLine();
		                if (line == null || line.length() <= 0) break;
		                papers.add(line);
		            }
		            Vector<String> trays = new Vector<String>();
		            for (; ; ) {
		                line = reader.readLine();
		                if (line == null || line.length() <= 0) break;
		                trays.add(line);
		            }
		            Vector<String> printOutModes = new Vector<String>();
		            for (; ; ) {
		                line = reader.readLine();
		                if (line == null || line.length() <= 0) break;
		                printOutModes.add(line);
		            }
		            Vector<String> duplexModes = new Vector<String>();
		            for (; ; ) {
		                line = reader.readLine();
		                if (line == null || line.length() <= 0) break;
		                duplexModes.add(line);
		            }

		            String[] printerProps;
		            // Bar fields of the selected printer: [0] an id, then papers, trays, print-out
		            // modes and duplex modes, each written as a comma list of indices or inclusive
		            // ranges, a semicolon, and the default's position among the expanded entries.
		            printerProps = printerLine.split("\\|");
		            drv_name = printerModel + "|" + printerProps[0];
		            reader.close();

		            // For "0-2,5;3" the list is "0-2,5" and the default position is 3.
		            String defaultPaper = printerProps[1].substring(0, printerProps[1].indexOf(";"));
		            int defaultPaperIndex = Integer.parseInt(printerProps[1].substring(printerProps[1].indexOf(";") + 1));

		            String[] defPapers;
		            // An empty list yields no values for the option instead of a parse error from
		            // splitting nothing.
		            if (defaultPaper.length() == 0) {
		                defPapers = new String[0];
		            } else {
		                defPapers = defaultPaper.split("\\,");
		            }

		            Paper key_paper = null;
		            Paper letter_paper = null;
		            Paper a4_paper = null;
		            // Counts expanded entries in listing order so defaultPaperIndex can match one;
		            // with "0-2,5;3" the fourth entry, paper 5, becomes the default.
		            int ttt = 0;
		            for (int z = 0; z < defPapers.length; z++) {

		                int idx = defPapers[z].indexOf("-");

		                int b, e;

		                // An entry without a hyphen is a single index, so b equals e; "3-6" gives
		                // b 3, e 6 and four papers, all inclusive.
		                if (idx < 0) {
		                    b = Integer.parseInt(defPapers[z]);
		                } else {
		                    b = Integer.parseInt(defPapers[z].substring(0, idx));
		                }

		                if (idx < 0) {
		                    e = Integer.parseInt(defPapers[z]);
		                } else {
		                    e = Integer.parseInt(defPapers[z].substring(idx + 1));
		                }

		                for (int i1 = b; i1 <= e; ++i1) {
		                    String p = papers.get(i1);
		                    String pns[];
		                    pns = p.split("\\|");
		                    String _params[];
		                    String _margins[];
		                    float paper_w, paper_h, m_t, m_b, m_l, m_r;
		                    // Paper line fields: id, display name, width and height in points
		                    // separated by a space, then four space-separated edge values.
		                    _params = pns[2].split("\\ ");
		                    paper_w = Float.parseFloat(_params[0]);
		                    paper_h = Float.parseFloat(_params[1]);
		                    _margins = pns[3].split("\\ ");
		                    m_l = Float.parseFloat(_margins[0]);
		                    m_t = Float.parseFloat(_margins[1]);
		                    m_r = Float.parseFloat(_margins[2]);
		                    m_b = Float.parseFloat(_margins[3]);
		                    RectF margin = new RectF(m_l, m_t, m_r, m_b);


		                    // Left and right come straight from the first and third values; top is
		                    // paper height minus the fourth and bottom is paper height minus the
		                    // second, e.g. height 842 with values 12 and 830 gives top 12 and
		                    // bottom 830.
		                    Rect printable = new Rect(Math.round(margin.left), Math.round(paper_h - margin.bottom),
		                            Math.round(margin.right), Math.round(paper_h - margin.top));

		                    int pn = 0;
		                    try {
		                        // Builds a Resources.Strings field name from the display name:
		                        // lowercase, drop parentheses and hyphens, turn runs of spaces
		                        // into underscores, e.g. "A4 (Borderless)" becomes
		                        // paper_a4_borderless. A missing field leaves pn at 0 and the raw
		                        // display name is used instead.
		                        String ns = "paper_" + pns[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
		                        Field f = Resources.Strings.class.getField(ns);
		                        pn = f.getInt(null);
		                    } catch (Exception e1) {
		                    }

		                    Paper paper;
		                    if (pn == 0) {
		                        // The extra string gives the size in inches at 72 points per inch
		                        // with two decimals and a dot, e.g. 612 by 792 points gives
		                        // PaperSize=8.50x11.00.
		                        paper = new Paper(context, pns[0], pns[1],
		                                Math.round(paper_w), Math.round(paper_h), printable, "PaperSize=" + decimalFormat.format((double) paper_w / 72) + "x" + decimalFormat.format((double) paper_h / 72));
		                    } else {
		                        paper = new Paper(context, pns[0], pn,
		                                Math.round(paper_w), Math.round(paper_h), printable, "PaperSize=" + decimalFormat.format((double) paper_w / 72) + "x" + decimalFormat.format((double) paper_h / 72));
		                    }
		                    // Remembered so that, when both are offered, selectDefaultPaper
		                    // chooses between them instead of the listed default.
		                    if (paper.getId().equalsIgnoreCase("a4")) {
		                        a4_paper = paper;
		                    }
		                    if (paper.getId().equalsIgnoreCase("letter")) {
		                        letter_paper = paper;
		                    }
		                    if (defaultPaperIndex == ttt) {
		                        key_paper = paper;
		                    }

		                    paperOption.addValue(paper);
		                    ttt++;
		                }
		            }
		            // Sorting comes before the default is set; key_paper is held by reference, so
		            // the new order does not change which paper it is.
		            paperOption.sortValues();
		            if (letter_paper != null && a4_paper != null) {
		                key_paper = selectDefaultPaper(a4_paper, letter_paper);
		            }
		            // key_paper stays null if the default position is never reached and the sheet
		            // lacks either A4 or Letter.
		            paperOption.setDefaultValue((ParameterValue) key_paper);
		            try {
		                // A failure here is reported and leaves the default set on the line above.
		                paperOption.setValue(key_paper, false);
		            } catch (Exception e1) {
		                PrintersManager.reportException(e1);
		            }

		            // Trays use the same list-and-default syntax as papers, taken from the third
		            // bar field.
		            String defaultTray = printerProps[2].substring(0, printerProps[2].indexOf(";"));
		            int defaultTrayIndex = Integer.parseInt(printerProps[2].substring(printerProps[2].indexOf(";") + 1));

		            String defTrays[];
		            if (defaultTray.length() == 0) {
		                defTrays = new String[0];
		            } else {
		                defTrays = defaultTray.split("\\,");
		            }
		            ttt = 0;
		            for (int z = 0; z < defTrays.length; z++) {

		                int b, e;

		                int idx = defTrays[z].indexOf("-");

		                if (idx < 0) {
		                    b = Integer.parseInt(defTrays[z]);
		                } else {
		                    b = Integer.parseInt(defTrays[z].substring(0, idx));
		                }

		                if (idx < 0) {
		                    e = Integer.parseInt(defTrays[z]);
		                } else {
		                    e = Integer.parseInt(defTrays[z].substring(idx + 1));
		                }

		                for (int i1 = b; i1 <= e; ++i1) {
		                    String t = trays.get(i1);
		                    String tns[];
		                    tns = t.split("\\|");
		                    int tn = 0;
		                    try {
		                        // Unlike papers, tray names are looked up without a prefix; a tray
		                        // line with only two fields gets an empty third value.
		                        String ns = tns[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
		                        Field f = Resources.Strings.class.getField(ns);
		                        tn = f.getInt(null);
		                    } catch (Exception e1) {
		                    }

		                    Tray tray;
		                    if (tn == 0) {
		                        if (tns.length < 3) {
		                            tray = new Tray(context, tns[0], tns[1], "");
		                        } else {
		                            tray = new Tray(context, tns[0], tns[1], tns[2]);
		                        }
		                    } else if (tns.length < 3) {
		                        tray = new Tray(context, tns[0], tn, "");
		                    } else {
		                        tray = new Tray(context, tns[0], tn, tns[2]);
		                    }
		                    trayOption.addValue(tray);
		                    // The default is selected as soon as its position is reached, so a
		                    // later parse failure still keeps earlier trays and the chosen
		                    // default.
		                    if (defaultTrayIndex == ttt) {
		                        trayOption.setDefaultValue((ParameterValue) tray);
		                        try {
		                            trayOption.setValue(tray, false);
		                        } catch (Exception e1) {
		                            PrintersManager.reportException(e1);
		                        }
		                    }
		                    ttt++;
		                }
		            }

		            // Print-out modes use the fourth bar field with the same syntax.
		            String defaultPrintOutMode = printerProps[3].substring(0, printerProps[3].indexOf(";"));
		            int defaultPrintOutModeIndex = Integer.parseInt(printerProps[3].substring(printerProps[3].indexOf(";") + 1));

		            String defPrintOutModes[];
		            if (defaultPrintOutMode.length() == 0) {
		                defPrintOutModes = new String[0];
		            } else {
		                defPrintOutModes = defaultPrintOutMode.split("\\,");
		            }
		            ttt = 0;
		            for (int z = 0; z < defPrintOutModes.length; z++) {

		                int b, e;

		                int idx = defPrintOutModes[z].indexOf("-");

		                if (idx < 0) {
		                    b = Integer.parseInt(defPrintOutModes[z]);
		                } else {
		                    b = Integer.parseInt(defPrintOutModes[z].substring(0, idx));
		                }

		                if (idx < 0) {
		                    e = Integer.parseInt(defPrintOutModes[z]);
		                } else {
		                    e = Integer.parseInt(defPrintOutModes[z].substring(idx + 1));
		                }

		                for (int i1 = b; i1 <= e; ++i1) {
		                    String m = printOutModes.get(i1);
		                    String mns[];
		                    mns = m.split("\\|");
		                    // An empty third field is replaced with "300" before the mode is
		                    // built.
		                    if (mns[2].length() == 0) {
		                        mns[2] = "300";
		                    }
		                    int mn = 0;
		                    try {
		                        String ns = mns[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
		                        Field f = Resources.Strings.class.getField(ns);
		                        mn = f.getInt(null);
		                    } catch (Exception e1) {
		                    }

		                    PrintoutMode printoutmode;
		                    if (mn == 0) {
		                        printoutmode = new PrintoutMode(context, mns[0], mns[1], mns[2]);
		                    } else {
		                        printoutmode = new PrintoutMode(context, mns[0], mn, mns[2]);
		                    }
		                    printOutModeOption.addValue(printoutmode);
		                    if (defaultPrintOutModeIndex == ttt) {
		                        printOutModeOption.setDefaultValue((ParameterValue) printoutmode);
		                        try {
		                            printOutModeOption.setValue(printoutmode, false);
		                        } catch (Exception e1) {
		                            PrintersManager.reportException(e1);
		                        }
		                    }
		                    ttt++;
		                }
		            }

		            // Duplex modes use the fifth bar field; their lines carry only an id and a
		            // name.
		            String defaultDuplexMode = printerProps[4].substring(0, printerProps[4].indexOf(";"));
		            int defaultDuplexModeIndex = Integer.parseInt(printerProps[4].substring(printerProps[4].indexOf(";") + 1));

		            String defDuplexModes[];
		            if (defaultDuplexMode.length() == 0) {
		                defDuplexModes = new String[0];
		            } else {
		                defDuplexModes = defaultDuplexMode.split("\\,");
		            }
		            ttt = 0;
		            for (int z = 0; z < defDuplexModes.length; z++) {

		                int b, e;

		                int idx = defDuplexModes[z].indexOf("-");

		                if (idx < 0) {
		                    b = Integer.parseInt(defDuplexModes[z]);
		                } else {
		                    b = Integer.parseInt(defDuplexModes[z].substring(0, idx));
		                }

		                if (idx < 0) {
		                    e = Integer.parseInt(defDuplexModes[z]);
		                } else {
		                    e = Integer.parseInt(defDuplexModes[z].substring(idx + 1));
		                }

		                for (int i1 = b; i1 <= e; ++i1) {
		                    String d = duplexModes.get(i1);
		                    String dns[];
		                    dns = d.split("\\|");
		                    int dn = 0;
		                    try {
		                        String ns = dns[1].toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_");
		                        Field f = Resources.Strings.class.getField(ns);
		                        dn = f.getInt(null);
		                    } catch (Exception e1) {
		                    }

		                    DuplexMode dup;
		                    if (dn == 0) {
		                        dup = new DuplexMode(context, dns[0], dns[1]);
		                    } else {
		                        dup = new DuplexMode(context, dns[0], dn);
		                    }
		                    duplexOption.addValue(dup);
		                    if (defaultDuplexModeIndex == ttt) {
		                        duplexOption.setDefaultValue((ParameterValue) dup);
		                        try {
		                            duplexOption.setValue(dup, false);
		                        } catch (Exception e1) {
		                            PrintersManager.reportException(e1);
		                        }
		                    }
		                    ttt++;
		                }
		            }
		        } catch (Exception ex) {
		        	PrintersManager.reportException(ex);
					ex.printStackTrace();
		        }

			}else{

				Paper key_paper;
		        // Fixed sizes in points, printable over the whole sheet, with an empty extra
		        // string.
		        Paper letter_paper = new Paper(context, "letter", Resources.Strings.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
		        paperOption.addValue(letter_paper);
		        Paper a4_paper = new Paper(context, "a4", Resources.Strings.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "");
		        paperOption.addValue(a4_paper);
	        	paperOption.sortValues();
	        	key_paper = selectDefaultPaper(a4_paper, letter_paper);
	            paperOption.setDefaultValue((ParameterValue) key_paper);
	            try {
	            	paperOption.setValue(key_paper, false);
	            } catch (Exception e) {
	            	PrintersManager.reportException(e);
	            }

	        	// Two modes at "360x360"; the .MONO suffix on the second id is what print later
	        	// uses to choose one-byte gray rows.
	        	int[] printoutModeList = {Resources.Strings.standard, Resources.Strings.standard_grayscale};
	        	String[] printoutModeNameList = {"PLAIN_NORMAL","PLAIN_NORMAL.MONO"};
	        	String printoutModedefault = "PLAIN_NORMAL";
	        	for(int i = 0; i < printoutModeList.length; ++i){
    	    		PrintoutMode printoutmode = new PrintoutMode(context, printoutModeNameList[i], printoutModeList[i], "360x360", "");
    				printOutModeOption.addValue(printoutmode);
    			}
	        	// Picks the default by matching the id among the option's values rather than
	        	// keeping a reference.
	        	for (ParameterValue pp : printOutModeOption.getValuesList()){
					if(pp.getId().equals(printoutModedefault)){
						printOutModeOption.setDefaultValue(pp);
						try {
							printOutModeOption.setValue(pp, false);
		            	} catch (Exception e) {
		            		PrintersManager.reportException(e);
		            	}
					}
				}
			}

	        // Empty options are not applied, so the fixed branch exposes only paper and print-out
	        // mode.
	        if (paperOption.getValuesList().size() > 0) applyOption(paperOption);
	        if (printOutModeOption.getValuesList().size() > 0) applyOption(printOutModeOption);
	        if (trayOption.getValuesList().size() > 0) applyOption(trayOption);
	        if (duplexOption.getValuesList().size() > 0) applyOption(duplexOption);

		} while (false);
	}

	@Override
	public boolean print(Vector<Page> pages, int doneCopies, PrintJobImpl job) {
		// A false from the base class returns false before the job is begun; every other path
		// finishes the job and returns true, with any error carried in the result.
		if (! super.print(pages, doneCopies, job)) {
			return false;
		}

		Result result = Result.OK;

		int donePages = 0;
		job.begin();

		if (drv_name != null) {

			Bitmap bitmap = null;
			try {
				String[] drv = drv_name.split("\\|");

			    int hdpi = getCurrentContext().getHorizontalDpi();
			    int vdpi = getCurrentContext().getVerticalDpi();

			    // Halves both axes together until neither exceeds 600, keeping their ratio:
			    // 1200x1200 gives 600x600 and 2400x1200 gives 600x300.
			    while (hdpi > 600 || vdpi > 600) {
			    	hdpi /= 2;
			    	vdpi /= 2;
			    }

				int outputWidth = 0, outputHeight = 0, bitmapWidth = 0, bitmapHeight = 0, bandHeight = 1024;
				int p_left = 0, p_top = 0;

				byte[] byteBuffer = null;
				int i = 0;
				int bytes1Line = 0;

				// find a band height for which the band bitmap can be allocated
				while (bandHeight > 4) {
					// Each pass sizes a band of bandHeight rows, and failure halves it, until the
					// band drops to 4 rows.
					MemoryUtil.collectGarbage();
					try {
						// Imageable edges are in points; multiplying by dpi/72 gives pixel
						// margins, and the output size is the paper in pixels minus both margins.
						// A4 width 595 at 600 dpi gives 595*600/72 = 4958 pixels before margins.
						p_left = getCurrentContext().getImageableArea().left * hdpi / 72;
						int p_right = (getCurrentContext().getPaperWidth() - getCurrentContext().getImageableArea().right) * hdpi / 72;
						p_top = getCurrentContext().getImageableArea().top * vdpi / 72;
						int p_bottom = (getCurrentContext().getPaperHeight() - getCurrentContext().getImageableArea().bottom) * vdpi / 72;

						outputWidth = getCurrentContext().getPaperWidth() * hdpi / 72 - p_left - p_right;
						outputHeight = getCurrentContext().getPaperHeight() * vdpi / 72 - p_top - p_bottom;

						bitmapWidth = outputWidth;
						bitmapHeight = bandHeight;

						// A band at 4 bytes per pixel must stay under 16777216 bytes: a 4958-pixel
						// row gives 20307968 at 1024 rows, so that pass is skipped and 512 rows,
						// 10153984 bytes, is tried next.
						if (bitmapWidth * bitmapHeight * 4 < 16777216) {
							bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								bytes1Line = bitmap.getRowBytes();
								// byteBuffer holds one band of raw pixels and is also where rows
								// are packed before being written.
								byteBuffer = new byte[bytes1Line * bandHeight];

								// A further 1024x256 bitmap checks that memory remains after the
								// band is allocated; on success the loop breaks before halving, so
								// bandHeight keeps the size that worked.
								Bitmap testBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (testBitmap != null) {
									testBitmap.recycle();
									break;
								}
							}
						}
					} catch (OutOfMemoryError exception) {
						// Out of memory frees the band bitmap; when none was allocated, caches are
						// released at most once, and only for bands under 256 rows.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (i == 0 && bandHeight < 256) {
							MemoryUtil.releaseCaches();
							i++;
						}
						byteBuffer = null;
					}
					bandHeight /= 2;
				}
				MemoryUtil.collectGarbage();

				// A null bitmap here means no band size could be allocated.
				if (bitmap == null) {
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}

				if (result == Result.OK) {
					job.beginSending();

					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials(login, password);
					}

					// repeated when the transport reports HTTP 426
					while (true) {
						if (result == Result.OK) {
							OutputStream os = transport.getOutputStream(false);

							// The executable lives in the folder named by drv[0] under the name
							// drv[2] and runs with that folder as its working directory.
							File bin_folder = FileHelper.getFolder(context, drv[0]);
							File bin_file = new File(bin_folder, drv[2]);

							String resolution = getCurrentContext().getResolutionOption().getSelectedValue().getId();
							PrinterOption printoutModeOption = getCurrentContext().getOption("printoutmode");
							ParameterValue selectedPrintOutMode = printoutModeOption != null ? printoutModeOption.getSelectedValue() : null;
							String printOutMode = selectedPrintOutMode != null ? selectedPrintOutMode.getId() : "";
							boolean mono = false;
							// A trailing ".MONO" selects gray output and is stripped, so
							// "PLAIN_NORMAL.MONO" reaches the driver as PLAIN_NORMAL with MONO.
							if (printOutMode.endsWith(".MONO")) {
								mono = true;
								printOutMode = printOutMode.substring(0, printOutMode.length() - 5);
							}

							PrinterOption duplexModeOption = getCurrentContext().getOption("duplexmode");
							ParameterValue selectedDuplexMode = duplexModeOption != null ? duplexModeOption.getSelectedValue() : null;
							String duplexMode = selectedDuplexMode != null ? selectedDuplexMode.getId() : "None";
							PrinterOption trayOption = getCurrentContext().getOption("tray");
							ParameterValue selectedTray = trayOption != null ? trayOption.getSelectedValue() : null;
							String tray = selectedTray != null ? selectedTray.getId() : "Auto";
							String colorConfig = "0";
							String saturationConfig = "0";
							String intensityConfig = "0";

                            // Arguments in order: drv[3], output width and height in pixels,
                            // horizontal dpi, color mode, resolution id, print-out mode, duplex
                            // (None if unset), tray (Auto if unset), and three "0" settings.
                            String[] cmd = new String[] {bin_file.getAbsolutePath(), drv[3],
                                    String.valueOf(outputWidth), String.valueOf(outputHeight), String.valueOf(hdpi),
                                    mono ? "MONO" : "COLOR", resolution, printOutMode, duplexMode, tray,
                                    colorConfig, saturationConfig, intensityConfig };

							Process process = Runtime.getRuntime().exec(cmd, null, bin_file.getParentFile());

							// A pump left over from an earlier attempt is interrupted before a new
							// one takes this process's stdout.
							if (outputPump != null) {
								outputPump.interrupt();
							}
							outputPump = new ProcessOutputPump();
							outputPump.begin(process.getInputStream(), os);

							// One-slot array so the stderr thread can hand its text to the catch
							// block below.
							final String[] driverError = new String[1];

							// collects the driver's error output
							new Thread() {
								@Override
								public void run() {
									try {
										DataInputStream err = new DataInputStream(process.getErrorStream());
										String line = null;
										while (true) {
											line = err.readLine();
											if (line == null) break;
											// Lines are joined with newlines; the thread ends when
											// the error stream closes.
											if (driverError[0] == null) driverError[0] = line;
											else driverError[0] += "\n" + line;
										}
									} catch (Exception e) {
										e.printStackTrace();
	                        			PrintersManager.reportException(e);
									}
								}
							}.start();

							OutputStream outputStream = process.getOutputStream();

							int write = 0;
							int zo = 0;

							try {
								// write becomes pages times doneCopies, e.g. 3 pages and 2 copies
								// give 6; only the low byte is sent, so 300 would go as 44.
								for (int doneCopy = 0; doneCopy < doneCopies; doneCopy++) {
									write += pages.size();
								}
								// total number of pages, sent once before all pages
								outputStream.write(new byte[] { (byte) (write & 0xff) });
								// Cancellation is checked before each copy and page, not inside
								// the band loop.
								for (int doneCopy = 0; doneCopy < doneCopies && !job.isCancelled(); doneCopy++) {
									for (int page = 0; page < pages.size() && !job.isCancelled(); page++) {
										// running page number, sent before each page
										outputStream.write(new byte[] { (byte) (zo & 0xff) });
										// zo counts across copies, so the second copy of a 3-page
										// document sends 3, 4 and 5.
										zo++;

										job.beginPage(page);
										Page pag = pages.elementAt(page);

										job.setPageProgress(page, 0);
										// y advances only after a band is written; the last band
										// shrinks to the rows left, e.g. 7000 rows in 512-row
										// bands ends with 344 rows.
										for (int y = 0; y < outputHeight;) {
											int bh = bandHeight;
											if (outputHeight - y < bh) {
												bh = outputHeight - y;
											}
											// The previous band is freed before the next is
											// rendered, so only one band bitmap is held at a time.
											if (bitmap != null) {
												bitmap.recycle();
												bitmap = null;
												MemoryUtil.collectGarbage();
											}
											try {
												bitmap = pag.renderBitmap(new Rect(p_left, p_top + y, p_left + outputWidth, p_top + y + bh));
											} catch (OutOfMemoryError outOfMemoryError) {
												// retry the same band with half the height
												MemoryUtil.collectGarbage();
												// y is unchanged, so continue renders the same rows
												// again at half the height; the buffer shrinks to
												// match, and under 4 rows the whole page fails.
												bandHeight /= 2;
												if (bandHeight < 4) {
													throw new Exception(context.getString(Resources.Strings.error_oom));
												}
												byteBuffer = new byte[bytes1Line * bandHeight];
												continue;
											}
											bitmap.copyPixelsToBuffer(ByteBuffer.wrap(byteBuffer));
											// Each source pixel is four bytes; color keeps the
											// first three, gray writes one.
											int bytesPerPixel = mono ? 1 : 3;
											int write_count = bitmap.getWidth() * bytesPerPixel;
											int line_size = bytesPerPixel * outputWidth;
											// rowPadding skips any stride bytes beyond the pixels
											// at the end of each source row.
											int rowPadding = bitmap.getRowBytes() - bitmap.getWidth() * 4;
											int ii = 0;
											// Each row is packed into the front of byteBuffer and
											// written before the next row is read; packing in
											// place works because the write index j never passes
											// the read index ii.
											for (int k = 0; k < bh; k++) {
												int j = 0;
												do {
													// The weights add up to 1024, so shifting by 10
													// gives a 0-255 gray; white 255,255,255 gives 261120
													// >> 10 = 255.
													if (mono) {
														// to monochrome
														byteBuffer[j] = (byte) (
																((byteBuffer[ii] & 0xff) * 306 +
																(byteBuffer[ii + 1] & 0xff) * 601 +
																(byteBuffer[ii + 2] & 0xff) * 117) >> 10);
														j++;
													} else {
														// 24bit mode
														byteBuffer[j] = byteBuffer[ii];
														byteBuffer[j + 1] = byteBuffer[ii + 1];
														byteBuffer[j + 2] = byteBuffer[ii + 2];
														j += 3;
													}
													ii += 4;
												} while (j < write_count);
												ii += rowPadding;
												// Rows narrower than the output width are padded
												// with 0xff bytes up to line_size.
												while (j < line_size) {
													byteBuffer[j++] = (byte) 0xff;
												}

												outputStream.write(byteBuffer, 0, j);
												outputStream.flush();
												// After every row this waits until the pump has died
												// or has sat blocked in a read for over 10 ms, so
												// the driver's output is drained before more input
												// is pushed.
												while (outputPump.isAlive() && ! outputPump.isStalled()) {
													Thread.yield();
												}
												// A pump that died with a stored write error aborts
												// the job.
												if (! outputPump.isAlive()) {
													Exception e = outputPump.getError();
													if (e != null) {
														throw e;
													}
												}
											}
											y += bh;
											job.setPageProgress(page, y * 100 / outputHeight);
										}
										donePages++;
									}
								}
								// Closing stdin ends the driver's input; then the process and pump
								// are awaited, and a write error the pump stored meanwhile still
								// fails the job.
								job.endSending();
								outputStream.close();
								process.waitFor();
								outputPump.join();
								if (outputPump.getError() != null) {
									throw outputPump.getError();
								}
							} catch (Exception e) {
								// Cleanup order: stdin, process, transport stream, transport; each
								// close failure is only printed.
								try {
									outputStream.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								process.destroy();
								try {
									os.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {
									transport.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								// An I/O failure or broken pipe not raised by the pump is
								// rewrapped with the driver's stderr text as its message, so the
								// job error shows what the driver wrote.
								String err = driverError[0];
								if (err != null && e != outputPump.getError() && (e instanceof IOException ||
										"Broken pipe".equals(e.getMessage()))) e = new Exception(driverError[0], e);
								throw e;
							}
							os.flush();

							try {
								// A non-null status from the transport after sending marks a
								// transport error carrying that text.
								String driverStatus = transport.getStatus();
								if (driverStatus != null) {
									result = Result.PRINTING_ERROR;
									ResultType.ERROR_TRANSPORT.setMessage(driverStatus);
									result.setType(ResultType.ERROR_TRANSPORT);
								}
							} catch (Exception e1) {
								String message = e1.getMessage();
								// "HTTP error 426" on a non-secure HTTP transport switches it to
								// secure and resends everything, new process included; the finally
								// block closes the transport before the retry.
								if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport
										&& ! ((HttpTransport) transport).isSecure()) {
									((HttpTransport) transport).setSecure(true);
									continue;
								}
								// HTTP 401 ends the job as unauthorized; any other failure goes to
								// the outer catch.
								if (message == null || message.indexOf("HTTP error 401") <= 0) {
									throw e1;
								}
								result = Result.PRINTING_ERROR;
								ResultType.ERROR_UNAUTHORIZED.setMessage(e1.getMessage());
								result.setType(ResultType.ERROR_UNAUTHORIZED);
							} finally {
								try {
									transport.close();
								} catch (Exception ee) {
									// A close failure here overrides whatever result was set
									// above.
									result = Result.PRINTING_ERROR;
									ResultType.ERROR_INTERNAL.setMessage(ee.getMessage());
									result.setType(ResultType.ERROR_INTERNAL);
								}
							}
						}
						// The loop repeats only through the continue above.
						break;
					}
				}
			} catch (Exception e) {
	        	e.printStackTrace();
	            result = Result.PRINTING_ERROR;
	            String msg = e.getMessage();
	            ResultType type = ResultType.ERROR_INTERNAL;
	            // Connection-level messages map to an off-network error; everything else is
	            // internal.
	            if (msg != null &&
	            		(msg.contains("failed to connect") ||
	            		 msg.contains("Connection timed out") ||
	            		 msg.contains("Host is down"))) {
	            	type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
	            }
	            type.setMessage(msg);
	            result.setType(type);
	            PrintersManager.reportException(e);
			} finally {
				// The band bitmap is recycled on every path out of the try.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		} else {
			// Reached when the constructor never set drv_name.
			result = Result.PRINTING_ERROR;
			ResultType.ERROR_PRINTER_UNSUPPORTED.setMessage(printerName);
			result.setType(ResultType.ERROR_PRINTER_UNSUPPORTED);
		}

		// Cancellation overrides the result; donePages counts every page finished over all copies.
		job.finish(job.isCancelled() ? Result.CANCEL : result, pages.size(), donePages);

		return true;
	}


	/**
	 * Copies the driver's stdout to the transport output on its own thread, buffering up to 8192
	 * bytes and recording when it is blocked in a read so print can pace its input.
	 */
	private class ProcessOutputPump extends Thread {

		private final byte[] buffer = new byte[8192];
		private int bufferLength = 0;

		InputStream input;
		OutputStream output;
		Exception error;
		/**
		 * reading and lastReadTime are guarded by the pump's monitor: readChunk writes them,
		 * isStalled reads them from print's thread.
		 */
		boolean reading;
		long lastReadTime;

		/**
		 * Call once per pump; start() runs run on the given streams.
		 */
		public void begin(InputStream in, OutputStream out) throws Exception {
			input = in;
			output = out;
			start();
		}

		@Override
		public void run() {
			byte[] read = new byte[4096];
		    try {
		    	int l;
				// A chunk that would overflow the buffer forces a flush first; a write failure
				// ends the thread with the error stored, and at end of stream the remainder is
				// flushed.
				while ((l = readChunk(read)) != -1) {
					if (bufferLength + l > buffer.length) {
						if (! flushBuffer()) {
							return;
						}
					}
					System.arraycopy(read, 0, buffer, bufferLength, l);
					bufferLength += l;
				}
				flushBuffer();
		    } catch (Exception ex) {
		    	ex.printStackTrace();
	            PrintersManager.reportException(ex);
		    }
		}

		boolean isStalled() {
			if (! isAlive()) {
				return false;
			}
			synchronized (this) {
				// Stalled means blocked in input.read for more than 10 ms; a finished pump is
				// never stalled, which print checks separately with isAlive.
				return reading && System.currentTimeMillis() - lastReadTime > 10;
			}
		}

		int readChunk(byte[] b) throws Exception {
			int l;
			synchronized (this) {
				reading = true;
				lastReadTime = System.currentTimeMillis();
			}
			l = input.read(b);
			synchronized (this) {
				reading = false;
			}
			return l;
		}

		boolean flushBuffer() {
			try {
				// over bjnp the data is written in separate chunks, split before each ESC [ K command and each XML packet
				if (transport.getAddress().startsWith("bjnp://")) {
					int prevInd = 0;
					for (int ind = 0; ind < bufferLength; ind++) {
						if (buffer[ind] == 0x1B && ind + 5 < bufferLength &&
								buffer[ind + 1] == '[' && buffer[ind + 2] == 'K' && buffer[ind + 3] == 0x02 && buffer[ind + 4] == 0x00 &&
								buffer[ind + 5] == 0x00) {
							if (prevInd < ind) {
								output.write(buffer, prevInd, ind - prevInd);
								output.flush();
							}
							prevInd = ind;
						} else if (buffer[ind] == '<' && ind + 5 < bufferLength &&
								buffer[ind + 1] == '?' && buffer[ind + 2] == 'x' && buffer[ind + 3] == 'm' && buffer[ind + 4] == 'l' &&
								buffer[ind + 5] == ' ') {
							if (prevInd < ind) {
								output.write(buffer, prevInd, ind - prevInd);
								output.flush();
							}
							prevInd = ind;
						}
					}
					// The last segment is written without its own flush.
					if (prevInd < bufferLength) {
						output.write(buffer, prevInd, bufferLength - prevInd);
					}
				} else {
					output.write(buffer, 0, bufferLength);
				}
				// The length resets only after a successful write; on failure the data stays and
				// the pump stops.
				bufferLength = 0;
				return true;
			} catch (Exception ex) {
				error = ex;
				return false;
			}
		}

		Exception getError() {
			return error;
		}

	}

}

/*
 * Renders each page into one reusable bitmap, stores it as a JPEG temp file, and streams the files
 * to the printer as XML commands, each page followed by its raw image bytes. The constructor fills
 * the paper, printout-mode and duplex options and selects their defaults. getOptions and
 * getContextOptions expose the duplex option alongside the inherited ones, and print reads the
 * selected values. print first finds the highest resolution, capped at 600, whose page bitmap fits
 * in memory, then renders every page band by band. It then writes, per copy, a StartJob, the
 * SetConfiguration commands and one SendData per page, then a single EndJob, and finally asks the
 * transport for errors. An HTTP 426 on an unsecured IPP transport switches it to secured and
 * repeats both rendering and sending.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.torrofen.printservice.transports.TransportIPP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Driver whose extra state is the duplex option; print relies on the inherited paper and
 * printoutMode fields having a selected value, which the constructor sets for each.
 */
public class DriverCanonBJNP extends Driver {
	
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	/**
	 * Holds None, DuplexNoTumble and DuplexTumble; print rotates even pages only for
	 * DuplexNoTumble, while any value other than None adds the duplex configuration commands when
	 * more than one page was rendered.
	 */
	protected PrinterOption duplexMode;

	public DriverCanonBJNP(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);

		// Sizes are in units of 1/72 inch, since print divides them by 72 to get pixels, and each
		// Rect is the printable area inside the sheet; all five papers keep a 9-unit margin on
		// every side, e.g. a4 is 595x842 with printable area 9..586 by 9..833.
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);

		paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(9, 9, 279, 423), ""));
		paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(9, 9, 243, 351), ""));
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(9, 9, 603, 783), ""));
		paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(9, 9, 586, 833), ""));
		// The auto entry copies the letter size; the loop below records default_letter as its
		// original id, which print uses to choose the paper size name sent to the printer.
		paper.addOption(new Paper("auto", "\0"+context.getString(R.string.paper_auto), 612, 792, new Rect(9, 9, 603, 783), ""));
		
		paper.sort();

		// Makes auto both the default and the current paper; a failing setValue is only reported,
		// so construction continues.
		for (IPrinterOptionValue rp : paper.getValuesList()) {
			if (((PrinterOptionValue) rp).getId().equals("auto")) {
				((Paper) rp).setOriginalId("default_letter");
				paper.setDefaultValue(rp);
				try {
					paper.setValue(rp);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
		paperCopy();

		// Each mode id drives print: ids ending in .gray add a zero-saturation color filter and a
		// monochrome command, and photo enlarges the bitmap past the margins and requests
		// photographic, borderless printing.
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);

		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "300x300", ""));
		printoutMode.addOption(new PrintoutMode("normal.gray", context.getString(R.string.normal_grayscale), "300x300", ""));
		printoutMode.addOption(new PrintoutMode("photo", context.getString(R.string.printoutmode_photo), "600x600", ""));

		for (IPrinterOptionValue pm : printoutMode.getValuesList()) {
			if (((PrinterOptionValue) pm).getId().equals("normal")) {
				printoutMode.setDefaultValue(pm);
				try {
					printoutMode.setValue(pm);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}

		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			// Keeps a copy of the option under the same id, made only after its values and default
			// exist.
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}

		// None is made the default below, so a new driver prints one-sided.
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);

		duplexMode.addOption(new DuplexMode("None", context.getString(R.string.off)));
		duplexMode.addOption(new DuplexMode("DuplexNoTumble", context.getString(R.string.long_edge_standard)));
		duplexMode.addOption(new DuplexMode("DuplexTumble", context.getString(R.string.short_edge_flip)));

		for (IPrinterOptionValue duplex : duplexMode.getValuesList()) {
			if (((PrinterOptionValue) duplex).getId().equals("None")) {
				duplexMode.setDefaultValue(duplex);
				try {
					duplexMode.setValue(duplex);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
	}
	
	@Override
	public List<IPrinterOption> getOptions() {

		// The duplex option is appended only when it has values, after whatever the superclass
		// returns.
		List<IPrinterOption> parametersList = super.getOptions();

		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}

		return parametersList;
	}

	@Override
	public List<IPrinterOption> getContextOptions() {

		// Same rule as getOptions, applied to the context option list.
		List<IPrinterOption> parametersList = super.getContextOptions();

		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}

		return parametersList;
	}


	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

		// If the base check refuses the job, print returns false without calling the callback;
		// every other path ends in callback.finish and returns true.
		if (!super.print(pages, copies, callback))
			return false;
		
		Result result = Result.OK;
		int pagesPrinted = 0;
	
		callback.start();

		Bitmap pageBitmap = null;
		Bitmap fragmentBitmap = null;
		
		// Without a printer id nothing is rendered or sent; the job ends with an
		// unsupported-printer error carrying the printer name.
		if (pid == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);	
		} else {
			try {
				
				int hResolution = getContext().getHResolution();
				int vResolution = getContext().getVResolution();

				// Halves both axes together until neither exceeds 600, keeping their ratio; e.g.
				// 2400x1200 becomes 1200x600 and then 600x300.
				while (hResolution > 600 || vResolution > 600) {
					hResolution /= 2;
					vResolution /= 2;
				}
				
				// Rows per render band; halved on allocation failures, both here and while
				// rendering pages.
				int bandHeight = 512;
				
				// Copy buffer for streaming temp files to the printer.
				byte[] bytes = new byte[4096];
				int c;
				int ic;
				// Set after the first allocation failure so clearExternalBytesAllocated runs only
				// once per job.
				boolean r2h = false;

				int pw = 0;
				int ph = 0;

				// Lower the resolution step by step until the page bitmap fits in memory
				while (hResolution >= 75 && vResolution >= 75) {
	
					// Each pass of the enclosing loop tries the current resolution and breaks on
					// success; an OutOfMemoryError lowers both axes and retries, and falling below
					// 75 leaves pageBitmap null.
					Utils.freeMem();
					
					try {
						
						int imageLeft;
						int imageRight;
						int imageTop;
						int imageBottom;
									
						// Photo mode pulls three margins 28 units outward and the remaining one 14
						// units, so the offsets can turn negative and the bitmap grows beyond the
						// sheet.
						if ("photo".equals(printoutMode.getValue().getId())) {
							imageLeft = (getContext().getImageArea().left - 28) * hResolution / 72;
							imageRight = (getContext().getPaperWidth() - getContext().getImageArea().right - 28) * hResolution / 72;
							imageTop = (getContext().getPaperHeight() - getContext().getImageArea().bottom - 14) * vResolution / 72;
							imageBottom = (getContext().getImageArea().top - 28) * vResolution / 72;

							pw = getContext().getPaperWidth() * hResolution / 72 - imageLeft - imageRight;
							ph = getContext().getPaperHeight() * vResolution / 72 - imageTop - imageBottom;
						} else {
							// Offsets are the margins converted to pixels with integer division;
							// e.g. a4 at 300: each margin is 9*300/72 = 37, pw = 595*300/72 - 74 =
							// 2479 - 74 = 2405, ph = 3508 - 74 = 3434.
							imageLeft = getContext().getImageArea().left * hResolution / 72;
							imageRight = (getContext().getPaperWidth() - getContext().getImageArea().right) * hResolution / 72;
							imageTop = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vResolution / 72;
							imageBottom = getContext().getImageArea().top * vResolution / 72;
	
							pw = getContext().getPaperWidth() * hResolution / 72 - imageLeft - imageRight;
							ph = getContext().getPaperHeight() * vResolution / 72 - imageTop - imageBottom;
						}
						
						// A 4-row fragment is allocated and freed right away, then the full page,
						// so an OutOfMemoryError from either goes to the outer catch and lowers
						// the resolution.
						fragmentBitmap = Bitmap.createBitmap(pw, 4, Bitmap.Config.ARGB_8888);
						pageBitmap = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);
						
						if (fragmentBitmap != null) {
							fragmentBitmap.recycle();
							fragmentBitmap = null;
						}
						
						// This spare 1024x256 bitmap is only allocated and recycled; if it cannot
						// be allocated, the outer catch lowers the resolution as well.
						Bitmap emptyFragment = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								
						// Finds the largest band height, from 512 down by halving, whose fragment
						// can be allocated; e.g. failures at 512 and 256 leave 128. If every try
						// fails, the loop stops at 4 with fragmentBitmap null.
						while (bandHeight > 4) {
							try {
								fragmentBitmap = Bitmap.createBitmap(pw, bandHeight, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e3) {

								if (fragmentBitmap != null) {
									fragmentBitmap.recycle();
									fragmentBitmap = null;
								}
								
								bandHeight /= 2;
							}
						}
						
						if (emptyFragment != null) {
							emptyFragment.recycle();
						}
						
						// Leaves the resolution loop with pageBitmap allocated.
						break;
					} catch (OutOfMemoryError e2) {
						
						if (pageBitmap != null) {
							pageBitmap.recycle();
							pageBitmap = null;
						}

						if (fragmentBitmap != null) {
							fragmentBitmap.recycle();
							fragmentBitmap = null;
						}
						
						if (r2h == false) {
							r2h = true;
							Utils.clearExternalBytesAllocated();
						}
						
						// The step is a tenth of the smaller axis, at least 5, rounded up to a
						// multiple of 5: 600 gives 60 and then 540, 540 gives 54 rounded to 55 and
						// then 485, 75 gives 10 and then 65, which ends the loop.
						int r = Math.max(Math.min(hResolution / 10, vResolution / 10), 5);
						if (r % 5 != 0) 
							r += (5 - r % 5);
						
						hResolution -= r;
						vResolution -= r;
						
						continue;
					}
				}
				
				Utils.freeMem();
				
				// Reaching here with no page bitmap means every resolution down to 75 failed.
				if (pageBitmap == null) {
					result = Result.PRINTING_ERROR;
					ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
					result.setType(resultType);	
				}
													
				if (result == Result.OK) {

					callback.startingPrintJob();
						
					// IPP transports get the stored credentials before any output stream is
					// opened.
					if (transport instanceof TransportIPP) {
						((TransportIPP) transport).setLoginPass(login, password);
					}
									
					// Repeated only when the printer asks to switch to a secured connection
					while (result == Result.OK) {

						// The enclosing loop runs once unless the error check below asks for a
						// secured retry, in which case all pages are rendered again. tmpFiles is
						// indexed by page, but only the first tmpFilesCount entries were written
						// completely.
						File[] tmpFiles = new File[pages.size()];
						int tmpFilesCount = 0;

						// Cancellation stops rendering; pages already written are still sent.
						for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {
							tmpFiles[i] = new File(Utils.getTempDir(), "printservice_" + String.valueOf(i) + ".tmp");

							callback.preparePage(i);

							IPage page = pages.elementAt(i);
							
							// The same page bitmap is reused for every page, with a fresh canvas
							// each time, and the bands below are drawn over every row from 0 to
							// ph.
							Canvas canvas = new Canvas(pageBitmap);

							// For long-edge duplex the second, fourth and later even pages are
							// turned 180 degrees: rotating about the origin and then translating
							// by (-pw, -ph) maps a point (x, y) to (pw - x, ph - y), keeping it
							// inside the bitmap.
							if ("DuplexNoTumble".equals(duplexMode.getValue().getId()) && (i+1)%2 == 0) {
								canvas.rotate(180, 0, 0);
								canvas.translate(-pw, -ph);
							}
							
							Paint p = new Paint();
							p.setFilterBitmap(true);
							p.setDither(false);
							
							// Grayscale modes render through a zero-saturation color matrix, so
							// the JPEG already holds gray pixels before the monochrome command is
							// sent.
							if (printoutMode.getValue().getId().endsWith(".gray")) {
								ColorMatrix cmx = new ColorMatrix();
								cmx.setSaturation(0);
								ColorMatrixColorFilter f = new ColorMatrixColorFilter(cmx);
								p.setColorFilter(f);
							}

							int y = 0;
							
							// Renders the page in horizontal bands of at most bandHeight rows;
							// e.g. ph 3434 with 512-row bands takes six full bands and a last one
							// of 362 rows.
							while (y < ph) {
								int cn = ph - y;
								if (cn > bandHeight)
									cn = bandHeight;

								// The previous band is freed before the page is asked for the next
								// one.
								if (fragmentBitmap != null) {
									fragmentBitmap.recycle();
									fragmentBitmap = null;
									
									Utils.freeMem();
								}
								
								try {
									// On OutOfMemoryError the band is halved and the same y is
									// retried, since y only advances after a successful draw;
									// dropping below 4 rows aborts the job with an out-of-memory
									// message.
									fragmentBitmap = page.getBitmapFragment(new Rect(0, y, pw, y+cn));
								} catch (OutOfMemoryError ex) {
									Utils.freeMem();
									bandHeight /= 2;
									if (bandHeight < 4) {
										throw new Exception(context.getString(R.string.error_oom));
									}
									continue;
								}
								
								// Scales the returned fragment into the band's rectangle, with
								// bitmap filtering on.
								canvas.drawBitmap(fragmentBitmap, null, new Rect(0, y, pw, y+cn), p);
								
								y += cn;
							}
							
							FileOutputStream fOut = null;
							try {
								fOut = new FileOutputStream(tmpFiles[i]);
								// Stored as JPEG at quality 95; each file's length later becomes
								// the datasize sent before its bytes.
								pageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
							} catch (IOException e) {
								// A write failure records an internal error naming the page index
								// and page count, and stops rendering further pages.
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(String.format(context.getString(R.string.error_oos), i, pages.size()));
								result.setType(resultType);
								break;
							} finally {
								if (fOut != null) {
									fOut.close();
								}
							}
							// Counted only after the file was written and closed.
							tmpFilesCount++;
						}
							
						// One stream carries every copy and the final EndJob.
						OutputStream out = transport.getOutputStream(false);

						// Each copy sends its own StartJob and configuration, then all rendered
						// pages; pagesPrinted grows per page per copy, so 3 pages at 2 copies
						// report 6.
						for (ic = 0; ic < copies && !callback.needCancel(); ic++) {

							out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
							out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
							out.write("<ivec:contents>".getBytes());
							out.write("<ivec:operation>StartJob</ivec:operation>".getBytes());
							out.write("<ivec:param_set servicetype=\"print\">".getBytes());
							out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
							out.write("<ivec:bidi>0</ivec:bidi>".getBytes());
							out.write("</ivec:param_set>".getBytes());
							out.write("</ivec:contents>".getBytes());
							out.write("</cmd>".getBytes());
							out.flush();

							// Letter is the fallback for any paper id not matched below.
							String paperId = "na_letter_8.5x11in";
							String param;
							
							// For auto, the id recorded in the constructor (default_letter) is
							// used instead.
							if ("auto".equals(getPaper().getValue().getId())) {
								param = ((Paper) getPaper().getValue()).getOriginalId();
							} else {
								param = getPaper().getValue().getId();
							}
							
							// Drops the "default_" prefix: "default_letter" becomes "letter".
							if (param.startsWith("default")) {
								param = param.substring(8);
							}
							
							// Maps the paper ids to the size names sent in the papersize element.
							if ("photo".equals(param)) {
								paperId = "na_index-4x6_4x6in";
							}
							if ("l".equals(param)) {
								paperId = "custom_canon_89x127mm";
							}
							if ("letter".equals(param)) {
								paperId = "na_letter_8.5x11in";
							}
							if ("a4".equals(param)) {
								paperId = "iso_a4_210x297mm";
							}

							// Photo mode is the only one that requests photographic paper and
							// borderless printing, matching the enlarged bitmap.
							String paperType = "stationery";
							String borderless = "OFF";
							if ("photo".equals(printoutMode.getValue().getId())) {
								paperType = "photographic";
								borderless = "ON";
							}

							out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
							out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
							out.write("<ivec:contents>".getBytes());
							out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
							out.write("<ivec:param_set servicetype=\"print\">".getBytes());
							out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
							out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
							out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
							out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
							out.write("</ivec:param_set>".getBytes());
							out.write("</ivec:contents>".getBytes());
							out.write("</cmd>".getBytes());
							out.flush();
							
							// Duplex settings are sent only when at least two pages were rendered,
							// and for either duplex value: a first SetConfiguration turns duplex
							// on, and a second repeats it with stapleside set to shortside.
							if (tmpFilesCount > 1) {
								if (!"None".equals(duplexMode.getValue().getId())) {
									out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
									out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
									out.write("<ivec:contents>".getBytes());
									out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
									out.write("<ivec:param_set servicetype=\"print\">".getBytes());
									out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
									out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
									out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
									out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
									out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
									out.write("</ivec:param_set>".getBytes());
									out.write("</ivec:contents>".getBytes());
									out.write("</cmd>".getBytes());
									out.flush();

									out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
									out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
									out.write("<ivec:contents>".getBytes());
									out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
									out.write("<ivec:param_set servicetype=\"print\">".getBytes());
									out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
									out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
									out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
									out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
									out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
									out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
									out.write("</ivec:param_set>".getBytes());
									out.write("</ivec:contents>".getBytes());
									out.write("</cmd>".getBytes());
									out.flush();
								}
							}
							
							// Gray modes repeat the configuration with printcolormode set to
							// monochrome, followed by the same duplex pair when duplex applies, so
							// each later command restates every earlier setting.
							if (printoutMode.getValue().getId().endsWith(".gray")) {
								out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
								out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
								out.write("<ivec:contents>".getBytes());
								out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
								out.write("<ivec:param_set servicetype=\"print\">".getBytes());
								out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
								out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
								out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
								out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
								out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
								out.write("</ivec:param_set>".getBytes());
								out.write("</ivec:contents>".getBytes());
								out.write("</cmd>".getBytes());
								out.flush();

								if (tmpFilesCount > 1) {
									if (!"None".equals(duplexMode.getValue().getId())) {
										out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
										out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
										out.write("<ivec:contents>".getBytes());
										out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
										out.write("<ivec:param_set servicetype=\"print\">".getBytes());
										out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
										out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
										out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
										out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
										out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
										out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
										out.write("</ivec:param_set>".getBytes());
										out.write("</ivec:contents>".getBytes());
										out.write("</cmd>".getBytes());
										out.flush();

										out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
										out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
										out.write("<ivec:contents>".getBytes());
										out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
										out.write("<ivec:param_set servicetype=\"print\">".getBytes());
										out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
										out.write(("<ivec:papersize>" + paperId + "</ivec:papersize>").getBytes());
										out.write(("<ivec:papertype>" + paperType + "</ivec:papertype>").getBytes());
										out.write(("<ivec:borderlessprint>" + borderless + "</ivec:borderlessprint>").getBytes());
										out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
										out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
										out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
										out.write("</ivec:param_set>".getBytes());
										out.write("</ivec:contents>".getBytes());
										out.write("</cmd>".getBytes());
										out.flush();
									}
								}
							}
							
							// Each page is announced with a SendData command whose datasize is the
							// file length, and its JPEG bytes then follow unchanged on the same
							// stream.
							for (int i = 0; i < tmpFilesCount && !callback.needCancel(); i++) {

								out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
								out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
								out.write("<ivec:contents>".getBytes());
								out.write("<ivec:operation>SendData</ivec:operation>".getBytes());
								out.write("<ivec:param_set servicetype=\"print\">".getBytes());
								out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
								out.write("<ivec:format>JPEG</ivec:format>".getBytes());
								out.write(("<ivec:datasize>" + tmpFiles[i].length() + "</ivec:datasize>").getBytes());
								out.write("</ivec:param_set>".getBytes());
								out.write("</ivec:contents>".getBytes());
								out.write("</cmd>".getBytes());
								out.flush();
								
								c = 0;
								
								callback.sendingPage(i, c);
								
								FileInputStream fis = new FileInputStream(tmpFiles[i]);
								while (true) {
									int n = fis.read(bytes);
									if (n == -1) {
										break;
									}
									out.write(bytes, 0, n);
									c += n;
									// Progress is the percentage of the file's bytes written so
									// far.
									callback.sendingPage(i, (int) (c * 100 / tmpFiles[i].length()));
								}
								fis.close();
								
								out.flush();

								pagesPrinted++;
							}
						}

						// EndJob is written once, after all copies, including when the job was
						// cancelled.
						out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());								
						out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
						out.write("<ivec:contents>".getBytes());
						out.write("<ivec:operation>EndJob</ivec:operation>".getBytes());
						out.write("<ivec:param_set servicetype=\"print\">".getBytes());
						out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
						out.write("</ivec:param_set>".getBytes());
						out.write("</ivec:contents>".getBytes());
						out.write("</cmd>".getBytes());
						out.flush();

						// Removes the temp files written during this pass.
						for (int i = 0; i < tmpFilesCount; i++) {
							tmpFiles[i].delete();
						}

						callback.finishingPrintJob();

						try {
							// A non-null string from the transport is taken as a printer-side
							// error message.
							String error = transport.checkErrors();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(error);
								result.setType(resultType);
							}
						} catch (Exception e) {
							String errorMessage = e.getMessage();
							// An HTTP 426 on an unsecured IPP transport switches it to secured and
							// restarts the enclosing loop; the finally block still closes the
							// transport first, and a second 426 is rethrown because the transport
							// is by then secured.
							if (errorMessage != null && errorMessage.indexOf("HTTP error 426") > 0
									&& transport instanceof TransportIPP
									&& !((TransportIPP) transport).isSecured()) {
								((TransportIPP) transport).setSecured(true);
								continue;
							}
							// Any error other than HTTP 401 is rethrown to the outer handler. A
							// 401 is reported as unauthorized.
							if (errorMessage == null || errorMessage.indexOf("HTTP error 401") <= 0) {
								throw e;
							}
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
						} finally {
							try {
								// Closing runs on every exit from the check, including the 426
								// retry; a close failure replaces the result with an internal
								// error.
								transport.close();
							} catch (Exception e2) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e2.getMessage());
								result.setType(resultType);
							}
						}
						
						// Leaves the retry loop after one completed pass.
						break;
					}
				}
			} catch (Exception e) {
				// Errors whose message mentions a failed connection, a timeout or a host being
				// down are reported as the printer being unreachable, and all others as internal
				// errors; each is also passed to reportThrowable.
				result = Result.PRINTING_ERROR;
				String errorMessage = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
				if (errorMessage != null && (errorMessage.contains("failed to connect") || 
						errorMessage.contains("Connection timed out") ||
						errorMessage.contains("Host is down"))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				
				PrintersManager.reportThrowable(e);
			} finally {
			
				// Bitmaps are recycled whatever the outcome.
				if (pageBitmap != null) {
					pageBitmap.recycle();
				}

				if (fragmentBitmap != null) {
					fragmentBitmap.recycle();
				}
			}
		}

		// A cancel request overrides any other result, including errors.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		
		// pages.size() is the requested count, while pagesPrinted counts the pages sent across all
		// copies.
		callback.finish(result, pages.size(), pagesPrinted);

		return true;
			
	}
	
}

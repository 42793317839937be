/*
 * Drives several Brother printer families, picking paper sizes, resolution and command format from
 * substrings of the printer name. The constructor fills the paper and printout-mode options, and
 * setRollPaperSize later swaps in a custom roll size. print sizes a strip bitmap that fits in
 * memory and writes a zero-filled header. Each page is then fetched in strips, error-diffused to
 * one bit per pixel and streamed as raster rows through the transport. Name tests run in the order
 * PJ, MW, RJ (QL inside print), so a name holding several of these matches the first.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * A name that matches no family gets the label-size list in the constructor; print sends QL
 * commands when the name contains "QL" and RJ commands for every other name that is neither PJ nor
 * MW.
 */
public class DriverBrotherPJMWRJ extends Driver {

	/**
	 * Each Paper here takes an id, a label, a width and height in points, a printable Rect and a
	 * driver parameter string; print parses that string as the raster width in bytes only for PJ
	 * names. PJ names ending in "3" get the 300/308 widths, and other PJ names get 200/204.
	 */
	public DriverBrotherPJMWRJ(String id, String printerName, Transport transport, Context context) {
		super(id, printerName, transport, context);

		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		if (printerName.contains("PJ")) {
			if (printerName.endsWith("3")) {
				paper.addOption(new Paper("a4", context.getString(R.string.paper_a4_cs), 595, 842, new Rect(10, 7, 586, 799), "300"));
				paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter_cs), 612, 792, new Rect(10, 7, 602, 775), "308"));
				paper.addOption(new Paper("legal", context.getString(R.string.paper_legal_cs), 612, 1008, new Rect(10, 7, 602, 991), "308"));
				paper.addOption(new Paper("a4_roll", context.getString(R.string.paper_a4_roll), 595, 842, new Rect(10, 34, 585, 825), "300"));
				paper.addOption(new Paper("letter_roll", context.getString(R.string.paper_letter_roll), 612, 792, new Rect(10, 34, 602, 775), "308"));
				paper.addOption(new Paper("legal_roll", context.getString(R.string.paper_legal_roll), 612, 1008, new Rect(10, 34, 602, 991), "308"));
				paper.addOption(new Paper("a4_proll", context.getString(R.string.paper_a4_proll), 595, 842, new Rect(10, 34, 585, 796), "300"));
				paper.addOption(new Paper("letter_proll", context.getString(R.string.paper_letter_proll), 612, 792, new Rect(10, 34, 602, 746), "308"));
				paper.addOption(new Paper("legal_proll", context.getString(R.string.paper_legal_proll), 612, 1008, new Rect(10, 34, 602, 962), "308"));
				paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 612, 1008, new Rect(10, 34, 602, 962), "308"));
			} else {
				paper.addOption(new Paper("a4", context.getString(R.string.paper_a4_cs), 595, 842, new Rect(10, 7, 585, 800), "200"));
				paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter_cs), 612, 792, new Rect(12, 7, 600, 775), "204"));
				paper.addOption(new Paper("legal", context.getString(R.string.paper_legal_cs), 612, 1008, new Rect(12, 7, 600, 991), "204"));
				paper.addOption(new Paper("a4_roll", context.getString(R.string.paper_a4_roll), 595, 842, new Rect(10, 33, 585, 825), "200"));
				paper.addOption(new Paper("letter_roll", context.getString(R.string.paper_letter_roll), 612, 792, new Rect(12, 31, 600, 775), "204"));
				paper.addOption(new Paper("legal_roll", context.getString(R.string.paper_legal_roll), 612, 1008, new Rect(12, 31, 600, 991), "204"));
				paper.addOption(new Paper("a4_proll", context.getString(R.string.paper_a4_proll), 595, 842, new Rect(10, 31, 585, 794), "200"));
				paper.addOption(new Paper("letter_proll", context.getString(R.string.paper_letter_proll), 612, 792, new Rect(12, 31, 600, 744), "204"));
				paper.addOption(new Paper("legal_proll", context.getString(R.string.paper_legal_proll), 612, 1008, new Rect(12, 31, 600, 960), "204"));
				paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 595, 842, new Rect(10, 17, 585, 808), "204"));
			}
			// The default is looked up by id, so it still holds after the later sort reorders the
			// list; a setValue failure is only reported, and the default stays set.
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("default_letter")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		} else if (printerName.contains("MW")) {
			// MW papers carry an empty driver parameter because the MW command block in print does
			// not read it.
			if (printerName.contains("-260")) {
				Paper p = new Paper("a6", context.getString(R.string.paper_a6), 298, 420, new Rect(11, 11, 287, 409), "");
				paper.addOption(p);
				paper.setDefaultValue(p);
				try {
					paper.setValue(p);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			} else {
				Paper p = new Paper("a7", context.getString(R.string.paper_a7), 210, 298, new Rect(7, 7, 203, 290), "");
				paper.addOption(p);
				paper.setDefaultValue(p);
				try {
					paper.setValue(p);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		} else if (printerName.contains("RJ")) {
			// These RJ "104x..." strings are not parsed by print, which picks the RJ media length
			// from the id suffix instead.
			paper.addOption(new Paper("rd4x9", context.getString(R.string.paper_rd4x9), 288, 648, new Rect(5, 5, 283, 643), "104x1799"));
			paper.addOption(new Paper("rd4x6", context.getString(R.string.paper_rd4x6), 288, 432, new Rect(5, 5, 283, 427), "104x1123"));
			paper.addOption(new Paper("rd4x4", context.getString(R.string.paper_rd4x4), 288, 288, new Rect(5, 5, 283, 283), "104x764"));
			paper.addOption(new Paper("rd4x3", context.getString(R.string.paper_rd4x3), 288, 216, new Rect(5, 5, 283, 211), "104x561"));
			paper.addOption(new Paper("rd4x2", context.getString(R.string.paper_rd4x2), 288, 141, new Rect(5, 5, 283, 136), "104x351"));
			paper.addOption(new Paper("rd4x1", context.getString(R.string.paper_rd4x1), 288, 72, new Rect(5, 5, 283, 67), "104x156"));
			paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 288, 842, new Rect(5, 5, 283, 837), "104x2346"));
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("rd4x6")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		} else {
			// The fallback list uses literal labels instead of string resources.
			paper.addOption(new Paper("L23x23", "0.9\" x 0.9\" (23x23 mm)", 65, 65, new Rect(2, 4, 63, 61), ""));
			paper.addOption(new Paper("L29x90", "1.1\" x 3.5\" (29x90 mm)", 82, 255, new Rect(2, 4, 80, 251), ""));
			paper.addOption(new Paper("L38x90", "1.4\" x 3.5\" (38x90 mm)", 107, 255, new Rect(2, 4, 105, 251), ""));
			paper.addOption(new Paper("L39x48", "1.5\" x 1.8\" (39x48 mm)", 110, 135, new Rect(2, 4, 108, 131), ""));
			paper.addOption(new Paper("L52x29", "2\" x 1.1\" (52x29 mm)", 147, 82, new Rect(2, 4, 145, 78), ""));
			paper.addOption(new Paper("L62x29", "2.4\" x 1.1\" (62x29 mm)", 175, 82, new Rect(2, 4, 173, 78), ""));
			paper.addOption(new Paper("L62x100", "2.4\" x 3.9\" (62x100 mm)", 175, 283, new Rect(2, 4, 173, 279), ""));
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("L62x100")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		}
		// Sorting happens after the default is chosen, because the default was found by id rather
		// than by position.
		paper.sort();
		paperCopy();

		
		// The resolution follows the same name tests as the paper list and becomes the only
		// "normal" printout mode, written as "WxH".
		String resolution;
		if (printerName.contains("PJ")) {
			if (printerName.endsWith("3")) {
				resolution = "300x300";
			} else {
				resolution = "200x200";
			}
		} else if (printerName.contains("MW")) {
			resolution = "300x300";
		} else if (printerName.contains("RJ")) {
			resolution = "203x203";
		} else {
			resolution = "300x300";
		}
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), resolution);
		printoutMode.addOption(pM);
		printoutMode.setDefaultValue(pM);
		try {
			printoutMode.setValue(pM);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		
		// Here the list always holds the single "normal" entry, so the copy is always taken.
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
	}

	/**
	 * Only PJ and RJ lists contain a "paper_roll" entry, so for MW and label-size names the loop
	 * finds no match and nothing changes. Pixels become points as pixels * 72 / dpi, truncated:
	 * 2480 px at 300 dpi gives 595 pt. The new entry's Rect starts at (10, 0) and spans the full
	 * size.
	 */
	@Override
	protected void setRollPaperSize(int heightPixels, int widthPixels, int dpi) {
		List<IPrinterOptionValue> options = paper.getValuesList();
		IPrinterOptionValue option = null;
		for (IPrinterOptionValue option2 : options) {
			if (option2.getId().equals("paper_roll")) {
				// The break at the end of this branch stops the for-each right after this removal,
				// so iteration never continues over the changed list.
				options.remove(option2);
				option = null;
				if (printerName.contains("PJ")) {
					if (printerName.endsWith("3")) {
						int heightPt = heightPixels * 72 / dpi;
						int widthPt = widthPixels * 72 / dpi;
						option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), widthPt, heightPt, new Rect(10, 0, widthPt, heightPt), "308");
						paper.addOption((PrinterOptionValue) option);
					} else {
						int heightPt = heightPixels * 72 / dpi;
						int widthPt = widthPixels * 72 / dpi;
						option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), widthPt, heightPt, new Rect(10, 0, widthPt, heightPt), "204");
						paper.addOption((PrinterOptionValue) option);
					}
				}
				if (printerName.contains("RJ")) {
					int heightPt = heightPixels * 72 / dpi;
					int widthPt = widthPixels * 72 / dpi;
					option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), widthPt, heightPt, new Rect(10, 0, widthPt, heightPt), "308");
					paper.addOption((PrinterOptionValue) option);
				}
				try {
					paper.setValue(option);
					paper.sort();
					paperCopy();
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Returns false only when the base class refuses the job. Every other outcome, including
	 * errors and cancellation, returns true and is reported through callback.finish.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback))
			return false;
		Result result = Result.OK;
		int pagesPrinted = 0;
		callback.start();

		Bitmap strip = null;
		int[] pixels = null;
		// A null name ends with an unsupported-printer error before the transport is touched.
		if (printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType); 		
		} else {
			try {
				// The outer loop halves both resolutions until neither exceeds 600: 1200x1200
				// becomes 600x600 and 2400 needs two passes. It then runs the allocation search
				// once and leaves.
				int x_dpi = getContext().getHResolution();
				int y_dpi = getContext().getVResolution();

				int pp_height = 0;
				int pp_width = 0;
				for (;;) {
					if (x_dpi > 600 || y_dpi > 600) {
						x_dpi /= 2;
						y_dpi /= 2;
						continue;
					}
					// bh is the strip height in rows. It starts at 1024 and halves after each
					// failed attempt; the search gives up once bh is 4 or less.
					int bh = 1024;
					boolean is_big_alloc_hack = false;
					
					for (;;) {
						if (bh <= 4) {
							break;
						}
						Utils.freeMem();

						try {
							// Margins are in dots. The top margin comes from paperHeight minus
							// imageArea.bottom and the bottom margin from imageArea.top. For PJ
							// "…3" A4 at 300 dpi, left = 10*300/72 = 41 and right = 9*300/72 = 37,
							// so pp_width = 2479 - 41 - 37 = 2401.
							int m_left = getContext().getImageArea().left * x_dpi / 72;
							int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
							int m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
							int m_bottom = getContext().getImageArea().top * y_dpi / 72;
	
							pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
							pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
							
							// Caps the ARGB strip at 16 MiB. A width of 2401 fits at bh = 1024
							// (9,834,496 bytes), while a width of 5000 fails there and passes at
							// bh = 512. When the cap is exceeded nothing is allocated and bh just
							// halves.
							if (pp_width * 4 * bh < 16777216) {
								strip = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								if (strip != null) {
									// The buffer holds 128 working rows plus one extra row, at
									// offset width*128, that carries diffusion error from the last
									// row of one 128-row chunk into row 0 of the next.
									pixels = new int[pp_width * 129];
									// The filler array and the probe bitmap only confirm that
									// further allocation succeeds; neither is kept. A successful
									// probe breaks out before bh is halved, so bh keeps the height
									// that was allocated.
									byte[] filler = new byte[65536];
									if (filler != null) {
										Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
										if (probe != null) {
											probe.recycle();
											break;
										}
									}
								}
							}
						} catch (OutOfMemoryError e) {
							// On failure the strip is freed and the next, smaller height is tried.
							// If the strip was never allocated, external allocation accounting is
							// cleared once, and only when bh has dropped below 256.
							if (strip != null) {
								strip.recycle();
								strip = null;
							} else if (!is_big_alloc_hack && bh < 256) {
								is_big_alloc_hack = true;
								Utils.clearExternalBytesAllocated();
							}
						}
						bh /= 2;
					}
					Utils.freeMem();
					
					// A null strip here means no height down to 8 rows could be allocated.
					if (strip == null) {
						result = Result.PRINTING_ERROR;
						ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
						result.setType(resultType);
					}
					break;
				}
	
				if (result == Result.OK) {
					callback.startingPrintJob();
					
					if (transport instanceof TransportIPP) {
						((TransportIPP) transport).setLoginPass(login, password);
					}
					
					// This loop runs once. It repeats only through the continue in the HTTP 426
					// case, which resends the whole job from the header.
					for(;result == Result.OK;) {
						OutputStream out = transport.getOutputStream(false);
						// The header arrays are zero-filled by Java defaults, and their lengths
						// differ by family.
						if (printerName.contains("PJ")) {
							byte[] header = new byte[700];
							out.write(header);
						} else if (printerName.contains("QL")) {
							byte[] header = new byte[200];
							out.write(header);
						} else {
							byte[] header = new byte[350];
							out.write(header);
						}
						out.flush();
						
						// Copies are the outer loop, so each copy sends every page in order, and
						// cancellation is checked before every page.
						for (int k = 0; k < copies && !callback.needCancel(); k++) {
							for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {
								callback.preparePage(i);
								// This uses the context's vertical resolution directly, not the
								// possibly halved y_dpi. PJ "…3" A4 gives 792 pt * 300 / 72 = 3300
								// dots.
								int paperHeightDots = getContext().getImageArea().height() * getContext().getVResolution() / 72;
								if (printerName.contains("PJ")) {
									// PJ
									byte[] cmd = new byte[35];
									{
										cmd[0] = 27; cmd[1] = 105; cmd[2] = 97; cmd[3] = 0; // Cancel mode
										cmd[4] = 27; cmd[5] = 64; // ESC/P::Initialize
										cmd[6] = 27; cmd[7] = 126; cmd[8] = 112; cmd[9] = 0; cmd[10] = 0; // ESC/P::Select printing mode
										cmd[11] = 27; cmd[12] = 126; cmd[13] = 100; cmd[14] = (byte)(0x80); cmd[15] = 0; // ESC/P::Set resolution 
										cmd[16] = 27; cmd[17] = 126; cmd[18] = 102; cmd[19] = 1; // ESC/P::Roll paper with feed
										// Any id containing "roll" clears the feed flag.
										if (paper.getValue().getId().contains("roll")) {
		                                    cmd[19] = 0;
	                                    }
										cmd[20] = 27; cmd[21] = 126; cmd[22] = 119; // ESC/P::Set With of image
										{
											// The width is written low byte first: "308" gives 52
											// and 1.
											int paperWidthBytes = Integer.parseInt(((Paper)getPaper().getValue()).drv_params);
											cmd[23] = (byte) (paperWidthBytes % 256); cmd[24] = (byte) (paperWidthBytes / 256);
										}
										cmd[25] = 27; cmd[26] = 126; cmd[27] = 104; // ESC/P::Set height of image
										{
											// Height is written low byte first: 3300 dots gives
											// 228 and 12.
											cmd[28] = (byte) (paperHeightDots % 256); cmd[29] = (byte) (paperHeightDots / 256);
										}
										cmd[30] = 27; cmd[31] = 126; cmd[32] = 101; cmd[33] = 0x44; cmd[34] = (byte)(0x00); // ESC/P::Set the number of bits used to express grey color
									}
									out.write(cmd);
								} else if(printerName.contains("MW")) {
									// MW
									byte [] cmd = {
										27, 64, //ESC/P::initialize
										27, 105, 97, 1, //ESC/i::Raster mode
										27, 105, 77, 2, //ESC/i::MediaMode
									};
									out.write(cmd);
									// A6 paper adds two bytes after the MW block.
									if("a6".equals(paper.getValue().getId())) {
										out.write(0x4b); out.write(0x80);
									}
								} else if(printerName.contains("QL")) {
									// QL
									byte[] cmd = new byte[38];
									{
										cmd[0] = 27; cmd[1] = 64; // ESC/P::Initialize
										cmd[2] = 27; cmd[3] = 105; cmd[4] = 97; cmd[5] = 1; // ESC/i::Raster mode
										cmd[6] = 27; cmd[7] = 105; cmd[8] = 122; cmd[9] = (byte)0x80; cmd[10] = 0x0B; // ESC/i::PrintInfo
											// Points become whole millimetres as pt * 254 / 72 /
											// 10: a 175 pt width gives 44450 / 72 = 617, then 61.
											// The continue flag is 1 for every page after the
											// first.
											cmd[11] = (byte)((getContext().getPaperWidth() * 254 / 72) / 10); cmd[12] = (byte)((getContext().getPaperHeight() * 254 / 72) / 10); // ESC/i::MediaWidth, ESC/i::MediaLength
											cmd[13] = (byte) (paperHeightDots % 256); cmd[14] = (byte) (paperHeightDots / 256); // ESC/i::HeightDots
											cmd[15] = 0x00; cmd[16] = 0x00; // ESC/i::HeightShift
											cmd[17] = (byte)(i > 0 ? 0x01 : 0x00); // ESC/i::Continue
											cmd[18] = 0x00;
										cmd[19] = 27; cmd[20] = 105; cmd[21] = 0x4D; cmd[22] = 0x40; // ESC/i::Set Mode
										cmd[23] = 27; cmd[24] = 105; cmd[25] = 0x41; cmd[26] = 0x01; // ESC/i::CutNumber
										cmd[27] = 27; cmd[28] = 105; cmd[29] = 0x4B; cmd[30] = 8; // ESC/i::MediaExpansionMode
										cmd[31] = 27; cmd[32] = 105; cmd[33] = 0x64; cmd[34] = 0x00; cmd[35] = 0x00; // ESC/i::MarginAmout
										cmd[36] = 0x4D; cmd[37] = 0x00; // ESC/P::Compression
									}
									out.write(cmd);
								} else {
									// RJ
									byte[] cmd = new byte[26];
									{
										cmd[0] = 27; cmd[1] = 64; // ESC/P::Initialize
										cmd[2] = 27; cmd[3] = 105; cmd[4] = 97; cmd[5] = 1; // ESC/i::Raster mode
										cmd[6] = 27; cmd[7] = 105; cmd[8] = 122; cmd[9] = (byte)(0x8E); cmd[10] = 0x0B; // ESC/i::PrintInfo
											// Roll ids change the print-info byte to 0x0A.
											if (paper.getValue().getId().contains("roll"))
	                                            cmd[10] = 0x0A;
                                            // The media length byte comes from the id suffix, and
                                            // later tests override earlier ones. Roll ids force it
                                            // to zero, and an id with no matching suffix leaves it
                                            // zero.
                                            cmd[11] = (byte)(0x66); // ESC/i::MediaSize
                                            if (getPaper().getValue().getId().endsWith("x12"))
                                                cmd[12] = (byte)(0x29); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x9"))
                                                cmd[12] = (byte)(0xE5); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x6"))
                                                cmd[12] = (byte)(0x98); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x4"))
                                                cmd[12] = (byte)(0x66); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x3"))
                                                cmd[12] = (byte)(0x4C); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x2"))
                                                cmd[12] = (byte)(0x32); // MediaLength
                                            if (getPaper().getValue().getId().endsWith("x1"))
                                                cmd[12] = (byte)(0x1A); // MediaLength
                                            if (paper.getValue().getId().contains("roll"))
                                                cmd[12] = (byte)(0x00); // MediaLength for roll paper
                                        cmd[13] = (byte) (paperHeightDots % 256); cmd[14] = (byte) (paperHeightDots / 256); // ESC/i::HeightDots
										cmd[15] = 0x00; cmd[16] = 0x00; // ESC/i::HeightShift
										cmd[17] = (byte)(i > 0 ? 0x01 : 0x00); // ESC/i::Continue
										cmd[18] = 0x00;
										
										cmd[19] = 27; cmd[20] = 105; cmd[21] = 0x64; cmd[22] = 0x00; cmd[23] = 0x00; // ESC/i::MarginAmout
										cmd[24] = 0x4D; cmd[25] = 0x00; // ESC/P::Compression
									}
	
									out.write(cmd);
								}
								
								// The page is fetched in strips of cn rows. If a fetch runs out of
								// memory, bh halves and the same yy is retried; below 4 the job
								// fails with an out-of-memory message.
								IPage page = pages.elementAt(i);
								// The width is read before the loop recycles the strip allocated
								// during the search, which was pp_width wide.
								int width = strip.getWidth();
								int yy = 0;
								callback.sendingPage(i, yy);
								while (yy < pp_height) {
									int cn = pp_height - yy;
									if (cn > bh) {
										cn = bh;
									}

									if (strip != null) {
										strip.recycle();
										strip = null;
										Utils.freeMem();
									}			

									try {
										strip = page.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
										
									} catch (OutOfMemoryError e) {
										Utils.freeMem();
										bh /= 2;
										if (bh < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										}
										continue;
									}
	
									int zh = 0;
									while (true) {
										int height;
										// Each strip is diffused in chunks of at most 128 rows to
										// match the pixel buffer.
										if (zh + (height = 128) > cn) {
											height = cn - zh;
										}
	
										strip.getPixels(pixels, 0, width, 0, zh, width, height);
										
										int npos = 0;
										
										// Every family except PJ gets each row reversed left to
										// right before dithering.
										if (!printerName.contains("PJ")) {
											mirrorHorizontal(pixels, width, height);
										}
										
										// pj_z3's last byte is overwritten with a row count before
										// every write: the number of blank rows to skip, or 1
										// after a data row.
										byte[] pj_z1 = {27, 126, 36, 0, 0};
										byte[] pj_z2 = {27, 126, 42, 0, 0};
										byte[] pj_z3 = {27, 126, 74, 0};
	
										// Each 8 pixels make one byte. The extra byte exists
										// because pos steps past the last group and clears
										// dat[pos]: a width of 2401 gives 301 + 1 = 302.
										byte[] dat = new byte[(width + 7) / 8 + 1];
										
										// error diffusion
										int c = pixels[0];
										// Pixels turn lazily into luminance scaled by 1000
										// (blue*114 + green*587 + red*299, range 0 to 255000) when
										// first touched. Row 0 also adds the carried error. After
										// this, buffer entries hold luminance plus error rather
										// than colours.
										c = ((c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299) + pixels[width * 128];
										pixels[0] = c;
										for (int ii = 0; ii < height; ii++) {
											int pos = 0;
											dat[pos] = 0;
											int lpos = 0;
											for (int j = 0; j < width; j++) {
												int err;
												c = pixels[ii * width + j];
												err = c;
												// Below the 128000 midpoint the pixel prints black,
												// and the error is the value itself; otherwise the
												// error is value minus 255000. Gray 100 gives
												// 100000, a black dot, and 100000*7>>4 = 43750
												// passed to the right neighbour.
												if (err < 128000) {
													dat[pos] |= (1 << (7 - j % 8));
												} else {
													err -= 255000;
												}
												if (j + 1 < width) {
													c = pixels[ii * width + j + 1];
													if (ii == 0) { // color
														c = ((c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299) + pixels[width * 128 + j + 1];
													}
													c += err * 7 >> 4;
													pixels[ii * width + j + 1] = c;
												}
												if (j - 1 >= 0) {
													c = pixels[(ii + 1) * width + j - 1];
													c += err * 3 >> 4;
													pixels[(ii + 1) * width + j - 1] = c;
												}
												// The row below gets 5/16 of the error. Its first
												// entry is converted here; when the row below is
												// past the chunk, entries restart at 0 so they hold
												// only carried error.
												c = pixels[(ii + 1) * width + j];
												if (j == 0) {
													if (ii + 1 < height) {
														c = ((c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299);
													} else {
														c = 0;
													}
												}
												c += err * 5 >> 4;
												pixels[(ii + 1) * width + j] = c;
												if (j + 1 < width) {
													c = pixels[(ii + 1) * width + j + 1];
													if (ii + 1 < height) {
														c = ((c & 0xff) * 114 + ((c >> 8) & 0xff) * 587 + ((c >> 16) & 0xff) * 299);
													} else {
														c = 0;
													}
													c += err * 1 >> 4;
													pixels[(ii + 1) * width + j + 1] = c;
												}
												// At each byte boundary, lpos moves just past the
												// last non-zero byte, so trailing white bytes are
												// not sent. A row whose only black pixel is the
												// first has lpos = 1.
												if ((j + 1) % 8 == 0 || j + 1 == width) {
													if (dat[pos] != 0)
														lpos = pos + 1;
													pos++;
													dat[pos] = 0;
												}
											}
											// Blank rows are counted and flushed before the next
											// data row, or once the count reaches 255 so it fits
											// in one byte. PJ sends a single skip command, and
											// other families send one 'Z' per row.
											if ((lpos > 0 && npos > 0) || npos == 255) {
												if (printerName.contains("PJ")) {
													pj_z3[3] = (byte)npos;
													out.write(pj_z3);
												} else {
													for (int l = 0; l < npos; l++) {
														out.write('Z');
													}
												}
												npos = 0;
											}
											if (lpos > 0) {
												if (printerName.contains("PJ")) {
													// ESC/P::Begin position & data
													out.write(pj_z1);
													pj_z2[3] = (byte)(lpos & 0xff);
													pj_z2[4] = (byte)(lpos >> 8);
													out.write(pj_z2);
													out.write(dat, 0, lpos);
													pj_z3[3] = (byte)1;
													out.write(pj_z3);
												} else if(printerName.contains("MW")) {
													// ESC/i::Raster data
													out.write('G');
													out.write(lpos & 0xff); out.write(lpos >> 8);
													out.write(dat, 0, lpos);
												} else if(printerName.contains("QL")) {
													// ESC/i::Raster data, 0x67 == 'g'
													out.write(0x67); out.write(0x00); out.write(90);
													// QL rows are always 90 bytes, truncated or
													// zero-padded.
													if(lpos > 90)lpos = 90;
													out.write(dat, 0, lpos);
													for(int v = lpos; v < 90; v++)
														out.write(0x00);
												} else {
													// RJ
													// ESC/i::Raster data, 0x67 == 'g'
													out.write(0x67); out.write(0x00); out.write(104);
													// RJ rows are always 104 bytes: three zeros, at most
													// 98 data bytes, then padding from lpos + 3 to 103.
													out.write(0x00); out.write(0x00); out.write(0x00);
													if(lpos > 98)lpos = 98;
													out.write(dat, 0, lpos);
													for(int v = lpos + 3; v < 104; v++)
														out.write(0x00);
												}
											} else {
												npos++;
											}
										}
										// npos is local to each 128-row chunk, so blank rows at
										// its end are flushed here.
										if (npos > 0) {
											if (printerName.contains("PJ")) {
												pj_z3[3] = (byte)npos;
												out.write(pj_z3);
											} else {
												for (int l = 0; l < npos; l++) {
													out.write('Z');
												}
											}
										}
										zh += height;
	
										callback.sendingPage(i, (yy + zh) * 100 / pp_height);
	
										// yy advances only after the whole fetched strip has been
										// sent.
										if(zh >= cn) {
											yy += cn;
											break;
										}
									}
								}
								
								// Clearing the carry row keeps diffusion error from one page from
								// reaching the next page.
								for (int j = 0; j < width; j++) {
									pixels[(width * 128) + j] = 0;
								}
								
								if (printerName.contains("PJ")) {
									// PJ
									byte[] cmd = new byte[3];
									{
										cmd[0] = 27; // ESC 
										cmd[1] = 126; // ~
										cmd[2] = 12; // Form feed
									}
									out.write(cmd);
								} else {
									// MW, QL & RJ
									out.write(0x1A); // 0x1A it cause to eject a sheet
								}
								// The count includes every copy, so it can exceed pages.size().
								pagesPrinted++;
							}
						}
		
						out.flush();
	
						try {
							// A non-null message from the transport becomes a transport error.
							String s = transport.checkErrors();
							if (s != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(s);
								result.setType(resultType);
							}
						} catch (Exception e) {
							String emsg = e.getMessage();
							// On HTTP 426 over an unsecured IPP connection, the transport is
							// switched to secured and the loop repeats. The finally block closes
							// the transport before the continue takes effect.
							if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP)transport).isSecured()) {
								((TransportIPP)transport).setSecured(true);
								// retry the job over a secured connection
								continue;
							} else if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							} else {
								throw e;
							}
						} finally {
							try {
								transport.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							}					
						}
						break;
					}
				}
			} catch (Exception e) {
				result = Result.PRINTING_ERROR;

				String emsg = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
		
				// Connection-related messages map to an unreachable-printer error, and every other
				// exception becomes an internal error; both are reported.
				if (emsg != null && (emsg.contains("failed to connect") || emsg.contains("Connection timed out") || emsg.contains("Host is down"))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				} 					
				
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				
				PrintersManager.reportThrowable(e);
			} finally {
				// Runs on every path out of the try, so the last strip fetched is always recycled.
				if (strip != null) {
					strip.recycle();
				}
			}
		}
		// Cancellation replaces any earlier result, errors included.
		if(callback.needCancel()) {
			result = Result.CANCEL;
		}
		callback.finish(result, pages.size(), pagesPrinted);
		return true;
	}
	
	/**
	 * Reverses each of the first height rows in place, so [a,b,c,d] becomes [d,c,b,a]. The carry
	 * row past height is left untouched.
	 */
	private void mirrorHorizontal(int[] pixels, int width, int height) {
		for (int y = 0; y < height; y++) {
			int left = y * width;
			int right = (y + 1) * width - 1;
			while (left < right) {
				int temp = pixels[left];
				pixels[left] = pixels[right];
				pixels[right] = temp;
				left++;
				right--;				
			}
		}
	}

}

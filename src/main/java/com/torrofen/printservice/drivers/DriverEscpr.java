/*
 * Builds the print options for an ESC/P-R style printer and prints pages by streaming raster rows
 * through an external driver executable. The constructor either fills fixed paper and mode lists,
 * when the UID contains "epson l", or parses an asset file named by the UID. That parse fills the
 * paper, tray, printout-mode and duplex options and sets drv_name. print() renders each page in
 * bands of rows and writes them to the driver process's stdin. A DataReadThread copies the
 * process's stdout to the transport. The writer waits after each row until that thread is blocked
 * reading again.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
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
import com.torrofen.printservice.transports.TransportIPP;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class DriverEscpr extends Driver {
	
	/**
	 * Option ids for the tray and duplex options, so they can be matched against other printer
	 * options.
	 */
	protected static final String PARAMETER_ID_TRAY = "tray";
	protected static final String PARAMETER_NAME_TRAY = "Tray";
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	/**
	 * These stay null unless the asset file selects at least one tray or duplex entry, and print()
	 * then falls back to "Auto" and "None".
	 */
	protected PrinterOption tray;
	protected PrinterOption duplexMode;
	
	/**
	 * The driver line from the asset plus "|" and the model's first field. It stays null if the
	 * asset could not be read that far, and print() then reports the printer as unsupported.
	 */
	private String drv_name;
	/**
	 * Uses US symbols so the PaperSize value always has '.' as its decimal separator, whatever the
	 * device locale.
	 */
	private static final DecimalFormat wxh = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	public DriverEscpr(String UID, String driverName, Transport transport, Context ctxt) {
		super(UID, driverName, transport, ctxt);
		
		// These printers get a fixed set: Letter, A4 and an "auto" paper mapped to default_letter,
		// plus a colour and a grayscale 360x360 mode. No tray or duplex options are made and
		// drv_name stays null.
		if (UID.contains("epson l")) {
			
			paper = new PrinterOption("paper", ctxt.getString(R.string.parameter_paper), true);
			paper.addOption(new Paper("default_letter", ctxt.getString(R.string.paper_letter), 612, 792, new Rect(0,0,612,792), ""));
			paper.addOption(new Paper("a4",             ctxt.getString(R.string.paper_a4),     595, 842, new Rect(0,0,595,842), ""));
			paper.addOption(new Paper("auto",           "\0" + ctxt.getString(R.string.paper_auto), 612, 792, new Rect(0,0,612,792), ""));
			paper.sort();

			// set default paper
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue) value).getId().equals("auto")) {
					((Paper) value).setOriginalId("default_letter");
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception ex) {
						PrintersManager.reportThrowable(ex);
					}
				}	
			}

			paperCopy();

			printoutMode = new PrinterOption("printoutmode", ctxt.getString(R.string.parameter_printoutmode), false);
			printoutMode.addOption(new PrintoutMode("PLAIN_NORMAL", ctxt.getString(R.string.standard), "360x360", ""));
			printoutMode.addOption(new PrintoutMode("PLAIN_NORMAL.MONO", ctxt.getString(R.string.standard_grayscale), "360x360", ""));

			// set default printout mode
			for (IPrinterOptionValue value : printoutMode.getValuesList()) {
				if (((PrinterOptionValue) value).getId().equals("PLAIN_NORMAL")) {
					printoutMode.setDefaultValue(value);
					try {
						printoutMode.setValue(value);
					} catch (Exception ex) {
						PrintersManager.reportThrowable(ex);
					}
				}	
			}

			if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
				prevPrintoutMode = printoutMode.copy(printoutMode.getId());
			}

			
		} else {
		
			String ln, pln;
			int i, n, j, k, from, to, sep;
			
			n = Integer.parseInt(UID.substring(UID.lastIndexOf("|")+1));
			
			try {
				AssetManager assetManager = ctxt.getAssets();
				BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("printservice/" + UID.substring(0, UID.indexOf("|")) + ".dat")), 8192);
				// The first line is the driver line and the second is skipped. Both count toward
				// n, so the loop below reads the remaining n-2 lines and pln ends on line n.
				String drv = br.readLine(); n--;
				br.readLine(); n--;
				pln = null;
				for (i=n; i>0; i--) {
					pln = br.readLine();
					if (pln == null || pln.length() <= 0) break;
				}
				// Skips the rest of the model block up to its blank line. Four
				// blank-line-separated sections then follow: papers, trays, printout modes and
				// duplex modes.
				do {
					ln = br.readLine();
				} while (ln != null && ln.length() > 0);
				Vector<String> papers = new Vector<String>();
				while ((ln=br.readLine()) != null && ln.length()>0) papers.add(ln);
				Vector<String> trays = new Vector<String>();
				while ((ln=br.readLine()) != null && ln.length()>0) trays.add(ln);
				Vector<String> printout_modes = new Vector<String>();
				while ((ln=br.readLine()) != null && ln.length()>0) printout_modes.add(ln);
				Vector<String> duplex_modes = new Vector<String>();
				while ((ln=br.readLine()) != null && ln.length()>0) duplex_modes.add(ln);
				// pdt[0] names the model, and pdt[1] to pdt[4] each select entries from the paper,
				// tray, mode and duplex sections.
				String pdt[] = pln.split("\\|");
				drv_name = drv + "|" + pdt[0];
				br.close();
				
				// Each selector has the form "list;default". The list holds comma-separated
				// section indices or "a-b" ranges, and it may be empty. Default is the position
				// among the selected entries, not a section index.
				sep = pdt[1].indexOf(";");
				int pd = Integer.parseInt(pdt[1].substring(sep+1));
				String pc = pdt[1].substring(0,sep);
				String pl[];
				if (pc.length() == 0) {
					pl = new String[0];
				} else {
					pl = pc.split("\\,");
				}
				// i counts selected entries across all ranges. For "0-2,5;1", papers 0, 1, 2 and 5
				// are added and the one with i==1 (section index 1) becomes the default.
				for (i=0,j=0; j<pl.length; j++) {
					sep = pl[j].indexOf("-");
					from = Integer.parseInt((sep<0) ? pl[j] : pl[j].substring(0,sep));
					to = Integer.parseInt((sep<0) ? pl[j] : pl[j].substring(sep+1));
					for (k=from; k<=to; k++,i++) {
						ln = papers.get(k);
						String pdl[] = ln.split("\\|");
						// A paper line holds id|name|"w h"|"left top right bottom", all in points.
						// Fractions are truncated to int.
						String sz[] = pdl[2].split("\\ ");
						String ia[] = pdl[3].split("\\ ");
						Rect image_area = new Rect(	(int)Float.parseFloat(ia[0]), (int)Float.parseFloat(ia[1]),
													(int)Float.parseFloat(ia[2]), (int)Float.parseFloat(ia[3]));
						// The default paper's id gets a "default_" prefix. Its driver parameter is
						// in inches with two decimals: 612x792 points gives
						// "PaperSize=8.50x11.00".
						Paper p = new Paper((pd==i) ? ("default_"+pdl[0]) : pdl[0], pdl[1],
											(int)Double.parseDouble(sz[0]), (int)Double.parseDouble(sz[1]), image_area,
											"PaperSize=" + wxh.format(Double.parseDouble(sz[0]) / 72) + "x" + wxh.format(Double.parseDouble(sz[1]) / 72));
						if (paper == null) paper = new PrinterOption("paper", ctxt.getString(R.string.parameter_paper), true);
						paper.addOption(p);
						// The default paper also gets an "auto" copy that keeps the real id as its
						// original id. The auto copy, not the default_ entry, is made the current
						// value.
						if (pd == i) {
							Paper pAuto = new Paper("auto", "\0" + ctxt.getString(R.string.paper_auto_prefix) + pdl[1],
													(int)Double.parseDouble(sz[0]), (int)Double.parseDouble(sz[1]), image_area,
													"PaperSize=" + wxh.format(Double.parseDouble(sz[0]) / 72) + "x" + wxh.format(Double.parseDouble(sz[1]) / 72));
							pAuto.setOriginalId(pdl[0]);
							paper.addOption(pAuto);
							paper.setDefaultValue(pAuto);
							try {
								paper.setValue(pAuto);
							} catch (Exception ex) {
								PrintersManager.reportThrowable(ex);
							}
						}
					}
				}
				if (paper != null) {
					paper.sort();
					paperCopy();
				}
				
				sep = pdt[2].indexOf(";");
				int td = Integer.parseInt(pdt[2].substring(sep+1));
				String tc = pdt[2].substring(0,sep);
				String tl[];
				if (tc.length() == 0) {
					tl = new String[0];
				} else {
					tl = tc.split("\\,");
				}
				for (i=0,j=0; j<tl.length; j++) {
					sep = tl[j].indexOf("-");
					from = Integer.parseInt((sep<0) ? tl[j] : tl[j].substring(0,sep));
					to = Integer.parseInt((sep<0) ? tl[j] : tl[j].substring(sep+1));
					for (k=from; k<=to; k++,i++) {
						ln = trays.get(k);
						String tdl[] = ln.split("\\|");
						String s = tdl[1];
						try {
							// Looks up a translated string through reflection. The name is
							// lowercased, parentheses and hyphens are dropped and runs of spaces
							// become '_', so "Auto (Rear-Tray)" becomes auto_reartray.
							int r = R.string.class.getField(s.toLowerCase().replaceAll("\\(|\\)|\\-","").replaceAll("\\ +","_")).getInt(null);
							s = ctxt.getString(r);
						} catch (Exception ex) {
							// no matching string resource, keep the raw name
						}
						Tray t = new Tray(tdl[0], s, tdl[2]);
						if (tray == null) tray = new PrinterOption(PARAMETER_ID_TRAY, ctxt.getString(R.string.parameter_tray), false);;
						tray.addOption(t);
						if (td == i) {
							tray.setDefaultValue(t);
							try {
								tray.setValue(t);
							} catch (Exception ex) {
								PrintersManager.reportThrowable(ex);
							}
						}
					}
				}
				
				sep = pdt[3].indexOf(";");
				int md = Integer.parseInt(pdt[3].substring(sep+1));
				String mc = pdt[3].substring(0,sep);
				String ml[];
				if (mc.length() == 0) {
					ml = new String[0];
				} else {
					ml = mc.split("\\,");
				}
				for (i=0,j=0; j<ml.length; j++) {
					sep = ml[j].indexOf("-");
					from = Integer.parseInt((sep<0) ? ml[j] : ml[j].substring(0,sep));
					to = Integer.parseInt((sep<0) ? ml[j] : ml[j].substring(sep+1));
					for (k=from; k<=to; k++,i++) {
						ln = printout_modes.get(k);
						String mdl[] = ln.split("\\|");
						// An empty resolution field falls back to "300".
						if (mdl[2].length() == 0) mdl[2] = "300";
						String s = mdl[1];
						try {
							int r = R.string.class.getField(s.toLowerCase().replaceAll("\\(|\\)|\\-","").replaceAll("\\ +","_")).getInt(null);
							s = ctxt.getString(r);
						} catch (Exception ex) {
							// no matching string resource, keep the raw name
						}
						PrintoutMode m = new PrintoutMode(mdl[0], s, mdl[2]);
						if (printoutMode == null) printoutMode = new PrinterOption("printoutmode", ctxt.getString(R.string.parameter_printoutmode), false);;
						printoutMode.addOption(m);
						if (md == i) {
							printoutMode.setDefaultValue(m);
							try {
								printoutMode.setValue(m);
							} catch (Exception ex) {
								PrintersManager.reportThrowable(ex);
							}
						}
					}
				}
				if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
					prevPrintoutMode = printoutMode.copy(printoutMode.getId());
				}
				
				sep = pdt[4].indexOf(";");
				int dp = Integer.parseInt(pdt[4].substring(sep+1));
				String dc = pdt[4].substring(0,sep);
				String dl[];
				if (dc.length() == 0) {
					dl = new String[0];
				} else {
					dl = dc.split("\\,");
				}
				for (i=0,j=0; j<dl.length; j++) {
					sep = dl[j].indexOf("-");
					from = Integer.parseInt((sep<0) ? dl[j] : dl[j].substring(0,sep));
					to = Integer.parseInt((sep<0) ? dl[j] : dl[j].substring(sep+1));
					for (k=from; k<=to; k++,i++) {
						ln = duplex_modes.get(k);
						String ddl[] = ln.split("\\|");
						String s = ddl[1];
						try {
							int r = R.string.class.getField(s.toLowerCase().replaceAll("\\(|\\)|\\-","").replaceAll("\\ +","_")).getInt(null);
							s = ctxt.getString(r);
						} catch (Exception ex) {
							// no matching string resource, keep the raw name
						}
						DuplexMode m = new DuplexMode(ddl[0], s);
						if (duplexMode == null) duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, ctxt.getString(R.string.parameter_duplexmode), false);;
						duplexMode.addOption(m);
						if (dp == i) {
							duplexMode.setDefaultValue(m);
							try {
								duplexMode.setValue(m);
							} catch (Exception ex) {
								PrintersManager.reportThrowable(ex);
							}
						}
					}
				}

			} catch (Exception ex) {
				PrintersManager.reportThrowable(ex);
				ex.printStackTrace();
			}
			
		}

	}
	
	@Override
	public List<IPrinterOption> getOptions() {
		// Duplex is listed only when the asset gave it at least one value.
		List<IPrinterOption> parametersList = super.getOptions();
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) parametersList.add(duplexMode);
		return parametersList;
	}

	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) parametersList.add(duplexMode);
		return parametersList;
	}
	
	/**
	 * Each print job replaces the reader from any earlier job and interrupts the old one first.
	 */
	private DataReadThread rd;
	
	/**
	 * Pumps the driver process's stdout into the transport stream through an 8192-byte buffer. It
	 * also exposes whether it is blocked in read, so the row writer can pace itself.
	 */
	private class DataReadThread extends Thread {
		
		InputStream in;
		OutputStream out;
		boolean in_read;
		long in_read_time;
		
		final byte dat[] = new byte[8192];
		int pos;
		
		public DataReadThread() {
			pos = 0;
		}
		
		public void start(InputStream in, OutputStream out) throws Exception {
			this.in = in;
			this.out = out;
			start();
		}
		
		public void run() {
			int n;
			byte buf[] = new byte[4096];
			try {
				while ((n = read_in(buf)) != -1) {
					// A chunk that would overflow dat is not split. The whole buffer is flushed
					// first. A failed flush ends the thread, and its exception stays readable
					// through getLastOutEx.
					if (pos + n > dat.length) {
						if (!flush_out()) return;
					}
					System.arraycopy(buf, 0, dat, pos, n);
					pos += n;
				}
				// Sends whatever is still buffered once the process closes its stdout.
				flush_out();
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}
		
		/**
		 * True only while the thread is alive and one read has been waiting for more than 10 ms.
		 * The writer takes this to mean the driver has no pending output.
		 */
		boolean isReading() {
			boolean rs = false;
			if (isAlive()) {
				synchronized (this) {
					if (in_read && (System.currentTimeMillis() - in_read_time) > 10) rs = true;
				}
			}
			return rs;
		}
		
		/**
		 * Marks the read window under the monitor so isReading can see it from the writer thread.
		 */
		int read_in(byte[] buf) throws Exception {
			synchronized (this) {
				in_read = true;
				in_read_time = System.currentTimeMillis();
			}
			int rs = in.read(buf);
			synchronized (this) {
				in_read = false;
				return rs;
			}
		}
		
		/**
		 * Writes and empties the buffer. It returns false and records the exception if the
		 * transport write fails, and pos is then left unchanged.
		 */
		boolean flush_out() {
			boolean ok = false;
			try {
				// For bjnp connections, the buffer is cut just before each of two fixed six-byte
				// markers. Each earlier segment is written and flushed on its own, so every marker
				// starts a fresh write.
				if (transport.getConnectionString().startsWith("bjnp://")) {
					int i, s = 0;
					for (i=0; i<pos; i++) {
						if (dat[i] == 0x1b) {
							if (i+5 < pos && dat[i+1] == 0x5b && dat[i+2] == 0x4b && dat[i+3] == 0x02 && dat[i+4] == 0x00 && dat[i+5] == 0x00) {
								if (s < i) {
									out.write(dat, s, i - s);
									out.flush();
									s = i;
								}
							}
						} else if (dat[i] == 0x3c) {
							if (i+5 < pos && dat[i+1] == 0x3f && dat[i+2] == 0x78 && dat[i+3] == 0x6d && dat[i+4] == 0x6c && dat[i+5] == 0x20) {
								if (s < i) {
									out.write(dat, s, i - s);
									out.flush();
									s = i;
								}
							}
						}
					}
					// The last segment is written without a flush here.
					if (s < pos) out.write(dat, s, pos - s);
				} else {
					out.write(dat, 0, pos);
				}
				pos = 0;
				ok = true;
			} catch (Exception ex) {
				last_out_ex = ex;
			}
			return ok;
		}
		
		Exception last_out_ex;
		
		Exception getLastOutEx() {
			return last_out_ex;
		}
		
	}
	
	public boolean print(Vector<IPage> pages, int copies, final IPrintCallback callback) {
		
		// Returns false without calling any callback if the base class rejects the job. Every
		// other path calls start and finish and returns true.
		if (!super.print(pages, copies, callback)) return false;
		Result result = Result.OK;
		int pages_printed = 0;

		callback.start();

		Bitmap xbmp = null;
		byte[] buf = null;

		if (drv_name == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
		} else try {
			String drv = drv_name;
			String drv_params[] = drv.split("\\|");
			int pp_width = 0, pp_height = 0;
			int m_left, m_right;
			int m_top, m_bottom;
			int x_dpi = getContext().getHResolution();
			int y_dpi = getContext().getVResolution();
			// Halves both resolutions together until neither is above 600. For example, 2400x1200
			// becomes 1200x600 and then 600x300.
			while (x_dpi > 600 || y_dpi > 600) {
				x_dpi /= 2;
				y_dpi /= 2;
			}
			int bh = 1024;
			int xbw = 0;
			int xbs = 0;
			boolean big = false;
			// Looks for the tallest band height, from 1024 down to 8, whose bitmap, byte buffer
			// and some spare memory can all be allocated. If even 8 fails, the job ends with a
			// page-too-large error.
			for (; bh > 4; bh /= 2) {
				Utils.freeMem();
				try {
					// The image area's top is used as the bottom margin and paperHeight minus its
					// bottom as the top margin, so its y axis points up. An A4 full-page area at
					// 300 dpi gives pp_width 595*300/72 = 2479.
					m_left = getContext().getImageArea().left * x_dpi / 72;
					m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
					m_bottom = getContext().getImageArea().top * y_dpi / 72;
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
					xbs = pp_width * 4 * bh;
					// Skips band heights whose ARGB band would reach 16777216 bytes. For example,
					// 2479*4*1024 = 10153984 passes.
					if (xbs >= 16777216) continue;
					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp == null) continue;
					xbw = xbmp.getRowBytes();
					xbs = xbw * bh;
					buf = new byte[xbs];
					// These probe allocations are dropped at once. They only check that some
					// memory is left beyond the band.
					byte zgap[] = new byte[65536];
					if (zgap == null) continue;
					Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if (bgap == null) continue;
					bgap.recycle();
					bgap = null;
					break;
				} catch (OutOfMemoryError err) {
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					} else if (!big && bh < 256) {
						big = true;
						Utils.clearExternalBytesAllocated();
					}
					buf = null;
					continue;
				}
			}
			Utils.freeMem();
			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(resultType);
			}
			if (result == Result.OK) {
				callback.startingPrintJob();

				if (transport instanceof TransportIPP) {
					((TransportIPP) transport).setLoginPass(login, password);
				}

				// Loops only to resend the whole job after a transport check asks for a secured
				// IPP connection. Every other path breaks out.
				while (true) {
					if (result != Result.OK) break;
					OutputStream out = transport.getOutputStream(false);
					{
						int i;
						// drv_params[0] names the internal files subdirectory and drv_params[2]
						// the executable inside it.
						File exe = new File(Utils.getFilesDirInt(drv_params[0]), drv_params[2]);
						String pid, qid, did, tid;
						boolean bw = false;
						pid = getPaper().getValue().getId();
						// A paper whose driver parameter is exactly "T" is passed with a "T"
						// prefix on its id.
						if ("T".equals(((Paper) getPaper().getValue()).drv_params)) pid = "T" + pid;
						qid = (printoutMode != null) ? printoutMode.getValue().getId() : "";
						// A ".MONO" mode id is sent without the suffix, and MONO is passed as the
						// colour argument.
						if (qid.endsWith(".MONO")) {
							bw = true;
							qid = qid.substring(0, qid.length() - 5);
						}
						did = (duplexMode != null) ? duplexMode.getValue().getId() : "None";
						tid = (tray != null) ? tray.getValue().getId() : "";
						if ("".equals(tid)) tid = "Auto";
						// The argument order is drv_params[3], band width and page height in
						// pixels, horizontal dpi, colour mode, paper, quality, duplex and tray.
						// The working directory is the executable's folder.
						Process proc = Runtime.getRuntime().exec(new String[] { exe.getAbsolutePath(), drv_params[3], new String(""+pp_width), new String(""+pp_height), new String(""+x_dpi), bw ? "MONO" : "COLOR", pid, qid, did, tid }, null, exe.getParentFile());

						if (rd != null) rd.interrupt();
						rd = new DataReadThread();
						rd.start(proc.getInputStream(), out);

						final String err[] = new String[1];
						// Gathers the driver's stderr lines. They replace the message of a pipe
						// failure that did not come from the reader thread.
						Thread t = new Thread() {
							public void run() {
								try {
									DataInputStream dis = new DataInputStream(proc.getErrorStream());
									String ln;
									while ((ln = dis.readLine()) != null) {
										if (err[0] == null) {
											err[0] = ln;
										} else {
											err[0] += "\n" + ln;
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									PrintersManager.reportThrowable(ex);
								}
							}
						};
						t.start();

						OutputStream dos = proc.getOutputStream();
						while (true) {
							try {
							for (i = 0; i < copies; i++) {
								if (callback.needCancel()) break;
								int p, y, yy;
								for (p = 0; p < pages.size(); p++) {
									if (callback.needCancel()) break;
									callback.preparePage(p);
									IPage xpage = pages.elementAt(p);
									y = 0;
									callback.sendingPage(p, y);
									while (y < pp_height) {
										byte xbuf[];
										int xy;
										yy = pp_height - y;
										// The last band of a page may be shorter than bh.
										if (yy > bh) yy = bh;
										if (xbmp != null) {
											xbmp.recycle();
											xbmp = null;
											Utils.freeMem();
										}
										try {
											xbmp = xpage.getBitmapFragment(new Rect(0, y, pp_width, y + yy));
										} catch (OutOfMemoryError oom) {
											Utils.freeMem();
											if ((bh /= 2) < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
											xbs = xbw * bh;
											buf = new byte[xbs];
											continue;
										}
										xbuf = buf;
										// buf was sized for bh full-width rows, so the whole
										// fragment fits.
										xbmp.copyPixelsToBuffer(ByteBuffer.wrap(xbuf));
										// Output row length is width*3 for colour or width for
										// gray, padded to 4 bytes. For width 2479, colour gives
										// 7437 bytes padded to 7440 and gray gives 2480.
										xbs = xbmp.getWidth() * (bw ? 1 : 3);
										// output rows are padded to a multiple of 4 bytes
										int hd = (xbs*8+31)/32*4;
										int idx = 0;
										xy = xbmp.getWidth() * 4;
										for (int m = 0; m < yy; m++) {
											int x = 0;
											do {
												if (bw) {
													// Weights 306+601+117 sum to 1024, so the shift by
													// 10 gives their weighted average.
													xbuf[x] = (byte) (((xbuf[idx]&255) * 306 + (xbuf[idx+1]&255) * 601 + (xbuf[idx+2]&255) * 117) >> 10);
													x++;
													idx += 3;
												} else {
													// Compacts in place. The write index never passes
													// the read index, because each 4-byte pixel yields
													// at most 3 bytes.
													xbuf[x++] = xbuf[idx++];
													xbuf[x++] = xbuf[idx++];
													xbuf[x++] = xbuf[idx++];
												}
												// Skips the fourth byte of each pixel.
												idx++;
											} while (x < xbs);
											// Skips any padding the bitmap adds at the end of each
											// row.
											idx += xbmp.getRowBytes() - xy;
											while (x < hd) {
												xbuf[x++] = 0;
											}
											dos.write(xbuf,0,x);
											dos.flush();
											// After each row, waits until the reader has drained
											// the driver's output and is blocked again. If the
											// reader has died, its write error is rethrown.
											while (rd.isAlive() && !rd.isReading()) {
												Thread.yield();
											}
											if (!rd.isAlive()) {
												Exception ex = rd.getLastOutEx();
												if (ex != null) throw ex;
											}
										}
										y += yy;
										// Reports percent done, for example 100*1024/3508 = 29
										// after the first 1024-row band.
										callback.sendingPage(p, 100*y/pp_height);
									}
									pages_printed++;
								}
							}
							callback.finishingPrintJob();
							// Closing stdin ends the driver's input. Joining the reader makes sure
							// all driver output has reached the transport before the stream is
							// flushed and checked.
							dos.close();
							proc.waitFor();
							rd.join();
							if (rd.getLastOutEx() != null) throw rd.getLastOutEx();
							break;
							} catch (Exception ex) {
								try {
									out.close();
								} catch (Exception ex_) {
									ex_.printStackTrace();
								}
								// Only I/O or "Broken pipe" errors are reworded with the driver's
								// stderr text. Any other error passes through unchanged.
								if (err[0] != null && ex != rd.getLastOutEx()) {
									if (ex instanceof IOException || "Broken pipe".equals(ex.getMessage())) throw new Exception(err[0], ex);
								}
								throw ex;
							}
						}
					}
					out.flush();
					try {
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(error);
							result.setType(resultType);
						}
					} catch (Exception ex) {
						String emsg = ex.getMessage();
						// An "HTTP error 426" on an unsecured IPP transport turns on security and
						// reruns the whole job. The finally block closes the transport first.
						if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP) transport).isSecured()) {
							((TransportIPP) transport).setSecured(true);
							continue;
						}
						if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
							break;
						}
						throw ex;
					} finally {
						// Runs on every exit from the check, including the 426 retry. A close
						// failure overrides the result with an internal error.
						try {
							transport.close();
						} catch (Exception ex) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			result = Result.PRINTING_ERROR;
			String message = ex.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null) {
				// Connection failure messages are reported as the printer being off the network,
				// and any other message as an internal error.
				if (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down")) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			resultType.setMessage(message);
			result.setType(resultType);
			PrintersManager.reportThrowable(ex);
		} finally {
			if (xbmp != null) xbmp.recycle();
		}

		// A cancel request overrides any earlier result, even an error.
		if (callback.needCancel()) result = Result.CANCEL;
		callback.finish(result, pages.size(), pages_printed);

		return true;

	}
	
}

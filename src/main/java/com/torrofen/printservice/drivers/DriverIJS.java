/*
 * Builds a printer driver from an asset table and prints by running an external IJS server
 * process. The table holds a driver header, printer lines, and blank-separated blocks of paper,
 * tray, printout mode and duplex entries. The constructor picks one printer line, turns its index
 * selectors into option lists with defaults, and records the executable and its parameters.
 * getOptions and getContextOptions add tray and duplex to the inherited options. print renders
 * each page in horizontal bands, packs them to 8-bit RGB and streams rows to the server, while a
 * DataReadThread copies the server's output to the transport; the rd field is shared by the print
 * loop and IJSException messages.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.bt.BTTransport;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.ijs.IjsDriver;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.BufferedReader;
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

public class DriverIJS extends Driver {

	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";

	protected static final String PARAMETER_ID_TRAY = "tray";

	protected static final String PARAMETER_NAME_TRAY = "Tray";

	protected PrinterOption tray;
	
	protected PrinterOption duplexMode;
	
	/**
	 * Driver header line from the asset, then "|" and the model name of the chosen printer line.
	 * print splits it again: index 0 is the files directory, 2 the executable name and 3 a model
	 * string. It stays null if loading fails before it is set, which makes print report an
	 * unsupported printer.
	 */
	private String drv_name;
	
	/**
	 * Comma-separated key=value pairs from field 5 of the printer line, sent to the server after
	 * the base parameters.
	 */
	private String drv_params;
	
	/**
	 * Environment for the server process; set only for gutenprint drivers, otherwise null.
	 */
	String[] drv_envp;
	
	/**
	 * Formats inches with two decimals and a US decimal point, so PaperSize values read like
	 * 8.50x11.00 whatever the device locale.
	 */
	private final static DecimalFormat wxh = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/**
	 * The number after the last "|" in pid is the 1-based line of this printer's entry in the
	 * asset named by the text before the first "|". Any failure while reading or parsing is
	 * reported and leaves the options built up to that point.
	 */
	public DriverIJS(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		
		int yy = printerName.indexOf(" series");
		
		// The asset's first line is the driver header and the second is skipped, so each is
		// subtracted; e.g. a suffix of 5 leaves 3 more reads and pln becomes the fifth line of the
		// file.
		int lineNum = Integer.parseInt(pid.substring(pid.lastIndexOf("|")+1));
		
		try {
			// load driver data
			AssetManager am = context.getAssets();
		    BufferedReader br = new BufferedReader(new InputStreamReader(am.open("printservice/"+pid.substring(0, pid.indexOf("|"))+".dat")), 8192);

			String drv = br.readLine();
			lineNum--;
			br.readLine();
			lineNum--;
			String pln = null;
			// Reads the remaining count of lines, leaving pln on the last one read, the chosen
			// printer entry. A blank line or end of file stops it early.
			for (;lineNum>0 && (pln=br.readLine())!=null && pln.length()>0;lineNum--)
				;
			String ln;
			// Skips the rest of the printer block up to its blank separator, so the next four
			// blank-terminated blocks are papers, trays, printout modes and duplex modes, in that
			// order.
			while ((ln = br.readLine())!=null && ln.length()>0)
				;
			Vector <String> papers = new Vector<String>();
			while ((ln = br.readLine())!=null && ln.length()>0)
				papers.add(ln);
			Vector <String> trays = new Vector<String>();
			while ((ln = br.readLine())!=null && ln.length()>0)
				trays.add(ln);
			Vector <String> printout_modes = new Vector<String>();
			while ((ln = br.readLine())!=null && ln.length()>0)
				printout_modes.add(ln);
			Vector <String> duplex_modes = new Vector<String>();
			while ((ln = br.readLine())!=null && ln.length()>0)
				duplex_modes.add(ln);
			// pdt fields: 0 is the model name before any ';', 1 to 4 are selectors into the paper,
			// tray, printout mode and duplex blocks, and 5 is the driver parameter list.
			String[] xdrv = drv.split("\\|");
			String[] pdt = pln.split("\\|");
			yy = pdt[0].indexOf(";");
			drv_name = drv + "|" + (yy<0?pdt[0]:pdt[0].substring(0, yy));
			drv_params = pdt[5];
			if (drv.indexOf("gutenprint")>=0) {
				// Drops trailing characters above '9', such as letters, from the version field
				// while digits and dots stay, so "5.2.11pre" gives STP_VERSION=5.2.11.
				int www = xdrv[1].length()-1;
				while (xdrv[1].charAt(www)>'9')
					--www;
				drv_params = "STP_VERSION=" + xdrv[1].substring(0, www+1) + "," + drv_params;
				drv_envp = new String[]{"STP_DATA_PATH=" + Utils.getFilesDirExt(xdrv[0]).getAbsolutePath()};
			}
			br.close();
			// papers
			yy = pdt[1].indexOf(";");
			int pd = Integer.parseInt(pdt[1].substring(yy+1));
			String[] pl;
			String xx = pdt[1].substring(0, yy);
			pl = xx.length()==0 ? new String[0] : xx.split("\\,");
			for (int j=0, z=0, kk=0, a, b;j<pl.length;j++) {
				z = pl[j].indexOf("-");
				a = Integer.parseInt(z<0?pl[j]:pl[j].substring(0, z));
				b = Integer.parseInt(z<0?pl[j]:pl[j].substring(z+1));
				for (int k=a;k<=b;k++) {
					String xxx = papers.get(k);
					String[] dt = xxx.split("\\|");
					String[] sz = dt[2].split("\\ ");
					String[] szi = dt[3].split("\\ ");
					Rect image_area = new Rect((int) Float.parseFloat(szi[0]), (int) Float.parseFloat(szi[1]), (int) Float.parseFloat(szi[2]), (int) Float.parseFloat(szi[3]));
					// Paper entry fields are id, name, "width height" in points and image area
					// "left top right bottom". The default entry's id gets a "default_" prefix.
					// The size becomes inches, e.g. 612x792 points gives PaperSize=8.50x11.00.
					Paper pv = new Paper(pd==kk++?"default_"+dt[0]:dt[0], dt[1], Integer.parseInt(sz[0]), Integer.parseInt(sz[1]), image_area, "PaperSize=" + wxh.format(Double.parseDouble(sz[0])/72) + "x" + wxh.format(Double.parseDouble(sz[1])/72));
					if (paper==null)
						paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
					paper.addOption(pv);
					// kk was already advanced, so kk-1 is the entry just added. The default also
					// gets a separate "auto" option with the same size, carrying the entry's plain
					// id as original id, and that auto option becomes the default and current
					// value.
					if (pd==kk-1) {
						Paper pvv = new Paper("auto", "\0"+context.getString(R.string.paper_auto_prefix)+dt[1], Integer.parseInt(sz[0]), Integer.parseInt(sz[1]), image_area, "PaperSize=" + wxh.format(Double.parseDouble(sz[0])/72) + "x" + wxh.format(Double.parseDouble(sz[1])/72));
						pvv.setOriginalId(dt[0]);
						paper.addOption(pvv);
						paper.setDefaultValue(pvv);
						try {
							paper.setValue(pvv);
						} catch (Exception ex) {
							PrintersManager.reportThrowable(ex);
						}
					}
				}
			}
			// Sorted once, after every entry and the auto option have been added.
			if (paper!=null) {
				paper.sort();
				paperCopy();
			}
			// trays
			yy = pdt[2].indexOf(";");
			int td = Integer.parseInt(pdt[2].substring(yy+1));
			xx = pdt[2].substring(0, yy);
			pl = xx.length()==0 ? new String[0] : xx.split("\\,");
			for (int j=0, z=0, kk=0, a, b;j<pl.length;j++) {
				z = pl[j].indexOf("-");
				a = Integer.parseInt(z<0?pl[j]:pl[j].substring(0, z));
				b = Integer.parseInt(z<0?pl[j]:pl[j].substring(z+1));
				for (int k=a;k<=b;k++) {
					String xxx = trays.get(k);
					String[] dt = xxx.split("\\|");
					String name = dt[1];
					try {
						// Finds a localized label by turning the name into a string resource field
						// name: lowercase, parentheses and hyphens removed, spaces to underscores.
						// So "Rear Tray (Auto)" looks up rear_tray_auto; if no such field exists,
						// the raw name is kept.
						int id = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						name = context.getString(id);
					} catch (Exception ex) {
					}
					Tray pv = new Tray(dt[0], name, dt[2]);
					if (tray==null)
						tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);
					tray.addOption(pv);
					if (td==kk++) {
						tray.setDefaultValue(pv);
						try {
							tray.setValue(pv);
						} catch (Exception ex) {
							PrintersManager.reportThrowable(ex);
						}
					}
				}
			}
			// printout_modes
			yy = pdt[3].indexOf(";");
			int md = Integer.parseInt(pdt[3].substring(yy+1));
			xx = pdt[3].substring(0, yy);
			pl = xx.length()==0 ? new String[0] : xx.split("\\,");
			for (int j=0, z=0, kk=0, a, b;j<pl.length;j++) {
				z = pl[j].indexOf("-");
				a = Integer.parseInt(z<0?pl[j]:pl[j].substring(0, z));
				b = Integer.parseInt(z<0?pl[j]:pl[j].substring(z+1));
				for (int k=a;k<=b;k++) {
					String xxx = printout_modes.get(k);
					String[] dt = xxx.split("\\|");
					// An empty third field defaults to "300".
					if (dt[2].length()==0)
						dt[2] = "300";
					String name = dt[1];
					try {
						int id = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						name = context.getString(id);
					} catch (Exception ex) {
					}
					PrintoutMode pv = new PrintoutMode(dt[0], name, dt[2], dt[3]);
					if (printoutMode==null)
						printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
					printoutMode.addOption(pv);
					if (md==kk++) {
						printoutMode.setDefaultValue(pv);
						try {
							printoutMode.setValue(pv);
						} catch (Exception ex) {
							PrintersManager.reportThrowable(ex);
						}
					}
				}
			}
			// Keeps a copy of the printout mode option only when at least one mode was added.
			if (printoutMode!=null && printoutMode.getValuesList().size()>0)
				prevPrintoutMode = printoutMode.copy(printoutMode.getId());
			// duplex_modes
			yy = pdt[4].indexOf(";");
			int dp = Integer.parseInt(pdt[4].substring(yy+1));
			xx = pdt[4].substring(0, yy);
			pl = xx.length()==0 ? new String[0] : xx.split("\\,");
			for (int j=0, z=0, kk=0, a, b;j<pl.length;j++) {
				z = pl[j].indexOf("-");
				a = Integer.parseInt(z<0?pl[j]:pl[j].substring(0, z));
				b = Integer.parseInt(z<0?pl[j]:pl[j].substring(z+1));
				for (int k=a;k<=b;k++) {
					String xxx = duplex_modes.get(k);
					String[] dt = xxx.split("\\|");
					String name = dt[1];
					try {
						int id = R.string.class.getField(name.toLowerCase().replaceAll("\\(|\\)|\\-", "").replaceAll("\\ +", "_")).getInt(null);
						name = context.getString(id);
					} catch (Exception ex) {
					}
					DuplexMode pv = new DuplexMode(dt[0], name, dt[2]);
					if (duplexMode==null)
						duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
					duplexMode.addOption(pv);
					if (dp==kk++) {
						duplexMode.setDefaultValue(pv);
						try {
							duplexMode.setValue(pv);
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

	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();
		if (tray!=null && tray.getValuesList().size()>0)
			parametersList.add(tray);
		if (duplexMode!=null && duplexMode.getValuesList().size()>0)
			parametersList.add(duplexMode);
		return parametersList;
	}

	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();
		if (tray!=null && tray.getValuesList().size()>0)
			parametersList.add(tray);
		if (duplexMode!=null && duplexMode.getValuesList().size()>0)
			parametersList.add(duplexMode);
		return parametersList;
	}

	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback))
			return false;
		Result result = Result.OK;
		int pagesPrinted = 0;
		callback.start();
		Bitmap xbmp = null;
		if (drv_name==null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
		} else
		try {
			// send
			String[] drv = drv_name.split("\\|");
			int pp_width = 0, pp_height = 0;
			int x_dpi = getContext().getHResolution(); 
			int y_dpi = getContext().getVResolution();
			byte[] buf = null;
			// Halves both resolutions together until neither exceeds 600, keeping their ratio;
			// e.g. 2400x1200 becomes 1200x600, then 600x300.
			while (x_dpi > 600 || y_dpi > 600) {
				x_dpi /= 2;
				y_dpi /= 2;
			}
			int bh = 1024, rowBytes = 0;
			// For a model string containing "h470" over Bluetooth, each resolution drops to a
			// third with a floor of 100, e.g. 600 becomes 200 and 300 becomes 100.
			if (drv[3].toLowerCase().indexOf("h470")>=0 && (transport.getClass().equals(BTTransport.class))) {
				if ((x_dpi /= 3)<100) x_dpi = 100;
				if ((y_dpi /= 3)<100) y_dpi = 100;
			}
			// Looks for the tallest band, from 1024 rows halving down to 8, for which a band
			// bitmap and its byte buffer fit. A 64 KiB array and a 1024x256 bitmap must also fit
			// as spare room; success breaks out with xbmp and buf kept.
			for (boolean is_big_alloc_hack=false;bh>4;bh/=2) {
				Utils.freeMem();
				try {
					// calc size
					int m_left = getContext().getImageArea().left * x_dpi / 72;
					int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					int m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
					int m_bottom = getContext().getImageArea().top * y_dpi / 72;
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
					// Skips bands of 16 MiB or more of ARGB data, and continue still halves bh.
					// E.g. 5100 pixels wide at 1024 rows is about 20.9 MB, so 512 is tried next.
					if (pp_width * 4 * bh >= (1<<24))
						continue;
					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp!=null) {
						rowBytes = xbmp.getRowBytes();
						buf = new byte[rowBytes * bh];
						byte []gap = new byte[1<<16];
						if (gap!=null) {
							Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bgap!=null) {
								bgap.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError ex) {
					buf = null;
					if (xbmp!=null) {
						xbmp.recycle();
						xbmp = null;
					} else if (!is_big_alloc_hack && bh<256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
				}
			}
			Utils.freeMem();
			if (xbmp==null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(resultType);
			}
			if (result==Result.OK) {
				callback.startingPrintJob();
				if (transport instanceof TransportIPP)
					((TransportIPP)transport).setLoginPass(login, password);
				// Each pass sends the whole job; another pass happens only after a 426 reply has
				// switched IPP to secured mode.
				for (;result==Result.OK;) {
					// init
					OutputStream out = transport.getOutputStream(false);
					// OutputFD=2 asks the server to write printer data to file descriptor 2; the
					// reader thread copies ijs_drv.proc_es to the transport.
					String[] base_params = new String[]{"OutputFD=2", "NumChan=3", "BitsPerSample=8", "ColorSpace=DeviceRGB"
							, "Width=" + String.valueOf(pp_width)
							, "Height=" + String.valueOf(pp_height)
							, "Dpi=" + x_dpi + "x"+ y_dpi
								};
					String[] printer_params = drv_params.split("\\,");
					String[] paper_params = ((Paper)getPaper().getValue()).drv_params.split("\\,");
					String[] printoutMode_params;
					if (printoutMode!=null)
						printoutMode_params = ((PrintoutMode)printoutMode.getValue()).drv_params!=null ? ((PrintoutMode)printoutMode.getValue()).drv_params.split("\\,") : new String[0];
					else
						printoutMode_params = new String[0];
					String[] duplexMode_params;
					if (duplexMode!=null)
						duplexMode_params = ((DuplexMode)duplexMode.getValue()).drv_params!=null ? ((DuplexMode)duplexMode.getValue()).drv_params.split("\\,") : new String[0];
					else
						duplexMode_params = new String[0];
					String[] tray_params;
					if (tray!=null)
						tray_params = ((Tray)tray.getValue()).drv_params!=null ? ((Tray)tray.getValue()).drv_params.split("\\,") : new String[0];
					else
						tray_params = new String[0];
					File exe = new File(Utils.getFilesDirInt(drv[0]), drv[2]);
					IjsDriver ijs_drv = new IjsDriver(exe, drv_envp);
					if (rd!=null)
						rd.interrupt();
					// A new reader per pass replaces and interrupts the previous one.
					rd = new DataReadThread();
					rd.start(ijs_drv.proc_es, out);
					try {
						// Server call order is connect, open, beginJob and parameters. Then
						// beginPage, data rows and endPage run for each page of each copy,
						// followed by endJob, close and disconnect. Any false return raises
						// IJSException.
						if (!ijs_drv.connect())
							throw new IJSException();
						if (!ijs_drv.open())
							throw new IJSException();
						if (!ijs_drv.beginJob(0))
							throw new IJSException();
						// set params
						for (int ii=0;ii<base_params.length;ii++) {
							String[] prm = base_params[ii].split("\\=");
							if (!ijs_drv.setParam(0, prm[0], prm[1]))
								throw new IJSException();
						}
						for (int ii=0;ii<printer_params.length;ii++) {
							String[] prm = printer_params[ii].split("\\=");
							if (!ijs_drv.setParam(0, prm[0], prm[1]))
								throw new IJSException();
						}
						for (int ii=0;ii<printoutMode_params.length;ii++) {
							if (!printoutMode_params[ii].equals("")) {
								String[] prm = printoutMode_params[ii].split("\\=");
								if (!ijs_drv.setParam(0, prm[0], prm[1]))
									throw new IJSException();
							}
						}
						for (int ii=0;ii<duplexMode_params.length;ii++) {
							if (!duplexMode_params[ii].equals("")) {
								String[] prm = duplexMode_params[ii].split("\\=");
								if (!ijs_drv.setParam(0, prm[0], prm[1]))
									throw new IJSException();
							}
						}
						for (int ii=0;ii<tray_params.length;ii++) {
							if (!tray_params[ii].equals("")) {
								String[] prm = tray_params[ii].split("\\=");
								if (!ijs_drv.setParam(0, prm[0], prm[1]))
									throw new IJSException();
							}
						}
						for (int ii=0;ii<paper_params.length;ii++) {
							if (!paper_params[ii].equals("")) {
								String[] prm = paper_params[ii].split("\\=");
								if (!ijs_drv.setParam(0, prm[0], prm[1]))
									throw new IJSException();
							}
						}
						// print the pages
						for (int i, ic=0;ic<copies && !callback.needCancel();ic++)
							for (i=0;i<pages.size() && !callback.needCancel();i++) {
								callback.preparePage(i);
								IPage xpage = pages.elementAt(i);
								if (!ijs_drv.beginPage())
									throw new IJSException();
								// Waits until the reader has sat in a blocking read for over 10
								// ms, meaning it has taken in what the server wrote so far, or has
								// died. A dead reader with a write failure has that failure
								// rethrown here. Taken-in bytes may still wait in its buffer until
								// it fills or the stream ends.
								for (;rd.isAlive() && !rd.isReading();)
									Thread.yield();
								if (!rd.isAlive()) {
									Exception ex = rd.getLastOutEx();
									if (ex!=null)
										throw ex;
								}
								callback.sendingPage(i, 0);
								// Walks the page in bands of at most bh rows. yy advances only
								// after a band is sent, so an out-of-memory retry repeats the same
								// rows.
								for (int yy=0;yy<pp_height;) {
									int cn = pp_height - yy;
									if (cn>bh)
										cn = bh;
									if (xbmp!=null) {
										xbmp.recycle();
										xbmp = null;
										Utils.freeMem();
									}
									// On out-of-memory the band height halves and buf shrinks to
									// match, e.g. 8 becomes 4; halving 4 to 2 aborts with the
									// error_oom message.
									try {
										xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy+cn));
									} catch (OutOfMemoryError ex) {
										Utils.freeMem();
										if ((bh/=2)<4)
											throw new Exception(context.getString(R.string.error_oom));
										buf = new byte[rowBytes * bh];
										continue;
									}
									xbmp.copyPixelsToBuffer(ByteBuffer.wrap(buf));
									// rb is the packed RGB row length and ld the padding after
									// each source row. l runs through the whole band while z
									// restarts per row; because l never falls behind z, packing in
									// place reads bytes before they are overwritten. E.g. width
									// 2550 gives rb 7650 from 10200 source bytes per row.
									int rb = xbmp.getWidth()*3, ld = xbmp.getRowBytes() - xbmp.getWidth()*4, l=0;
									byte[] xbuf = buf;
									for (int m=0;m<cn;m++) {
										// pack RGBA pixels of the row into RGB in place
										for (int z=0;;) {
											xbuf[z] = xbuf[l];
											xbuf[z+1] = xbuf[l+1];
											xbuf[z+2] = xbuf[l+2];
											l+=4;
											if ((z+=3)>=rb) {
												l+=ld;
												break;
											}
										}
										// Each packed row is sent from the start of buf as soon as
										// it is built; alpha is dropped.
										if (!ijs_drv.sendDataBlock(0, xbuf, 0, rb))
											throw new IJSException();
										for (;rd.isAlive() && !rd.isReading();)
											Thread.yield();
										if (!rd.isAlive()) {
											Exception ex = rd.getLastOutEx();
											if (ex!=null)
												throw ex;
										}
									}
									// Progress is the percent of rows sent; with 3300 rows and
									// 1024-row bands it reports 31, 62, 93, 100.
									callback.sendingPage(i, 100*(yy+=cn)/pp_height);
								}
								if (!ijs_drv.endPage())
									throw new IJSException();
								for (;rd.isAlive() && !rd.isReading();)
									Thread.yield();
								if (!rd.isAlive()) {
									Exception ex = rd.getLastOutEx();
									if (ex!=null)
										throw ex;
								}
								pagesPrinted++;
							}
						callback.finishingPrintJob();
						if (!ijs_drv.endJob(0))
							throw new IJSException();
						for (;rd.isAlive() && !rd.isReading();)
							Thread.yield();
						if (!rd.isAlive()) {
							Exception ex = rd.getLastOutEx();
							if (ex!=null)
								throw ex;
						}
						if (!ijs_drv.close())
							throw new IJSException();
						// disconnect returns an int, and anything but 0 is an error.
						if (ijs_drv.disconnect()!=0)
							throw new IJSException();
						// The reader ends when the server's stream ends, so waiting here means all
						// server output has been written before the transport is flushed; then any
						// write failure is rethrown.
						for (;rd.isAlive();)
							Thread.yield();
						Exception ex = rd.getLastOutEx();
						if (ex!=null)
							throw ex;
					} catch (Exception ex) {
						// On failure the output stream and server are shut down before the
						// exception is examined. I/O errors and broken pipes not raised by the
						// reader itself are wrapped, so their message includes the server's unsent
						// output.
						try {
							out.close();
						} catch (Exception iex) {
							iex.printStackTrace();
						}
						try {
							ijs_drv.terminate();
						} catch (Exception iex) {
							iex.printStackTrace();
						}
						if (ex!=rd.getLastOutEx() && (ex instanceof IOException || "Broken pipe".equals(ex.getMessage())))
							throw new IJSException(ex);
						throw ex;
					}
					out.flush();
					try {
						// A non-null error ends the job as a transport error. break still runs the
						// finally block that closes the transport.
						String error = transport.checkErrors();
						if (error!=null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(error);
							result.setType(resultType);
						}
						break;
					} catch (Exception ex) {
						String emsg = ex.getMessage();
						// A 426 reply switches IPP to secured mode and loops to send the job
						// again. A 401 reply ends the job as unauthorized.
						if (emsg!=null && emsg.indexOf("HTTP error 426")>0 && transport instanceof TransportIPP && !((TransportIPP)transport).isSecured()) {
							((TransportIPP)transport).setSecured(true);
						} else if (emsg!=null && emsg.indexOf("HTTP error 401")>0) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
						} else {
							throw ex;
						}
					} finally {
						try {
							// The transport is closed after every pass; a close failure overrides
							// the result with an internal error, which also stops the loop.
							transport.close();
						} catch (Exception ex) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(ex.getMessage());
							result.setType(resultType);
						}
					}
				} // while OK
			}
		} catch (Exception ex) {
			result = Result.PRINTING_ERROR;
			String exMessage = ex.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (exMessage!=null) {
				// Connection failures recognized by message text become
				// ERROR_PRINTER_OFF_NETWORK_UNREACHABLE; other exceptions stay internal errors.
				if (exMessage.contains("failed to connect"))
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				else if (exMessage.contains("Connection timed out"))
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				else if (exMessage.contains("Host is down"))
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(exMessage);
			result.setType(resultType);
			PrintersManager.reportThrowable(ex);
		} finally {
			if (xbmp!=null) 
				xbmp.recycle();
		}
		// A cancel request overrides any other result, errors included.
		if (callback.needCancel())
			result = Result.CANCEL;
		callback.finish(result, pages.size(), pagesPrinted);
		return true;
	}

	private DataReadThread rd;
	/**
	 * Copies the server's output stream to the transport through an 8 KiB buffer. It tracks
	 * whether it is blocked in a read so print can tell when the server has gone quiet. Write
	 * failures are kept in last_out_ex; read failures are only printed and reported.
	 */
	private class DataReadThread extends Thread {

		final byte[] dat = new byte[1<<13];
		int pos = 0;
		InputStream in;
		OutputStream out;
		Exception last_out_ex;
		
		/**
		 * Sets the streams before starting the thread, so run sees them.
		 */
		public void start(InputStream in, OutputStream out) throws Exception {
			this.in = in;
			this.out = out;
			start();
		}
		
		public void run() {
			try {
				byte[] buf = new byte[1<<12];
				for (int z;;) {
					// A 4 KiB chunk always fits after a flush, since the buffer is twice that
					// size. End of stream flushes what remains and ends the thread; a failed flush
					// ends it too.
					if ((z=read_in(buf))==-1) {
						flush_out();
						return;
					}
					if (pos + z > dat.length) { 
						if (!flush_out())
							return;
					}
					System.arraycopy(buf, 0, dat, pos, z);
					pos += z;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintersManager.reportThrowable(ex);
			}
		}

		boolean in_read;
		long in_read_time;
		
		/**
		 * True only while the thread is alive and a read has been pending for more than 10 ms.
		 */
		boolean isReading() {
			if (isAlive())
				synchronized (this) {
					if (in_read && System.currentTimeMillis() - in_read_time > 10) 
						return true;
				}
			return false;
		}
		
		int read_in(byte[] buf) throws Exception {
			synchronized (this) {
				in_read = true;
				in_read_time = System.currentTimeMillis();
			}
			int rs = in.read(buf);
			synchronized (this) {
				in_read = false;
			}
			return rs;
		}

		/**
		 * Returns false on a write error and stores it. pos is then left unchanged, so the unsent
		 * bytes stay in dat for IJSException.getMessage.
		 */
		boolean flush_out() {
			boolean rs = false;
			try {
				if (transport.getConnectionString().startsWith("bjnp://")) {
					// write separately before each ESC [ K command and each "<?xml " header
					int s = 0;
					for (int i=0;i<pos;i++)
						if (dat[i]==0x1b) {
							if (i+5<pos && dat[i+1]=='[' && dat[i+2]=='K' && dat[i+3]==2 && dat[i+4]==0 && dat[i+5]==0) {
								if (s<i) {
									out.write(dat, s, i-s);
									out.flush();
									s = i;
								}
							}
						} else if (dat[i]=='<' && i+5<pos && dat[i+1]=='?' && dat[i+2]=='x' && dat[i+3]=='m' && dat[i+4]=='l' && dat[i+5]==' ') {
							if (s<i) {
								out.write(dat, s, i-s);
								out.flush();
								s = i;
							}
						}
					// The tail after the last split point is written without its own flush.
					if (s<pos)
						out.write(dat, s, pos-s);
				} else {
					out.write(dat, 0, pos);
				}
				pos = 0;
				rs = true;
			} catch (Exception ex) {
				last_out_ex = ex;
			}
			return rs;
		}
		
		Exception getLastOutEx() {
			return last_out_ex;
		}
		
	}
	
	/**
	 * Its message carries whatever the reader thread has not written out.
	 */
	class IJSException extends Exception {

		public IJSException() {
		}

		/**
		 * Prints and reports the wrapped exception but does not keep it as the cause.
		 */
		public IJSException(Exception ex) {
			this();
			ex.printStackTrace();
			PrintersManager.reportThrowable(ex);
		}

		/**
		 * Blocks until the reader thread has ended. Then it appends any bytes still in its buffer,
		 * decoded with the default charset, to "IJS Error".
		 */
		public String getMessage() {
			String msg = "IJS Error";
			for (;rd.isAlive();)
				Thread.yield();
			synchronized (rd) {
				String err = new String(rd.dat, 0, rd.pos);
				if (err.length()>0)
					msg += ": " + err;
			}			
			return msg;
		}

	}
	
}

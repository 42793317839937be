/*
 * Drives a printer on a cloud print service. The constructor asks the service for the printer's
 * description and turns its capability lists into paper, tray, color-mode and duplex options,
 * falling back to built-in lists when nothing usable comes back. print renders every page in
 * horizontal bitmap slices and compresses each slice to JPEG in a temp file. It then builds a PDF
 * by hand around those slices and streams it as the last part of a multipart form into the
 * transport's output stream before checking the HTTP status. The option objects filled by the
 * constructor are shared state: the drv_params of their selected values become the job's
 * capability JSON.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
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
import com.torrofen.printservice.core.DiscoverCloud;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Json;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.transports.TransportCloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DriverCloud extends Driver {

	/**
	 * Wraps another stream and adds every byte passed through any write overload to length. print
	 * reads that count as the byte offset of each PDF object for the xref table, and resets it to
	 * zero to measure the size of each JPEG slice written to the temp file.
	 */
	class ProxyOutputStream extends OutputStream {
		
		OutputStream out; 
		/**
		 * Bytes written since construction or since a caller last set it to zero. It is a plain
		 * field, so print resets it directly.
		 */
		int length;

		public ProxyOutputStream(OutputStream out) {
			super();
			this.out = out;
			this.length = 0;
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

		/**
		 * Closing the proxy closes the wrapped stream too, so pos.close() in print releases the
		 * temp file stream.
		 */
		@Override
		public void close() throws IOException {
			out.close();
		}

	}
	
	
	 protected static final String PARAMETER_NAME_TRAY = "Tray";
	 
		protected static final String PARAMETER_ID_TRAY = "tray";
		
		/**
		 * Holds the input bins found under psk:JobInputBin; it is offered in the option lists only
		 * when it has values.
		 */
		private PrinterOption tray;
		
		protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
		
		protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
		
		 /**
		  * Holds the choices from psk:JobDuplexAllDocumentsContiguously; the selected value's
		  * drv_params are merged into the job capabilities in print.
		  */
		 private PrinterOption duplexMode;
	 
    /**
     * Separator between the multipart form fields written by print; the final "--" + boundary +
     * "--" line closes the form.
     */
    private static final String boundary = "__PRINTSERVICE__";
    
    private boolean glandscape;
    
	
	/**
	 * Re-decodes a string whose UTF-8 bytes were read one byte per char: the low 8 bits of each
	 * char become a byte, and the byte array is decoded as UTF-8. For example, the chars 0xC3 0xA9
	 * become bytes C3 A9, which decode to "é". Chars above 0xFF lose their high bits, and null is
	 * returned as is. Every Java platform must support UTF-8, so the catch is not expected to run.
	 */
	private String fixEncoding(String dat) {
		try {
			if (dat != null) {
				char xbuf[] = new char[dat.length()];
				dat.getChars(0, dat.length(), xbuf, 0);
				byte tbuf[] = new byte[xbuf.length];
				for (int k = 0; k < tbuf.length; k++) {
					tbuf[k] = (byte)(xbuf[k] & 0xff);
				}
				dat = new String(tbuf, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return dat;
	}

	
	
	public DriverCloud(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);

		// paper and printoutMode are fields of Driver. All four options start empty and are filled
		// from the printer's capabilities below.
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true); 
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);

		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);


		// Stays null when the request fails, the status is not 200, or no listed printer matches.
		// Every exception in the block is swallowed, so in those cases the constructor relies only
		// on the fallback lists below.
		DiscoverCloud.GPrinter gprn = null;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			// The printer id sent to the service is the transport id up to the first '@', so
			// "abc@host" gives "abc". An id without '@' makes substring throw, and the catch turns
			// that into the fallback path. Both timeouts above are 15 seconds.
			HttpGet rq = new HttpGet("https://www.google.com/cloudprint/printer?output=json&printerid=" + transport.getId().substring(0, transport.getId().indexOf("@")));
			rq.setHeader("User-Agent", ((TransportCloud)transport).getUserAgent());
			// The Authorization scheme depends on isGoogleLogin: the token follows "GoogleLogin
			// auth=" when it is true and "Bearer " otherwise.
			rq.setHeader("Authorization", (((TransportCloud)transport).isGoogleLogin() ? "GoogleLogin auth=" :"Bearer ") + ((TransportCloud)transport).getAuthToken());
			rq.setHeader("X-CloudPrint-Proxy", "PrintService");
			HttpResponse rs = httpClient.execute(rq);
			if (rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				DiscoverCloud.GPrinterList gpl = (DiscoverCloud.GPrinterList) Json.read(new BufferedInputStream(rs.getEntity().getContent()), DiscoverCloud.GPrinterList.class);
				if (gpl.printers != null) {
					for (int j = 0; j < gpl.printers.size(); j++) {
						// Matches by substring of the full transport id. The loop does not stop at
						// a match, so the last matching printer in the list wins.
						if (transport.getId().contains(gpl.printers.get(j).id)) {
							gprn = gpl.printers.get(j);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		
		// Only four capability names are read: psk:PageMediaSize, psk:JobInputBin,
		// psk:PageOutputColor and psk:JobDuplexAllDocumentsContiguously. Every other capability is
		// skipped. For each option, the display name comes from psk:DisplayName in $other.
		if (gprn != null && gprn.capabilities != null) {
			for (int i = 0; i < gprn.capabilities.size(); i++) {
				DiscoverCloud.GCapability cp = gprn.capabilities.get(i);
				if ("psk:PageMediaSize".equals(cp.name)) {
					if (cp.options != null) {
						for (int j = 0; j < cp.options.size(); j++) {
							DiscoverCloud.GOption op = cp.options.get(j);
							String id = op.name;
							String name = null;
							if (op.$other != null) {
								name = fixEncoding(op.$other.get("psk:DisplayName"));
							}

                            // Width and height stay 100 when $other is absent or a value fails to
                            // parse; imageArea stays null only when $other is absent.
                            int width = 100;
                            int height = 100;
                            Rect imageArea = null;

							if (op.$other != null) {
                                String w = op.$other.get("psk:MediaSizeWidth");
                                String h = op.$other.get("psk:MediaSizeHeight");

                                if (w != null) {
                                    try {
                                        // Converts in integer steps, value / 254 * 72 / 100, and
                                        // each step truncates. For 215900 this gives 850, then
                                        // 61200, then 612; for 210000 it gives 826, then 59472,
                                        // then 594.
                                        width = Integer.parseInt(w) / 254 * 72 / 100;
                                    } catch (NumberFormatException ex) {
                                    }
                                }

                                if (h != null) {
                                    try {
                                        height = Integer.parseInt(h) / 254 * 72 / 100;

                                    } catch (NumberFormatException ex) {
                                    }
                                }

                                // The printable area is the whole sheet, from the origin to the
                                // computed size.
                                imageArea = new Rect(0, 0, width, height);
							}

							// The sheet flagged as default gets "default_" in front of its id.
							// drv_params is a one-option capability JSON naming the capability
							// type, its name and this option, which print later copies into the
							// job capabilities.
							Paper p = new Paper(
                                    !"true".equals(op.default_) ? op.name : "default_" + op.name,
                                    name,
                                    width,
                                    height,
                                    imageArea,
                                    "{\"type\":\"" + cp.type +
                                        "\",\"name\":\"" + cp.name +
                                        "\",\"options\":" +
                                            "[{\"name\":\"" + op.name + "\"}]" +
                                        "}");

							// Only options with both an id and a display name and a positive size
							// are kept. A default option that is skipped here also gets no "auto"
							// entry.
							if (id != null && name != null && p.width > 0 && p.height > 0) {
								((PrinterOption)paper).addOption(p);
								if ("true".equals(op.default_)) {
									// For the default sheet, a second value with id "auto" is
									// added, labelled with a '\0' character, the auto prefix
									// string and the display name. It carries the same size and
									// drv_params and becomes the paper default.
									Paper pAuto = new Paper(
                                            "auto",
                                            '\0' + context.getString(R.string.paper_auto_prefix) + name,
                                            width,
                                            height,
                                            imageArea,
                                            "{\"type\":\"" + cp.type +
                                                "\",\"name\":\"" + cp.name +
                                                "\",\"options\":" +
                                                "[{\"name\":\"" + op.name + "\"}]" +
                                                "}");

                                    // The original id keeps op.name for the "auto" entry, since
                                    // its own id no longer names the sheet it stands for.
                                    pAuto.setOriginalId(op.name);
									((PrinterOption)paper).addOption(pAuto);
									((PrinterOption)paper).setDefaultValue(pAuto);
								}
							}
						}
						// When no kept option was flagged as default, the first value in the list
						// becomes the default; an empty list leaves the default null.
						if (((PrinterOption)paper).getDefaultValue() == null && paper.getValuesList().size() > 0) {
							((PrinterOption)paper).setDefaultValue(paper.getValuesList().get(0));
						}
					}
				} else if ("psk:JobInputBin".equals(cp.name)) {
					if (cp.options != null) {
						for (int j = 0; j < cp.options.size(); j++) {
							DiscoverCloud.GOption op = cp.options.get(j);
							String id = op.name;
							String name = null;
							if (op.$other != null) {
								name = fixEncoding(op.$other.get("psk:DisplayName"));
							}
							// Trays are kept only when both id and display name exist. Each
							// flagged option is set as default in turn, so the last flagged one
							// wins.
							Tray t = new Tray(id, name, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
							if (id != null && name != null) {
								((PrinterOption)tray).addOption(t);
								if ("true".equals(op.default_)) {
									((PrinterOption)tray).setDefaultValue(t);
								}
							}
						}
						if (((PrinterOption)tray).getDefaultValue() == null && tray.getValuesList().size() > 0) {
							((PrinterOption)tray).setDefaultValue(tray.getValuesList().get(0));
						}
					}
				} else if ("psk:PageOutputColor".equals(cp.name)) {
					if (cp.options != null) {
						for (int j = 0; j < cp.options.size(); j++) {
							DiscoverCloud.GOption op = cp.options.get(j);
							String id = op.name;
							String name = null;
							if (op.$other != null) {
								name = fixEncoding(op.$other.get("psk:DisplayName"));
							}
							// Each color mode carries the fixed "150x150" value that the fallback
							// mode below also uses.
							PrintoutMode m = new PrintoutMode(id, name, "150x150", "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
							if (id != null && name != null) {
								((PrinterOption)printoutMode).addOption(m);
								if ("true".equals(op.default_)) {
									((PrinterOption)printoutMode).setDefaultValue(m);
								}
							}
						}
						if (((PrinterOption)printoutMode).getDefaultValue() == null && printoutMode.getValuesList().size() > 0) {
							((PrinterOption)printoutMode).setDefaultValue(printoutMode.getValuesList().get(0));
						}
					}
				} else if ("psk:JobDuplexAllDocumentsContiguously".equals(cp.name)) {
					if (cp.options != null) {
						for (int j = 0; j < cp.options.size(); j++) {
							DiscoverCloud.GOption op = cp.options.get(j);
							String id = op.name;
							String name = null;
							if (op.$other != null) {
								name = fixEncoding(op.$other.get("psk:DisplayName"));
							}
							// Duplex values follow the same rules as trays: kept only with an id
							// and a display name, with the last flagged option as default and
							// otherwise the first value.
							DuplexMode d = new DuplexMode(id, name, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
							if (id != null && name != null) {
								((PrinterOption)duplexMode).addOption(d);
								if ("true".equals(op.default_)) {
									((PrinterOption)duplexMode).setDefaultValue(d);
								}
							}
						}
						if (((PrinterOption)duplexMode).getDefaultValue() == null && duplexMode.getValuesList().size() > 0) {
							((PrinterOption)duplexMode).setDefaultValue(duplexMode.getValuesList().get(0));
						}
					}
				}
			}
		}

		// The fallback sizes use the same units as the converted sizes above, so Letter is 612 by
		// 792 and A4 is 595 by 842. These entries have empty drv_params, so print adds no paper
		// capability for them.
		if (paper.getValuesList().size() == 0) {
			// no paper sizes reported by the printer: fall back to a standard list
			((PrinterOption)paper).addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
			((PrinterOption)paper).addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));
			((PrinterOption)paper).addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), ""));
			((PrinterOption)paper).addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), ""));
			((PrinterOption)paper).addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008), ""));
			((PrinterOption)paper).addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190), ""));
			((PrinterOption)paper).addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224), ""));
			((PrinterOption)paper).addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033), ""));
			// The fallback "auto" entry uses the Letter size. The loop below finds it by id and
			// makes it both the default and the current value.
			Paper pD = new Paper("auto", '\0' + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), "");
			((PrinterOption)paper).addOption(pD);
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("auto")) {
					((PrinterOption)paper).setDefaultValue(value);
					try {
						((PrinterOption)paper).setValue(value);
					} catch (Exception ignored) {
						PrintersManager.reportThrowable(ignored);
					}
				}
			}
		}
		
		((PrinterOption)paper).sort();
		
		paperCopy();
		
		// When the printer reports no color modes, a single "default" mode is added and selected,
		// so the list is not empty when prevPrintoutMode is copied.
		if (printoutMode.getValuesList().size() == 0) {
			PrintoutMode pM = new PrintoutMode("default", context.getString(R.string.printoutmode_default), "150x150", "");
			((PrinterOption)printoutMode).addOption(pM);
			((PrinterOption)printoutMode).setDefaultValue(pM);
			try {
				((PrinterOption)printoutMode).setValue(pM);
			} catch (Exception ignored) {
				PrintersManager.reportThrowable(ignored);
			}
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
	}
	
	/**
	 * Returns the base options plus tray and duplex, each only when it has at least one value, so
	 * a printer that reported neither shows neither.
	 */
	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();
		if (tray != null && tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		return parametersList;
	}
	
	/**
	 * Applies the same rule as getOptions to the context option list.
	 */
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
	
	
	
	
	/**
	 * Builds and sends the whole job in one pass. The outcome goes to callback.finish, and the
	 * method returns true on every path that reaches its end. callback.start always runs first;
	 * startingPrintJob runs only once a slice bitmap could be allocated.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
        Result result = Result.OK;
        callback.start();

        final int SLICECNT = 1024;

        int pagesPrinted = 0;

        try {

            int x_dpi = getContext().getHResolution();
            int y_dpi = getContext().getVResolution();

            // Page size in device pixels is points times dpi / 72. Letter at 300 dpi gives
            // 612*300/72 = 2550 by 792*300/72 = 3300.
            int p_width = getContext().getPaperWidth() * x_dpi / 72;
            int p_height = getContext().getPaperHeight() * y_dpi / 72;

            Bitmap xbmp = null;
            boolean is_big_alloc_hack = false;
            // Finds the tallest slice height, starting at 1024 rows and halving, for which a
            // full-width ARGB slice at 4 bytes per pixel can be allocated. The last height tried
            // is 8.
            int bh = SLICECNT;
            while (bh > 4) {
                Utils.freeMem();
                // Heights whose slice would reach 16 MiB are not tried. A 2550 px width at 1024
                // rows is 10,444,800 bytes and is tried, while 5100 px at 1024 rows is 20,889,600
                // bytes and drops straight to 512.
                boolean allocation_may_fail = p_width * 4 * bh >= 16 * 1024 * 1024;
                try {
                    if (!allocation_may_fail) {
                        xbmp = Bitmap.createBitmap(p_width, bh, Bitmap.Config.ARGB_8888);
                        if (xbmp != null) {
                            // After the slice succeeds, a 64 KiB array and a 1024 by 256 ARGB
                            // bitmap of 1 MiB are allocated as a headroom check. Only when both
                            // succeed does the loop stop, keeping the slice with bh at its height.
                            byte[] gap = new byte[64*1024];
                            if (gap != null) {
                                Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (bgap != null) {
                                    bgap.recycle();
                                    break;
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    // If the failure came after the slice itself was allocated, the slice is
                    // released and the next smaller height is tried.
                    if (xbmp != null) {
                        xbmp.recycle();
                        xbmp = null;
                    } else if (!is_big_alloc_hack && bh < 256) {
                        // reset the external allocation counter once before retrying smaller slices
                        is_big_alloc_hack = true;
                        Utils.clearExternalBytesAllocated();
                    }
                }
                // Reached only without a break, so a successful bh is never halved. Once bh
                // reaches 4 the loop ends with xbmp null.
                bh /= 2;
            }
            try {
                printEnd: {
                    // A null slice means no height down to 8 fit. The job then ends with the
                    // page-too-large error before anything is sent.
                    if (xbmp != null) {
                        /* can allocate */
                    } else {
                        /* ******* ERROR ******** */
                        result = Result.PRINTING_ERROR;
                        result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                        break printEnd;
                    }

                    callback.startingPrintJob();

                    // The job capabilities hold the copy count first, then the drv_params of the
                    // selected paper, tray, color mode and duplex values that are not empty,
                    // joined by commas. With 2 copies and only a paper entry, the result is
                    // {"capabilities":[{copies JSON with value 2},{paper JSON}]}.
                    String cpb = "{\"type\":\"ParameterDef\",\"name\":\"psk:JobCopiesAllDocuments\",\"value\":" + copies + "}";
                    if (((Paper)getPaper().getValue()).drv_params != null && ((Paper)getPaper().getValue()).drv_params.length() > 0) {
                        cpb += "," + ((Paper)getPaper().getValue()).drv_params;
                    }
                    if (tray.getValue() != null && ((Tray)tray.getValue()).drv_params != null && ((Tray)tray.getValue()).drv_params.length() > 0) {
                        cpb += "," + ((Tray)tray.getValue()).drv_params;
                    }
                    if (printoutMode.getValue() != null && ((PrintoutMode)printoutMode.getValue()).drv_params != null && ((PrintoutMode)printoutMode.getValue()).drv_params.length() > 0) {
                        cpb += "," + ((PrintoutMode)printoutMode.getValue()).drv_params;
                    }

                    if (duplexMode.getValue() != null && ((DuplexMode)duplexMode.getValue()).drv_params != null &&
                            ((DuplexMode)duplexMode.getValue()).drv_params.length() > 0) {
                            cpb += "," + ((DuplexMode)duplexMode.getValue()).drv_params;
                    }

                    cpb = "{\"capabilities\":[" + cpb + "]}";

                    // From here on, everything is written as multipart form data separated by
                    // boundary: output, printerid (the transport id up to '@'), title,
                    // capabilities, contentType, and finally the PDF as the content file part.
                    OutputStream xos = transport.getOutputStream(false);

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"output\"\r\n\r\n".getBytes());
                    xos.write("json\r\n".getBytes());

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n".getBytes());
                    xos.write((transport.getId().substring(0, transport.getId().indexOf("@")) + "\r\n").getBytes());

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
                    xos.write("Printed from Android Device\r\n".getBytes());

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"capabilities\"\r\n\r\n".getBytes());
                    xos.write((cpb + "\r\n").getBytes());

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n".getBytes());
                    xos.write("application/pdf\r\n".getBytes());

                    xos.write(("--" + boundary + "\r\n").getBytes());
                    xos.write("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n".getBytes());
                    xos.write("Content-Type: application/pdf\r\n\r\n".getBytes());

                    // Only the PDF part goes through the counting proxy, so os.length counts from
                    // the first byte of the PDF, which is where xref offsets are measured from.
                    ProxyOutputStream os = new ProxyOutputStream(xos);

                    // Maps each PDF object number to its byte offset. Object 1 is the info
                    // dictionary, 2 the catalog and 3 the page tree; 2 and 3 are written at the
                    // end, once the page list is known, and page objects start at 4.
                    Hashtable<Integer, Integer> xrefs = new Hashtable<Integer, Integer>();

                    os.write("%PDF-1.4\n".getBytes());
                    os.write(new byte[] { '%', (byte)0xC0, (byte)0xC8, (byte)0xCC, (byte)0xD2, 0x0D, 0x0A });
                    xrefs.put(1, os.length);
                    os.write("1 0 obj\n".getBytes());
                    os.write("<<\n".getBytes());
                    os.write("/Title (Printed from Android)\n".getBytes());
                    os.write(">>\n".getBytes());
                    os.write("endobj\n".getBytes());

                    final DecimalFormat df = new DecimalFormat("0.##");

                    // objn is the next free object number. cp counts the pages written, and kids
                    // collects their references for the page tree.
                    int objn = 4;
                    int cp = 0;

                    String kids = "";
                    // Pages are produced only until callback.needCancel is true. Pages finished
                    // before a cancel are still closed into a PDF and sent below.
                    for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {
                        callback.preparePage(i);

                        IPage xpage = pages.elementAt(i);

                        // Each page's JPEG slices go into one temp file, which the finally block
                        // deletes even when the page fails.
                        File tf = new File(Utils.getTempDir(), "printservice.tmp");
                        try {
                            ProxyOutputStream pos = new ProxyOutputStream(new FileOutputStream(tf));
                            Vector<int[]> sizes = new Vector<int[]>();
                            StringBuffer idat = new StringBuffer();

                            int opr = 0;
                            int yy = 0;
                            callback.sendingPage(i, yy);
                            // Renders the page from top to bottom in slices of at most bh rows,
                            // with the last slice taking the remainder. A 3300-row page at 1024
                            // rows gives slices of 1024, 1024, 1024 and 228.
                            while (yy < p_height) {
                                int cn = p_height - yy;
                                if (cn > bh)
                                    cn = bh;

                                // The previous slice is recycled before the next is requested, so
                                // at most one slice bitmap is held at a time.
                                if (xbmp != null) {
                                    xbmp.recycle();
                                    xbmp = null;
                                    Utils.freeMem();
                                }

                                try {
                                    xbmp = xpage.getBitmapFragment(new Rect(0, yy, p_width, yy + cn));
                                } catch (OutOfMemoryError ex) {
                                    // On OutOfMemoryError the slice height is halved and the same
                                    // rows are retried, since yy has not moved. Below 4 rows the
                                    // page fails with the out-of-memory message.
                                    Utils.freeMem();
                                    bh /= 2;
                                    if (bh < 4)
                                        throw new Exception(context.getString(R.string.error_oom));
                                    continue;
                                }

                                // Resetting the counter makes pos.length the JPEG size of this
                                // slice alone. That size is recorded with the slice width and
                                // height, and is later used both as the image /Length and as the
                                // number of bytes to copy back.
                                pos.length = 0;
                                xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
                                sizes.add(new int[] { pos.length, p_width, cn });
                                // Each slice adds a clip rectangle and a drawing of its image. "Q
                                // " restores the state saved for the previous slice before the
                                // next one is set up.
                                if (idat.length() > 0) {
                                    idat.append("Q ");
                                }
                                // PDF coordinates grow upward, so the lower edge of a slice in
                                // points is (p_height - yy - cn) * 72 / y_dpi. For the first
                                // 1024-row slice of a 3300-row page at 300 dpi, that is 2276 * 72
                                // / 300 = 546.24.
                                idat.append("q 0 " + df.format((p_height - (yy + cn)) * 72.0 / y_dpi) + " " + df.format((p_width) * 72.0 / x_dpi) + " " + df.format((p_height - yy) * 72.0 / y_dpi) + " re h W n\n");
                                // The cm matrix scales the unit image square to the slice size in
                                // points and moves it to the slice's lower edge. At 300 dpi, a
                                // 2550 by 1024 slice is drawn 612 by 245.76 points. Images are
                                // named im<page index>_<slice number from 1>.
                                idat.append("q " + df.format(p_width * 72.0 / x_dpi) + " 0 0 " + df.format(cn * 72.0 / y_dpi) + " 0 " + df.format((p_height - yy - cn) * 72.0 / y_dpi) + " cm /im" + i + "_" + sizes.size() + " Do Q\n");

                                yy += cn;

                                // Rendering fills the first half of the page's progress: after
                                // 1024 of 3300 rows it reports 15. A report is sent only when the
                                // value changes.
                                int pr = (yy * 50) / p_height;
                                if (opr != pr) {
                                    opr = pr;
                                    callback.sendingPage(i, pr);
                                }
                            }

                            pos.close();

                            // The content stream with all the clip and draw operators is deflated
                            // in memory, which matches the /FlateDecode filter declared below.
                            ByteArrayOutputStream dout = new ByteArrayOutputStream();
                            DeflaterOutputStream dos = new DeflaterOutputStream(dout);
                            dos.write(idat.toString().getBytes());
                            dos.close();
                            byte[] dt = dout.toByteArray();

                            // Objects are laid out per page as the content stream, then the page
                            // object, then one image object per slice. The first page uses 4, 5
                            // and 6 onward, so with four slices the next page starts at 10.
                            xrefs.put(objn, os.length);
                            os.write(((objn++) + " 0 obj\n").getBytes());
                            os.write("<<\n".getBytes());
                            os.write("/Filter/FlateDecode\n".getBytes());
                            os.write(("/Length " + dt.length + "\n").getBytes());
                            os.write(">>stream\r\n".getBytes());
                            os.write(dt);
                            os.write("\nendstream\n".getBytes());
                            os.write("endobj\n".getBytes());
                            // objn already points past the content stream here, so this is the
                            // page object's number, which the page tree lists.
                            kids += " " + objn + " 0 R";
                            xrefs.put(objn, os.length);
                            os.write(((objn++) + " 0 obj\n").getBytes());
                            os.write("<<\n".getBytes());
                            os.write("/Type/Page\n".getBytes());
                            os.write("/Parent 3 0 R\n".getBytes());
                            // The MediaBox uses integer points: 2550 * 72 / 300 gives 612.
                            os.write(("/MediaBox[0 0 " + (p_width * 72 / x_dpi) + " " + (p_height * 72 / y_dpi) + "]\n").getBytes());
                            os.write("/Resources\n".getBytes());
                            os.write("<<\n".getBytes());
                            os.write("/ProcSet[/PDF/ImageC]\n".getBytes());
                            os.write("/XObject\n".getBytes());
                            os.write("<<\n".getBytes());
                            for (int k = 1; k <= sizes.size(); k++) {
                                // Image numbers start at objn, the object right after this page,
                                // which matches the order in which the loop below writes them.
                                os.write(("/im" + i + "_" + k + " " + (objn + k - 1) + " 0 R\n").getBytes());
                            }
                            os.write(">>\n".getBytes());
                            os.write(">>\n".getBytes());
                            // After two increments, objn - 2 is the content stream written above.
                            os.write(("/Contents " + (objn - 2) + " 0 R \n").getBytes());
                            os.write(">>\n".getBytes());
                            os.write("endobj\n".getBytes());

                            // Slices are copied back in the order they were written. Each read is
                            // capped at the slice's remaining bytes, so one slice never takes
                            // bytes belonging to the next.
                            FileInputStream fis = new FileInputStream(tf);
                            byte buf[] = new byte[4096];
                            int tzz = 0;
                            opr = 50;
                            for (int k = 0; k < sizes.size(); k++) {
                                int vv[] = sizes.get(k);
                                xrefs.put(objn, os.length);
                                os.write(((objn++) + " 0 obj\n").getBytes());
                                os.write("<<\n".getBytes());
                                os.write("/Type/XObject\n".getBytes());
                                os.write("/Subtype/Image\n".getBytes());
                                os.write(("/Name/im" + i + "_" + (k + 1) + "\n").getBytes());
                                os.write(("/Width " + vv[1] + "\n").getBytes());
                                os.write(("/Height " + vv[2] + "\n").getBytes());
                                os.write("/BitsPerComponent 8\n".getBytes());
                                os.write("/ColorSpace/DeviceRGB\n".getBytes());
                                os.write("/Filter/DCTDecode\n".getBytes());
                                os.write(("/Length " + vv[0] + "\n").getBytes());
                                os.write(">>stream\r\n".getBytes());
                                int ww = 0;
                                while (ww < vv[0]) {
                                    int rs;
                                    // When more than 4096 bytes remain, a full buffer is
                                    // requested. fis.read may still return fewer, and ww grows
                                    // only by what was actually read.
                                    if (vv[0] - ww > 4096) {
                                        rs = fis.read(buf);
                                    } else {
                                        rs = fis.read(buf, 0, vv[0] - ww);
                                    }
                                    if (rs >= 0) {
                                        os.write(buf, 0, rs);
                                        ww += rs;
                                        tzz += rs;
                                        // Copying fills the second half of the progress, from 50
                                        // to 100, in proportion to the bytes copied out of the
                                        // whole temp file.
                                        int pr = ((int) ((tzz * 50) / tf.length())) + 50;
                                        if (pr != opr) {
                                            opr = pr;
                                            callback.sendingPage(i, pr);
                                        }
                                    } else {
                                        // A negative read means the file ended before the recorded
                                        // slice size, and the job fails with an IOException.
                                        throw new IOException();
                                    }
                                }
                                os.write("\nendstream\n".getBytes());
                                os.write("endobj\n".getBytes());
                            }

                            fis.close();

                        } finally {
                            tf.delete();
                        }

                        cp++;
                        callback.sendingPage(i, 100);
                        pagesPrinted++;
                    }

                    // With no finished page, no page tree, catalog, xref or closing boundary is
                    // written and the response code is not read.
                    if (pagesPrinted != 0) {
                        xrefs.put(3, os.length);
                        os.write("3 0 obj\n".getBytes());
                        os.write("<<\n".getBytes());
                        os.write("/Type/Pages\n".getBytes());
                        os.write(("/Count " + cp + "\n").getBytes());
                        // kids starts with a space, which substring(1) drops.
                        os.write(("/Kids[" + kids.substring(1) + "]\n").getBytes());
                        os.write(">>\n".getBytes());
                        os.write("endobj\n".getBytes());
                        xrefs.put(2, os.length);
                        os.write("2 0 obj\n".getBytes());
                        os.write("<<\n".getBytes());
                        os.write("/Type/Catalog\n".getBytes());
                        os.write("/Pages 3 0 R\n".getBytes());
                        // The catalog asks viewers not to scale the document when printing, so the
                        // sizes set in points are kept.
                        os.write("/ViewerPreferences <</PrintScaling /None>>\n".getBytes());
                        os.write(">>\n".getBytes());
                        os.write("endobj\n".getBytes());

                        // sxr is the byte offset of the xref keyword, and it is written after
                        // startxref.
                        int sxr = os.length;
                        os.write("xref\n".getBytes());
                        // The table covers objects 0 to objn - 1. Entry 0 is the free-list head,
                        // and every other entry is its offset padded to ten digits, so 15 becomes
                        // 0000000015. Every number from 1 up has an offset, since each object
                        // records it before being written.
                        os.write(("0 " + objn + "\n").getBytes());
                        os.write("0000000000 65535 f\r\n".getBytes());
                        for (int i = 1; i < objn; i++) {
                            String zz = xrefs.get(i).toString();
                            while (zz.length() < 10) {
                                zz = "0" + zz;
                            }
                            os.write((zz + " 00000 n\r\n").getBytes());
                        }

                        os.write("trailer\n".getBytes());
                        os.write("<<\n".getBytes());
                        os.write(("/Size " + objn + "\n").getBytes());
                        os.write("/Info 1 0 R\n".getBytes());
                        os.write("/Root 2 0 R\n".getBytes());
                        os.write(">>\n".getBytes());
                        os.write("startxref\n".getBytes());
                        os.write((sxr + "\n").getBytes());
                        os.write("%%EOF\n".getBytes());

                        // The closing boundary ends the form. The response code is read only after
                        // it, because reading the code ends the request body.
                        xos.write(("--" + boundary + "--\r\n").getBytes());

                        int code = ((TransportCloud)transport).getConnection().getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            String msg = ((TransportCloud)transport).getConnection().getResponseMessage();
                            // A status other than 200 becomes an exception carrying the code and
                            // message, which the outer catch turns into a printing error.
                            throw new Exception("HTTP error " + code + (msg != null ? ": " + msg : ""));
                        }
                    }

                    callback.finishingPrintJob();
                }

            } finally {
                // The last slice bitmap is recycled here whether the job succeeded or failed.
                if (xbmp != null)
                    xbmp.recycle();
            }

        } catch (Exception ex) {
            result = Result.PRINTING_ERROR;

            // Connection failures are told apart only by substrings of the exception message, and
            // any other failure is an internal error. In both cases the message is stored on the
            // result type.
            ResultType resultType = ResultType.ERROR_INTERNAL;
            final String message = ex.getMessage();
            if (message != null &&
                    (message.contains("failed to connect") ||
                     message.contains("Connection timed out") ||
                     message.contains("Host is down"))) {
                resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            resultType.setMessage(ex.getMessage());
            result.setType(resultType);

            PrintersManager.reportThrowable(ex);
        }

        // A cancel request overrides any success or error result, so a job cancelled midway
        // reports CANCEL even if it also failed.
        if (callback.needCancel()) {
            result = Result.CANCEL;
        }

        // finish receives the number of pages asked for and the number finished, which differ
        // after a cancel or a failure.
        callback.finish(result, pages.size(), pagesPrinted);
        return true;
    }



}

/*
 * Prints pages through a cloud print service by building a PDF in memory order and streaming it as
 * a multipart upload. The constructor fetches the printer's capability description once and turns
 * its media size, color and duplex options into selectable parameters, each carrying a JSON
 * fragment for the print ticket. If nothing usable comes back, it falls back to built-in paper
 * sizes and a single printout mode. checkLicense then reads the selected parameters, writes the
 * form fields and ticket, and renders each page in horizontal slices. Each slice becomes a JPEG
 * image object, and the method closes with the page tree, catalog, cross-reference table and
 * closing boundary. createPageBitmap picks the slice height that the rendering loop starts with.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.core.printerparameters.DuplexParameter;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.printerparameters.TrayBin;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.driver.CloudPrinterDescription.ColorOption;
import com.torrofen.printservice.core.driver.CloudPrinterDescription.DuplexOption;
import com.torrofen.printservice.core.driver.CloudPrinterDescription.GPrinter;
import com.torrofen.printservice.core.driver.CloudPrinterDescription.GPrinterList;
import com.torrofen.printservice.core.driver.CloudPrinterDescription.MediaSizeOption;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.JsonUtils;
import com.torrofen.printservice.util.PrinterStorage;

import app.common.StorageUtils;
import app.common.net.HttpRequest;
import app.common.net.ServiceHost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

public class CloudPrintDriver extends PrinterDriver {

	/**
	 * Capability lookup failures never abort construction. The catch leaves printer null, and
	 * every capability block below then falls through to the defaults.
	 */
	public CloudPrintDriver(String name, String url, Transport transport, Context ctx) {
		super(name, url, transport, ctx);

	    // The four list parameters are filled from capabilities or defaults. They are passed to
	    // applyParameters only at the end, after their values and selections are settled.
	    ListParameter cloudPrintPaperParameter = new ListParameter(ctx, "paper", ResourceIds.parameter_paper, true);
	    ListParameter cloudPrintPrintoutModeParameter = new ListParameter(ctx, "printoutmode", ResourceIds.parameter_printoutmode, false);
	    ListParameter cloudPrintTrayParameter = new ListParameter(ctx, "tray", ResourceIds.parameter_tray, false);
	    ListParameter cloudPrintDuplexModeParameter = new ListParameter(ctx, "duplexmode", ResourceIds.parameter_duplexmode, false);
	    
	    // try to obtain printer capabilities list
		HttpRequest request = null;
		GPrinter printer = null;
		try {
			// The id sent to the service is the transport's printer id up to the first '@'. An id
			// without '@' makes substring throw, which the catch below absorbs, leaving printer
			// null.
			String printer_url = ServiceHost.resolve("https://www.google.com/cloudprint/printer?output=json&printerid=" + transport.getPrinterId().substring(0, transport.getPrinterId().indexOf("@")));
			String authorizationHeader = "Bearer ";
			// The token prefix depends on how the transport logged in: a bearer token by default,
			// or the alternate login scheme when isGoogleLogin is true.
			if (((HttpTransport)transport).isGoogleLogin()) {
				authorizationHeader = "GoogleLogin auth=";
			}
			request = new HttpRequest(ctx);
			request.setTimeout(15000);
			request.setUserAgent(((HttpTransport)transport).getUserAgent());
			request.addHeader("Authorization", authorizationHeader + ((HttpTransport)transport).getToken());
			request.addHeader("X-CloudPrint-Proxy", "PrintService");
			request.get(printer_url);
			request.fetchResponse();
			if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
				GPrinterList gPrinterList = (GPrinterList) JsonUtils.fromJson(new BufferedInputStream(request.getInputStream()), GPrinterList.class);
				if (gPrinterList.printers != null) {
					for (int i = 0; i < gPrinterList.printers.size(); i++) {
						// Matching uses contains on the full transport id rather than equality. If
						// several printers match, the last one in the list wins.
						if (transport.getPrinterId().contains(gPrinterList.printers.get(i).id)) {
							printer = gPrinterList.printers.get(i);
						}
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		} finally {
			if (request != null) {
				request.disconnect();
			}
		}
	    
		// prepare paper sizes for cloudprint device via capabilities
		PaperSizeParameter defaultPaperSizeParameter = null;
		// Each level of the capability tree may be absent in the JSON. The null chain guards every
		// dereference before the options are walked.
		if ((printer != null) && (printer.capabilities != null) && (printer.capabilities.printer != null)
				&& (printer.capabilities.printer.media_size != null) && (printer.capabilities.printer.media_size.option != null)) {
			for (int i = 0; i < printer.capabilities.printer.media_size.option.size(); i++) {
				MediaSizeOption option = printer.capabilities.printer.media_size.option.get(i);
				String id = option.name;
				// An option without a standard name gets an id built from its vendor id. If both
				// are null, id stays null and the option is skipped below.
				if (id == null) {
					if (option.vendor_id != null) {
						id = "CUSTOM_" + option.vendor_id;
					}
				}
				String propName = option.custom_display_name;
				int width = 0;
				if (option.width_microns != null) {
					try {
						// Converts microns to points (1/72 inch) with integer division at each
						// step. For example, 210000 µm gives 210000/254 = 826, then 826*72 =
						// 59472, then /100 = 594 points. A non-numeric value leaves the dimension
						// at 0, which drops the option.
						width = Integer.parseInt(option.width_microns) / 254 * 72 / 100;
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				int height = 0;
				if (option.height_microns != null) {
					try {
						height = Integer.parseInt(option.height_microns) / 254 * 72 / 100;
					} catch (NumberFormatException e) {
						// do nothing
					}
				}
				// Margins span the whole sheet, starting at the origin.
				Rect margins = new Rect(0, 0, width, height);
				if ((id != null) && (propName != null) && (width > 0) && (height > 0)) {
					// The last argument is the ticket fragment replayed later into the print JSON.
					// It echoes the raw micron strings and the vendor id exactly as the service
					// sent them, so the printer receives its own values back.
					PaperSizeParameter sizeParameter = new PaperSizeParameter(ctx, id, propName, width, height, margins,
							"\"media_size\": {\"width_microns\": " + option.width_microns + ", \"height_microns\": " + option.height_microns
							+ ((option.vendor_id != null) ? (", \"vendor_id\": \"" + option.vendor_id + "\"") : "") + "}");
					// If several options claim to be the default, the last one flagged wins. When
					// none is flagged, the first added value is used instead.
					if ("true".equals(option.is_default)) {
						defaultPaperSizeParameter = sizeParameter;
					}
					cloudPrintPaperParameter.addValue(sizeParameter);
				}
			}
			if ((defaultPaperSizeParameter == null) && (cloudPrintPaperParameter.getValuesList().size() > 0)) {
				defaultPaperSizeParameter = (PaperSizeParameter)cloudPrintPaperParameter.getValuesList().get(0);
			}
		}
	    
	    // prepare printoutmode colors for cloudprint device 
		PrintoutModeParameter defaultPrintoutModeParameter = null;
		if ((printer != null) && (printer.capabilities != null) && (printer.capabilities.printer != null)
				&& (printer.capabilities.printer.color != null) && (printer.capabilities.printer.color.option != null)) {
			for (int i = 0; i < printer.capabilities.printer.color.option.size(); i++) {
				ColorOption option = printer.capabilities.printer.color.option.get(i);
				String type = null;
				String propName = null;
				// Standard and custom color options map to one internal type. Custom variants
				// append the vendor id so that distinct custom colors do not collide.
				if ("STANDARD_COLOR".equals(option.type) || "CUSTOM_COLOR".equals(option.type)) {
					type = "COLOR";
					if (option.type.startsWith("CUSTOM_")) {
						type += option.vendor_id;
					}
					propName = option.custom_display_name != null ? option.custom_display_name : "Color";
				}
				if ("STANDARD_MONOCHROME".equals(option.type) || "CUSTOM_MONOCHROME".equals(option.type)) {
					type = "MONOCHROME";
					if (option.type.startsWith("CUSTOM_")) {
						type += option.vendor_id;
					}
					propName = option.custom_display_name != null ? option.custom_display_name : "Grayscale";
				}
				if ("AUTO".equals(option.type)) {
					type = "AUTO";
					propName = option.custom_display_name != null ? option.custom_display_name : "Auto";
				}
				// Option types other than the five recognised ones leave type null and are
				// ignored.
				if ((type != null) && (propName != null)) {
					PrintoutModeParameter printoutModeParameter = new PrintoutModeParameter(ctx, type, propName, "200x200",
							"\"color\": {\"type\": \"" + option.type + "\"" 
							+ ((option.vendor_id != null) ? (", \"vendor_id\": \"" + option.vendor_id + "\"") : "") + "}");
					// An AUTO option is remembered as the fallback choice. It is used only if no
					// option is flagged as default.
					if (type.equals("AUTO")) {
						defaultPrintoutModeParameter = printoutModeParameter;
					}
					cloudPrintPrintoutModeParameter.addValue(printoutModeParameter);
					if ("true".equals(option.is_default)) {
						cloudPrintPrintoutModeParameter.setSelected(printoutModeParameter);
					}
				}
			}
			// Selection order: the service's flagged default, then AUTO, then the first listed
			// mode. getValue is null only when nothing was flagged.
			if ((cloudPrintPrintoutModeParameter.getValue() == null) && (cloudPrintPrintoutModeParameter.getValuesList().size() > 0)) {
				if (defaultPrintoutModeParameter == null) {
					cloudPrintPrintoutModeParameter.setSelected(cloudPrintPrintoutModeParameter.getValuesList().get(0));
				} else {
					cloudPrintPrintoutModeParameter.setSelected(defaultPrintoutModeParameter);
				}
			}
		}
		
	    // prepare duplex mode for cloudprint device 
		DuplexParameter defaultDuplexModeParameter = null;
		if ((printer != null) && (printer.capabilities != null) && (printer.capabilities.printer != null)
				&& (printer.capabilities.printer.duplex != null) && (printer.capabilities.printer.duplex.option != null)) {
			for (int i = 0; i < printer.capabilities.printer.duplex.option.size(); i++) {
				DuplexOption option = printer.capabilities.printer.duplex.option.get(i);
				String type = null;
				String propName = null;
				// Duplex options have fixed English display names. Only LONG_EDGE, SHORT_EDGE and
				// NO_DUPLEX are accepted.
				if ("LONG_EDGE".equals(option.type)) {
					type = option.type;
					propName = "Long Edge (Standard)";
				}
				if ("SHORT_EDGE".equals(option.type)) {
					type = option.type;
					propName = "Short Edge (Flip)";
				}
				if ("NO_DUPLEX".equals(option.type)) {
					type = option.type;
					propName = "Off";
				}
				if ((type != null) && (propName != null)) {
					DuplexParameter duplexModeParameter = new DuplexParameter(ctx, type, propName, false,
							"\"duplex\": {\"type\": \"" + option.type + "\"}");
					if ("NO_DUPLEX".equals(type)) {
						defaultDuplexModeParameter = duplexModeParameter;
					}
					cloudPrintDuplexModeParameter.addValue(duplexModeParameter);
					if ("true".equals(option.is_default)) {
						cloudPrintDuplexModeParameter.setSelected(duplexModeParameter);
					}
				}
			}
			// Mirrors the printout mode fallback. If nothing is flagged default, NO_DUPLEX is
			// preferred, otherwise the first listed option.
			if ((cloudPrintDuplexModeParameter.getValue() == null) && (cloudPrintDuplexModeParameter.getValuesList().size() > 0)) {
				if (defaultDuplexModeParameter == null) {
					cloudPrintDuplexModeParameter.setSelected(cloudPrintDuplexModeParameter.getValuesList().get(0));
				} else {
					cloudPrintDuplexModeParameter.setSelected(defaultDuplexModeParameter);
				}
			}
		}
	    
		// add default values
		if (cloudPrintPaperParameter.getValuesList().size() == 0) {
			// The built-in sizes are in points with empty ticket fragments, so a job using them
			// sends no media_size to the service. Letter is 612×792, i.e. 8.5×11 inches at 72
			// points per inch.
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "photo", ResourceIds.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "l", ResourceIds.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
			defaultPaperSizeParameter = new PaperSizeParameter(ctx, "letter", ResourceIds.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			cloudPrintPaperParameter.addValue(defaultPaperSizeParameter);
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "a4", ResourceIds.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "legal", ResourceIds.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "a3", ResourceIds.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "ledger", ResourceIds.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
			cloudPrintPaperParameter.addValue(new PaperSizeParameter(ctx, "b4", ResourceIds.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));
		}
		// Sorting happens before selection, so the selected reference stays valid whatever order
		// results.
		cloudPrintPaperParameter.sortValues();
			
		// defaultPaperSizeParameter is non-null here in every case. Either the capability block
		// picked one or the built-in list set letter. Any exception from the two-argument
		// selection is only reported.
		cloudPrintPaperParameter.setSelected(defaultPaperSizeParameter);
		try {
			cloudPrintPaperParameter.setSelected(defaultPaperSizeParameter, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		
		applyParameters(cloudPrintPaperParameter);
		
		if (cloudPrintPrintoutModeParameter.getValuesList().size() == 0) {
			// The fallback printout mode carries no ticket fragment, so the ticket then omits
			// color.
			PrintoutModeParameter defaultPrintoutModeParameter1 = new PrintoutModeParameter(ctx, "default", ResourceIds.printoutmode_default, "200x200", "");
			cloudPrintPrintoutModeParameter.addValue(defaultPrintoutModeParameter1);
			cloudPrintPrintoutModeParameter.setSelected(defaultPrintoutModeParameter1);
			try {
				cloudPrintPrintoutModeParameter.setSelected(defaultPrintoutModeParameter1, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		
		applyParameters(cloudPrintPrintoutModeParameter);
		
		// Tray and duplex parameters are applied only when they hold values. This keeps empty
		// lists out of the driver's parameter set.
		if (cloudPrintTrayParameter.getValuesList().size() > 0) {
			applyParameters(cloudPrintTrayParameter);
		}
		
		if (cloudPrintDuplexModeParameter.getValuesList().size() > 0) {
			applyParameters(cloudPrintDuplexModeParameter);
		}
		
	}
	
	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {

		OperationStage errorStage = OperationStage.OK;

		listener.start();

		Bitmap bitmap = null;
		int successPages = 0;

		try {

			int dpiX = getParameters().getHResolution();
			int dpiY = getParameters().getVResolution();
			// Paper size is in points, so pixels are points × dpi / 72. For example, letter at 200
			// dpi gives 612*200/72 = 1700 by 792*200/72 = 2200 pixels.
			int pageWidth = getParameters().getPaperWidth() * dpiX / 72;
			int pageHeight = getParameters().getPaperHeight() * dpiY / 72;
			int maxHeight;
			// The returned bitmap only proves memory is available; it is recycled before the first
			// slice is rendered. A null bitmap means no slice height fit, and the job ends with
			// the page-too-large error.
			Pair<Integer, Bitmap> result = createPageBitmap(pageWidth);
			maxHeight = result.first;
			bitmap = result.second;

			if (bitmap != null) {
	
				// Paper and printout mode always have a selected value after construction. Tray
				// and duplex may be absent, so they are null-checked.
				PaperSizeParameter paperSizeParameter = (PaperSizeParameter)getParameters().getParameter("paper").getValue();
				PrintoutModeParameter printoutModeParameter = (PrintoutModeParameter)getParameters().getParameter("printoutmode").getValue();
				ListParameter trayParameter = getParameters().getParameter("tray");
				TrayBin trayBin = trayParameter != null ? (TrayBin)trayParameter.getValue() : null;
				ListParameter duplexModeParameter = getParameters().getParameter("duplexmode");
				DuplexParameter duplexModeParameterValue = duplexModeParameter != null ? (DuplexParameter)duplexModeParameter.getValue() : null;
				
				listener.startingPrintJob();
				
				// copies parameter
				String json = "{\"version\": \"1.0\", \"print\": {\"copies\": {\"copies\": " + copies + "}"
					+ ((paperSizeParameter.params != null) && (paperSizeParameter.params.length() > 0) ? ("," + paperSizeParameter.params) : "")
					+ ((trayBin != null) && (trayBin.params != null) && (trayBin.params.length() > 0) ? ("," + trayBin.params) : "")
					+ ((printoutModeParameter != null) && (printoutModeParameter.params != null) && (printoutModeParameter.params.length() > 0) ? ("," + printoutModeParameter.params) : "")
					+ ((duplexModeParameterValue != null) && (duplexModeParameterValue.params != null) && (duplexModeParameterValue.params.length() > 0) ? ("," + duplexModeParameterValue.params) : "")
					+ "}}";
				
				// Writes the multipart form fields in order: output, printerid, title, ticket,
				// contentType, and finally the content part header. The PDF bytes form the body of
				// that last part. Every part starts with the same boundary, and the closing
				// boundary is written only after the PDF trailer.
				transport.open();
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"output\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("json\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write((transport.getPrinterId().substring(0, transport.getPrinterId().indexOf("@")) + "\r\n").getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("Printed from Android Device\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"ticket\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write((json + "\r\n").getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("application/pdf\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Type: application/pdf\r\n\r\n".getBytes());
				
				// All PDF bytes pass through this counter so that each object's byte offset can be
				// captured for the cross-reference table.
				CountingOutputStream countingOutputStream = new CountingOutputStream(transport.getOutputStream(false));
				
				// Maps PDF object number to its byte offset in the PDF. Every number from 1 up to
				// kidCounter - 1 must be present before the xref table is written.
				Hashtable<Integer, Integer> seek = new Hashtable<Integer, Integer>();
				
				countingOutputStream.write("%PDF-1.4\n".getBytes());
				// comment line with high bytes marking the file as binary
				byte[] bytes = { 37, -64, -56, -52, -46, 0x0D, 0x0A };
				countingOutputStream.write(bytes);
				seek.put(1, countingOutputStream.count);
				countingOutputStream.write("1 0 obj\n".getBytes());
				countingOutputStream.write("<<\n".getBytes());
				countingOutputStream.write("/Title (Printed from Android)\n".getBytes());
				countingOutputStream.write(">>\n".getBytes());
				countingOutputStream.write("endobj\n".getBytes());
				// points are written with a dot whatever the device language
				DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
				// Objects 1 to 3 are reserved for the info, catalog and page tree. Per-page
				// objects therefore start at 4. kids collects the page object references for the
				// page tree.
				String kids = "";
				int kidCounter = 4;
				int pageInc;
				int pageCounter = 0;
				
				for (pageInc = 0; pageInc < pages.size(); pageInc++) {
					if (listener.needCancel()) {
						break;
					}
					listener.preparePage(pageInc);
					Page currentPage = pages.elementAt(pageInc);

					// The same scratch file is reused for every page. Opening it truncates the
					// previous page's JPEG data.
					File file = new File(StorageUtils.getCacheDir(context, false), "printservice.tmp");
					int pageHeightCurrent = pageHeight;
					
					// the temporary file is removed when rendering or sending the page fails
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						CountingOutputStream countingOutputStream1 = new CountingOutputStream(fileOutputStream);

						Vector<int[]> sizes = new Vector<int[]>();
						StringBuffer content = new StringBuffer();
						int pagePart = 0;
						listener.sendingPage(pageInc, 0);
						int currentProgress = 0;
						int prevProgress = currentProgress;
						
						// Renders the page top to bottom in slices of at most maxHeight rows. With
						// a height of 2200 and maxHeight 1024, the slices are 1024, 1024 and 152
						// rows.
						while (pagePart < pageHeightCurrent) {

							int sliceHeight = pageHeightCurrent - pagePart > maxHeight ? maxHeight : pageHeightCurrent - pagePart;
							
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
								PrinterStorage.collectGarbage();
							}
							try {
								// On OutOfMemoryError, the slice height is halved and the same
								// band is retried, because continue skips the advance of pagePart.
								// Falling below 4 rows ends the job with the out-of-memory
								// message. The smaller height also holds for later pages.
								bitmap = currentPage.getBitmap(new Rect(0, pagePart, pageWidth, pagePart + sliceHeight));
							} catch (OutOfMemoryError e) {
								PrinterStorage.collectGarbage();
								maxHeight = maxHeight / 2;
								if (maxHeight < 4) {
									throw new Exception(context.getString(ResourceIds.error_oom));
								}
								continue;
							}
							
							// Resetting the count makes it measure only this slice's JPEG. The
							// per-slice lengths in sizes are later used to cut the file back into
							// separate image streams.
							countingOutputStream1.count = 0;

							bitmap.compress(Bitmap.CompressFormat.JPEG, 95, countingOutputStream1);
							sizes.add(new int[] { countingOutputStream1.count, pageWidth, sliceHeight });
							// Q closes the clipping state opened for the previous slice before the
							// next slice's clip is set.
							if (content.length() > 0) {
								content.append("Q ");
							}
							// PDF's origin is bottom-left, so each slice's rows are flipped into
							// points measured from the page bottom. At 200 dpi with a 2200-row
							// page, the first 1024-row slice is placed at y = (2200-1024)*72/200 =
							// 423.36 with a height of 368.64 and a width of 612.
							String qBegin = df.format((pageHeightCurrent - (pagePart + sliceHeight)) * 72.0 / dpiY);
							content.append("q 0 " + qBegin + " " + df.format(pageWidth * 72.0 / dpiX) + " " + df.format((pageHeightCurrent - pagePart) * 72.0 / dpiY) + " re h W n\n");
							String imgHeightPoints = df.format(sliceHeight * 72.0 / dpiY);
							String imgYPoints = df.format((pageHeightCurrent - pagePart - sliceHeight) * 72.0 / dpiY);
							// Image names combine the page index and the 1-based slice number.
							// They must match the XObject entries written in the page's resource
							// dictionary.
							content.append("q " + df.format(pageWidth * 72.0 / dpiX) + " 0 0 " + imgHeightPoints + " 0 " + imgYPoints + " cm /im" + pageInc + "_" + sizes.size() + " Do Q\n");
							// Rendering maps to progress 0 to 50. The copy loop below maps to 50
							// to 100.
							currentProgress = (pagePart + sliceHeight) * 50 / pageHeightCurrent;
							pagePart += sliceHeight;
							
							if (prevProgress != currentProgress) {
								listener.sendingPage(pageInc, currentProgress);
								prevProgress = currentProgress;
							}
							
						}
						
						// Closing flushes the JPEG data to disk before the file is reopened for
						// reading.
						countingOutputStream1.close();
						
						ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
						// The content stream is deflated and written with FlateDecode. Its length
						// is known up front, so it can be stated in the object header.
						DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(contentOutputStream);
						deflaterOutputStream.write(content.toString().getBytes());
						deflaterOutputStream.close();
						
						byte[] contentBytes = contentOutputStream.toByteArray();
						
						// Per-page object layout: content stream at kidCounter, then the page
						// object, then one image object per slice. For a first page with three
						// slices, these are objects 4, 5, and 6 to 8, leaving kidCounter at 9.
						int kid = kidCounter;
						seek.put(kidCounter++, countingOutputStream.count);
						countingOutputStream.write((kid + " 0 obj\n").getBytes());
						countingOutputStream.write("<<\n".getBytes());
						countingOutputStream.write("/Filter/FlateDecode\n".getBytes());
						countingOutputStream.write(("/Length " + contentBytes.length + "\n").getBytes());
						countingOutputStream.write(">>stream\r\n".getBytes());
						countingOutputStream.write(contentBytes);
						countingOutputStream.write("\nendstream\n".getBytes());
						countingOutputStream.write("endobj\n".getBytes());
						
						kids += " " + (kidCounter++) + " 0 R";
						// kid now names the page object just added to kids. The content stream is
						// kid - 1 and image i is kid + i.
						kid = kidCounter - 1;
						seek.put(kid, countingOutputStream.count);
						countingOutputStream.write((kid + " 0 obj\n").getBytes());
						countingOutputStream.write("<<\n".getBytes());
						countingOutputStream.write("/Type/Page\n".getBytes());
						countingOutputStream.write("/Parent 3 0 R\n".getBytes());
						countingOutputStream.write(("/MediaBox[0 0 " + (pageWidth * 72 / dpiX) + " " + (pageHeightCurrent * 72 / dpiY) + "]\n").getBytes());
						countingOutputStream.write("/Resources\n".getBytes());
						countingOutputStream.write("<<\n".getBytes());
						countingOutputStream.write("/ProcSet[/PDF/ImageC]\n".getBytes());
							
						countingOutputStream.write("/XObject\n".getBytes());
						countingOutputStream.write("<<\n".getBytes());
						for (int i = 1; i <= sizes.size(); i++) {
							countingOutputStream.write(("/im" + pageInc + "_" + i + " " + (kid + i) + " 0 R\n").getBytes());
						}
						countingOutputStream.write(">>\n".getBytes());
						countingOutputStream.write(">>\n".getBytes());
						countingOutputStream.write(("/Contents " + (kid - 1) + " 0 R \n").getBytes());
						countingOutputStream.write(">>\n".getBytes());
						countingOutputStream.write("endobj\n".getBytes());
		
						FileInputStream fileInputStream = new FileInputStream(file);
						byte[] buf = new byte[4096];
						int readed = 0;
						prevProgress = 50;
						// Copies each slice's JPEG from the scratch file in write order, reading
						// exactly size[0] bytes per image. The reads rely on the file holding the
						// slices back to back in the same sequence as sizes.
						for (int i = 0; i < sizes.size(); i++) {
							int[] size = sizes.get(i);
							seek.put(kid + i + 1, countingOutputStream.count);
							kidCounter++;
							countingOutputStream.write(((kid + i + 1) + " 0 obj\n").getBytes());
							countingOutputStream.write("<<\n".getBytes());
							countingOutputStream.write("/Type/XObject\n".getBytes());
							countingOutputStream.write("/Subtype/Image\n".getBytes());
							countingOutputStream.write(("/Name/im" + pageInc + "_" + (i+1) + "\n").getBytes());
							countingOutputStream.write(("/Width " + size[1] + "\n").getBytes());
							countingOutputStream.write(("/Height " + size[2] + "\n").getBytes());
							countingOutputStream.write("/BitsPerComponent 8\n".getBytes());
							countingOutputStream.write("/ColorSpace/DeviceRGB\n".getBytes());
							countingOutputStream.write("/Filter/DCTDecode\n".getBytes());
							countingOutputStream.write(("/Length " + size[0] + "\n").getBytes());
							countingOutputStream.write(">>stream\r\n".getBytes());
							int x = 0;
							while (x < size[0]) {
								int l;
								if (size[0] - x > buf.length) {
									l = fileInputStream.read(buf);
								} else {
									// Near the end of an image, the read is capped so that no
									// bytes of the next slice are consumed.
									l = fileInputStream.read(buf, 0, size[0] - x);
								}
								if (l >= 0) {
									countingOutputStream.write(buf, 0, l);
									x += l;
									readed += l;
									
									// Copy progress spans 50 to 100 of the page, based on bytes
									// copied against the file's total size.
									currentProgress = (int)(readed * 50 / file.length()) + 50;
									if(prevProgress != currentProgress) {
										listener.sendingPage(pageInc, currentProgress);
										prevProgress = currentProgress;
									}
									
								} else {
									// Hitting end of file before an image's recorded length is
									// treated as an I/O failure, which aborts the job.
									throw new IOException();
								}
							}
							countingOutputStream.write("\nendstream\n".getBytes());
							countingOutputStream.write("endobj\n".getBytes());
						}
						fileInputStream.close();
					} catch (Throwable t) {
						file.delete();
						throw t;
					}
					file.delete();
					
					pageCounter++;
					listener.sendingPage(pageInc, 100);
					successPages++;

					currentPage.release();
					
				}
				
				// If no page was sent, for example after cancelling before the first page, the
				// page tree, catalog, trailer and closing boundary are not written and no response
				// is read.
				if (successPages != 0) {
					// The page tree and catalog are written last, yet keep their reserved numbers
					// 3 and 2. The xref is indexed by number, not by write order.
					seek.put(3, countingOutputStream.count);
					countingOutputStream.write("3 0 obj\n".getBytes());
					countingOutputStream.write("<<\n".getBytes());
					countingOutputStream.write("/Type/Pages\n".getBytes());
					countingOutputStream.write(("/Count " + pageCounter +"\n").getBytes());
					// substring(1) drops the leading space that each appended reference carries.
					countingOutputStream.write(("/Kids[" + kids.substring(1) + "]\n").getBytes());
					countingOutputStream.write(">>\n".getBytes());
					countingOutputStream.write("endobj\n".getBytes());
					
					seek.put(2, countingOutputStream.count);
					countingOutputStream.write("2 0 obj\n".getBytes());
					countingOutputStream.write("<<\n".getBytes());
					countingOutputStream.write("/Type/Catalog\n".getBytes());
					countingOutputStream.write("/Pages 3 0 R\n".getBytes());
					countingOutputStream.write("/ViewerPreferences <</PrintScaling /None>>\n".getBytes());
					countingOutputStream.write(">>\n".getBytes());
					countingOutputStream.write("endobj\n".getBytes());
					
					// Records the byte offset of the xref keyword, which startxref must point to.
					int orf = countingOutputStream.count;
					countingOutputStream.write("xref\n".getBytes());
					// kidCounter equals one past the highest object number. It is therefore also
					// the entry count including the free object 0, and the trailer's /Size.
					countingOutputStream.write(("0 " + (kidCounter) + "\n").getBytes());
					countingOutputStream.write("0000000000 65535 f\r\n".getBytes());
					for (int i = 1; i < kidCounter; i++) {
						String offset = seek.get(i).toString();
						// Xref offsets are padded with leading zeros to ten digits. Each entry
						// line ends in CR LF, which keeps every entry exactly 20 bytes.
						while(offset.length() < 10) {
							offset = "0" + offset;
						}
						countingOutputStream.write((offset + " 00000 n\r\n").getBytes());
					}
					countingOutputStream.write("trailer\n".getBytes());
					countingOutputStream.write("<<\n".getBytes());
					countingOutputStream.write(("/Size " + kidCounter + "\n").getBytes());
					countingOutputStream.write("/Info 1 0 R\n".getBytes());
					countingOutputStream.write("/Root 2 0 R\n".getBytes());
					countingOutputStream.write(">>\n".getBytes());
					countingOutputStream.write("startxref\n".getBytes());
					countingOutputStream.write((orf + "\n").getBytes());
					countingOutputStream.write("%%EOF\n".getBytes());

					transport.getOutputStream(false).write("--__PRINTSERVICE__--\r\n".getBytes());
					// The response is read only after the closing boundary. A non-success status
					// becomes an exception carrying the code and message, which is handled like
					// any other error.
					HttpRequest request = ((HttpTransport)transport).getRequest();
					request.fetchResponse();
					int responseCode = request.getResponseCode();
					if (!request.isSuccess()) {
						String responseMessage = request.getResponseMessage();
						throw new Exception("HTTP error " + responseCode + (responseMessage != null ? (": " + responseMessage) : ""));
					}
					
				}
				listener.finishingPrintJob();
				
			} else {
				
				errorStage = OperationStage.PRINTING_ERROR;
				errorStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			errorStage = OperationStage.PRINTING_ERROR;
			PrintResult result = PrintResult.ERROR_INTERNAL;
			String message = e.getMessage();
			// Connection failure messages are recognised by substring and reported as the printer
			// being unreachable. All other exceptions become an internal error carrying the
			// original message.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(e.getMessage());
			errorStage.setResult(result);
			PrintersManager.reportError(e);

		} finally {

			if (bitmap != null) {
				bitmap.recycle();
			}
			try {
				// The transport is closed whether the job succeeded, failed or was cancelled.
				// Failures while closing are only printed.
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Cancellation takes priority over any recorded error stage when reporting the final
		// outcome.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : errorStage, pages.size(), successPages);

		return true;
	}

	/**
	 * Finds a slice height by halving from 1024 rows until a bitmap that fits under 16 MiB at 4
	 * bytes per pixel can be created. A further 1024×256 probe must also succeed. For example, a
	 * width of 1700 passes the size check at once, since 1700*4*1024 = 6963200. If every attempt
	 * fails, the loop stops at 4 and returns a null bitmap with that height.
	 */
	private Pair<Integer, Bitmap> createPageBitmap(int pageWidth) {
		Bitmap bitmap = null;
		int maxHeight = 1024;
		while (maxHeight > 4) {
			PrinterStorage.collectGarbage();
			if (pageWidth * 4 * maxHeight < 16 * 1024 * 1024) {
				try {
					bitmap = Bitmap.createBitmap(pageWidth, maxHeight, Bitmap.Config.ARGB_8888);
					if (bitmap != null) {
						// The probe is recycled straight away. It is kept only long enough to show
						// there is headroom beyond the page bitmap itself.
						Bitmap probe = Bitmap.createBitmap(1024, 1024 / 4, Bitmap.Config.ARGB_8888);
						if (probe != null) {
							probe.recycle();
							break;
						}
					}
				} catch (OutOfMemoryError e) {
					// A failed probe also releases the page bitmap, so the next smaller attempt
					// starts from the freed memory.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
			maxHeight = maxHeight / 2;
		}
		return Pair.create(maxHeight, bitmap);
	}

	
}

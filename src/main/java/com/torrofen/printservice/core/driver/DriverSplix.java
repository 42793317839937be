/*
 * Renders print pages in horizontal stripes and streams them as raster data into an external
 * filter process, whose output is copied to the printer transport. printPages first picks a
 * resolution and a stripe height that fits in memory. It then builds the filter's option string
 * from the paper, printout mode, duplex and tray settings and starts the process. A raster file
 * header is written once, followed by a header and stripes for each page; a StreamPump forwards
 * the filter's stdout while a thread gathers its stderr. When the process ends, finishJob reports
 * the transport result, and an HTTP 426 reply on a not-yet-upgraded HttpTransport reruns the whole
 * send loop.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printhandutils.PrinterPaths;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.SocketTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintJob;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Depends on inherited state: drv_name, drv_params, transport, context, rd, login, password and
 * printerName.
 */
public class DriverSplix extends DriverIJS {
	
	public DriverSplix(String driver_name, String driver_params, Transport transport, Context context) {
		super(driver_name, driver_params, transport, context);
	}

	/**
	 * Each of the stop_after_page passes writes all pages into the same raster stream, so 2 passes
	 * over 3 pages give 6 page headers. The outcome is reported only through job.finish; a normal
	 * return is always true.
	 */
	@Override
	public boolean printPages(Vector<PrintPage> pages, int stop_after_page, PrintJob job) {
		Result result = Result.OK;		
		
		job.start();
		
		if (drv_name != null) {
			Bitmap image = null;
			try {
				// Part 0 selects the executable and data directories, part 2 is the executable
				// file name and part 3 is checked for "h470". With fewer than four parts the
				// indexing throws, and the outer catch turns that into an internal error.
				String[] driver_exe_parts = drv_name.split("\\|");
				
				int dpi_x = getPrinterSettings().getResolutionX();
				int dpi_y = getPrinterSettings().getResolutionY();
				
				// down-sample to at most 600 dpi
				while (dpi_x > 600 || dpi_y > 600) {
					// Both axes are halved together, so their ratio is kept: 2400x1200 becomes
					// 1200x600 and then 600x300.
					dpi_x /= 2;
					dpi_y /= 2;
				}
				
				// H470 over a socket connection gets a third of the resolution, at least 100 dpi
				if (driver_exe_parts[3].toLowerCase().indexOf("h470") >= 0 && transport.getClass().equals(SocketTransport.class)) {
					// For example, 600 becomes 200, 300 becomes 100, and 200 would give 66, which
					// is raised to 100.
					dpi_x /= 3; 
					if (dpi_x < 100) {
						dpi_x = 100;
					}
					dpi_y /= 3; 
					if (dpi_y < 100) {
						dpi_y = 100;
					}
				}
				
				int downsize = 1;
				// For example, 600x600 is rendered at 300x300 with downsize 2. The page header
				// multiplies the size back up, and writePageStripe receives the same factor.
				if (dpi_x > 400 && dpi_y > 400) {
					dpi_x /= 2;
					dpi_y /= 2;
					downsize = 2;
				}
				
				// Candidate heights are 1024, 512 and so on down to 8. A successful break leaves
				// stripeHeight unhalved.
				int stripeHeight = 1024;
				int imageWidth = 0, imageHeight = 0, leftOffset = 0, topOffset = 0;
				int[] result_image_buffer = null;
				boolean memoryReported = false;
				// halve the stripe height until the stripe bitmap and its buffers can be allocated
				while (stripeHeight > 4) {
					boolean oom = false;
					try {
						Log.e();							
						
						// Page sizes are in 1/72 inch, so value*dpi/72 gives pixels. For example,
						// a width of 595 at 300 dpi gives 2479 pixels.
						leftOffset = (getPrinterSettings().getPrintableArea().left * dpi_x / 72);
						int rightOffset = ((getPrinterSettings().getPaperWidth() - getPrinterSettings().getPrintableArea().right) * dpi_x / 72);
						topOffset = (getPrinterSettings().getPrintableArea().top * dpi_y / 72);
						int bottomOffset = ((getPrinterSettings().getPaperHeight() - getPrinterSettings().getPrintableArea().bottom) * dpi_y / 72);
						
						imageWidth = (getPrinterSettings().getPaperWidth() * dpi_x / 72) - leftOffset - rightOffset;
						imageHeight = (getPrinterSettings().getPaperHeight() * dpi_y / 72) - topOffset - bottomOffset;
						
						// skip stripes that are too large
						if (imageWidth * 4 * stripeHeight < 16777216) {
							image = Bitmap.createBitmap(imageWidth, stripeHeight, Bitmap.Config.ARGB_8888);
							if (image != null) {
								image.getRowBytes(); // unnecessary here
								
								result_image_buffer = new int[imageWidth * stripeHeight];								
								
								// These probe allocations only confirm there is headroom beyond
								// the stripe; the probe bitmap is released at once. Only when
								// every allocation succeeds does the loop stop, keeping image and
								// result_image_buffer.
								byte[] testbuffer = new byte[256 * 256];
								if (testbuffer != null) {
									Bitmap testbitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (testbitmap != null) {
										testbitmap.recycle();
										break;
									}
								}								 
							}
						}
					} catch (OutOfMemoryError e) {
						oom = true;
					}
					// Frees whatever was allocated before trying half the height. The low-memory
					// log is written at most once, when nothing could be allocated below 256 rows.
					if (oom) {
						if (image != null) {
							image.recycle();
							image = null;
						} else {
							if (!memoryReported && stripeHeight < 256) {
								Log.d();
								memoryReported = true;
							}
						}
						result_image_buffer = null;
					}
					stripeHeight /= 2;
				}
				
				Log.e();
				
				// A null image here means no height from 1024 to 8 succeeded, either through
				// OutOfMemoryError or the size limit.
				if (image == null) {
					// could not allocate memory for creating bitmap
					result = Result.PRINTING_ERROR;
					result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				
				if (result == Result.OK) {
					job.startSending();
					if (transport instanceof HttpTransport) {
						((HttpTransport) transport).setCredentials(login, password);
					}
					// the whole job is sent again after the transport was upgraded on HTTP error 426
					while (result == Result.OK) {
						// drv_params names the PPD file inside the "ppd" folder of the data
						// directory.
						File splix_exe = new File(PrinterPaths.getExecutableDir(context, driver_exe_parts[0]), driver_exe_parts[2]);
						File pstoraster_ppd = new File(PrinterPaths.getDataDir(context, driver_exe_parts[0]), "ppd" + File.separator + drv_params);
						
						Paper paper = (Paper) getPrinterSettings().getPaperOption().getValue();
						PrintoutMode printoutMode = null;
						PrinterOption optionPrintoutMode = getPrinterSettings().getOption("printoutmode");
						if (optionPrintoutMode != null) {
							printoutMode = (PrintoutMode) optionPrintoutMode.getValue();
						}
						Tray tray = null;
						PrinterOption optionTray = getPrinterSettings().getOption("tray");
						if (optionTray != null) {
							tray = (Tray) optionTray.getValue();
						}
						DuplexMode duplexMode = null;
						PrinterOption optionDuplex = getPrinterSettings().getOption("duplexmode");
						if (optionDuplex != null) {
							duplexMode = (DuplexMode) optionDuplex.getValue();
						}
						
						// comma separated driver parameters, joined by spaces
						String params_brother_dll = "";
						// Paper, mode, duplex and tray values are concatenated in that order. For
						// example, "a,b", "c", null and "d" give "a b c d" after trimming.
						for (String param : paper.drv_params.split("\\,")) {
							params_brother_dll += " " + param;
						}
						String[] modeParams;
						if (printoutMode != null && printoutMode.drv_params != null) {
							modeParams = printoutMode.drv_params.split("\\,");
						} else {
							modeParams = new String[0];
						}
						for (String param : modeParams) {
							params_brother_dll += " " + param;
						}
						String[] duplexParams;
						if (duplexMode != null && duplexMode.drv_params != null) {
							duplexParams = duplexMode.drv_params.split("\\,");
						} else {
							duplexParams = new String[0];
						}
						for (String param : duplexParams) {
							params_brother_dll += " " + param;
						}
						String[] trayParams;
						if (tray != null && tray.drv_params != null) {
							trayParams = tray.drv_params.split("\\,");
						} else {
							trayParams = new String[0];
						}
						for (String param : trayParams) {
							params_brother_dll += " " + param;
						}
						
						params_brother_dll = params_brother_dll.trim();						
						
						// The transport stream is obtained before the filter starts; the pump
						// writes the filter's stdout into it.
						OutputStream real_process_stream = transport.getOutputStream(false);
						
						// Arguments follow the CUPS filter order: job id, user, title, copies,
						// options. No file name is given, so the raster goes through stdin. The
						// PPD path is passed in the environment, and the working directory is the
						// executable's folder.
						Process process = 
							Runtime.getRuntime().exec(
								new String[] {
									splix_exe.getAbsolutePath(),
									"1", // job_id
									"android", // user
									"document", // title
									"1", // copies
									params_brother_dll/*options*/},
								new String[] {
									"ANDROID_ROOT=/system",
									"ANDROID_DATA=/data",
									"PPD=" + pstoraster_ppd.getAbsolutePath()
								},
								splix_exe.getParentFile());

						if (rd != null) {
							rd.interrupt();
						}
						boolean use_tmp_cups = transport.getAddress().startsWith("bjnp://");
						rd = new StreamPump(use_tmp_cups);
						rd.pump(process.getInputStream(), real_process_stream);
						// A one-element array lets the anonymous thread append stderr lines,
						// joined by newlines, for use in the error path.
						final String[] err = new String[] { null };
						final Process process_final = process;
						// collects the filter's error output
						new Thread() {
							@Override
							public void run() {
								try {									
									DataInputStream stdErr = new DataInputStream(process_final.getErrorStream());
									while (true) {
										String temp = stdErr.readLine();
										if (temp != null) {
											if (err[0] == null) {
												err[0] = temp;
											} else {
												err[0] += "\n" + temp;
											}
										} else {
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									PrintersManager.reportException(e);
								}
							};
						}.start();
						OutputStream process_stream = process.getOutputStream();
						
						try {
							// The raster header is built from the PPD and the same option string
							// given to the filter.
							RasterFile rasterfile = new RasterFile(pstoraster_ppd, params_brother_dll);
							rasterfile.writeFileHeader(process_stream);
							
							for (int i = 0; i < stop_after_page; i++) {
								if (job.isCanceled()) {
									break;
								}
								for (int j = 0; j < pages.size(); j++) {
									if (job.isCanceled()) {
										break;
									}
									
									// retrieve bitmap
									int readY = 0;
									job.startPage(j);
									PrintPage printPage = pages.elementAt(j);
									rasterfile.writePageHeader(process_stream, imageWidth * downsize, imageHeight * downsize);
									job.setPageProgress(j, readY);
									// Rows are fetched in stripes. For example, a height of 3000
									// with 1024-row stripes reads 1024, 1024 and then 952 rows,
									// and progress is readY as a percentage of imageHeight.
									while (readY < imageHeight) {
										int mheight = stripeHeight;
										int left_over = imageHeight - readY;
										if (left_over < stripeHeight) {
											mheight = left_over;
										}
										
										// Releases the previous stripe, including the one from the
										// allocation loop, so only one stripe bitmap is held at a
										// time.
										if (image != null) {
											image.recycle();
											image = null;
											Log.e();
											image = null;
										}
										boolean oom = false;
										try {
											image = printPage.getBitmap(new Rect(leftOffset, readY + topOffset, leftOffset + imageWidth, readY + topOffset + mheight));
										} catch (OutOfMemoryError e) {
											Log.e();
											oom = true;
										}
										// On OOM the same readY is retried with half the height;
										// result_image_buffer, sized for the larger stripe, still
										// fits. Once the height drops below 4, the job fails with
										// error_oom.
										if (oom) {			
											stripeHeight /= 2;
											if (stripeHeight < 4) {
												throw new Exception(context.getString(R.string.error_oom));
											}
										} else {
											image.getPixels(result_image_buffer, 0, imageWidth, 0, 0, imageWidth, mheight);
											rasterfile.writePageStripe(process_stream, result_image_buffer, readY, mheight, downsize);
											readY += mheight;
											job.setPageProgress(j, readY * 100 / imageHeight);
										}
									}
								}
							} 
							
							// Closing stdin ends the raster input. The wait for the process and
							// then the pump ensures all filter output has reached the transport
							// before any pump exception is rethrown.
							process_stream.close();
							process.waitFor();
							while (rd.isAlive()) {
								Thread.yield();
							}
							Exception pumpException = rd.getException();
							if (pumpException != null) {
								throw pumpException;
							}
						} catch (Exception ee) {
							try {
								process_stream.close();
							} catch (Exception e_c) {
								e_c.printStackTrace();
							}
							process.destroy();
							while (rd.isAlive()) {
								Thread.yield();
							}
							try {
								transport.close();
							} catch (Exception e_s) {
								e_s.printStackTrace();
							}
							// attach the filter's error output
							if (err[0] != null && ee != rd.getException()) {
								throw new Exception(err[0], ee);
							}
							throw ee;
						}
						
						// finishJob returns null on success; any text it returns becomes the
						// transport error message.
						real_process_stream.flush();							
						try {
							String e = transport.finishJob();
							if (e != null) {
								result = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(e);
								result.setType(type);
							}
						} catch (Exception e_d) {
							String message = e_d.getMessage();
							// indexOf > 0 needs the code after the message start. Marking the
							// transport upgraded lets this retry happen only once; continue
							// restarts from building paths and sends every page again. If the
							// close fails, the error result ends the loop instead.
							if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport && !((HttpTransport) transport).isUpgraded()) {
								((HttpTransport) transport).setUpgraded(true);
								try {
									transport.close();
								} catch (Exception e_s) {
									result = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_INTERNAL;
									type.setMessage(e_s.getMessage());
									result.setType(type);
								}
								continue;
							} else if (message != null && message.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType.ERROR_UNAUTHORIZED.setMessage(e_d.getMessage());
								result.setType(ResultType.ERROR_UNAUTHORIZED);
								try {
									transport.close();
								} catch (Exception e_s) {
									result = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_INTERNAL;
									type.setMessage(e_s.getMessage());
									result.setType(type);
								}
								// This leaves the loop so that job.finish is called, like every
								// other path.
								break;
							} else {
								// For any other failure the transport is closed and the exception
								// rethrown to the outer catch.
								try {
									transport.close();
								} catch (Exception e_s) {
									result = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_INTERNAL;
									type.setMessage(e_s.getMessage());
									result.setType(type);
								}
								throw e_d;
							}
						}
						// Success path: the transport is closed and the retry loop left.
						try {
							transport.close();
						} catch (Exception e_s) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e_s.getMessage());
							result.setType(type);
						}
						break;
					}
				}
			} catch (Exception e) {						
				e.printStackTrace();
				result = Result.PRINTING_ERROR;
				String message = e.getMessage();
				ResultType res = ResultType.ERROR_INTERNAL;
				// These connection messages are classed as the printer being unreachable; any
				// other message stays an internal error.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					res = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}						
				res.setMessage(message);
				result.setType(res);
				PrintersManager.reportException(e);
			} finally {				
				// Releases the last stripe bitmap, whether the job succeeded or failed.
				if (image != null) {
					image.recycle();
				}
			}
		} else {
			// unsupported printer name
			result = Result.PRINTING_ERROR;
			// Reached when drv_name is null; the printer name becomes the message.
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
		}
		
		// Cancellation overrides any result, including errors.
		job.finish(job.isCanceled() ? Result.CANCEL : result, pages.size(), 0);

		return true;
	}	
}

/*
 * Renders each page as a run of pixel bands on a 203x203 roll printer, dithers them to one bit per
 * dot and streams them as ESC/POS 24-dot bit-image commands through the transport. The constructor
 * registers the paper and printout-mode choices, and the geometry read from them at print time
 * sets the margins and raster size. The print method first finds a band height that fits in
 * memory, then for each copy and page fetches bands from the page, dithers them in a shared int
 * buffer and writes one bit-image command per 24 lines. Transport errors, HTTP 426 and 401
 * replies, cancellation and failures are turned into an OperationStage that is passed to the
 * listener's finish.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.PrintoutModeParameter;
import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

import java.io.OutputStream;
import java.util.Vector;

public class RollPaperDriver2 extends PrinterDriver {
	
	/**
	 * Sets up the fixed parameter lists; nothing is printed here.
	 */
	public RollPaperDriver2(String manufacturer, String model, Transport transport, Context context) {
		super(manufacturer, model, transport, context);
		
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);

		// Sizes and image areas are in points (1/72 inch); every roll is 164 wide with a 14-point
		// inset on each side, and only the length changes.
		PaperSizeParameter paper_0 = new PaperSizeParameter(context, "roll1", ResourceIds.paper_2x3, 164, 230, new Rect(14, 14, 150, 216), "");
		paper.add(paper_0);
		PaperSizeParameter paper_1 = new PaperSizeParameter(context, "roll2", ResourceIds.paper_2x5, 164, 360, new Rect(14, 14, 150 , 344), "");
		paper.add(paper_1);
		PaperSizeParameter paper_2 = new PaperSizeParameter(context, "roll3", ResourceIds.paper_2x7, 164, 504, new Rect(14, 14, 150, 490), "");
		paper.add(paper_2);
		PaperSizeParameter paper_3 = new PaperSizeParameter(context, "roll4", ResourceIds.paper_2x9, 164, 648, new Rect(14, 14, 150 , 634), "");
		paper.add(paper_3);
		PaperSizeParameter paper_4 = new PaperSizeParameter(context, "roll5", ResourceIds.paper_2x11, 164, 792, new Rect(14, 14, 150, 778), "");
		paper.add(paper_4);
		PaperSizeParameter paper_5 = new PaperSizeParameter(context, "roll6", ResourceIds.paper_2x22, 164, 1584, new Rect(14, 14, 150, 1570), "");
		paper.add(paper_5);

		// paper_0 is added again and then passed to the two-argument add with false; an exception
		// from that call is reported and does not stop construction.
		paper.add(paper_0);
		try {
			paper.add(paper_0, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paper);
		
		ListParameter printoutmode = new ListParameter(context, "printoutmode", ResourceIds.parameter_printoutmode, false);
		
		// This is the only printout mode, so the resolution used when printing comes from this
		// entry.
		PrintoutModeParameter printoutmode_0 = new PrintoutModeParameter(context, "normal", ResourceIds.printoutmode_normal, "203x203", "");
		printoutmode.add(printoutmode_0);
		
		printoutmode.add(printoutmode_0);
		try {
			printoutmode.add(printoutmode_0, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(printoutmode);
		
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		// If the base check fails, nothing is sent and the listener is never started or finished.
		if (!super.checkLicense(pages, copies, listener)) {
			return false;
		}
		
		Bitmap bitmap = null;
		OperationStage stage = OperationStage.OK;
		int pagesPrinted = 0;
		
		listener.start();
		try {
			int hr = getParameters().getHResolution(); 
			int vr = getParameters().getVResolution();

			// Margins are converted from points to dots; with hr of 203 and roll1, ml = 14*203/72
			// = 39 and mr = 39, so width = 462 - 78 = 384 dots, which is the column count the
			// bit-image command expects.
			int ml = getParameters().getImageArea().left * hr / 72;
			int mr = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hr / 72;
			int mt = getParameters().getImageArea().top * vr / 72;
			int mb = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vr / 72;
			
			int width = getParameters().getPaperWidth() * hr / 72 - ml - mr;
			int height = getParameters().getPaperHeight() * vr / 72 - mt - mb;

			int colCount = 0;
			int[] intArr = null;
			// Looks for the tallest band bitmap that can be allocated, starting at 1024 rows and
			// halving after each failure; if 8 rows also fails, bw drops to 4, the loop exits and
			// bitmap stays null.
			int bw = 1024;
			while (bw > 4) {
				try {
					PrinterStorage.collectGarbage();
					
					ml = getParameters().getImageArea().left * hr / 72;
					mr = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hr / 72;
					mb = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom)  * vr / 72;
					mt = getParameters().getImageArea().top * vr / 72;
					
					width = getParameters().getPaperWidth() * hr / 72 - ml - mr;
					height = getParameters().getPaperHeight() * vr / 72 - mt - mb;

					// A band needs 4 bytes per pixel, so width*4*bw must stay under 16 MiB; for
					// width 384 and bw 1024 this is about 1.5 MiB.
					if ((width*4*bw) < 16*1024*1024) {
						bitmap = Bitmap.createBitmap(width, bw , Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							colCount = bitmap.getWidth();
							// rows 0..127 hold the strip, row 128 carries the diffusion error to the next strip
							intArr = new int[colCount*129];
							// The extra 1024x256 bitmap is allocated only to check that memory is
							// left beyond the band, and is recycled at once.
							Bitmap probe = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (probe != null) {
								probe.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					intArr = null;
				}
				bw = bw / 2;
			}
			PrinterStorage.collectGarbage();
			
			if (bitmap == null) {
				stage = OperationStage.PRINTING_ERROR;
				stage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
			if (stage == OperationStage.OK) {
				listener.startingPrintJob();
				
				if (transport instanceof HttpTransport2) {
					((HttpTransport2)transport).setManufacturerAndModel(manufacturer, model);
				}
				
				// Runs once: the break at the end leaves the loop, and only the HTTP 426 path
				// continues to send the whole job again.
				while (stage == OperationStage.OK) {
					OutputStream os = transport.getOutputStream(false);

					for (int copy = 0; copy < copies; copy++) {
						
						if(listener.needCancel()){
							break;
						}

						for (int j = 0; j < pages.size(); j++) {
							
							if(listener.needCancel()){
								break;
							}

							os.write("\u001b\u0018".getBytes());
							os.write(27); os.write(64); // - ESC/POS Initialize Printer Command
							os.write(27); os.write(33); // - Specify Character Print Mode(s)
							os.write(3);  // print mode flags
								
							listener.preparePage(j);
							Page page = pages.elementAt(j);
							
							listener.sendingPage(j, 0);
							
							// The preallocated bitmap is recycled before each band, so
							// page.getBitmap supplies the pixels for every band.
							for (int yin = 0; yin < height && !listener.needCancel(); ) {
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
									PrinterStorage.collectGarbage();
								}
								
								// Bands are a multiple of 24 rows so that bit-image bands line up;
								// bw 1024 gives 1024 - 16 = 1008 rows, and a 570-row page fits in
								// one band.
								int rectHeight = Math.min(height - yin, bw < 24 ? 24 : bw - bw % 24);
								try {
									bitmap = page.getBitmap(new Rect(ml, mt + yin, ml + width, mt + yin + rectHeight));
								} catch (OutOfMemoryError oom) {
									PrinterStorage.collectGarbage();
									
									// yin is not advanced, so the same band is rendered again after
									// bw is halved. Below 4 rows the job is aborted.
									bw = bw / 2;
									if (bw < 4) {
										throw new Exception(context.getString(ResourceIds.error_oom));
									}
									continue;
								}
								int linesDone = 0;
								int stripHeight = rectHeight;
								
								for (int stripY = 0; stripY < stripHeight; ) {
									
									// Pixels are read 120 rows at a time, a multiple of 24 that
									// fits in rows 0..127 of intArr.
									int readLines = 120;
									if (stripY + 120 > stripHeight) {
										readLines = stripHeight - stripY;
									}
									
									bitmap.getPixels(intArr, 0, bitmap.getWidth(), 0, stripY, bitmap.getWidth(), readLines);
									
									// One band is 384 columns of 3 bytes, each byte holding 8
									// vertical dots.
									byte[] baseParams = new byte[1152];

									// Floyd-Steinberg dithering on luminance values scaled by 1000
									int temp = intArr[0];
									// Each raw ARGB pixel is turned into luminance the first time
									// the loop reaches it, either here, as a right neighbour, or
									// as a pixel of the next row, so no value is converted twice.
									intArr[0] = ((0xff&(temp>>16))*299+(0xff&(temp>>8))*587+(0xff&temp)*114+intArr[colCount*128]);
									for (int line = 0; line < readLines; line++) {
										for (int x = 0; x < colCount; x++) {
											
											int ind = line * colCount + x;
											int col = intArr[ind];
											int b = col;
											// Luminance runs from 0 to 255000; below 128000 the
											// dot is printed and the value becomes the error,
											// otherwise 255000 is taken off.
											if ( b < 128000) {
												baseParams[x * 3 + line % 24 / 8] = (byte) (0x000000ff & 
														(baseParams[x * 3 + line % 24 / 8] 
														| (1 << (7 - line % 24 % 8))));
											} else {
												b = b - 255000;
											}
											
	                                        if (x+1<colCount) {
	                                        	ind++;
	                            				int col1 = intArr[ind];
	                            				if(line == 0){
													col1 = ((0xff&(col1>>16))*299+(0xff&(col1>>8))*587+(0xff&col1)*114+intArr[colCount*128+x+1]);
												}
	                            				intArr[ind] = col1 + (b * 7 >> 4);
	                                        }
	                                        if (x-1>=0) {
	                                        	ind = (line+1) * colCount +x-1;
	                            				intArr[ind] = intArr[ind] + (b * 3 >> 4);
	                                        }
	                                        ind = (line+1) * colCount +x;
	                                        temp = intArr[ind];
	                    					// For the last line read, the row below is set to 0
	                    					// rather than read, since it holds no pixels from this
	                    					// strip.
	                    					if(x == 0){
	                    						if(line+1<readLines){
	                        						temp = ((0xff&(temp>>16))*299+(0xff&(temp>>8))*587+(0xff&temp)*114);
	                        					}else{
	                        						temp = 0;
	                        					}
											}	
	                    					intArr[ind] = temp + (b * 5 >> 4);
											if (x+1<colCount) {
												ind++;
	                            				int col1 = intArr[ind];
	                        					if(line+1 == readLines){
	                        						col1 = 0;
	                        					}else{
	                        						col1 = ((0xff&(col1>>16))*299+(0xff&(col1>>8))*587+(0xff&col1)*114);
	                        					}
		                            			intArr[ind] = col1 + (b * 1 >> 4);
											}
										}
										// every 24 lines send one ESC * 24-dot bit image band
										if ((line % 24) == 23 || line == readLines - 1) {
											// ESC * 32 selects 24-dot double density; nL 128 and
											// nH 1 give 128 + 256 = 384 columns, followed by the
											// 1152 data bytes.
											os.write(27);
											os.write(42);
											os.write(32);
											os.write(128);
											os.write(1);
											os.write(baseParams);

											// The buffer must be cleared, because the bit setting
											// only ORs bits in.
											for (int i = 0; i < baseParams.length; i++) {
												baseParams[i] = 0;
											}
										}
									}
									stripY += readLines;
									
									linesDone += readLines;
									// For example, with yin 0, 240 lines done and height 570,
									// progress is 24000 / 570 = 42.
									int proc = ((linesDone + yin) * 100) / height;
								    listener.sendingPage(j, proc);
								}
								
								yin += stripHeight;
							}
							// Clears row 128 so the next page starts with no carried value.
							for (int i = 0 ; i < width ; i++) {
								intArr[width*128+i] = 0;
							}
							// ESC J 112 ('p') prints the buffer and feeds 112 dots after each
							// page.
							os.write(27);
							os.write(74);
							os.write('p');
							
							pagesPrinted++;
							page.release();
						}
					}
					
					// Errors are read from the transport only after the whole job has been
					// written.
					os.flush();
					try {
						String error = transport.getError();
						if (error != null) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_TRANSPORT;
							result.setMessage(error);
							stage.setResult(result);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// The transport is closed in the finally block before continue sends the
						// job again; the upgraded flag ensures this happens at most once.
						if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof HttpTransport2
								&& !((HttpTransport2) transport).isUpgraded()) {
							// the printer requires an upgraded connection, send the job again
							((HttpTransport2) transport).setUpgraded(true);
							continue;
						}
						// Exceptions whose message does not name HTTP 401 go to the outer catch
						// and end as ERROR_INTERNAL or a network error.
						if (message == null || message.indexOf("HTTP error 401") <= 0) {
							throw e;
						}
						stage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
						result.setMessage(e.getMessage());
						stage.setResult(result);
						// This is the only path that returns false. All errors, this one included,
						// are reported to the listener's finish.
						listener.finish(listener.needCancel() ? OperationStage.CANCEL : stage, pages.size(), pagesPrinted);
						return false;
					} finally {
						try {
							// A close failure replaces any earlier stage with ERROR_INTERNAL.
							transport.close();
						} catch (Exception e) {
							stage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_INTERNAL;
							result.setMessage(e.getMessage());
							stage.setResult(result);
						}
					}
					break;
				}
			}
			
		} catch (Exception e) {
			try {
				transport.close();
			} catch (Exception closeError) {
				PrintersManager.reportError(closeError);
			}
			e.printStackTrace();
			stage = OperationStage.PRINTING_ERROR;
			String msg = e.getMessage();
			PrintResult result = PrintResult.ERROR_INTERNAL;
			if (msg != null){
				// These connection messages are mapped to the off-network result; any other
				// message stays ERROR_INTERNAL.
				if (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down")) {
					result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			result.setMessage(e.getMessage());
			stage.setResult(result);
			PrintersManager.reportError(e);
		} finally{
			if (bitmap != null){
				bitmap.recycle();
			}
		}
		
		// Cancellation overrides whatever stage was reached, including errors.
		if (listener.needCancel()) {
			listener.finish(OperationStage.CANCEL, pages.size(), pagesPrinted);
		} else {
			listener.finish(stage, pages.size(), pagesPrinted);
		}
		return true;
	}
	
}

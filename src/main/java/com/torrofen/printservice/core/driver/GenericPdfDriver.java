/*
 * Renders pages into a PDF document and writes it through the driver's transport, with a save-path
 * parameter and four paper sizes set up at construction. Printing caps the resolution at 600,
 * picks a strip height whose ARGB bitmap fits memory, then draws each page in horizontal strips
 * fetched from the page onto a scaled PDF canvas. Memory failures while fetching strips halve the
 * strip height and retry. Transport, unauthorized and connection errors are mapped to print
 * results, and the listener is told the outcome once at the end, whether the run succeeded, failed
 * or was cancelled.
 */
package com.torrofen.printservice.core.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.printerparameters.ParameterValue;
import com.torrofen.printservice.util.PrinterStorage;

import java.util.Vector;

@SuppressLint("NewApi")
public class GenericPdfDriver extends PrinterDriver {

	public GenericPdfDriver(Context context) {
		super("generic_pdf", "Generic PDF", null, context);
		
		// The path list holds a single value, the external storage directory, which is also its
		// default.
		ListParameter path = new PathListParameter(context, "path", ResourceIds.parameter_path, false);
		
		String value = Environment.getExternalStorageDirectory().toString();
		PathParameter value_old = new PathParameter(context, "path", ResourceIds.parameter_path, value);
		path.addValue(value_old);
		path.setDefaultValue(value_old);
		applyParameters(path);
		
		// Paper sizes are in points; each Rect is the printable area, here a 9-point margin on
		// every side.
		ListParameter paper = new ListParameter(context, "paper", ResourceIds.parameter_paper, true);
		paper.addValue(new PaperSizeParameter(context, "photo", ResourceIds.paper_photo, 288, 432, new Rect(9, 9, 279, 423), ""));
		paper.addValue(new PaperSizeParameter(context, "l", ResourceIds.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));
		PaperSizeParameter paperLetter = new PaperSizeParameter(context, "letter", ResourceIds.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
		paper.addValue(paperLetter);
		PaperSizeParameter paperA4 = new PaperSizeParameter(context, "a4", ResourceIds.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
		paper.addValue(paperA4);
		// Sorting happens before the default is chosen, so the default refers to a value already
		// in its final place.
		paper.sortValues();
		PaperSizeParameter matchedPaper = selectByLocale(paperA4, paperLetter);
		paper.setDefaultValue(matchedPaper);
		// A failure to set the value is only reported; construction continues with the default
		// already set.
		try {
			paper.setValue(matchedPaper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyParameters(paper);
	}

	@Override
	public boolean checkLicense(Vector<Page> pages, int copies, PrintListener listener) {
		OperationStage operationStage = OperationStage.OK;
		listener.start();
		listener.startingPrintJob();
		int pagesSent = 0;
		Bitmap image = null;
		int paperWidth = 0;
		int paperHeight = 0;
		int imageWidth = 0;
		int imageHeight = 0;
		int left = 0, right = 0;
		int top = 0, bottom = 0;
		int buffer_height = 0;
		try {
			int hres = getParameters().getHResolution();
			int vres = getParameters().getVResolution();

			// Both resolutions are halved together until both are at most 600, e.g. 2400x600
			// becomes 1200x300 and then 600x150, keeping their ratio.
			while(hres > 600 || vres > 600) {
				hres /= 2;
				vres /= 2;
			}
			
			// Same search as the shared bitmap-buffer helper: strip heights from 1024 halving
			// while below 16 MiB, with a probe allocation to confirm headroom.
			for (buffer_height = 1024; buffer_height > 4; buffer_height /= 2) {
				PrinterStorage.collectGarbage();
				
				try {
					left = getParameters().getImageArea().left * hres / 72;
					right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * hres / 72;
					top = getParameters().getImageArea().top * vres / 72;
					bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * vres / 72;
					paperWidth = getParameters().getPaperWidth() * hres / 72;
					paperHeight = getParameters().getPaperHeight() * vres / 72;
					imageWidth = paperWidth - left - right;
					imageHeight = paperHeight - top - bottom;

					int requiredMemory = imageWidth * 4 * buffer_height;
					
					if (requiredMemory < 16777216) {
						image = Bitmap.createBitmap(imageWidth, buffer_height, Bitmap.Config.ARGB_8888);
						if (image == null)
							continue;
						// probes that extra working memory is still available
						int[] testBuffer = new int[imageWidth * 129];
						Bitmap imageForTest = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (imageForTest == null)
							continue;
						imageForTest.recycle();
						imageForTest = null;
						break;
					}
				} catch (OutOfMemoryError e) {
					if (image != null) {
						image.recycle();
						image = null;
					}
				}
			}
			
			PrinterStorage.collectGarbage();
			
			// Without a strip bitmap, nothing is rendered and the job finishes with the
			// page-too-large memory error.
			if (image == null) {
				operationStage = OperationStage.PRINTING_ERROR;
				operationStage.setResult(PrintResult.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (operationStage == OperationStage.OK) {
				listener.startingPrintJob();
		        PdfDocument document = new PdfDocument();
		        if (operationStage == OperationStage.OK) {
			        Paint paint = new Paint();
					paint.setFilterBitmap(true);
					paint.setDither(false);
					
					// Every copy renders every page again, so pagesSent counts pages times copies
					// completed.
					for (int c = 0; c < copies; c++) {
						if (listener.needCancel())
							break;
						
				        for (int p = 0; p < pages.size(); p++) {
				        	if (listener.needCancel())
				        		break;
				        	
							listener.preparePage(p);
							Page page = pages.elementAt(p);
							int width = image.getWidth();
							listener.sendingPage(p, 0);
							
			        		// The PDF page is sized in points from the printable area, and its canvas
			        		// is scaled so that strips drawn in pixels fill it.
			        		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width * 72 / hres, imageHeight * 72 / vres, p + 1).create();
			        		PdfDocument.Page documentPage = document.startPage(pageInfo);
			        		// At 300 dpi the scale is 0.24, so an A4 printable width of 2405
			        		// pixels maps onto a 577-point page, matching the page size set just
			        		// above.
			        		documentPage.getCanvas().scale(72f / hres, 72f / vres);

			        		// The loop variable advances only after a strip is drawn, so a strip
			        		// that failed with out-of-memory is retried at the same offset with a
			        		// smaller height.
			        		for (int i = 0; i < imageHeight; ) {
								int current_block_height = imageHeight - i;
								
								// With an imageHeight of 3300 and a height of 1024, strips come
								// out as 1024, 1024, 1024 and 228.
								if (current_block_height > buffer_height)
									current_block_height = buffer_height;

								// The previous strip is released before the next one is fetched so
								// that two strips are never held at once.
								if (image != null) {
									image.recycle();
									image = null;
									PrinterStorage.collectGarbage();
								}

								// The source rectangle is in full-page pixels offset by the
								// margins, while the destination below starts at the page's
								// top-left.
								Rect src = new Rect(left, top + i, left + imageWidth, top + i + current_block_height);

								
				        		try {
									image = page.getBitmap(src);
								}
								catch (java.lang.OutOfMemoryError e) {
									// retry the same block with a smaller buffer
									PrinterStorage.collectGarbage();
									// Halving below 4 ends the job with the translated
									// out-of-memory message, caught by the outer handler.
									buffer_height /= 2;
									if (buffer_height < 4) {
										String message = Translator.getString(ResourceIds.error_oom);
										throw new Exception(message);
									}
									continue;
								}
								
								Canvas canvas = documentPage.getCanvas();
								
								Rect dest = new Rect(0, i, imageWidth, i + current_block_height);
								
								canvas.drawBitmap(image, null, dest, paint);
								// Progress is the percentage of rows done, e.g. after 2048 of 3300
								// rows it reports 62.
								listener.sendingPage(p, (i + current_block_height) * 100 / imageHeight);
								i += current_block_height;
			        		}
			        		
			        		document.finishPage(documentPage);
			        		pagesSent++;

							// The page is released once all its strips are drawn; a cancel between
							// pages still leaves earlier pages in the document.
							page.release();
				        }
					}

					try {
						// The whole document is written in one call after all copies are rendered,
						// so nothing reaches the transport until rendering ends, even on cancel.
						document.writeTo(transport.getOutputStream(false));
						String error = transport.getError();
						if (error != null) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_TRANSPORT;
							result.setMessage(error);
							operationStage.setResult(result);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// A 401 text is recognised only when it appears after the first character
						// of the message; the job then ends as unauthorized.
						if (message == null || message.indexOf("HTTP error 401") <= 0)
							throw e;
						operationStage = OperationStage.PRINTING_ERROR;
						PrintResult result = PrintResult.ERROR_UNAUTHORIZED;
						result.setMessage(e.getMessage());
						operationStage.setResult(result);
					} finally {
						try {
							// The transport is closed here, after the document has been written to
							// its output stream above.
							transport.close();
						} catch (Exception e) {
							operationStage = OperationStage.PRINTING_ERROR;
							PrintResult result = PrintResult.ERROR_INTERNAL;
							result.setMessage(e.getMessage());
							operationStage.setResult(result);
						}
					}
		        }
				
	        	document.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			operationStage = OperationStage.PRINTING_ERROR;
			String msg = e.getMessage();
			PrintResult result = PrintResult.ERROR_INTERNAL;
			// Connection failures are recognised by text in the exception message; anything else
			// stays an internal error.
			if (msg != null && (msg.contains("failed to connect")
					|| (msg.contains("Connection timed out")
							|| msg.contains("Host is down")))) {
				result = PrintResult.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			result.setMessage(e.getMessage());
			operationStage.setResult(result);
			
			PrintersManager.reportError(e);
		} finally {
			if (image != null) {
				image.recycle();
			}
		}

		// A pending cancel overrides any success or error stage; pages.size() is the count per
		// copy, not the total.
		listener.finish(listener.needCancel() ? OperationStage.CANCEL : operationStage, pages.size(), pagesSent);
		return true;
	}

	private class PathListParameter extends ListParameter {

		public PathListParameter(Context context, String name, int nameId, boolean isVisible) {
			super(context, name, nameId, isVisible);
		}
		
	}

	/**
	 * Save-path value whose display name is the path itself rather than a resource string.
	 */
	private class PathParameter extends ParameterValue {
	
		private String path;
		
		public PathParameter(Context context, String name, int nameId, String path) {
			super(context, name, nameId);
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
		
		@Override
		public String getName() {
			return getPath();
		}
		
	}
	
}

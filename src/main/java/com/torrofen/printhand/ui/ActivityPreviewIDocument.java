/*
 * Previews a document served through the IDocument interface. On creation it takes the printing
 * service's current document and reads its page count and description into the preview dashboards.
 * It then sizes the preview from the current printer's paper shape and hands the document a
 * printer-context callback plus that size. The two page factories wrap remote calls in Page
 * objects whose pictures draw the document's thumbnail onto a white canvas of the preview size.
 * Remote failures are printed or reported and yield blank pictures or null bitmaps rather than
 * stopping the preview.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.ViewGroup;

import app.crash.CrashReporter;

import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.DrawPaint;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.PrintingService;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Printer;

public class ActivityPreviewIDocument extends PreviewActivityBase {

	/**
	 * Starts from the service-wide picture size; isRateReminderDue recomputes both and may swap
	 * them before pages are drawn.
	 */
	int previewWidth = AppEnvironment.getMainService().pictureWidth;
	int previewHeight = AppEnvironment.getMainService().pictureHeight;
	private IDocument document;
	/**
	 * Static, so the last fetched thumbnail is shared across instances; renderPage's getPicture
	 * clears it before each fetch.
	 */
	private static Bitmap pageThumbnail;
	
	@Override
	protected void isCracked() {
	}

	/**
	 * Rebuilds the option list for the current printer: adds the scale option when the printable
	 * area misses any paper edge and removes it otherwise or without a printer, then narrows the
	 * margin choices to those that fit the paper.
	 */
	@Override
	protected void sendCampaignStats() {
		int paperWidth = defaultPaperWidth;
		int paperHeight = defaultPaperHeight;
		
		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		if (printer != null) {
			try {
				paperWidth = printer.getContext().getPaperWidth();
				paperHeight = printer.getContext().getPaperHeight();
				
				// Rect.contains(0, 0, w, h) holds only when the image area covers the whole paper,
				// so any unprintable border brings in the scale option; the contains checks keep
				// it from being listed twice.
				if (!printer.getContext().getImageArea().contains(0, 0, printer.getContext().getPaperWidth(), printer.getContext().getPaperHeight())) {
					if (!options.contains(scaleOption)) {
						options.add(scaleOption);						
					}
				} else if (options.contains(scaleOption)) {
					options.remove(scaleOption);
				}
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		} else if (options.contains(scaleOption)) {
			options.remove(scaleOption);
		}
		
		// Selection 2 is used when no margins option exists yet.
		int currentMarginValue = 2;
		for (PrintOption option : options) {
			if (option.getKey().equals("margins")) {
				currentMarginValue = option.getSelectedKey();
			}
		}
		SparseArray<String> marginLabels = new SparseArray<String>(this.marginLabels.length);
		for (int i = 0; i < this.marginLabels.length; i++) {
			// A margin label is kept only when its value times 72 is under a quarter of the paper
			// width and at most a quarter of the height; e.g. width 612 gives 153, so value 2
			// (144) passes and value 3 (216) is dropped.
			if ((paperWidth / 4 > marginValues[i]*72) && (paperHeight / 4 >= marginValues[i]*72)) {
				marginLabels.put(i, this.marginLabels[i].toString());
			}
		}
		
		PrintOption marginOption = new PrintOption("margins", getResources().getString(R.string.label_page_margins), marginLabels);
		// A previous selection at or past the number of kept labels is clamped to size minus one;
		// e.g. selection 4 with three kept labels selects 2.
		marginOption.selectKey(currentMarginValue >= marginLabels.size() ? marginLabels.size() - 1 : currentMarginValue);
		
		// Only the first margins entry is replaced; if there is none, the new option is not added.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).getKey().equals("margins")) {
				options.set(i, marginOption);
				break;
			}
		}
		
		applyAppRestrictions();
		dismissDialogs();
	}

	/**
	 * Sizes the preview from the paper's width-to-height ratio, falling back to the default paper
	 * when there is no printer or its context throws, then hands the document a printer context
	 * and that size.
	 */
	protected void isRateReminderDue() {

		pageScale = defaultPaperWidth / (float) defaultPaperHeight;

		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		if (printer != null) {
			try {
				pageScale = printer.getContext().getPaperWidth()
						/ (float) printer.getContext().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}

		// The picture takes the available height less 30 dp and its width follows the ratio; e.g.
		// availableHeight 800 at density 2 with ratio 0.75 gives 740 high and 555 wide.
		AppEnvironment.getMainService().pictureHeight = availableHeight - (int) (30 * AppEnvironment.density);
		AppEnvironment.getMainService().pictureWidth = (int) (AppEnvironment.getMainService().pictureHeight * pageScale);

		int orientation = 0;
		for (PrintOption option : options) {
			if (option.getKey().equals("orientation")) {
				orientation = option.getSelectedKey();
			}
		}
		this.previewHeight = AppEnvironment.getMainService().pictureHeight;
		this.previewWidth = AppEnvironment.getMainService().pictureWidth;
		// Orientation key 2 swaps the preview dimensions, while the shared service values stay as
		// computed.
		if (orientation == 2) {
			int temp = this.previewWidth;
			this.previewWidth = this.previewHeight;
			this.previewHeight = temp;
		}
		
		try {
			// Each stub method forwards to the printer found above and answers 0 or null when that
			// throws; with no printer every call lands in its catch.
			document.initDeviceContext(new IPrinterContext.Stub() {
				
				@Override
				public int getPaperWidth() {
					try {
						return printer.getContext().getPaperWidth();
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				}
				
				@Override
				public int getPaperHeight() {
					try {
						return printer.getContext().getPaperHeight();
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				}
				
				@Override
				public Rect getImageArea() {
					try {
						return printer.getContext().getImageArea();
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				
				@Override
				public int getHResolution() {
					try {
						return printer.getContext().getHResolution();
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				}
				
				@Override
				public int getVResolution() {
					try {
						return printer.getContext().getVResolution();
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				}
			}, this.previewWidth, this.previewHeight);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		dismissDialogs();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 89 clears startingSplash once the launched activity returns.
		if (requestCode == 89) {
			startingSplash = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The document comes from a static field on the printing service and onResume re-reads it,
		// so it must be set before this activity starts.
		document = PrintingService.currentDocument;
		
		try {
			// If the remote call fails, maxPages keeps its previous value.
			maxPages = document.getTotalPages();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		String descPageText = String.format(getResources().getString(R.string.label_n_images), maxPages);
		
		try {
			// Both the horizontal and vertical dashboards get the same text, so either layout
			// shows it.
			bindPreviewGroup((ViewGroup) findViewById(R.id.preview_dashboard_h),
					document.getDescription(), "", descPageText);
			bindPreviewGroup((ViewGroup) findViewById(R.id.preview_dashboard_v),
					document.getDescription(), "", descPageText);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		isRateReminderDue();
	}

	@Override
	public void onResume() {
		super.onResume();
		document = PrintingService.currentDocument;
	}
	
	@Override
	protected Page renderPageWithOptions(final int page, final int w, final int h, int copy, int flipVertical) {
		return new Page() {
			@Override
			public void release() {}
			@Override
			public Bitmap getBitmap(Rect rect) {
				try {
					return document.renderPageFragment(page, rect);
				} catch (RemoteException e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
				return null;
			}
			@Override
			public Picture getPicture() {
				Picture picture = new Picture();
				
				DrawPaint paint = new DrawPaint();
				
				Canvas canvas = picture.beginRecording(ActivityPreviewIDocument.this.previewWidth, ActivityPreviewIDocument.this.previewHeight);
				
				canvas.drawColor(Color.WHITE);
				
				try {
					ScaleToFit scaleType = ScaleToFit.CENTER;
					Matrix matrix = new Matrix();
					// Maps the w by h page onto the preview; e.g. 600x800 into 400x400 scales by
					// 0.5 to 300x400 and shifts it 50 right.
					matrix.setRectToRect(new RectF(0, 0, w, h), new RectF(0, 0, previewWidth, previewHeight), scaleType);
					Bitmap thumbnail = document.getPageThumbnail(page);
					if (thumbnail != null) {
						canvas.drawBitmap(thumbnail, matrix, paint);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					// After an out-of-memory error the picture is closed with only the white
					// background.
					AppEnvironment.forceGarbageCollection();
				}
				
				picture.endRecording();
				return picture;
			}
		};
	}

	@Override
	protected Page renderPage(final int page, final int w, final int h, int copy) {
		return new Page() {
			@Override
			public void release() {}
			@Override
			public Bitmap getBitmap(Rect rect) {
				try {
					return document.getPageThumbnail(page);
				} catch (RemoteException e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
				}
				return null;
			}
			@Override
			public Picture getPicture() {
				// Cleared so a failed fetch cannot draw an earlier page's thumbnail.
				pageThumbnail = null;
				
				Picture picture = new Picture();
				
				DrawPaint paint = new DrawPaint();
				
				int w1 = w;
				int h1 = h;
				
				// w2 by h2 is the source rectangle for the matrix; it stays w by h unless a
				// thumbnail arrives.
				int w2 = w1;
				int h2 = h1;
				
				Canvas canvas = picture.beginRecording(ActivityPreviewIDocument.this.previewWidth, ActivityPreviewIDocument.this.previewHeight);
				
				canvas.drawColor(Color.WHITE);
				
				// Retry on out-of-memory; the render size is halved and the device context reset
				while (true) {
					// Cleared on each pass; an OutOfMemoryError sets it and
					// restarts the fetch, and the loop exits after a thumbnail call returns
					// or throws a RemoteException.
					boolean continueCycle = false;
					try {
						pageThumbnail = document.getPageThumbnail(page);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						continueCycle = true;
						AppEnvironment.forceGarbageCollection();
						// Halving happens only while the longer side stays above 100 afterwards;
						// e.g. 1000x800 goes to 500x400, 250x200, 125x100, then stays since 62 is
						// not above 100.
						if (w1 > h1) {
							if (w1/2 > 100) {
								w1 = w1/2;
								h1 = h1/2;
							}
						} else {
							if (h1/2 > 100) {
								w1 = w1/2;
								h1 = h1/2;
							}							
						}
						Printer printer = PrintHand.printerManager.getCurrentPrinter();
						if (printer != null) {
							try {
								// The document gets the smaller size with a context forwarding to
								// the current printer; without a printer the document's size is
								// left as it was before the retry.
								document.initDeviceContext(new IPrinterContext.Stub() {
									
									@Override
									public int getPaperWidth() {
										try {
											return printer.getContext().getPaperWidth();
										} catch (Exception e) {
											e.printStackTrace();
											return 0;
										}
									}
									
									@Override
									public int getPaperHeight() {
										try {
											return printer.getContext().getPaperHeight();
										} catch (Exception e) {
											e.printStackTrace();
											return 0;
										}
									}
									
									@Override
									public Rect getImageArea() {
										try {
											return printer.getContext().getImageArea();
										} catch (Exception e) {
											e.printStackTrace();
											return null;
										}
									}
									
									@Override
									public int getHResolution() {
										try {
											return printer.getContext().getHResolution();
										} catch (Exception e) {
											e.printStackTrace();
											return 0;
										}
									}
									
									@Override
									public int getVResolution() {
										try {
											return printer.getContext().getVResolution();
										} catch (Exception e) {
											e.printStackTrace();
											return 0;
										}
									}
								}, w1, h1);
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
						}
					} 
					// A retry skips the drawing below and fetches again.
					if (continueCycle) {
						continue;
					}
					
					// FILL stretches the thumbnail to exactly the preview size, so the drawn shape
					// follows the preview rather than the thumbnail.
					ScaleToFit scaleType = ScaleToFit.FILL;
					Matrix matrix = new Matrix();
					if (pageThumbnail != null) {
						w2 = pageThumbnail.getWidth();
						h2 = pageThumbnail.getHeight();
					}
					matrix.setRectToRect(new RectF(0, 0, w2, h2), new RectF(0, 0, previewWidth, previewHeight), scaleType);
					if (pageThumbnail != null) {
						canvas.drawBitmap(pageThumbnail, matrix, paint);
					}
					break;
				}
				
				picture.endRecording();
				
				return picture;
			}
		};
	}
}

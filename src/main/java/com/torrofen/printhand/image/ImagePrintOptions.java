/*
 * Builds the print settings for photo printing and draws each chosen image as a printed page.
 * initOptions adds size, margin, crop and align choices between commonOption and trailingOption,
 * keeping only sizes and margins that fit the current paper. setSources stores where the images
 * come from. createPage returns a Page with two renderers that read the selected options by key.
 * renderPicture draws a whole page into a Picture. renderBitmap draws one horizontal band of the
 * page at a time and carries source offsets and a cached bitmap from one band to the next.
 */
package com.torrofen.printhand.image;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;

import app.crash.CrashReporter;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.DrawPaint;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Printer;

import java.util.ArrayList;

public class ImagePrintOptions extends PrintOptions {
	
	/**
	 * Holds a width and height pair in inches for each sizeLabels entry, at index 2*i and 2*i+1.
	 * The zero pairs for the original and fit entries pass every paper-size check in initOptions.
	 */
	protected double[] sizeInches;
	protected CharSequence[] sizeLabels;
	private String[] scaleLabels;
	private String[] alignLabels;
	
	/**
	 * When true, images come from mediaIds; otherwise from filePaths if it is non-empty, then from
	 * uris when uriStrings is null, then from uriStrings.
	 */
	private boolean byId;
	private ArrayList<Long> mediaIds;
	private ArrayList<String> filePaths;
	private ArrayList<String> uriStrings;
	private ArrayList<Uri> uris;
	
	/**
	 * Static, so it is shared by every instance and every page; renderBitmap resets and sets it on
	 * each band.
	 */
	static boolean rotated;
	private ActivityBase activity;
	
	protected ActivityBase getActivity() {
		return activity;
	}
	
	public ImagePrintOptions(String jobName, Context context) {
		super(jobName, context);
		this.type = 1;
	}
	
	@Override
	protected void initOptions() {
		super.initOptions();
		
		sizeLabels = new CharSequence[] {
			getContext().getString(R.string.label_picture_size_original),
			getContext().getString(R.string.label_picture_size_fit),
			"3½\"×5\" (9×13 cm)",
			"4\"×6\" (10×15 cm)",
			"5\"×7\" (13×18 cm)",
			"8\"×10\" (20×25 cm)",
			"8\"×12\" (20×30 cm)",
			"11\"×14\" (28×36 cm)"
		};

		// width and height in inches for each entry of sizeLabels
		sizeInches = new double[] {
			0, 0,
			0, 0,
			3.5, 5,
			4, 6,
			5, 7,
			8, 10,
			8, 12,
			11, 14
		};

		scaleLabels = new String[] {
			getContext().getString(R.string.label_page_scale_outside),
			getContext().getString(R.string.label_page_scale_inside)
		};
		
		alignLabels = new String[] {
			getContext().getString(R.string.label_page_align_topleft),
			getContext().getString(R.string.label_page_align_centered),
		};
		
		// These values are compared with inches times 72 below, so they are read in 1/72-inch
		// units; the current paper's size replaces them when it can be read.
		int format_w = PrintOptions.defaultPaperWidth,
			format_h = PrintOptions.defaultPaperHeight;
		
		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		if (printer != null) {
			try {
				format_w = printer.getCurrentPaper().getPaperWidth();
				format_h = printer.getCurrentPaper().getPaperHeight();
			} catch (Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
			}
		}
		
		// Entry i is kept only when the paper is at least as wide and as tall as the print size.
		// With a 612×792 paper, 8"×10" needs 576×720 and is kept, but 8"×12" needs 576×864 and is
		// dropped.
		SparseArray<String> sizes = new SparseArray<String>(sizeLabels.length);
		for (int i=0; i<sizeLabels.length; i++)
			if (format_w >= sizeInches[2*i] * 72f && format_h >= sizeInches[2*i+1] * 72f)
				sizes.put(i, sizeLabels[i].toString());
		
		PrintOption size = new PrintOption("size", getContext().getString(R.string.label_picture_size), sizes);
		// Preselects key 3, the 4"×6" entry.
		size.selectKey(3);
		options.add(size);
		
		options.add(commonOption);
		
		// The same SparseArray object is cleared and refilled for each of the following options.
		sizes.clear();
		// A margin is offered only if it is smaller than a quarter of the paper width and no
		// larger than a quarter of the height, using integer division of the paper size. For
		// example, width 612 gives 153, so a half-inch margin (36) passes.
		for (int i=0; i<marginLabels.length; i++)
			if (format_w/4 > marginInches[i] * 72f && format_h/4 >= marginInches[i] * 72f)
				sizes.put(i, marginLabels[i].toString());
		PrintOption margins = new PrintOption("margins", getContext().getString(R.string.label_page_margins), sizes);
		margins.selectKey(0);
		options.add(margins);
		
		sizes.clear();
		for (int i=0; i<scaleLabels.length; i++)
			sizes.put(i, scaleLabels[i].toString());
		PrintOption scale = new PrintOption("crop", getContext().getString(R.string.label_page_scale), sizes);
		scale.selectKey(0);
		options.add(scale);

		sizes.clear();
		for (int i=0; i<alignLabels.length; i++)
			sizes.put(i, alignLabels[i].toString());
		PrintOption align = new PrintOption("align", getContext().getString(R.string.label_page_align), sizes);
		align.selectKey(0);
		options.add(align);
		
		options.add(trailingOption);
	}
	
	/**
	 * Stores the lists as given. The renderers pick one list per page using the precedence
	 * described on byId and index it by page number.
	 */
	public void setSources(boolean byId, ArrayList<Long> mediaIds, ArrayList<String> filePaths, ArrayList<String> uriStrings, ArrayList<Uri> uris) {
		this.byId = byId;
		this.mediaIds = mediaIds;
		this.filePaths = filePaths;
		this.uriStrings = uriStrings;
		this.uris = uris;
	}
	
	/**
	 * String.matches tests the whole scheme, so only the exact schemes content, file or data count
	 * as local. A Uri without a scheme returns null here, and the call then throws.
	 */
	private boolean isLocalUri(Uri uri) {
		return uri.getScheme().matches("content|file|data");
	}
	
	private boolean isLocalUriString(String uriString) {
		Uri uri = Uri.parse(uriString);
		return isLocalUri(uri);
	}

	/**
	 * pageWidth and pageHeight are in 1/72 inch. Each renderer turns them into device pixels by
	 * multiplying by dpi/72.
	 */
	@Override
	protected Page createPage(final int pageNumber, final int pageWidth, final int pageHeight, final int dpiX, final int dpiY) {
		return new Page() {
			// Guards only the image load in renderPicture, so concurrent renders of this page do
			// not load into the bitmap field at the same time.
			private final Object lock = new Object();
			private Bitmap bitmap;
			// Filled by the loader in renderBitmap and read later for the original-size choice. It
			// stays valid across bands because the bitmap is loaded only once per cache lifetime.
			private int[] loadedSize = new int[2];
			
			@Override
			public Picture renderPicture() {
				// Both dimensions use dpiX. For example, 612 at 300 dpi gives 2550 pixels.
				int w = pageWidth * dpiX / 72;
				int h = pageHeight * dpiX / 72;
				
				// The loader writes the image's size here. The original-size branch below scales
				// it by dpi/72, so it is treated as 1/72-inch units.
				int[] size = new int[2];
				synchronized (lock) {
					if (byId) {
						long mediaId = (Long) mediaIds.toArray()[pageNumber];
						bitmap = AppEnvironment.getSecondaryService().loadBitmap(mediaId, context, size, w, h);
					} else if (filePaths != null && !filePaths.isEmpty()) {
						bitmap = AppEnvironment.getSecondaryService().loadBitmap(filePaths.get(pageNumber), size, w, h);
					} else if (uriStrings == null) {
						Uri uri = uris.get(pageNumber);
						if (isLocalUri(uri)) {
							bitmap = AppEnvironment.getSecondaryService().loadBitmap(uri, context, size, w, h);
						} else {
							bitmap = PrintHand.getRemoteImageLoader().loadBitmap(uri.toString(), size, w, h);
						}
					} else {
						String uriString = uriStrings.get(pageNumber);
						if (isLocalUriString(uriString)) {
							bitmap = AppEnvironment.getSecondaryService().loadBitmap(Uri.parse(uriString), context, size, w, h);
						} else {
							bitmap = PrintHand.getRemoteImageLoader().loadBitmap(uriString, size, w, h);
						}
					}
				}
				
				try {
					// A null bitmap plus a rejected certificate in the remote loader shows a
					// dialog on the UI thread. The dialog offers to trust all certificates. This
					// render still goes ahead with a blank image.
					if (bitmap == null && PrintHand.getRemoteImageLoader().certificateRejected) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ConfirmDialog(
										getActivity(),
										getActivity().getString(R.string.dialog_trust_all),
										R.string.button_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												PrintHand.trustAllCertificates();
												onTrustAccepted();
											}
									
										},
									R.string.button_cancel).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.reportException(e);
				}
				
				// If there is no printer or the paper lookup fails, imageArea stays empty, and the
				// printable-area clipping below is skipped.
				Printer printer = PrintHand.printerManager.getCurrentPrinter();
				Rect imageArea = new Rect();
				if (printer != null) {
					try {
						imageArea = printer.getCurrentPaper().getImageArea();
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
					}
				}
				
				Rect rect_margins = new Rect();
				
				int image_width = 0;
				int image_height = 0;
				
				if (bitmap != null) {
					image_width = bitmap.getWidth();
					image_height = bitmap.getHeight();
				}
				
				// Crop entry 1 fits the whole image inside the target box. Any other entry fills
				// the box and trims the overflow.
				boolean inside = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("crop")) {
						if (option.getSelectedKey() == 1) inside = true;
					}
				}
				
				// Page width and height are swapped for orientation key 2 on a portrait page, key
				// 1 on a landscape page, or key 0 with a landscape image. Example: a 612×792 page
				// with key 2 rotates.
				boolean rotate = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("orientation")) {
						int key = option.getSelectedKey();
						if (
							(pageWidth < pageHeight && key == 2) ||
							(pageWidth > pageHeight && key == 1) ||
							(image_width > image_height && key == 0)
						) {
							rotate = true;
							int tmp = w;
							w = h;
							h = tmp;
						}
					}
				}				
				
				// Margin entries 1, 2 and 3 give a quarter, a third or half an inch in pixels; any
				// other entry gives 0. At 300 dpi, entry 1 gives 75, so the rect is
				// 75,75,w-75,h-75. Without a margins option, rect_margins stays empty.
				int margins = 0;
				
				for (PrintOption option : options) {
					if (option.getKey().equals("margins")) {
						if (option.getSelectedKey() == 1) {
							margins = dpiX/4;
						} else if (option.getSelectedKey() == 2) {
							margins = dpiX/3;
						} else if (option.getSelectedKey() == 3) {
							margins = dpiX/2;
						}
						rect_margins.set(margins, margins, w - margins, h - margins);
					}
				}
				
				// When the scale entry is 1 and the paper reports an image area, the margin rect
				// shrinks to the printable area. That area is converted from points to pixels and
				// flipped vertically (y = h - y) unless rotated. Rect.setIntersect leaves
				// rect_margins unchanged if there is no overlap.
				for (PrintOption option : options) {
					if (option.getKey().equals("scale")) {
						if (option.getSelectedKey() == 1) {
							if (!imageArea.isEmpty()) {
								
								Rect rect_printable = new Rect();
								if (!rotate) { // no rotation
									rect_printable.set(
										imageArea.left * dpiX / 72,
										h - imageArea.bottom * dpiX / 72, // y = h - y
										imageArea.right * dpiX / 72,
										h - imageArea.top * dpiX / 72
									);
								} else { // rotation
									rect_printable.set(
										imageArea.top * dpiX / 72,
										imageArea.left * dpiX / 72,
										imageArea.bottom * dpiX / 72,
										imageArea.right * dpiX / 72
									);
								}
								
								rect_margins.setIntersect(rect_printable, rect_margins);
							}
						}
					}
				}
				
				
				// Key 0 uses the image's own size, key 1 fills the margin rect, and other keys use
				// sizeInches times dpi. Example: key 3 at 300 dpi gives 1200×1800, which becomes
				// 1800×1200 for a landscape image.
				int dst_w = 0;
				int dst_h = 0;
				boolean align_center = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("size")) {						
						int key = option.getSelectedKey();
						if (key == 0) {
							// original size
							dst_w = size[0]*dpiX/72;
							dst_h = size[1]*dpiX/72;
						} else if (key == 1) {
							// fit page
							dst_w = rect_margins.width();
							dst_h = rect_margins.height();
						} else {
							dst_w = (int)(sizeInches[2*key]*dpiX);
							dst_h = (int)(sizeInches[2*key+1]*dpiX);
							if (image_width > image_height) {
								int tmp = dst_h;
								dst_h = dst_w;
								dst_w = tmp;
							}
						}
					}
				}
				
				for (PrintOption option : options) {
					if (option.getKey().equals("align")) {
						if (option.getSelectedKey() == 1) align_center = true;
					}
				}
				
				// Color entry 1 removes saturation through a ColorMatrix filter, so the image
				// prints in grayscale.
				boolean color = true;
				for (PrintOption option : options) {
					if (option.getKey().equals("color")) {
						if (option.getSelectedKey() == 1) color = false;
					}
				}

				Picture result = new Picture();
				Paint paint = new DrawPaint();
				if (!color) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0f);
					ColorFilter filter = new ColorMatrixColorFilter(matrix);
					paint.setColorFilter(filter);
				}
				
				// The recording uses w and h after any rotation swap, and it is filled with white
				// first so uncovered areas print blank.
				Canvas canvas = result.beginRecording(w, h);				
				canvas.drawColor(Color.WHITE);
				
				Matrix transform = new Matrix();
				
				ScaleToFit scale_type;
				int dst_top, // top
					dst_left; // left
				
				// Centering places the target box in the middle of the margin rect, and its offset
				// goes negative when the box is larger. Example: margin width 2400 starting at 75
				// with dst_w 1800 gives left 375. scale_type only matters for the inside mode.
				if (align_center) {
					// align center
					scale_type = Matrix.ScaleToFit.CENTER;
					dst_left = rect_margins.left + (rect_margins.width() - dst_w) / 2;
					dst_top = rect_margins.top + (rect_margins.height() - dst_h) / 2;
				} else {
					// align top-left
					scale_type = Matrix.ScaleToFit.START;
					dst_left = rect_margins.left;
					dst_top = rect_margins.top;
				}
				
				RectF rect_dest = new RectF(
					dst_left, // left = x
					dst_top, // top = y
					dst_left + dst_w, // right = x+w
					dst_top + dst_h // bottom = y+h
				);
				
				// Inside mode maps the whole bitmap into rect_dest while keeping its aspect ratio,
				// aligned to the start or the center.
				if (bitmap == null) {
					// image not loaded, leave the page blank
				} else if (inside) {
					transform.setRectToRect(
						new RectF(0, 0, image_width, image_height),
						rect_dest,
						scale_type
					);
					canvas.drawBitmap(bitmap, transform, paint);
				} else {
					// cutoff is the number of image pixels to trim so the rest matches the target
					// aspect. A 4000×3000 image into 1200×1800 gives cutoff_w =
					// (2400-1200)*3000/1800 = 2000. The source becomes 1000..3000 across, a
					// 2000×3000 area, centered by halving the cutoff.
					int cutoff_w = 0, cutoff_h = 0;
					if ((double) dst_w / dst_h <= (double) image_width / image_height) {
						cutoff_w = (image_width*dst_h/image_height - dst_w)*image_height/dst_h;
					} else {
						cutoff_h = (image_height*dst_w/image_width - dst_h)*image_width/dst_w;
					}
					
					Rect rect_image = new Rect(
						cutoff_w/2,
						cutoff_h/2,
						image_width - cutoff_w/2,
						image_height - cutoff_h/2);
					canvas.drawBitmap(bitmap, rect_image, rect_dest, paint);
				}
				
				// White fills are painted over everything outside rect_margins, hiding any image
				// that spills past the margins or the target box.
				Paint white = new DrawPaint();
				white.setColor(Color.WHITE);
				white.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(0, 0, w, rect_margins.top), white); // top
				canvas.drawRect(new Rect(0, rect_margins.bottom, w, h), white); // bottom
				canvas.drawRect(new Rect(0, 0, rect_margins.left, h), white); // left
				canvas.drawRect(new Rect(rect_margins.right, 0, w, h), white); // right
				
				result.endRecording();
				
				return result;
			}
			
			// Cached across the bands of one page: loaded on the first band and recycled after the
			// band that reaches the bottom of the image area. offsetX and offsetY hold the source
			// position where the next band continues.
			private Bitmap scaledBitmap;
			private float offsetX;
			private float offsetY;
			
			@Override
			public void releaseBitmap() {
				// Only drops the reference, without recycling it, so the next renderBitmap call
				// loads the image again.
				scaledBitmap = null;
			}

			@Override
			public Bitmap renderBitmap(Rect dirty) {
				// Start from the nominal dpi. They are replaced below by a dpi derived from the
				// band width when the paper is known.
				int realDpiX = dpiX;
				int realDpiY = dpiY;
				
				boolean color = true;
				for (PrintOption option : options) {
					if (option.getKey().equals("color")) {
						if (option.getSelectedKey() == 1) color = false;
					}
				}
				
				Rect canvasClip = new Rect(dirty);

				Paint paint = new DrawPaint();
				if (!color) {
					ColorMatrix matrix = new ColorMatrix();
					matrix.setSaturation(0f);
					ColorFilter filter = new ColorMatrixColorFilter(matrix);
					paint.setColorFilter(filter);
				}
				
				Bitmap result = Bitmap.createBitmap(canvasClip.width(), canvasClip.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				canvas.drawColor(Color.WHITE);
				
				Matrix transform = new Matrix();
				
				Printer printer = PrintHand.printerManager.getCurrentPrinter();
				Rect imageArea = new Rect();
				if (printer != null) {
					try {
						imageArea = printer.getCurrentPaper().getImageArea();
						// Derives the real dpi from the band width over the printable width in
						// points. Example: 2400 pixels over 576 points gives 300. If this differs
						// from dpiX by more than 1, Y uses the same value. A zero-width area
						// throws here, and the catch keeps the nominal dpi.
						realDpiX = dirty.width() * 72 / imageArea.width();
						if (Math.abs(dpiX - realDpiX) > 1) realDpiY = realDpiX;
						// Converts the image area to pixels at the real dpi. Unlike renderPicture,
						// it is not flipped here; the scale step below flips it.
						imageArea.set(
							imageArea.left * realDpiX / 72,
							imageArea.top * realDpiY / 72,
							imageArea.right * realDpiX / 72,
							imageArea.bottom * realDpiY / 72
						);
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
					}
				}
				
				int w = pageWidth * realDpiX / 72;
				int h = pageHeight * realDpiY / 72;
				
				// The image is loaded only when nothing is cached, normally on the first band,
				// which also fills loadedSize.
				if (scaledBitmap == null) {
					if (byId) {
						long mediaId = (Long) mediaIds.toArray()[pageNumber];
						scaledBitmap = AppEnvironment.getSecondaryService().loadBitmap(mediaId, context, loadedSize, w, h);
					} else if (filePaths != null && !filePaths.isEmpty()) {
						scaledBitmap = AppEnvironment.getSecondaryService().loadBitmap(filePaths.get(pageNumber), loadedSize, w, h);
					} else if (uriStrings == null) {
						Uri uri = uris.get(pageNumber);
						if (isLocalUri(uri)) {
							scaledBitmap = AppEnvironment.getSecondaryService().loadBitmap(uri, context, loadedSize, w, h);
						} else {
							scaledBitmap = PrintHand.getRemoteImageLoader().loadBitmap(uri.toString(), loadedSize, w, h);
						}
					} else {
						String uriString = uriStrings.get(pageNumber);
						if (isLocalUriString(uriString)) {
							scaledBitmap = AppEnvironment.getSecondaryService().loadBitmap(Uri.parse(uriString), context, loadedSize, w, h);
						} else {
							scaledBitmap = PrintHand.getRemoteImageLoader().loadBitmap(uriString, loadedSize, w, h);
						}
					}
				}
				
				int image_width = 0;
				int image_height = 0;

				if (scaledBitmap != null) {
					image_width = scaledBitmap.getWidth();
					image_height = scaledBitmap.getHeight();
				}
				
				Rect rect_margins = new Rect();
				
				boolean inside = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("crop")) {
						if (option.getSelectedKey() == 1) inside = true;
					}
				}
				
				// Written on each band, so its value always reflects the last band rendered by any
				// page.
				rotated = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("orientation")) {
						int key = option.getSelectedKey();
						if (
							(pageWidth < pageHeight && key == 2) ||
							(pageWidth > pageHeight && key == 1) ||
							(image_width > image_height && key == 0)
						) {
							rotated = true;
							int tmp = w;
							w = h;
							h = tmp;
						}
					}
				}
				
				int margins = 0;
				
				for (PrintOption option : options) {
					if (option.getKey().equals("margins")) {
						if (option.getSelectedKey() == 1) {
							margins = realDpiX/4;
						} else if (option.getSelectedKey() == 2) {
							margins = realDpiX/3;
						} else if (option.getSelectedKey() == 3) {
							margins = realDpiX/2;
						}
						rect_margins.set(margins, margins, w - margins, h - margins);
					}
				}
				
				// imageArea is already in pixels here, so only the vertical flip or the axis swap
				// for rotation is applied before intersecting.
				for (PrintOption option : options) {
					if (option.getKey().equals("scale")) {
						if (option.getSelectedKey() == 1) {
							if (!imageArea.isEmpty()) {
								
								Rect rect_printable = new Rect();
								if (!rotated) { // no rotation
									rect_printable.set(
										imageArea.left,
										h - imageArea.bottom, // y = h - y
										imageArea.right,
										h - imageArea.top
									);
								} else { // rotation
									rect_printable.set(
										imageArea.top,
										imageArea.left,
										imageArea.bottom,
										imageArea.right
									);
								}
								
								rect_margins.setIntersect(rect_printable, rect_margins);
							}
						}
					}
				}
				
				
				// Same size rules as renderPicture, but per axis with the real dpi and using the
				// cached loadedSize for the original size.
				int dst_w = 0;
				int dst_h = 0;
				for (PrintOption option : options) {
					if (option.getKey().equals("size")) {						
						int key = option.getSelectedKey();
						if (key == 0) {
							// original size
							dst_w = loadedSize[0]*realDpiX/72;
							dst_h = loadedSize[1]*realDpiY/72;
						} else if (key == 1) {
							// fit page
							dst_w = rect_margins.width();
							dst_h = rect_margins.height();
						} else {
							dst_w = (int)(sizeInches[2*key]*realDpiX);
							dst_h = (int)(sizeInches[2*key+1]*realDpiY);
							if (image_width > image_height) {
								int tmp = dst_h;
								dst_h = dst_w;
								dst_w = tmp;
							}
						}
					}
				}
				
				boolean align_center = false;
				for (PrintOption option : options) {
					if (option.getKey().equals("align")) {
						if (option.getSelectedKey() == 1) align_center = true;
					}
				}
				
				ScaleToFit scale_type;
				int dst_top, // top
					dst_left; // left
				
				if (align_center) {
					// align center
					scale_type = Matrix.ScaleToFit.CENTER;
					dst_left = rect_margins.left + (rect_margins.width() - dst_w) / 2;
					dst_top = rect_margins.top + (rect_margins.height() - dst_h) / 2;
				} else {
					// align top-left
					scale_type = Matrix.ScaleToFit.START;
					dst_left = rect_margins.left;
					dst_top = rect_margins.top;
				}
				
				// canvasClip still equals dirty here, so a band starting at the page top resets
				// the carried source offsets to the image origin.
				if (canvasClip.top == 0) {
					offsetX = 0;
					offsetY = 0;
				}
				
				// Scales bitmap pixels by dpi/72, swapping the dpi axes when rotated. Example:
				// 1000 pixels at 300 dpi gives 4166.
				int loaded_w = image_width * (rotated ? dpiY : dpiX) / 72;
				int loaded_h = image_height * (rotated ? dpiX : dpiY) / 72;
				// With no image the band stays white; returning here also leaves the offsets
				// untouched.
				if (scaledBitmap == null) return result;
				
				if (inside) {
					
					RectF dst = new RectF(dst_left, dst_top, dst_left + dst_w, dst_top + dst_h);
					
					// Maps the loaded size into the target box, then reads the translation and
					// scale back to get the rect the image actually covers.
					transform.setRectToRect(
						new RectF(0, 0, loaded_w, loaded_h),
						dst,
						scale_type
					);
					
					float[] values = new float[9];
					transform.getValues(values);
					
					dst.set(
						values[Matrix.MTRANS_X],
						values[Matrix.MTRANS_Y],
						values[Matrix.MTRANS_X] + loaded_w*values[Matrix.MSCALE_X],
						values[Matrix.MTRANS_Y] + loaded_h*values[Matrix.MSCALE_Y]
					);
					
					float ratio;
					RectF src;
					
					// When rotated, bands run along the page's other axis, so the clip's x and y
					// are swapped before moving it into page space. ratio is source pixels per
					// device pixel, measured along the axis the bands advance on.
					if (rotated) {
						canvasClip.set(
							canvasClip.top, // y -> x
							canvasClip.left, // x -> y
							canvasClip.bottom, // bottom -> right
							canvasClip.right  // right -> bottom
						);
						canvasClip.offset(w - imageArea.bottom, imageArea.left);
						ratio = image_width / dst.width();
					} else {
						canvasClip.offset(imageArea.left, imageArea.top);
						ratio = image_height / dst.height();
					}
					
					// If the band misses the image, it returns blank. On the last band it also
					// frees the cached bitmap so the next page render reloads it.
					if (!dst.intersect(new RectF(canvasClip))) {
						if (dirty.bottom == imageArea.height() && scaledBitmap != null) {
							scaledBitmap.recycle();
							scaledBitmap = null;
						}
						return result;
					}
					
					// The start along the band axis is computed once per page and then continues
					// from the previous band's end. The cross-axis start and end are trimmed by
					// how far the image spills past the printable edges, times ratio.
					if (rotated) {
						if (offsetX == 0) offsetX = values[Matrix.MTRANS_X] < w - imageArea.bottom ? (w - imageArea.bottom - values[Matrix.MTRANS_X]) * ratio : 0;
						offsetY = values[Matrix.MTRANS_Y] < imageArea.left ? (imageArea.left - values[Matrix.MTRANS_Y]) * ratio : 0;
						
						float offsetY2 = h - (values[Matrix.MTRANS_Y] + loaded_h*values[Matrix.MSCALE_Y]) < h - imageArea.right ? image_height - ((values[Matrix.MTRANS_Y] + loaded_h*values[Matrix.MSCALE_Y]) - imageArea.right) * ratio : image_height;
						
						src = new RectF(
							offsetX,
							offsetY,
							offsetX + dst.width()*ratio,
							offsetY2
						);
						
						offsetX = src.right;
					} else {
						// Example: ratio 0.5 with a 600-row band overlap advances the source 300
						// rows, so the next band starts at offsetY 300.
						offsetX = values[Matrix.MTRANS_X] < imageArea.left ? (imageArea.left - values[Matrix.MTRANS_X]) * ratio : 0;
						if (offsetY == 0) offsetY = values[Matrix.MTRANS_Y] < h - imageArea.bottom ? (h - imageArea.bottom - values[Matrix.MTRANS_Y]) * ratio : 0;
						
						float offsetX2 = w - (values[Matrix.MTRANS_X] + loaded_w*values[Matrix.MSCALE_X]) < w - imageArea.right ? image_width - ((values[Matrix.MTRANS_X] + loaded_w*values[Matrix.MSCALE_X]) - imageArea.right) * ratio : image_width;
						
						src = new RectF(
							offsetX,
							offsetY,
							offsetX2,
							offsetY + dst.height()*ratio
						);
						
						offsetY = src.bottom;
					}					
					
					// Moves dst into band-local coordinates, because the bitmap's origin is the
					// band's top-left corner.
					dst.offsetTo(
						dst.left - canvasClip.left,
						dst.top - canvasClip.top
					);
					
					// Turns the canvas a quarter turn and shifts it by the band height so the
					// rotated source lands inside this band's bitmap.
					if (rotated) {
						canvas.rotate(90);
						canvas.translate(0, - canvasClip.height());
					}
					
					// FILL stretches src exactly onto dst, because src was already cut to the
					// band's part of the image.
					transform.setRectToRect(src, dst, ScaleToFit.FILL);					
					canvas.drawBitmap(scaledBitmap, transform, paint);
				} else {
					// Works out the trim on the loaded sizes, then converts it back to bitmap
					// pixels with 72/dpi. Example: a 1200×900 image at 300 dpi loads as 5000×3750.
					// Into 1200×1800 this gives cutoff_w = 1200*3750/1800*72/300 = 600, leaving
					// 600×900.
					int cutoff_w = 0, cutoff_h = 0;
					if ((double) dst_w / dst_h <= (double) loaded_w / loaded_h) {
						cutoff_w = (loaded_w*dst_h/loaded_h - dst_w)*loaded_h/dst_h*72/(rotated ? dpiY : dpiX);
					} else {
						cutoff_h = (loaded_h*dst_w/loaded_w - dst_h)*loaded_w/dst_w*72/(rotated ? dpiX : dpiY);
					}
					
					RectF dst = new RectF(
						dst_left, // left = x
						dst_top, // top = y
						dst_left + dst_w, // right = x+w
						dst_top + dst_h // bottom = y+h
					);
					
					float ratio;
					RectF src;
					
					if (rotated) {
						canvasClip.set(
							canvasClip.top, // y -> x
							canvasClip.left, // x -> y
							canvasClip.bottom, // bottom -> right
							canvasClip.right  // right -> bottom
						);
						canvasClip.offset(w - imageArea.bottom, imageArea.left);
						// ratio counts only the kept image pixels, so each band steps through the
						// cropped area, not the whole bitmap.
						ratio = (image_width-cutoff_w) / (float)dst_w;
					} else {
						canvasClip.offset(imageArea.left, imageArea.top);
						ratio = (image_height-cutoff_h) / (float)dst_h;
					}
					
					if (!dst.intersect(new RectF(canvasClip))) {
						if (dirty.bottom == imageArea.height() && scaledBitmap != null) {
							scaledBitmap.recycle();
							scaledBitmap = null;
						}
						return result;
					}
					
					if (rotated) {
						// Offsets start at half the cutoff so the crop stays centered, plus any
						// part of the box that lies before the printable edge, scaled by ratio.
						if (offsetX == 0) offsetX = dst_left < w - imageArea.bottom ? cutoff_w/2 + (w - imageArea.bottom - dst_left) * ratio : cutoff_w/2;
						offsetY = dst_top < imageArea.left ? cutoff_h/2 + (imageArea.left - dst_top) * ratio : cutoff_h/2;
						
						float offsetY2 = h - dst_top - dst_h < h - imageArea.right ? image_height - (cutoff_h/2) - ((dst_top + dst_h) - imageArea.right) * ratio : image_height - (cutoff_h/2);
						
						src = new RectF(
							offsetX,
							offsetY,
							offsetX + dst.width()*ratio,
							offsetY2
						);
						
						offsetX = src.right;
					} else {
						offsetX = dst_left < imageArea.left ? cutoff_w/2 + (imageArea.left - dst_left) * ratio : cutoff_w/2;
						if (offsetY == 0) offsetY = dst_top < imageArea.top ? cutoff_h/2 + (imageArea.top - dst_top) * ratio : cutoff_h/2;
						
						float offsetX2 = w - dst_left - dst_w < w - imageArea.right ? image_width - (cutoff_w/2) - ((dst_left + dst_w) - imageArea.right) * ratio : image_width - (cutoff_w/2);
						
						src = new RectF(
							offsetX,
							offsetY,
							offsetX2,
							offsetY + dst.height()*ratio
						);
						
						offsetY = src.bottom;
					}
					
					dst.offsetTo(
						dst.left - canvasClip.left,
						dst.top - canvasClip.top
					);
					
					if (rotated) {
						canvas.rotate(90);
						canvas.translate(0, - canvasClip.height());
					}
					
					transform.setRectToRect(src, dst, ScaleToFit.FILL);
					// Clipping to the overlap keeps the stretched bitmap from drawing outside this
					// band's part of the target box.
					canvas.clipRect(dst);
					canvas.drawBitmap(scaledBitmap, transform, paint);
				}
				
				// dirty.bottom matching the printable height in pixels marks the last band, so the
				// cached bitmap is recycled and the next render reloads it.
				if (dirty.bottom == imageArea.height() && scaledBitmap != null) {
					scaledBitmap.recycle();
					scaledBitmap = null;
				}
				
				return result;
			}
			
		}; 
	}
	
	/**
	 * Runs on the UI thread from the trust dialog's OK handler, right after trustAllCertificates.
	 */
	private void onTrustAccepted() {}
	
}

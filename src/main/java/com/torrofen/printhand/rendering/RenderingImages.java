/*
 * Builds printable pages and previews for a list of images. createOptions builds the option list:
 * size choices the current paper can hold, orientation, margins, crop mode, alignment and color.
 * setData picks where each image comes from. createPage and createPreviewPage return page objects
 * that read those option values on every render. Each render loads the image at its index, works
 * out a margin rectangle, a target size and a placement, and then draws a cover crop or a fit. The
 * printing page can record the whole sheet as a Picture or render it band by band into bitmaps. In
 * band mode, calls must come in order, because the cached bitmap and the source offsets carry over
 * from one band to the next.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Printer;

import java.util.ArrayList;

/**
 * Image rendering on top of Rendering, which supplies the options list, the orientation and color
 * options, the margin tables, the default paper size and newPaint.
 */
public class RenderingImages extends Rendering {
	
	/**
	 * Option ids that the render methods look up with equals. Changing one here also changes which
	 * option those lookups find.
	 */
	private static final String SIZE_ID = "size"; //$NON-NLS-1$
	private static final String CROP_ID = "crop"; //$NON-NLS-1$
	private static final String ALIGN_ID = "align"; //$NON-NLS-1$
	
	/**
	 * Labels for the size option, index for index with the value pairs in sizeOptionsWH.
	 */
	protected CharSequence[] sizeOptions;
	/**
	 * Width and height in inches as pairs, so entry i sits at [2i] and [2i+1]. The first two pairs
	 * are 0, so original and fit pass any paper check and never use these numbers.
	 */
	protected double[] sizeOptionsWH;
	private String[] cropOptions;
	private String[] centeredOptions;
	
	/**
	 * Image sources set by setData. Each page index looks up the same position in whichever list
	 * is chosen.
	 */
	private boolean isFromGallery;
	private ArrayList<Uri> image_uris;
	private ArrayList<String> imageUrl;
	private ArrayList<String> imagePath;
	private ArrayList<Long> imageId;
	private ActivityBase mActivity;
	
	/**
	 * Static, so one value is shared by every instance and every page. Only getBitmapFragment
	 * writes it. getPicture and the preview use a local of the same name instead.
	 */
	static boolean landscape;

	/**
	 * numItems is an inherited field that is set to 1 here.
	 */
	public RenderingImages(String printer, Context mContext) {
		super(printer, mContext);
		
		numItems = 1;
	}

	/** The preference that keeps the image options. */
	@Override
	protected String getType() {
		return "images";
	}

	/**
	 * Fills the inherited options list. The order of the add calls is the order the options are
	 * listed in.
	 */
	@Override
	protected void createOptions() {
		super.createOptions();
		sizeOptions = new CharSequence[]{
				getResources().getString(R.string.label_picture_size_original),
				getResources().getString(R.string.label_picture_size_fit),
				"3½\"×5\" (9×13 cm)", //$NON-NLS-1$
				"4\"×6\" (10×15 cm)", //$NON-NLS-1$
				"5\"×7\" (13×18 cm)", //$NON-NLS-1$
				"8\"×10\" (20×25 cm)", //$NON-NLS-1$
				"8\"×12\" (20×30 cm)", //$NON-NLS-1$
				"11\"×14\" (28×36 cm)"}; //$NON-NLS-1$
		sizeOptionsWH = new double[]{
				0, 0,
				0, 0,
				3.5, 5,      //3 ½ x 5
				4, 6,        //4 x 6
				5, 7,        //5 x 7
				8, 10,       //8 x 10
				8, 12,       //8 x 12
				11, 14};       //11 x 14
		cropOptions = new String[]{
				getResources().getString(R.string.label_page_scale_outside),
				getResources().getString(R.string.label_page_scale_inside)};
		
		centeredOptions = new String[]{
				getResources().getString(R.string.label_page_align_topleft),
				getResources().getString(R.string.label_page_align_centered)};
				
		// The default paper size is used when there is no current printer or when reading its
		// paper fails. In both cases the failure is reported and construction goes on.
		int w = defaultPaperWidthPt;
		int h = defaultPaperHeigthPt;
		Printer printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				w = printer.getContext().getPaperWidth();
				h = printer.getContext().getPaperHeight();
			} catch (Exception e1) {
			    UEH.reportThrowable(e1);
				e1.printStackTrace();
			}
		}
		
		
		// One SparseArray is reused for each option after clear(). Keys stay the original indexes,
		// so a filtered-out size leaves a gap and does not shift the later indexes.
		SparseArray<String> values = new SparseArray<String>(sizeOptions.length);
		for (int i = 0; i < sizeOptions.length; i++) {
			// A size is offered only if both of its sides, in points (inches × 72), fit the paper.
			// For example, with a 612×792 pt sheet, 8×10 (576×720) is kept, but 8×12 needs 864 pt
			// of height and is dropped.
			if ((w >= sizeOptionsWH[i * 2] * 72) && (h >= sizeOptionsWH[i * 2 + 1] * 72)) {
				values.put(i, sizeOptions[i].toString());
			}
		}
		XOption size = new XOption(SIZE_ID, getResources().getString(R.string.label_picture_size), values);
		// The default is key 3, the 4"×6" entry. This holds when the paper filter above kept that
		// key.
		size.setValue(3);		
		options.add(size);
		
		
		// The orientation option is inherited and is placed between size and margins.
		options.add(orientation);

		values.clear();
		// A margin is kept only while four of it fit across the paper. The width uses strict
		// greater-than and the height uses greater-or-equal, and both sides use integer division
		// of the paper size by 4.
		for (int i = 0; i < marginsOptions.length; i++) {
			if (w / 4 > marginsValues[i] * 72 && h / 4 >= marginsValues[i] * 72) {
				values.put(i, marginsOptions[i].toString());
			}
		}
		XOption margins = new XOption("margins", getResources().getString(R.string.label_page_margins), values); //$NON-NLS-1$
		margins.setValue(0);
		options.add(margins);
		
		values.clear();
		for (int i = 0; i < cropOptions.length; i++) {
			values.put(i, cropOptions[i].toString());
		}
		XOption crop = new XOption(CROP_ID, getResources().getString(R.string.label_page_scale), values);
		crop.setValue(0);
		options.add(crop);

		values.clear();
		for (int i = 0; i < centeredOptions.length; i++) {
			values.put(i, centeredOptions[i].toString());
		}
		XOption align = new XOption(ALIGN_ID, getResources().getString(R.string.label_page_align), values);
		align.setValue(0);
		options.add(align);
		
		// The inherited color option is added last. Value 1 of its selection is read as grayscale
		// when the pages render.
		options.add(color);
	}

    /**
     * Stores the lists by reference. Pages read them when they draw, so this must be called before
     * any page is rendered.
     */
    public void setData(boolean isFromGallery, ArrayList<Long> imageId, ArrayList<String> imagePath,
            ArrayList<String> imageUrl, ArrayList<Uri> image_uris) {
	    this.isFromGallery = isFromGallery;
	    this.imageId = imageId;
	    this.imagePath = imagePath;
	    this.imageUrl = imageUrl;
	    this.image_uris = image_uris;
	}
	
	/**
	 * Schemes content, file and data go to the image service through Uri. Any other scheme falls
	 * to the image loader, which gets the full string.
	 */
	private boolean uriIsImageUri(Uri uri) {
		return uri.getScheme().matches("content|file|data"); //$NON-NLS-1$
	}
	
	private boolean linkIsImageUri(String link) {
		Uri uri = Uri.parse(link);
		return uriIsImageUri(uri);
	}
	
	private void updateFragments() {
	}
	
	protected ActivityBase getActivity() {
		return mActivity;
	}
	
	/**
	 * Returns a page that fetches image number index. It can draw the whole sheet at the given dpi
	 * as a Picture, or draw pieces of it as bitmaps for band printing. Page sizes are in points.
	 */
	@Override
	protected IPage createPage(final int index, final int pageWidth, final int pageHeight, final int x_dpi, final int y_dpi) {
		return new IPage() {
			
			// bmp is loaded again on every getPicture call. lock keeps two concurrent getPicture
			// calls on this page from loading at the same moment.
			private Bitmap bmp;
			private final Object lock = new Object();
			// Source-image offsets carried between getBitmapFragment calls. They let each band
			// continue where the previous one stopped.
			private float i_left;
			private float i_top;
			
			// f_bmp is loaded on the first band and kept until the band at the printable area's
			// bottom. initialImageSize is filled by the loader with the image's own size, which
			// the original-size option reads.
			private Bitmap f_bmp;
			private int[] initialImageSize = new int[2];
			
			@Override
			public Picture getPicture() {
				
				// Converts points to pixels: at 300 dpi, 612 pt becomes 2550 px. Both sides use
				// x_dpi.
				int p_width = (pageWidth * x_dpi) / 72;
				int p_height = (pageHeight * x_dpi) / 72;
				
				int[] initialImageSize = new int[2];
				synchronized (lock) {
					// Source priority: gallery id first, then the file-path list if it is
					// non-empty, then the Uri list when imageUrl is null, and finally the URL
					// string list.
					if (isFromGallery){
					    long imId = (long)imageId.toArray()[index];
					    bmp = Kernel.getImageService()
					            .getImage(imId, context, initialImageSize, p_width, p_height);
					} else if (imagePath != null && !imagePath.isEmpty()) {
					    bmp = Kernel.getImageService()
					            .getImage(imagePath.get(index), initialImageSize, p_width, p_height);
					} else if (imageUrl == null) {
					    Uri uri = image_uris.get(index);
					    if (uriIsImageUri(uri))
					        bmp = Kernel.getImageService()
					                .getImage(uri, context, initialImageSize, p_width, p_height);
					    else
					        bmp = PrintHand.getImageLoader()
					                .getFullBitmap(uri.toString(), initialImageSize, p_width, p_height);
					} else {
					    String link = imageUrl.get(index);
					    if (linkIsImageUri(link))
					        bmp = Kernel.getImageService()
					                .getImage(Uri.parse(link), context, initialImageSize, p_width, p_height);
					    else
					        bmp = PrintHand.getImageLoader()
					                .getFullBitmap(link, initialImageSize, p_width, p_height);
					}
				}
				try {
				    // When loading failed and the image loader flagged an SSL error, a
				    // confirmation is posted to the UI thread. Pressing OK calls
				    // PrintHand.trustAll. Any exception here is reported and rendering goes on
				    // with no image.
				    if ( (bmp == null) && (PrintHand.getImageLoader().sslException) )
				        getActivity().runOnUiThread(new Runnable() {
									
				            @Override
				            public void run() {
				                new ConfirmDialog(getActivity(), getActivity().getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
									
				                    @Override
				                    public void onClick(DialogInterface dialog,	int which) {
				                        PrintHand.trustAll();
				                        updateFragments();
				                    }
				                }, R.string.button_cancel).show();
				            }
				        });				    
				} catch (Exception e) {
					e.printStackTrace();
					UEH.reportThrowable(e);
				}

				// printable area
				Printer printer = PrintHand.printersManager.getCurrentPrinter();
				// Stays an empty Rect if there is no printer or the lookup throws. The empty check
				// further down then skips the printable-area crop.
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
					    UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				
				// crop offsets
				int i_x = 0;
				int i_y = 0;
				
				// final size
				int f_width = 0;
				int f_height = 0;
				
				// original image size
				int image_width = 0;
				int image_height = 0;
				
				if (bmp != null) {
					image_width = bmp.getWidth();
					image_height = bmp.getHeight();
				}
				
				// Crop value 1 means fit the whole image inside the target. Value 0 means fill the
				// target and cut off the overflow.
				boolean scaleInside = false;
				for (XOption option: options) {
					if (option.getId().equals(CROP_ID)) {
						if (option.getSelectedValueId() == 1) {
							scaleInside = true;
						}
					}
				}
				
				boolean landscape = false;
				for (XOption option: options) {
					if (option.getId().equals("orientation")) { //$NON-NLS-1$
						int orientation = option.getSelectedValueId();
						// Swaps the page axes when orientation 2 is chosen on a portrait page,
						// when 1 is chosen on a landscape page, or when 0 is chosen and the image
						// is wider than it is tall.
						if ((pageWidth < pageHeight && orientation == 2)
								|| (pageWidth > pageHeight && orientation == 1)
								|| (image_width > image_height && orientation == 0)) {
							landscape = true;
							int x = p_width;
							p_width = p_height;
							p_height = x;
						}
					}
				}
				
				// margin rect
				int m = 0;
				Rect m_rect = new Rect();
				for (XOption option: options) {
					if (option.getId().equals("margins")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							// Margin value 0 leaves m at 0. At 300 dpi, value 1 gives 75 px, value
							// 2 gives 100 px and value 3 gives 150 px. m_rect stays empty unless
							// an option with id margins exists.
							m = x_dpi / 4; // 0.25 inch
						} else if (option.getSelectedValueId() == 2) {
							m = x_dpi / 3; // 0.33 inch
						} else if (option.getSelectedValueId() == 3) {
							m = x_dpi / 2; // 0.5 inch
						}
						m_rect.set(m, m, p_width - m, p_height - m);
					}
				}
				
				// crop margins rect
				for (XOption option: options) {
					// When an option with id scale is set to 1 and the printer gave a printable
					// area, the margin rectangle is narrowed to that area.
					if (option.getId().equals("scale")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1 && !printableArea.isEmpty()) {
							Rect rect = new Rect();
							if (!landscape) {
								// The area's values are treated as points, scaled by x_dpi/72, and
								// its vertical edges are measured up from the sheet's bottom.
								// Landscape swaps the x and y edges instead of flipping.
								rect.set(printableArea.left * x_dpi / 72, p_height - printableArea.bottom * x_dpi / 72, printableArea.right * x_dpi / 72, p_height - printableArea.top * x_dpi / 72);
							} else {
								rect.set(printableArea.top * x_dpi / 72, printableArea.left * x_dpi / 72, printableArea.bottom * x_dpi / 72, printableArea.right * x_dpi / 72);								
							}
							m_rect.setIntersect(rect, m_rect);
						}
					}
				}
				
				// final size
				for (XOption option: options) {
					if (option.getId().equals(SIZE_ID)) {
						int size = option.getSelectedValueId();
						// Original size scales the loader-reported size from points to pixels. Fit
						// takes the margin rectangle. The other choices read inches from
						// sizeOptionsWH.
						if (size == 0) { // original size
							f_width = initialImageSize[0] * x_dpi / 72;
							f_height = initialImageSize[1] * x_dpi / 72;
							continue;
						}
						if (size == 1) { // auto
							f_width = m_rect.width();
							f_height = m_rect.height();
							continue;
						}
						// Size 3 at 300 dpi gives 1200×1800 px. A wider-than-tall image swaps this
						// to 1800×1200, so the print matches the image's shape.
						f_width = (int)(sizeOptionsWH[size * 2] * x_dpi);
						f_height = (int)(sizeOptionsWH[size * 2 + 1] * x_dpi);
						if (image_width > image_height) {
							int z = f_height;
							f_height = f_width;
							f_width = z;
						}
					}
				}
				
				boolean centered = false;
				for (XOption option: options) {
					if (option.getId().equals(ALIGN_ID)) {
						if (option.getSelectedValueId() == 1) {
							centered = true;
						}
					}
				}			
				
				boolean color = true;
				for (XOption option: options) {
					if (option.getId().equals("color")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							color = false;
						}
					}
				}
				
				Picture page = new Picture();
				
				Paint p = newPaint();
				
				if (!color) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
					p.setColorFilter(colorMatrixFilter);							
				}
				
				
				Canvas canvas = page.beginRecording(p_width, p_height);
				
				// fill white
				canvas.drawColor(Color.WHITE);
				
				Matrix matrix = new Matrix();
				Matrix.ScaleToFit scaleToFit;
				int left, top;
				
				// Centering splits the spare margin-rectangle space equally on each side. If the
				// target is larger than the rectangle, left and top go negative and the image
				// overflows on both sides.
				if (centered) {
					scaleToFit = Matrix.ScaleToFit.CENTER;
					left = m_rect.left + (m_rect.width() - f_width) / 2;
					top = m_rect.top + (m_rect.height() - f_height) / 2;
				} else {
					scaleToFit = Matrix.ScaleToFit.START;
					left = m_rect.left;
					top = m_rect.top;
				}
				
				RectF dst = new RectF(left, top, left + f_width, top + f_height);
				
				if (bmp == null) {
					// no image to draw
				} else if (scaleInside) {
					
					// Scaling the whole bitmap with START or CENTER keeps its aspect ratio. The
					// image fits inside dst and is placed at its start or its center.
					RectF src = new RectF(0, 0, (float)(image_width), (float)(image_height));
					matrix.setRectToRect(src, dst, scaleToFit);
					canvas.drawBitmap(bmp, matrix, p);
					
				} else {
					
					// Both halves of the condition test the same thing: whether the target is
					// relatively narrower than the image. If so, width is cut. Otherwise height is
					// cut.
					if ( ((f_width > f_height) && ((double)f_width / (double)f_height <= (double)image_width / (double)image_height)) ||
						 ((f_width <= f_height) && ((double)f_width / (double)f_height <= (double)image_width / (double)image_height)) ) {
						// Example: target 1200×1800 and image 3000×2000. (3000·1800/2000 −
						// 1200)·2000/1800 = 1666 px of width must go, half from each side.
						i_x = (image_width * f_height / image_height - f_width) * image_height / f_height; // calculete new image width
					} else {
						i_y = (image_height * f_width / image_width - f_height) * image_width / f_width; // calculate new image height
					}
					
					// The centered window keeps the target's aspect ratio. In the example it runs
					// from 833 to 2167, so 1334×2000, about 2:3 like the target, and fills dst
					// exactly.
					Rect source = new Rect(i_x/2, i_y/2, image_width - i_x/2, image_height - i_y/2);
					canvas.drawBitmap(bmp, source, dst, p);
					
				}
				
				// fill margins with white
				Paint rp = newPaint();
				// White bands cover everything outside the margin rectangle and hide any part of
				// the image that spilled past it.
				rp.setColor(Color.WHITE);
				rp.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(0, 0, p_width, m_rect.top), rp);
				canvas.drawRect(new Rect(0, m_rect.bottom, p_width, p_height), rp);
				canvas.drawRect(new Rect(0, 0, m_rect.left, p_height), rp);
				canvas.drawRect(new Rect(m_rect.right, 0, p_width, p_height), rp);
				
				page.endRecording();
				return page;
			}
			
			// Renders one band of the sheet. fragmentP is in device pixels of the whole sheet.
			// Bands must come top to bottom because i_left, i_top and f_bmp carry over between
			// calls.
			@Override
			public Bitmap getBitmapFragment(Rect fragmentP) {
				
				int x_fdpi = x_dpi;
				int y_fdpi = y_dpi;
				
				boolean color = true;
				for (XOption option: options) {
					if (option.getId().equals("color")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							color = false;
						}
					}
				}
				
				Rect fragment = new Rect(fragmentP);
				
				Paint p = newPaint();
				
				if (!color) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
					p.setColorFilter(colorMatrixFilter);							
				}								
				
				Bitmap xbmp = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(xbmp);
				
				// fill white
				canvas.drawColor(Color.WHITE);

				Matrix matrix = new Matrix();
				
				// printable area
				Printer printer = PrintHand.printersManager.getCurrentPrinter();
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getContext().getImageArea();
						// Derives the dpi from the band width against the printable width in
						// points. For example, 2400 px over 576 pt gives 300. If this differs from
						// x_dpi by more than 1, y_fdpi takes the same value so the scale stays
						// uniform.
						x_fdpi = fragmentP.width() * 72 / printableArea.width();
						if (Math.abs(x_dpi - x_fdpi) > 1) { 
							y_fdpi = x_fdpi;
						}
						// From here on printableArea is in device pixels, unlike getPicture, where
						// points are scaled at each use.
						printableArea.set(printableArea.left * x_fdpi / 72, printableArea.top * y_fdpi / 72, printableArea.right * x_fdpi / 72, printableArea.bottom * y_fdpi / 72);
					} catch (Exception e) {
					    UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				
				int p_width = (pageWidth * x_fdpi) / 72;
				int p_height = (pageHeight * y_fdpi) / 72;
				
				// The image is loaded only when nothing is cached, which is the first band or the
				// first band after the previous page's last one.
				if (f_bmp == null) {

					if (isFromGallery){
					    long imId = (long)imageId.toArray()[index];
					    f_bmp = Kernel.getImageService()
					            .getImage(imId, context, initialImageSize, p_width, p_height);
					} else if (imagePath != null && !imagePath.isEmpty()) {
					    f_bmp = Kernel.getImageService()
					            .getImage(imagePath.get(index), initialImageSize, p_width, p_height);
					} else if (imageUrl == null) {
					    Uri uri = image_uris.get(index);
					    if (uriIsImageUri(uri))
					        f_bmp = Kernel.getImageService()
					                .getImage(uri, context, initialImageSize, p_width, p_height);
					    else
					        f_bmp = PrintHand.getImageLoader()
					                .getFullBitmap(uri.toString(), initialImageSize, p_width, p_height);
					} else {
					    String link = imageUrl.get(index);
					    if (linkIsImageUri(link))
					        f_bmp = Kernel.getImageService()
					                .getImage(Uri.parse(link), context, initialImageSize, p_width, p_height);
					    else
					        f_bmp = PrintHand.getImageLoader()
					                .getFullBitmap(link, initialImageSize, p_width, p_height);
					}
				}
				
				// crop offsets
				int i_x = 0;
				int i_y = 0;
				
				// final size
				int f_width = 0;
				int f_height = 0;
				
				// original image size
				int image_width = 0;
				int image_height = 0;
				
				if (f_bmp != null) {
					image_width = f_bmp.getWidth();
					image_height = f_bmp.getHeight();
				}
				
				boolean scaleInside = false;
				for (XOption option: options) {
					if (option.getId().equals(CROP_ID)) {
						if (option.getSelectedValueId() == 1) {
							scaleInside = true;
						}
					}
				}
				
				// Writes the shared static flag, so another page rendering at the same time sees
				// this page's value.
				landscape = false;
				for (XOption option: options) {
					if (option.getId().equals("orientation")) { //$NON-NLS-1$
						int orientation = option.getSelectedValueId();
						if ((pageWidth < pageHeight && orientation == 2)
								|| (pageWidth > pageHeight && orientation == 1)
								|| (image_width > image_height && orientation == 0)) {
							landscape = true;
							int x = p_width;
							p_width = p_height;
							p_height = x;
						}
					}
				}
				
				// margin rect
				int m = 0;
				Rect m_rect = new Rect();
				for (XOption option: options) {
					if (option.getId().equals("margins")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							m = x_fdpi / 4; // 0.25 inch
						} else if (option.getSelectedValueId() == 2) {
							m = x_fdpi / 3; // 0.33 inch
						} else if (option.getSelectedValueId() == 3) {
							m = x_fdpi / 2; // 0.5 inch
						}
						m_rect.set(m, m, p_width - m, p_height - m);
					}
				}
				
				// crop margins rect
				for (XOption option: options) {
					if (option.getId().equals("scale")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1 && !printableArea.isEmpty()) {
							Rect rect = new Rect();
							if (!landscape) {
								// Uses the printable area in pixels as it is, with the same
								// bottom-up flip as getPicture.
								rect.set(printableArea.left, p_height - printableArea.bottom, printableArea.right, p_height - printableArea.top);
							} else {
								rect.set(printableArea.top, printableArea.left, printableArea.bottom, printableArea.right);								
							}
							m_rect.setIntersect(rect, m_rect);
						}
					}
				}
				
				// final size
				for (XOption option: options) {
					if (option.getId().equals(SIZE_ID)) {
						int size = option.getSelectedValueId();
						if (size == 0) { // original size
							f_width = initialImageSize[0] * x_fdpi / 72;
							f_height = initialImageSize[1] * y_fdpi / 72;
							continue;
						}
						if (size == 1) { // auto
							f_width = m_rect.width();
							f_height = m_rect.height();
							continue;
						}
						f_width = (int)(sizeOptionsWH[size * 2] * x_fdpi);
						f_height = (int)(sizeOptionsWH[size * 2 + 1] * y_fdpi);
						if (image_width > image_height) {
							int z = f_height;
							f_height = f_width;
							f_width = z;
						}
					}
				}
				
				boolean centered = false;
				for (XOption option: options) {
					if (option.getId().equals(ALIGN_ID)) {
						if (option.getSelectedValueId() == 1) {
							centered = true;
						}
					}
				}

				Matrix.ScaleToFit scaleToFit;
				int left, top;
				
				if (centered) {
					scaleToFit = Matrix.ScaleToFit.CENTER;
					left = m_rect.left + (m_rect.width() - f_width) / 2;
					top = m_rect.top + (m_rect.height() - f_height) / 2;
				} else {
					scaleToFit = Matrix.ScaleToFit.START;
					left = m_rect.left;
					top = m_rect.top;
				}
				
				// the fragment is in pixels of the whole sheet (see Page): a pass over the page
				// starts at the printable area's top, or at 0
				if (fragment.top <= printableArea.top) {
					i_left = 0F;
					i_top = 0F;
				}
				
				// Image pixels treated as points and scaled to device pixels. In landscape, the
				// dpi used for each side is swapped.
				int scaled_image_width = image_width * (landscape ? y_dpi : x_dpi) / 72;
				int scaled_image_height = image_height * (landscape ? x_dpi : y_dpi) / 72;
				// No image means a blank white band, and the loop state is left as it is.
				if (f_bmp == null) {
					return xbmp;
				}

				if (scaleInside) {
					
					RectF dst = new RectF(left, top, left + f_width, top + f_height);
					
					float aspect;
					
					// The matrix maps the image into dst with its aspect ratio kept. Reading its
					// translate and scale values gives the rectangle the image really covers,
					// which can be smaller than dst.
					RectF src = new RectF(0, 0, (float)(scaled_image_width), (float)(scaled_image_height));
					matrix.setRectToRect(src, dst, scaleToFit);
					
					float[] values = new float[9];
					matrix.getValues(values);
					float dst_left = values[Matrix.MTRANS_X];
					float dst_top = values[Matrix.MTRANS_Y];
					float dst_right = dst_left + (values[Matrix.MSCALE_X] * scaled_image_width);
					float dst_bottom = dst_top + (values[Matrix.MSCALE_Y] * scaled_image_height);
					
					dst.set(dst_left, dst_top, dst_right, dst_bottom);
					
					// aspect is image pixels per device pixel along the band direction. Landscape
					// also swaps the band's axes so it matches the rotated page.
					if (landscape) {
						fragment.set(fragment.top, fragment.left, fragment.bottom, fragment.right);
						aspect = (float)image_width / dst.width();
					} else {
						aspect = (float)image_height / dst.height();
					}
					
					// A band that misses the image stays white. If it is the last band, the cached
					// bitmap is recycled and cleared so the next page loads its own.
					if (!dst.intersect(new RectF(fragment))) {
						
						if (fragmentP.bottom == printableArea.height()) {
							if (f_bmp != null) {
								f_bmp.recycle();
								f_bmp = null;
							}
						}
						return xbmp;
					}

					RectF source;
					
					// In landscape, bands advance along the image's x axis. i_left is computed
					// from the printable edge only on the first band and then continues from the
					// previous band's i_right.
					if (landscape) {
						
						if (i_left == 0F) {
							if (dst_left < p_width - printableArea.bottom) {
								i_left = (p_width - printableArea.bottom - dst_left) * aspect;
							} else {
								i_left = 0F;
							}
						}
						
						if (dst_top < printableArea.left) {
							i_top = (printableArea.left - dst_top) * aspect;
						} else {
							i_top = 0F;
						}
						
						float i_right = i_left + (dst.width() * aspect);

						float i_bottom;
						
						if (p_height - dst_bottom < p_height - printableArea.right) {
							i_bottom = image_height - (dst_bottom - printableArea.right) * aspect;
						} else {
							i_bottom = image_height;
						}
						
						source = new RectF(i_left, i_top, i_right, i_bottom);
						
						// Saves where this band ended in the image so the next band starts there.
						i_left = i_right;
						
					} else {
						
						if (dst_left < printableArea.left) {
							i_left = (printableArea.left - dst_left) * aspect;
						} else {
							i_left = 0F;
						}
						
						// In portrait, bands advance down the image. i_top is set from the
						// printable edge only when it is 0 and then continues from the previous
						// i_bottom.
						if (i_top == 0F) {
							if (dst_top < p_height - printableArea.bottom) {
								i_top = (p_height - printableArea.bottom - dst_top) * aspect;
							} else {
								i_top = 0F;
							}
						}
						
						float i_right;
						
						if (p_width - dst_right < p_width - printableArea.right) {
							i_right = image_width - (dst_right - printableArea.right) * aspect;
						} else {
							i_right = image_width;
						}
						
						float i_bottom = i_top + (dst.height() * aspect);
						
						source = new RectF(i_left, i_top, i_right, i_bottom);
						
						i_top = i_bottom;
						
					}
					
					// Moves dst from whole-sheet pixels into this band's own coordinates.
					dst.offsetTo(dst.left - fragment.left, dst.top - fragment.top);
					
					// Rotating by 90 degrees and shifting by the band height draws the swapped
					// band upright into the unrotated output bitmap.
					if (landscape) {
						canvas.rotate(90);
						canvas.translate(0, -fragment.height());						
					}
					
					// FILL maps exactly the source window to the clipped dst, since both were cut
					// to the same share of the image.
					matrix.setRectToRect(source, dst, Matrix.ScaleToFit.FILL);
					
					canvas.drawBitmap(f_bmp, matrix, p);
					
				} else {
					
					// Same cover-crop test as getPicture, using the dpi-scaled image size.
					if ( ((f_width > f_height) && ((double)f_width / (double)f_height <= (double)scaled_image_width / (double)scaled_image_height)) ||
						 ((f_width <= f_height) && ((double)f_width / (double)f_height <= (double)scaled_image_width / (double)scaled_image_height)) ) {
						i_x = (scaled_image_width * f_height / scaled_image_height - f_width) * scaled_image_height / f_height; // calculete new image width
						// The cut is worked out in device pixels and converted back to image
						// pixels. For example, 600 px at 300 dpi is 144 image pixels.
						i_x = i_x * 72 / (landscape ? y_dpi : x_dpi);
					} else {
						i_y = (scaled_image_height * f_width / scaled_image_width - f_height) * scaled_image_width / f_width; // calculate new image height
						i_y = i_y * 72 / (landscape ? x_dpi : y_dpi);
					}
					
					RectF dst = new RectF(left, top, left + f_width, top + f_height);
					
					float aspect;
					
					if (landscape) {
						fragment.set(fragment.top, fragment.left, fragment.bottom, fragment.right);
						// Image pixels per device pixel of the target, using the image side that
						// is left after the crop.
						aspect = (float)(image_width - i_x) / (float)f_width;
					} else {
						aspect = (float)(image_height - i_y) / (float)f_height;
					}
					
					if (!dst.intersect(new RectF(fragment))) {
						

						if (fragmentP.bottom == printableArea.height()) {
							if (f_bmp != null) {
								f_bmp.recycle();
								f_bmp = null;
							}
						}
						return xbmp;
					}

					RectF source;
					
					if (landscape) {
						
						if (i_left == 0F) {
							if (left < p_width - printableArea.bottom) {
								// The first band starts after half the crop, plus any part of the
								// target that lies before the printable edge, converted to image
								// pixels.
								i_left = i_x / 2 + (p_width - printableArea.bottom - left) * aspect;
							} else {
								i_left = i_x / 2;
							}
						}
						
						if (top < printableArea.left) {
							i_top = i_y / 2 + (printableArea.left - top) * aspect;
						} else {
							i_top = i_y / 2;
						}
						
						float i_right = i_left + (dst.width() * aspect);

						float i_bottom;
						
						if (p_height - top - f_height < p_height - printableArea.right) {
							// When the target reaches past the printable edge, the image is
							// trimmed at its far end by the overhang, converted with aspect.
							i_bottom = image_height - i_y / 2 - (top + f_height - printableArea.right) * aspect;
						} else {
							i_bottom = image_height - i_y / 2;
						}
						
						source = new RectF(i_left, i_top, i_right, i_bottom);
						
						i_left = i_right;
						
					} else {
						
						if (left < printableArea.left) {
							i_left = i_x / 2 + (printableArea.left - left) * aspect;
						} else {
							i_left = i_x / 2;
						}
						
						if (i_top == 0F) {
							if (top < printableArea.top) {
								i_top = i_y / 2 + (printableArea.top - top) * aspect;
							} else {
								i_top = i_y / 2;
							}
						}
						
						float i_right;
						
						// When the target reaches past the printable right edge, the overhang is
						// removed from the image's right side, after half the horizontal crop.
						if (p_width - left - f_width < p_width - printableArea.right) {
							i_right = image_width - i_x / 2 - (left + f_width - printableArea.right) * aspect;
						} else {
							i_right = image_width - i_x / 2;
						}
						
						float i_bottom = i_top + (dst.height() * aspect);
						
						source = new RectF(i_left, i_top, i_right, i_bottom);
						
						i_top = i_bottom;
						
					}
					
					dst.offsetTo(dst.left - fragment.left, dst.top - fragment.top);
					
					if (landscape) {
						canvas.rotate(90);
						canvas.translate(0, -fragment.height());						
					}
					
					matrix.setRectToRect(source, dst, Matrix.ScaleToFit.FILL);
					// The clip stops the FILL mapping from drawing outside the part of the target
					// that overlaps this band.
					canvas.clipRect(dst);
					
					canvas.drawBitmap(f_bmp, matrix, p);
					
				}
				
				// The band whose bottom equals the printable height is treated as the last one.
				// The cached bitmap is freed there, so a later render of this page loads it again.
				if (fragmentP.bottom == printableArea.height()) {
					if (f_bmp != null) {
						f_bmp.recycle();
						f_bmp = null;
					}
				}

				return xbmp;
			}
		};
	}

	/**
	 * Returns a page drawn at preview size. pageWidth and pageHeight are already in preview
	 * pixels, and the margins are scaled from paper points by the preview-to-paper ratio.
	 */
	@Override
	protected IPage createPreviewPage(final int index, final int pageWidth, final int pageHeight, final int dpi) {
		return new IPage() {
			
			private Bitmap bmp;
			private final Object lock = new Object();

			@Override
			public Picture getPicture() {
				
				// Loads the image at preview size on every call. lock keeps two concurrent
				// getPicture calls on this page from loading at the same moment.
				int previewWidth = pageWidth;
				int previewHeight = pageHeight;
				
				int[] initialImageSize = new int[2];
				synchronized (lock) {
					if (isFromGallery){
					    long imId = (long)imageId.toArray()[index];
					    bmp = Kernel.getImageService()
					            .getImage(imId, context, initialImageSize, previewWidth, previewHeight);
					} else if (imagePath != null && !imagePath.isEmpty()) {
					    bmp = Kernel.getImageService()
					            .getImage(imagePath.get(index), initialImageSize, previewWidth, previewHeight);
					} else if (imageUrl == null) {
					    Uri uri = image_uris.get(index);
					    if (uriIsImageUri(uri))
					        bmp = Kernel.getImageService()
					                .getImage(uri, context, initialImageSize, previewWidth, previewHeight);
					    else
					        bmp = PrintHand.getImageLoader()
					                .getFullBitmap(uri.toString(), initialImageSize, previewWidth, previewHeight);
					} else {
					    String link = imageUrl.get(index);
					    if (linkIsImageUri(link))
					        bmp = Kernel.getImageService()
					                .getImage(Uri.parse(link), context, initialImageSize, previewWidth, previewHeight);
					    else
					        bmp = PrintHand.getImageLoader()
					                .getFullBitmap(link, initialImageSize, previewWidth, previewHeight);
					}
				}
				
				try {
				    if ( (bmp == null) && (PrintHand.getImageLoader().sslException) )
				        getActivity().runOnUiThread(new Runnable() {
									
				            @Override
				            public void run() {
				                new ConfirmDialog(getActivity(), getActivity().getString(R.string.dialog_trust_all), R.string.button_ok, new DialogInterface.OnClickListener() {
									
				                    @Override
				                    public void onClick(DialogInterface dialog,	int which) {
				                        PrintHand.trustAll();
				                        updateFragments();
				                    }
				                }, R.string.button_cancel).show();
				            }
				        });				    
				} catch (Exception e) {
					e.printStackTrace();
					UEH.reportThrowable(e);
				}

				// paper bounds
				Printer printer = PrintHand.printersManager.getCurrentPrinter();
				// The paper size and printable area come from the current printer and fall back to
				// the defaults, with an empty area, if there is none or the lookup throws.
				int p_width = defaultPaperWidthPt;
				int p_height = defaultPaperHeigthPt;
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						p_width = printer.getContext().getPaperWidth();
						p_height = printer.getContext().getPaperHeight();
						printableArea = printer.getContext().getImageArea();
						
					} catch (Exception e) {
					    UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}

				
				// margin
				float m = 0;
				// margin rect
				RectF m_rect = new RectF();
				
				// crop offsets
				int i_x = 0;
				int i_y = 0;
				
				// final size
				int f_width = 0;
				int f_height = 0;
				
				// original image size
				int image_width = 0;
				int image_height = 0;
				
				if (bmp != null) {
					image_width = bmp.getWidth();
					image_height = bmp.getHeight();
				}
				
				boolean scaleInside = false;
				for (XOption option: options) {
					if (option.getId().equals(CROP_ID)) {
						if (option.getSelectedValueId() == 1) {
							scaleInside = true;
						}
					}
				}		
				
				// Unlike the printed page, this ignores the page's shape. Only orientation 2, or
				// orientation 0 with a wide image, swaps the preview.
				boolean landscape = false;
				for (XOption option: options) {
					if (option.getId().equals("orientation")) { //$NON-NLS-1$
						int orientation = option.getSelectedValueId();
						if (orientation == 2
								|| (image_width > image_height && orientation == 0)) {
							landscape = true;
							int x = previewWidth;
							previewWidth = previewHeight;
							previewHeight = x;
						}
					}
				}				
				
				// Chooses the paper side that now lies along the preview width. For portrait paper
				// that is the paper width unless landscape, in which case it is the height.
				int paperSide = ( (p_width < p_height) ^ (!landscape ? true : false)) ? p_height : p_width;
				// Preview pixels per paper point. A 306 px preview of a 612 pt wide sheet gives
				// 0.5.
				float ratio = previewWidth / (float)paperSide;

				// margin rect
				for (XOption option: options) {
					if (option.getId().equals("margins")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							// With a ratio of 0.5, value 1 gives a margin of 9 preview pixels,
							// value 2 gives 12 and value 3 gives 18.
							m = 72 * ratio / 4; // 0.25 inch
						} else if (option.getSelectedValueId() == 2) {
							m = 72 * ratio / 3; // 0.33 inch
						} else if (option.getSelectedValueId() == 3) {
							m = 72 * ratio / 2; // 0.5 inch
						}
						m_rect.set(m, m, previewWidth - m, previewHeight - m);
					}
				}
				
				// crop margins rect
				for (XOption option: options) {
					if (option.getId().equals("scale")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1 && !printableArea.isEmpty()) {
							RectF rect = new RectF();
							// Same portrait-or-swapped test as paperSide. When it is true, the
							// area is mapped with x and y swapped. Otherwise its vertical edges
							// are flipped from the bottom, as on the printed page.
							if ( (p_width < p_height) ^ (!landscape ? true : false)) {
								rect.set(printableArea.top * ratio, printableArea.left * ratio, printableArea.bottom * ratio, printableArea.right * ratio);
							} else {
								rect.set(printableArea.left * ratio, previewHeight - printableArea.bottom * ratio, printableArea.right * ratio, previewHeight - printableArea.top * ratio);								
							}
							m_rect.setIntersect(rect, m_rect);
						}
					}
				}
				
				// final size
				for (XOption option: options) {
					if (option.getId().equals(SIZE_ID)) {
						int size = option.getSelectedValueId();
						if (size == 0) { // original size
							f_width = (int)(initialImageSize[0] * ratio);
							f_height = (int)(initialImageSize[1] * ratio);
							continue;
						}
						if (size == 1) { // auto
							f_width = (int)m_rect.width();
							f_height = (int)m_rect.height();
							continue;
						}
						// Inches are converted to points and then to preview pixels. A
						// wider-than-tall image swaps the target, as in print.
						f_width = (int)(sizeOptionsWH[size * 2] * 72 * ratio);
						f_height = (int)(sizeOptionsWH[size * 2 + 1] * 72 * ratio);
						if (image_width > image_height) {
							int z = f_height;
							f_height = f_width;
							f_width = z;
						}
					}
				}
				
				boolean centered = false;
				for (XOption option: options) {
					if (option.getId().equals(ALIGN_ID)) {
						if (option.getSelectedValueId() == 1) {
							centered = true;
						}
					}
				}			
				
				boolean color = true;
				for (XOption option: options) {
					if (option.getId().equals("color")) { //$NON-NLS-1$
						if (option.getSelectedValueId() == 1) {
							color = false;
						}
					}
				}
				
				Picture page = new Picture();
				
				Paint p = newPaint();
				
				if (!color) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
					p.setColorFilter(colorMatrixFilter);							
				}
				
				Canvas canvas = page.beginRecording(previewWidth, previewHeight);
				
				// fill white
				canvas.drawColor(Color.WHITE);
				
				Matrix matrix = new Matrix();
				Matrix.ScaleToFit scaleToFit;
				float left, top;
				
				if (centered) {
					scaleToFit = Matrix.ScaleToFit.CENTER;
					left = m_rect.left + (m_rect.width() - f_width) / 2;
					top = m_rect.top + (m_rect.height() - f_height) / 2;
				} else {
					scaleToFit = Matrix.ScaleToFit.START;
					left = m_rect.left;
					top = m_rect.top;
				}
				
				RectF dst = new RectF(left, top, left + f_width, top + f_height);
				
				if (bmp == null) {
					// no image to draw
				} else if (scaleInside) {
					
					RectF src = new RectF(0, 0, (float)(image_width), (float)(image_height));
					matrix.setRectToRect(src, dst, scaleToFit);
					canvas.drawBitmap(bmp, matrix, p);
					
				} else {
					
					if ( ((f_width > f_height) && ((double)f_width / (double)f_height <= (double)image_width / (double)image_height)) ||
						 ((f_width <= f_height) && ((double)f_width / (double)f_height <= (double)image_width / (double)image_height)) ) {
						// Same cover crop as the printed page, but on the preview-size bitmap.
						i_x = (image_width * f_height / image_height - f_width) * image_height / f_height; // calculete new image width
					} else {
						i_y = (image_height * f_width / image_width - f_height) * image_width / f_width; // calculate new image height
					}
					
					Rect source = new Rect(i_x/2, i_y/2, image_width - i_x/2, image_height - i_y/2);
					canvas.drawBitmap(bmp, source, dst, p);
					
				}

				// fill margins with white
				Paint rp = newPaint();
				rp.setColor(Color.WHITE);
				rp.setStyle(Paint.Style.FILL);
				canvas.drawRect(new RectF(0, 0, previewWidth, m_rect.top), rp);
				canvas.drawRect(new RectF(0, m_rect.bottom, previewWidth, previewHeight), rp);
				canvas.drawRect(new RectF(0, 0, m_rect.left, previewHeight), rp);
				canvas.drawRect(new RectF(m_rect.right, 0, previewWidth, previewHeight), rp);
				
				page.endRecording();
				return page;
			}
			
			@Override
			public Bitmap getBitmapFragment(Rect fragment) {
				// The preview page only supports getPicture, so band rendering gives no bitmap.
				return null;
			}
		};
	}

}

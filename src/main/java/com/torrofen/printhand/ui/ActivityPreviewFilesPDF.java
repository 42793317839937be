package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.IPage;

import java.io.File;
import java.io.IOException;

/**
 * Preview and print of a PDF document, used when the settings choose the PDF render library over
 * the default renderer. The pages are drawn with the platform's PdfRenderer.
 */
public class ActivityPreviewFilesPDF extends ActivityPreviewFiles {

	/** The PDF render library as the libraries page and the library installer name it. */
	public static final String pdfLibName = "lib_pdfrender";
	public static final String pdfLibVersion = "1.0";
	public static final String LIBRARY_KEY = pdfLibName;

	/** Set once the library is installed; an open PDF preview reopens its document. */
	static volatile boolean libraryInstalled;

	/**
	 * Marks the library as present; if the current screen is this preview, it reopens the document
	 * on the UI thread, since open() rebuilds the views and this call may come from any thread.
	 */
	public static void onLibraryInstalled(ActivityBase activity) {
		libraryInstalled = true;
		if (activity instanceof ActivityPreviewFilesPDF) {
			((ActivityPreviewFilesPDF) activity).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ActivityPreviewFilesPDF) activity).open();
				}
			});
		}
	}

	private PdfRenderer renderer;

	/** One page drawn into width x height pixels, white around the page's own aspect. */
	private synchronized void drawPage(Canvas canvas, int pageNum, int width, int height, Rect fragment) {
		canvas.drawColor(Color.WHITE);
		// PdfRenderer keeps only one page open at a time. drawPage is synchronized and closes the
		// page in finally, so a preview and a print on other threads take turns.
		PdfRenderer.Page page = renderer.openPage(pageNum);
		try {
			// Fits the whole page inside width x height and centres it. Example: a 612x792 pt page
			// into 1200x1200 px gives min(1.96, 1.515) = 1.515, so the page is 927x1200 px with
			// 136.5 px of white on each side.
			float scale = Math.min(width / (float) page.getWidth(), height / (float) page.getHeight());
			// The bitmap holds only the fragment; the translation below moves the page so the
			// fragment's top-left corner lands at bitmap 0,0.
			Bitmap bitmap = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
			// Transparent areas of the page come out white on the sheet.
			bitmap.eraseColor(Color.WHITE);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((width - page.getWidth() * scale) / 2 - fragment.left, (height - page.getHeight() * scale) / 2 - fragment.top);
			page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
			// In getBitmapFragment the canvas is already shifted by -rect, so this lands at 0,0 of
			// the returned bitmap.
			canvas.drawBitmap(bitmap, fragment.left, fragment.top, null);
			bitmap.recycle();
		} finally {
			page.close();
		}
	}

	private IPage render(final int pageNum, final int width, final int height) {
		return new IPage() {
			@Override
			public Bitmap getBitmapFragment(Rect rect) {
				Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(-rect.left, -rect.top);
				drawPage(canvas, pageNum, width, height, rect);
				return bitmap;
			}

			@Override
			public Picture getPicture() {
				Picture picture = new Picture();
				drawPage(picture.beginRecording(width, height), pageNum, width, height, new Rect(0, 0, width, height));
				picture.endRecording();
				return picture;
			}
		};
	}

	@Override
	protected void open() {
		try {
			if (renderer != null) {
				renderer.close();
			}
			// A reopen after the library install replaces the renderer, so the old one is closed
			// first.
			renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException | SecurityException e) {
			showErrorResource(R.string.error_file_open);
			return;
		}
		source = new PageSource() {
			@Override
			public IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
				// Paper is in points (1/72 inch). Example: 612 pt at 300 dpi is 612 * 300 / 72 =
				// 2550 px.
				return render(pageNum, paperWidth * hRes / 72, paperHeight * vRes / 72);
			}

			@Override
			public IPage previewPage(int pageNum, int width, int height, int quality) {
				return render(pageNum, width, height);
			}
		};
		showDocument(renderer.getPageCount());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (renderer != null) {
			renderer.close();
			renderer = null;
		}
	}
}

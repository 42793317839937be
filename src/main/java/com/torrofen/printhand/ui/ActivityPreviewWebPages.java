package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.Printer;

import app.crash.CrashReporter;

/**
 * Preview and print of a web page captured as one tall picture (setPicture before the start).
 * The picture is cut into pages of the paper's aspect, each the picture's full width, drawn on the
 * sheet's printable area.
 */
public class ActivityPreviewWebPages extends ActivityPreviewRendered {

	/**
	 * Static and set before the activity starts; a null or zero-width picture means no pages.
	 */
	private static Picture picture;

	public static void setPicture(Picture captured) {
		picture = captured;
	}

	/** Height in picture pixels of one page slice. */
	private static int sliceHeight() {
		// One slice has the paper's aspect at the picture's width. Example: 980 px wide on 612x792
		// pt paper gives 980 * 1.294 = 1268 px per page. It is never below 1, so it is safe to
		// divide by.
		return Math.max(1, (int) (picture.getWidth() * (defaultPaperHeight / (float) defaultPaperWidth)));
	}

	static int getPageCount() {
		if (picture == null || picture.getWidth() == 0) {
			return 0;
		}
		int slice = sliceHeight();
		// Rounds up, so a 3000 px picture with 1268 px slices gives 3 pages, the last one partly
		// empty.
		return (picture.getHeight() + slice - 1) / slice;
	}

	/** Draws the slice on the printable area of a sheet of width x height pixels, so no line falls in its margins. */
	private static void drawSlice(Canvas canvas, int pageNum, int width, int height) {
		canvas.drawColor(Color.WHITE);
		RectF area = new RectF(0, 0, width, height);
		Printer printer = PrintHand.printerManager.getCurrentPrinter();
		if (printer != null) {
			try {
				// The driver's image area is in paper units and is scaled to this sheet's pixels.
				// On any failure the whole sheet is used and the error is reported.
				Rect points = printer.getDriverConfig().getImageArea();
				float x = width / (float) printer.getDriverConfig().getPaperWidth();
				float y = height / (float) printer.getDriverConfig().getPaperHeight();
				area.set(points.left * x, points.top * y, points.right * x, points.bottom * y);
			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		}
		int slice = sliceHeight();
		// Fits the slice into the printable area and keeps its aspect.
		float scale = Math.min(area.width() / picture.getWidth(), area.height() / slice);
		canvas.save();
		canvas.translate(area.left, area.top);
		// The clip stops the next slice from showing below this one when the area is taller than
		// the scaled slice.
		canvas.clipRect(0, 0, picture.getWidth() * scale, slice * scale);
		canvas.scale(scale, scale);
		// Applied after scaling, so the shift is in picture pixels: page n starts n slices down.
		canvas.translate(0, -pageNum * slice);
		picture.draw(canvas);
		canvas.restore();
	}

	private static IPage render(final int pageNum, final int width, final int height) {
		return new IPage() {
			@Override
			public Bitmap getBitmapFragment(Rect rect) {
				Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(-rect.left, -rect.top);
				drawSlice(canvas, pageNum, width, height);
				return bitmap;
			}

			@Override
			public Picture getPicture() {
				Picture page = new Picture();
				drawSlice(page.beginRecording(width, height), pageNum, width, height);
				page.endRecording();
				return page;
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		source = new PageSource() {
			@Override
			public IPage page(int pageNum, int paperWidth, int paperHeight, int hRes, int vRes) {
				return render(pageNum, paperWidth * hRes / 72, paperHeight * vRes / 72);
			}

			@Override
			public IPage previewPage(int pageNum, int width, int height, int quality) {
				return render(pageNum, width, height);
			}
		};
		int pages = getPageCount();
		String path = getIntent().getStringExtra("path");
		showPages(pages, "", path != null ? path : "", getString(R.string.label_n_pages, pages));
	}
}

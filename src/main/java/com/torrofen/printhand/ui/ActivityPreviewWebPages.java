package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printservice.IPage;

/**
 * Preview and print of a web page captured as one tall picture (setPicture before the start).
 * The picture is cut into pages of the paper's aspect, each the picture's full width.
 */
public class ActivityPreviewWebPages extends ActivityPreviewRendered {

	private static Picture picture;

	public static void setPicture(Picture captured) {
		picture = captured;
	}

	/** Height in picture pixels of one page slice. */
	private static int sliceHeight() {
		return Math.max(1, (int) (picture.getWidth() * (defaultPaperHeight / (float) defaultPaperWidth)));
	}

	static int getPageCount() {
		if (picture == null || picture.getWidth() == 0) {
			return 0;
		}
		int slice = sliceHeight();
		return (picture.getHeight() + slice - 1) / slice;
	}

	private static void drawSlice(Canvas canvas, int pageNum, int width, int height) {
		canvas.drawColor(Color.WHITE);
		int slice = sliceHeight();
		float scale = Math.min(width / (float) picture.getWidth(), height / (float) slice);
		canvas.save();
		canvas.clipRect(0, 0, picture.getWidth() * scale, slice * scale);
		canvas.scale(scale, scale);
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

/*
 * Routes each PDF call by API level to one of two native renderers: PDFrender5 from API 21,
 * PDFrender below. Both keep one open document between openDocument and destroyDocument. Page
 * sizes are converted from 1/72-inch points to hundredths of an inch.
 */
package com.torrofen.printhand.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.torrofen.printershare.PDFrender;
import com.torrofen.printershare.PDFrender5;

import java.lang.reflect.Field;

public class PdfRenderHelper {

	public static int openDocument(String title, String path, String password, String fontsDir) {
		if (isApi21OrLater()) {
			return PDFrender5.create(title, path);
		} else {
			return PDFrender.create(title, path, password, fontsDir);
		}
	}
	
	public static int getPageCount() {
		if (isApi21OrLater()) {
			return PDFrender5.getPageCount();
		} else {
			return PDFrender.getPageCount();
		}
	}

	private static boolean isApi21OrLater() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * Letter size, 612 by 792 points, becomes 850 by 1100. The older renderer is passed i + 2 and
	 * returns crop size at indices 2 and 3 and rotation at index 4. A rotation of 90 or 270 swaps
	 * width and height.
	 */
	public static PageSize getPageSize(int i) {
		double[] mediabox = new double[2];
		if (isApi21OrLater()) {
			PDFrender5.getPageSize(i, mediabox);
			mediabox[0] = mediabox[0] * 100 / 72.0;
			mediabox[1] = mediabox[1] * 100 / 72.0;
		} else {
			mediabox = PDFrender.getPageSize(i + 2);
			int width = (int) (mediabox[0] * 100 / 72.0);
			int height = (int) (mediabox[1] * 100 / 72.0);
			// if cropbox is less
			if (mediabox[2] > 0 && mediabox[2] < mediabox[0]) width = (int) (mediabox[2] * 100 / 72.0);
			if (mediabox[3] > 0 && mediabox[3] < mediabox[1]) height = (int) (mediabox[3] * 100 / 72.0);
			if (mediabox[4] == 90 || mediabox[4] == 270) {
				int temp = width;
				width = height;
				height = temp;
			}
			mediabox[0] = width;
			mediabox[1] = height;
		}
		return new PageSize((int) mediabox[0], (int) mediabox[1]);
	}

	/**
	 * From API 21 the canvas's backing bitmap is read by reflection and rendered into directly,
	 * and nothing is drawn when there is no bitmap. Drawing covers the clip bounds mapped to
	 * device pixels, or the whole bitmap. It uses the canvas matrix prescaled by 100/72 and
	 * reordered into a six-value affine form. Older versions pass page i + 1 with the native
	 * canvas handle. Any failure is rethrown as a RuntimeException naming the page.
	 */
	public static void drawPage(int i, Canvas canvas) {
		try {
			if (isApi21OrLater()) {
				Field f = Canvas.class.getDeclaredField("mBitmap");
				f.setAccessible(true);
				Bitmap bitmap = (Bitmap) f.get(canvas);
				if (bitmap != null) {
					Matrix matrix = canvas.getMatrix();
					int[] rect = new int[4];
					if (canvas.getClipBounds(new Rect())) {
						RectF clipBounds = new RectF(canvas.getClipBounds());
						matrix.mapRect(clipBounds);
						rect[0] = (int) clipBounds.left;
						rect[1] = (int) clipBounds.top;
						rect[2] = (int) clipBounds.right;
						rect[3] = (int) clipBounds.bottom;
					} else {
						rect[2] = bitmap.getWidth();
						rect[3] = bitmap.getHeight();
					}
					matrix.preScale(100 / 72f, 100 / 72f);
					float[] matrixValues = new float[9];
					matrix.getValues(matrixValues);
					float[] matrixResult = {
							matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y], matrixValues[Matrix.MSKEW_X],
							matrixValues[Matrix.MSCALE_Y], matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]
					};
					PDFrender5.drawPage(i, rect, matrixResult, 1, bitmap);
				}
			} else {
				Field f = Canvas.class.getDeclaredField("mNativeCanvas");
				f.setAccessible(true);
				PDFrender.drawPage(i + 1, f.getInt(canvas));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to render page " + i, e);
		}
	}

	public static void destroyDocument() {
		if (isApi21OrLater()) {
			PDFrender5.destroy();
		} else {
			PDFrender.destroy();
		}
	}
}

package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the rendered preview of one page over the whole view; until a preview arrives, or after
 * reset, it shows a blank sheet.
 */
public class PageSurfaceView extends View {

	private Bitmap previewBitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect bounds = new Rect();

	public PageSurfaceView(Context context) {
		super(context);
	}

	public PageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPreviewBitmap(Bitmap bitmap) {
		previewBitmap = bitmap;
		invalidate();
	}

	/**
	 * Drops the bitmap without a redraw; the blank sheet appears at the next draw.
	 */
	public void reset() {
		previewBitmap = null;
	}

	public void clearBitmap() {
		reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		// A recycled bitmap can no longer be drawn, so it is skipped and the white sheet stays.
		if (previewBitmap != null && !previewBitmap.isRecycled()) {
			bounds.set(0, 0, getWidth(), getHeight());
			// The null source rect scales the whole bitmap to the view, without keeping its aspect
			// ratio.
			canvas.drawBitmap(previewBitmap, null, bounds, paint);
		}
	}
}

package com.torrofen.printhand;

import android.graphics.Paint;

/**
 * The paint for drawing pages: smooth scaling of bitmaps and anti-aliased shapes.
 */
public class DrawPaint extends Paint {

	public DrawPaint() {
		// Dithering is set too, which lowers banding when colours are reduced.
		super(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}
}

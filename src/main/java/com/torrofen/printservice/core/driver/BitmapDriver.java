/*
 * Works out, from the printer parameters' paper size and printable area (given in 1/72-inch
 * units), the pixel margins, printable size and bitmap buffers for rendering a page at a requested
 * resolution. One method needs a full printable-area bitmap and lowers both resolutions until it
 * can be allocated, then finds the tallest strip bitmap that still fits. The other keeps the
 * resolution fixed and halves a strip height from 1024 under a 16 MiB cap. Both return the strip
 * height, margins and printable size in pixels together with the bitmaps, packed into a Pair.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.PrinterStorage;

public class BitmapDriver extends PrinterDriver {

	protected BitmapDriver(String code, String description, Transport transport, Context context) {
		super(code, description, transport, context);
	}
	
	/**
	 * Returns {buffer_height, left, right, top, bottom, imageWidth, imageHeight} and {full image,
	 * strip}; if the resolutions fall below 75 before allocation succeeds, the bitmaps can come
	 * back null.
	 */
	protected Pair<int[], Bitmap[]> createImageBuffers(int hres, int vres) {
		
		int buffer_height = 512;
		Bitmap image = null;
		Bitmap imageForTest = null;
		
		// resolutions lowered step by step until the buffers fit in memory
		int k_hor = hres;
		int k_vert = vres;
		
		int left = 0, right = 0;
		int top = 0, bottom = 0;
		int paperWidth = 0;
		int paperHeight = 0;
		int imageWidth = 0;
		int imageHeight = 0;

		// Each pass recomputes all pixel sizes at the current resolutions, so the returned numbers
		// match whatever resolution finally succeeded.
		while (k_hor >= 75 && k_vert >= 75) {
			PrinterStorage.collectGarbage();
			
			try {
				// Points convert to pixels as points * dpi / 72 with integer truncation, e.g. a
				// 9-point margin at 300 dpi gives 2700 / 72 = 37 pixels.
				left = getParameters().getImageArea().left * k_hor / 72;
				right = (getParameters().getPaperWidth() - getParameters().getImageArea().right) * k_hor / 72;
				top = getParameters().getImageArea().top * k_vert / 72;
				bottom = (getParameters().getPaperHeight() - getParameters().getImageArea().bottom) * k_vert / 72;
				paperWidth = getParameters().getPaperWidth() * k_hor / 72;
				paperHeight = getParameters().getPaperHeight() * k_vert / 72;
				imageWidth = paperWidth - left - right;
				imageHeight = paperHeight - top - bottom;
				
				imageForTest = Bitmap.createBitmap(imageWidth, 4, Bitmap.Config.ARGB_8888);
				image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				
				if (imageForTest != null) {
					imageForTest.recycle();
					imageForTest = null;
				}
				
				// Strip heights tried are 512, 256, down to 8; if none fits the loop exits with
				// buffer_height at 4 and no strip bitmap.
				for (buffer_height = 512; buffer_height > 4; buffer_height /= 2) {
					try {
						imageForTest = Bitmap.createBitmap(imageWidth, buffer_height, Bitmap.Config.ARGB_8888);
						
						break;
					} catch (OutOfMemoryError e) {
						if (imageForTest != null) {
							imageForTest.recycle();
							imageForTest = null;
						}
					}
				}
				
				break;
			} catch (OutOfMemoryError e) {
				if (imageForTest != null) {
					imageForTest.recycle();
					imageForTest = null;
				}
				
				// Steps are a tenth of the smaller resolution, at least 5 and rounded up to a
				// multiple of 5: 300 drops by 30, 270 by 30 (27 rounds up), and 75 by 10 (7 rounds
				// up), which ends the loop.
				int decrement = Math.min(k_hor / 10, k_vert / 10);
				decrement = Math.max(decrement, 5);
				
				if (decrement % 5 != 0) {
					decrement = (decrement / 5) * 5 + 5;
				}
				
				k_hor -= decrement;
				k_vert -= decrement;
			}
		}
		
		return Pair.create(new int[] {buffer_height, left, right, top, bottom, imageWidth, imageHeight}, new Bitmap[] {image, imageForTest});
	}
	
	/**
	 * Returns {buffer_height, left, right, top, bottom, imageWidth, imageHeight} and the strip
	 * bitmap, whose height is the returned buffer_height.
	 */
	protected Pair<int[], Bitmap> createBitmapBuffer(int hres, int vres) {
		
		int buffer_height = 0;
		Bitmap image = null;
		
		int left = 0, right = 0;
		int top = 0, bottom = 0;
		int paperWidth = 0;
		int paperHeight = 0;
		int imageWidth = 0;
		int imageHeight = 0;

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
				
				// ARGB_8888 uses 4 bytes per pixel, so a 5000-pixel-wide strip needs 20,480,000
				// bytes at 1024 rows, over the cap, and 10,240,000 at 512 rows, which is tried.
				int requiredMemory = imageWidth * 4 * buffer_height;
				
				if (requiredMemory < 16777216) {
					image = Bitmap.createBitmap(imageWidth, buffer_height, Bitmap.Config.ARGB_8888);
					if (image == null)
						continue;
					// A 1024x256 bitmap is made and released right away only to confirm there is
					// headroom beyond the strip itself.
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

		return Pair.create(new int[] {buffer_height, left, right, top, bottom, imageWidth, imageHeight}, image);
	}
}

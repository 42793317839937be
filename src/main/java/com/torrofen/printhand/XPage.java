/*
 * Wraps a recorded Picture as a printable page for the print service; it serves only the whole
 * picture, and getBitmapFragment returns null for any bounds.
 */
package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;

public class XPage implements IPage {

	private Picture picture;
	
	public XPage(Picture picture) {
		this.picture = picture;
	}
	
	@Override
	public Picture getPicture() {
		return picture;
	}

	@Override
	public Bitmap getBitmapFragment(Rect bounds) {
		return null;
	}

}

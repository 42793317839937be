/*
 * A printable page, available either as a bitmap of a chosen region or as a recorded Picture.
 */
package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

public interface IPage {

	Bitmap getBitmapFragment(Rect bitmapRect);

	Picture getPicture();

}

/*
 * Receives scan progress, the finished file with an error code, and preview bitmaps.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

public interface IScanCallback {
	public void finishScan(String filePath, int error);
	public void scanProgress(int progress);
	public void finishPreview(Bitmap bitmap);
}

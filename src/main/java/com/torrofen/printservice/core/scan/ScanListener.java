/*
 * Callbacks for scan results: progress, a Bitmap image, or a file path with an int total.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

public interface ScanListener {
	void onProgress(int progress);
	void onImage(Bitmap image);
	void onFile(String path, int total);
}

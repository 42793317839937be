/*
 * Gives file locations for cached full-size and thumbnail previews in two subfolders of the app
 * cache directory, created when an instance is built; each file name is the decimal hash code of
 * the source name.
 */
package com.torrofen.printhand.util;

import android.content.Context;

import app.common.StorageUtils;

import com.torrofen.printhand.PrintHand;

import java.io.File;

public class PreviewCache {
	
	private File cacheDir = StorageUtils.getCacheDir(PrintHand.getContext(), true);
	private File fullDir = new File(cacheDir.getAbsolutePath() + "/full");
	private File thumbnailDir; 
	
	public PreviewCache(Context context) {
		if (!fullDir.exists()) {
			fullDir.mkdirs();
		}
		thumbnailDir = new File(cacheDir.getAbsolutePath() + "/thumbnail");
		if (!thumbnailDir.exists()) {
			thumbnailDir.mkdirs();
		}
	}
	
	// Cached files are named after the hash code of the source name
	public File fullFile(String fileName) {
		// For example, "a" has hash code 97, so it maps to full/97.
		fileName = String.valueOf(fileName.hashCode());
		return new File(fullDir, fileName);
	}
	
	public File thumbnailFile(String fileName) {
		fileName = String.valueOf(fileName.hashCode());
		return new File(thumbnailDir, fileName);
	}

}

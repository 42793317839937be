package com.torrofen.printhandutils;

import android.content.Context;

import java.io.File;

/**
 * A folder for a print job's temporary files: the external cache or the internal one, emptied
 * first when asked.
 */
public class StorageUtils {

	/**
	 * Only the folder's contents are removed when clear is set; the folder itself stays.
	 */
	public static File getTempFolder(Context context, boolean clear, boolean external) {
		if (external) {
			return app.common.StorageUtils.getCacheDir(context, clear);
		}
		File dir = context.getCacheDir();
		// The result of mkdirs is not checked; listFiles returns null if the folder is still
		// missing.
		dir.mkdirs();
		if (clear) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		return dir;
	}

	private static void delete(File file) {
		// Children go first, because File.delete fails on a folder that is not empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}

package com.torrofen.printhandutils;

import android.content.Context;

import java.io.File;

/**
 * The folders the drivers read programs from and write job files to.
 */
public class FileHelper {

	/** The programs of a driver library pack. */
	public static File getFolder(Context context, String pack) {
		// The same folder as DriverPaths.getBinaryDir and PrinterPaths.getExecutableDir.
		return DriverPaths.getBinaryDir(context, pack);
	}

	public static File getTempDir(Context context, boolean clear, boolean external) {
		// The argument order is clear, then external, as in StorageUtils.getTempFolder.
		return StorageUtils.getTempFolder(context, clear, external);
	}
}

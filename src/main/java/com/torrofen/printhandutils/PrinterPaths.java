package com.torrofen.printhandutils;

import android.content.Context;

import java.io.File;

/**
 * The folders of a driver library pack, as the SpliX driver names them.
 */
public class PrinterPaths {

	/**
	 * Both folders are DriverPaths's, so every driver sees the same layout.
	 */
	public static File getExecutableDir(Context context, String pack) {
		return DriverPaths.getBinaryDir(context, pack);
	}

	public static File getDataDir(Context context, String pack) {
		return DriverPaths.getDataDir(context, pack);
	}
}

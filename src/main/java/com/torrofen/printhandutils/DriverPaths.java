package com.torrofen.printhandutils;

import android.content.Context;

import com.torrofen.printservice.secure.FileUtils;

import java.io.File;

/**
 * Where an installed driver library pack lives: its programs in the app's internal files (they
 * must be executable), its data (PPDs, tables) in the app's files on external storage when there is
 * some.
 */
public class DriverPaths {

	/**
	 * Programs go to internal storage because they must be executable there.
	 */
	public static File getBinaryDir(Context context, String pack) {
		return FileUtils.getFilesDirInt(context, pack);
	}

	/**
	 * Data may lie on other storage than the same pack's programs.
	 */
	public static File getDataDir(Context context, String pack) {
		return FileUtils.getFilesDirExt(context, pack);
	}
}

/*
 * Decides whether the extra font pack on external storage is present and current, and lists the
 * font file paths that a renderer can use. The installed version is tracked in two places: a
 * `.ver` file inside the fonts directory and the `lib_extra_fonts` default shared preference.
 * `getFontPaths` works whether or not the extra directory exists.
 */
package app.fonts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

public class FontInstaller {
	public static boolean installExtraFonts(Context context) throws FileNotFoundException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When the user has chosen not to be asked again, the fonts are reported as installed
		// without checking the disk.
		if (prefs.getBoolean("install_fonts_dont_show", false)) return true;

		String extraFontsVersion = "1.0.1";
		// If the version recorded in preferences matches, the fonts are treated as installed
		// without touching storage.
		if (extraFontsVersion.equals(prefs.getString("lib_extra_fonts", ""))) return true;
		
		File extraFontsDir = StorageUtils.getExternalFilesSubdir(context, "lib_extra_fonts");
		// A missing or empty directory means the fonts still need installing.
		if (!extraFontsDir.exists() || extraFontsDir.listFiles().length == 0) {
			return false;
		}
		else {
			File versionFile = new File(extraFontsDir, ".ver");
			String availableVersion;
			if (versionFile.exists()) {
				Scanner s = new Scanner(versionFile);
				// Reads only the first whitespace-delimited token, and throws if the file is
				// empty.
				availableVersion = s.next();
				s.close();
			} else {
				// With no `.ver` file, the fonts already present are assumed to be the current
				// version, and that version is written out.
				PrintWriter out = new PrintWriter(versionFile);
				out.print(extraFontsVersion);
				out.flush();
				out.close();
				availableVersion = extraFontsVersion;
			}
			
			if (!availableVersion.equals(extraFontsVersion)) {
				return false;
			} else {
				// Recording the version lets later calls return early at the preference check.
				prefs.edit().putString("lib_extra_fonts", availableVersion).apply();
				return true;
			}
		}
	}
	
	/**
	 * Concatenates the `lib_k2render` files and any `lib_extra_fonts` files, then moves
	 * `DroidSansFull.ttf` to index 0. For example, [a, DroidSansFull, b] plus [x] gives
	 * [DroidSansFull, a, b, x] after swapping indexes 0 and 1.
	 */
	public static String[] getFontPaths(Context context) {
		File k2renderDir = StorageUtils.getExternalFilesSubdir(context, "lib_k2render");
		File extraFontsDir = StorageUtils.getExternalFilesSubdir(context, "lib_extra_fonts");

		File[] k2renderFonts = k2renderDir.listFiles();
		File[] extraFonts = extraFontsDir.exists() ? extraFontsDir.listFiles() : null;
		int totalLen = k2renderFonts.length + (extraFonts != null ? extraFonts.length : 0);

		int defaultIndex = 0;
		String[] fontPaths = new String[totalLen];
		for (int i = 0; i < fontPaths.length; ++i) {
			if (i < k2renderFonts.length) {
				// Only the core directory is searched for the default font; if several files
				// matched, the last one would win.
				if ("DroidSansFull.ttf".equals(k2renderFonts[i].getName())) {
					defaultIndex = i;
				}
				fontPaths[i] = k2renderFonts[i].getAbsolutePath();
			} else {
				// Extra fonts are indexed from the end of the core list; with 3 core fonts,
				// `fontPaths[3]` comes from `extraFonts[0]`.
				fontPaths[i] = extraFonts[i - k2renderFonts.length].getAbsolutePath();
			}
		}
		// put default font in the 1st position
		if (defaultIndex != 0) {
			String tmp = fontPaths[0];
			fontPaths[0] = fontPaths[defaultIndex];
			fontPaths[defaultIndex] = tmp;
		}
		return fontPaths;
	}
}

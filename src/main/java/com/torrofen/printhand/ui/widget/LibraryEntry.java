/*
 * Describes one library row. On construction it checks whether the library's zip is bundled in the
 * app assets and stores the answer in available.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;

import com.torrofen.printhand.PrintHand;

import java.io.IOException;
import java.io.InputStream;

public class LibraryEntry {
	
	private double sizeMb;
	private boolean sizeInMb;
	private String key;
	private String name;
	private boolean archSpecific;
	private boolean available;

	public LibraryEntry(String key, String name, double sizeMb, boolean sizeInMb, boolean archSpecific, Context context) {
		this.key = key;
		this.name = name;
		this.sizeMb = sizeMb;
		this.sizeInMb = sizeInMb;
		this.archSpecific = archSpecific;
		available = true;
		// Strip SANE prefix
		boolean sane = (key.substring(0, 5).equals("SANE|") ? true : false);
		if (sane) {
			// Only the local copy loses the SANE prefix; the stored field keeps it, so getKey
			// returns the full key.
			key = key.substring(key.indexOf("|", 5) + 1);
		}
		String[] keys = key.split("\\|");
		// The asset name is built as: first part, underscore, second part with dots and dashes
		// turned into underscores, an optional architecture suffix, then .zip. For example,
		// "lib_a|1.0-2" without the arch suffix gives "lib_a_1_0_2.zip". The key needs at least
		// two parts.
		String fileName = keys[0] + "_" + keys[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (archSpecific ? "_" + PrintHand.getArchSuffix(context, keys[0].startsWith("lib_"), keys[0].startsWith("drv_")) : "") + ".zip";
		AssetManager am = context.getApplicationContext().getAssets();
		InputStream is = null;
		try {
			is = am.open(fileName);
			is.close();
		} catch (IOException e) {
			available = false;
		}
	}
	
	public String getKey() {
		return key;
	}
	
	public String getName() {
		return name;
	}
	
	public double getSize() {
		return sizeMb;
	}
	
	public boolean isArchSpecific() {
		return archSpecific;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public boolean isSizeInMb() {
		return sizeInMb;
	}
	
}

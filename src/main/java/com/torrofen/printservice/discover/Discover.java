/*
 * Base for discovery threads that holds their shared settings and normalises printer model names.
 * Each instance carries a context, timeout, display name and a set of requested ids, and its run
 * only records start_time_ms. getFullModelName strips parentheses from both parts, joins them with
 * a space, and passes the result to clearPrinterModelName. That method swaps long manufacturer
 * names for short ones and removes a repeated first word.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import java.util.Set;

public abstract class Discover extends Thread {
	
	public final static String NAME = "name";
	public final static String ERROR = "error";
	
	// long manufacturer names replaced by short ones in model names
	private final static String [] mfg_map = {
		// long_name, short_name
		"Hewlett Packard", "HP",
		"Hewlett-Packard", "HP",
		"Lexmark International", "Lexmark",
		"OKI DATA CORP", "OKI",
		"Xerox Corporation", "XEROX",
		"FUJI XEROX", "XEROX",
		"TOSHIBA TEC", "TOSHIBA",
		"Samsung Electronics Co., Ltd.", "Samsung",
		"SAMSUNG ELECTRONICS CO., LTD", "Samsung",
		"Samsun\0xfffd", "Samsung",
		"Eastman Kodak Company", "KODAK",
		"Canon Inc", "Canon",
		"Canon Inc.", "Canon",
		"Canon,Inc.", "Canon",
		"Canon .", "Canon",
		"Zebra Technologies", "Zebra",
		"Prolific Technology Inc.", "Prolific",
		"SEIKO EPSON", "EPSON",
		"KONICA MINOLTA BUSINESS TECHNOLOGIES,INC.", "KONICA MINOLTA",
		"KONICAMINOLTA", "KONICA MINOLTA"
	};

	/**
	 * volatile so that a set replaced by another thread is seen by the running discovery.
	 */
	protected volatile Set<String> rq_pid;
	protected int timeout;
	protected long start_time_ms;
	protected Context context;
	protected String name;
	
	public Discover(Context context, int timeout, String name, Set<String> rq_pid) {
		this.context = context;
		this.timeout = timeout;
		this.rq_pid = rq_pid;
		this.name = name;
	}
	
	public String getDiscoverName() {
		return name;
	}
	
	@Override
	public void run() {
		start_time_ms = System.currentTimeMillis();
	}
	
	/**
	 * E.g. a null manufacturer and model "(Model X)" give "Model X", and both null give an empty
	 * string.
	 */
	protected String getFullModelName(String mfg, String mdl) {
		if (mfg != null && mfg.startsWith("(") && mfg.endsWith(")")) {
			mfg = mfg.substring(1, mfg.length() - 1).trim();
		}
		if (mdl != null && mdl.startsWith("(") && mdl.endsWith(")")) {
			mdl = mdl.substring(1, mdl.length() - 1).trim();
		}
		String md = mfg;
		if (mdl != null) {
			if (md != null) {
				md += " " + mdl;
			} else {
				md = mdl;
			}
		}
		return clearPrinterModelName(md);
	}
	
	protected String clearPrinterModelName(String name) {
		if (name == null) {
			return "";
		}
		if (name.startsWith("(") && name.endsWith(")")) {
			name = name.substring(1, name.length() - 1).trim();
		}
		String md = name.toLowerCase();
		// Each long name is replaced repeatedly until it no longer occurs, and the text after it
		// is trimmed so the inserted space is the only separator.
		for (int i = 0; i < mfg_map.length; i += 2) {
			String mfg = mfg_map[i].toLowerCase();
			while (true) {
				int z = md.indexOf(mfg);
				if (z < 0) {
					break;
				}
				name = name.substring(0, z) + mfg_map[i + 1] + " " +  name.substring(z + mfg.length()).trim();
				md = name.toLowerCase();
			}
		}
		// drop a repeated leading word
		while (true) {
			// E.g. "Acme acme 100" becomes "Acme 100", but "Acme Acmex" stays because the first
			// word must be followed by a space where it repeats.
			int z = name.indexOf(" ");
			if (z > 0) {
				String ss = name.toLowerCase().indexOf(name.substring(0, z + 1).toLowerCase(), z + 1) == z + 1 ? name.substring(z + 1) : null; 
				if (ss != null) {
					name = ss;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return name;
	}
}

/*
 * Base thread for printer discovery. It holds the context, timeout, discovery name and
 * requested-id set for subclasses, and turns manufacturer and model text into one display model.
 */
package com.torrofen.printservice.core;

import android.content.Context;

import java.util.Set;

public abstract class Discover extends Thread {

	public static final String NAME = "name";
	public static final String ERROR = "error";
	
	
	/**
	 * Pairs of spelling and short name, matched case-insensitively in order. "Canon Inc. Pixma"
	 * first meets "Canon Inc" and becomes "Canon . Pixma", then the later "Canon ." pair makes it
	 * "Canon Pixma".
	 */
	protected static final String[] mfg_map = {
		"Hewlett Packard",							"HP",
		"Hewlett-Packard",							"HP",
		"Lexmark International",					"Lexmark",
		"OKI DATA CORP",							"OKI",
		"Xerox Corporation",						"XEROX",
		"FUJI XEROX",								"XEROX",
		"TOSHIBA TEC",								"TOSHIBA",
		"Samsung Electronics Co., Ltd.",			"Samsung",
		"Eastman Kodak Company",					"KODAK",
		"Canon Inc",								"Canon",
		"Canon Inc.",								"Canon",
		"Canon,Inc.",								"Canon",
		"Canon .",									"Canon",
		"Zebra Technologies",						"Zebra",
		"Prolific Technology Inc.",					"Prolific",
		"SEIKO EPSON",								"EPSON",
		"KONICA MINOLTA BUSINESS TECHNOLOGIES,INC.","KONICA MINOLTA",
		"KONICAMINOLTA",							"KONICA MINOLTA",
	};
	

	protected Context context;
	protected int timeout;
	protected volatile Set<String> rq_pid;	
	protected String name;
	
	
	public Discover(Context context, int timeout, String name, Set<String> rq_pid) {
		super();
		this.context = context;
		this.timeout = timeout;
		this.rq_pid = rq_pid;
		this.name = name;
	}
	
	public String getDiscoverName() {
		return name;
	}
	
	protected String getFullModelName(String mfg, String mdl) {
		if(mfg != null && mfg.startsWith("(") && mfg.endsWith(")")) {
			mfg = mfg.substring(1, mfg.length()-1).trim();
		}
		if(mdl != null && mdl.startsWith("(") && mdl.endsWith(")")) {
			mdl = mdl.substring(1, mdl.length()-1).trim();
		}
		
		// Null parts are skipped: (null, "X") gives "X", and two nulls give null, which
		// clearPrinterModelName turns into "".
		String model = mfg;
		if(mdl != null) {
			if(model != null) {
				model+= " " + mdl;
			} else {
				model = mdl;
			}
		}
		return clearPrinterModelName(model);
	}
	
	protected String clearPrinterModelName(String model) {
		if(model == null) return "";
		
		if(model.startsWith("(") && model.endsWith(")")) {
			model = model.substring(1, model.length()-1).trim();
		}
		
		String md = model.toLowerCase();
		
		// find & replace ...
		for(int i=0; i<mfg_map.length; i+= 2) {
			String mfg = mfg_map[i].toLowerCase();
			int z;
			// Repeats until no match is left, joining the short name and the trimmed rest with one
			// space, so "Hewlett-Packard LaserJet" becomes "HP LaserJet".
			while((z = md.indexOf(mfg)) >= 0) {
				model = model.substring(0, z) + mfg_map[i+1] + " " + model.substring(z+mfg.length()).trim();
				md = model.toLowerCase();
			}
		}
		
		// delete duplicates ...
		int z;
		while((z = model.indexOf(" ")) > 0) {
			// Drops the first word only when the very next word equals it, ignoring case. "HP HP
			// LaserJet" becomes "HP LaserJet", then the check fails and the loop stops.
			if(model.toLowerCase().indexOf(model.substring(0, z+1).toLowerCase(), z+1) == z + 1) {
				model = model.substring(z+1);
			} else {
				break;
			}
		}
		
		return model;
	}
	
	@Override
	abstract public void run();
	
}

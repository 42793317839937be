package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;

/**
 * Print preferences the file screens read.
 */
public class PrintPrefs {

	/**
	 * PDFs open in the PDF preview built on the PDF render library (the "pdf_render_lib"
	 * preference, on unless switched off) rather than in the document renderer.
	 */
	public static boolean usesCustomRenderLib() {
		return PrintHand.getPreferences().getBoolean("pdf_render_lib", true);
	}
}

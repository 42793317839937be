package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;

import java.io.File;

/**
 * Print preferences the file screens read.
 */
public class PrintPrefs {

	/**
	 * PDFs open in the PDF preview built on the PDF render library once its pack (lib_pdfrender,
	 * the libraries page's Pdfium row) is installed, as RenderingFiles tells its own pack; until
	 * then in the document renderer.
	 */
	public static boolean usesCustomRenderLib() {
		// Both conditions must hold: the stored version must equal pdfLibVersion, and the native
		// library file must exist. If either fails, the document renderer is used.
		return ActivityPreviewFilesPDF.pdfLibVersion.equals(PrintHand.getPreferences().getString(ActivityPreviewFilesPDF.pdfLibName, ""))
				&& new File(PrintHand.getFilesDirInt(ActivityPreviewFilesPDF.pdfLibName), "libpdfrenderJNI.so").exists();
	}
}

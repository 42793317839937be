package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Build;

/**
 * Picks the preview for a PDF: Android's own PDF renderer where the system has it, else the
 * document preview.
 */
public class ActivityPreviewFilesPDFProxy {

	public static Class<? extends Activity> getActivityClass() {
		// PdfRenderer exists from API 21 (LOLLIPOP) on; older systems get the generic preview.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class;
	}
}

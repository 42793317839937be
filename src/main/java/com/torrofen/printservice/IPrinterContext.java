/*
 * The paper size, printable image area and horizontal and vertical resolution of a printer, plus
 * its options.
 */
package com.torrofen.printservice;

import android.graphics.Rect;

import java.util.List;

public interface IPrinterContext {

	int getPaperWidth();

	int getPaperHeight();

	Rect getImageArea();

	int getHResolution();

	int getVResolution();

	List<IPrinterOption> getOptions();

}

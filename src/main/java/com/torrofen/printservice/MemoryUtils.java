package com.torrofen.printservice;

import com.torrofen.printservice.util.PrinterStorage;

/**
 * Memory helper of the print drivers: frees memory between the bands of a page.
 */
public class MemoryUtils {

	public static void collectGarbage() {
		// Drivers call it under this name; the work is PrinterStorage's.
		PrinterStorage.collectGarbage();
	}

}

package com.torrofen.printservice.util;

/**
 * Frees memory between the pages of a job.
 */
public class MemoryHelper {

	public static void releaseMemory() {
		PrinterStorage.collectGarbage();
	}

}

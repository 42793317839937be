package com.torrofen.printservice;

import java.util.List;

/**
 * Listener of a printer search: the whole list is passed again each time it changes.
 */
public interface DiscoverListener {
	void start();

	/**
	 * The list replaces any shown before it; it is not only the new printers.
	 */
	void printerFound(List<Printer> printers);

	void onComplete(OperationStage operationStage);
}

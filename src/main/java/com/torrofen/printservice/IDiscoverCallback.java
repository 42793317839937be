/*
 * Callback for a discovery run that reports its start, lists of found printers and its final
 * result.
 */
package com.torrofen.printservice;

import java.util.List;

public interface IDiscoverCallback {

	void start();
	
	void finish(Result result);

	void printerFound(List<IPrinter> foundPrinters);

}

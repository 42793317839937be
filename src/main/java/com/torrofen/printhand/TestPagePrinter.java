package com.torrofen.printhand;

import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.Printer;

/**
 * Prints the app's test page on a printer, as the setup wizard's last step does.
 */
public class TestPagePrinter {

	/**
	 * Each call prints with a new TestPage, so nothing is kept between calls.
	 */
	public void printTestPage(Printer printer, PrintListener listener) {
		new TestPage().printTestPage(printer, listener);
	}
}

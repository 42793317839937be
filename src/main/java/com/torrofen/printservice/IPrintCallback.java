/*
 * Callback for a print job covering page preparation, page sending with progress, completion and a
 * query for whether to cancel.
 */
package com.torrofen.printservice;

public interface IPrintCallback {
	
	void start();
	
	void preparePage(int page);
	
	void startingPrintJob();
	
	void sendingPage(int page, int progress);
	
	void finishingPrintJob();
	
	void finish(Result result, int pages, int from);
	
	boolean needCancel();

}

/*
 * Callback for printer setup that reports its start, its result and library pack installation
 * progress in percent.
 */
package com.torrofen.printservice;

public interface ISetupPrinterCallback {

	void start();
	
	void finish(Result result);
	
	void libraryPackInstallationProcess(int percent);
}

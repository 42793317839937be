package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives, for each address of a printer, the drivers that can serve it.
 */
public interface PrinterOptionsListener {
	void start();

	/**
	 * LinkedHashMap keeps the order in which the addresses were added; each list holds that
	 * address's drivers.
	 */
	void onOptionsLoaded(LinkedHashMap<DiscoveredDevice, List<DriverInfo>> result);
}

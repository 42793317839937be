/*
 * Callback for a driver search that delivers drivers grouped by transport type, kept in insertion
 * order.
 */
package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

public interface IFindDriversCallback {
	
	void start();
	
	void finish(LinkedHashMap<ITransportType, List<IDriverHandle>> drivers);

}

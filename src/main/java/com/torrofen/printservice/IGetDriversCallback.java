/*
 * Callback for listing drivers that delivers a list of DriverHandleEntry results when it finishes.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.util.DriverHandleEntry;

import java.util.List;

public interface IGetDriversCallback {

	void start();

	void finish(List<DriverHandleEntry> drivers);
}

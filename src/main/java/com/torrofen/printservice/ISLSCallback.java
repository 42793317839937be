/*
 * Callback with a single method, called when a service is discovered.
 */
package com.torrofen.printservice;

public interface ISLSCallback {

	void serviceDiscovered();

}

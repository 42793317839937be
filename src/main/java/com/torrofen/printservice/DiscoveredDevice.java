package com.torrofen.printservice;

import com.torrofen.printservice.core.transport.Transport;

/**
 * One address a printer was found at (IPP, RAW, LPD, Bluetooth ...).
 */
public interface DiscoveredDevice {
	String getAddress();

	String getId();

	String getName();

	/**
	 * Builds the connection that sends a job to this address.
	 */
	Transport createTransport();
}

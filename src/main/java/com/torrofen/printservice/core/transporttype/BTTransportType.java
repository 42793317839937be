/*
 * Bluetooth transport type: both constructors set the name to "Bluetooth", and getInstance builds
 * a TransportBluetooth from the stored id and connectionString.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class BTTransportType extends TransportType {

	public BTTransportType(final String id, final String connectionString) {
		super(id, connectionString);
		name = "Bluetooth";
	}

	public BTTransportType() {
		name = "Bluetooth";
	}

	@Override
	public Transport getInstance() {
		return new TransportBluetooth(id, connectionString);
	}

}

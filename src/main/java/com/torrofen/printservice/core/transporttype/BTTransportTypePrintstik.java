/*
 * Bluetooth type variant whose getInstance builds a TransportBluetoothPrintstik from the same id
 * and connectionString, keeping the "Bluetooth" name.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.*;

public class BTTransportTypePrintstik extends BTTransportType {

	public BTTransportTypePrintstik(final String id, final String connectionString) {
		super(id, connectionString);
	}

	@Override
	public Transport getInstance() {
		return new TransportBluetoothPrintstik(id, connectionString);
	}

}

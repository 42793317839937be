package com.torrofen.printservice.core.transport;

/** Bluetooth serial-port transport under the name the device addresses use. */
public class BluetoothSerialTransport extends TransportBluetoothPrintstik {

	public BluetoothSerialTransport(String id, String address) {
		// Adds nothing to TransportBluetoothPrintstik; only the class name differs.
		super(id, address);
	}
}

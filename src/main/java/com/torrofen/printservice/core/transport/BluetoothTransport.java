package com.torrofen.printservice.core.transport;

/** Bluetooth RFCOMM transport under the name the device addresses use. */
public class BluetoothTransport extends TransportBluetooth {

	public BluetoothTransport(String id, String address) {
		// Adds nothing to TransportBluetooth; only the class name differs.
		super(id, address);
	}
}

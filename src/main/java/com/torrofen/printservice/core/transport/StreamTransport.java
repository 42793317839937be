package com.torrofen.printservice.core.transport;

/** Bluetooth transport with unbuffered output and the printer's input stream. */
public class StreamTransport extends TransportBluetoothPrintstik {

	public StreamTransport(String id, String address) {
		// Same base as BluetoothSerialTransport; adds nothing of its own.
		super(id, address);
	}
}

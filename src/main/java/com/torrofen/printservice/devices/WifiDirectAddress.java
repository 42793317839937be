/*
 * Wi-Fi Direct device address labelled "WiFiDirect" that builds a WifiDirectTransport from its id
 * and address and holds no other state.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WifiDirectTransport;

public class WifiDirectAddress extends DeviceAddress {

	public WifiDirectAddress(String id, String address) {
		super(id, address);
		protocol = "WiFiDirect";
	}

	@Override
	public Transport createTransport() {
		return new WifiDirectTransport(id, address);
	}

}

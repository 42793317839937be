/*
 * RAW device address built on a SocketTransport; AddressComparator ranks it 1, just behind BJNP,
 * or 7 for IPv6.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.SocketTransport;
import com.torrofen.printservice.core.transport.Transport;

public class RawAddress extends DeviceAddress {

    public RawAddress(String id, String address) {
        super(id, address);
        protocol = "RAW";
    }

    @Override
    public Transport createTransport() {
        return new SocketTransport(id, address);
    }

}

/*
 * Address of a device reached over BJNP; it sets that protocol label and builds a BjnpTransport
 * from its id and address.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.BjnpTransport;
import com.torrofen.printservice.core.transport.Transport;

public class BjnpAddress extends DeviceAddress {

    public BjnpAddress(String id, String address) {
        super(id, address);
        protocol = "BJNP";
    }

    @Override
    public Transport createTransport() {
        return new BjnpTransport(id, address);
    }

}

/*
 * Star Micronics device address labelled "StarMicronics" whose createTransport returns a
 * NullTransport built from its id and address.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.NullTransport;
import com.torrofen.printservice.core.transport.Transport;

public class StarMicronicsAddress extends DeviceAddress {

    public StarMicronicsAddress(String id, String address) {
        super(id, address);
        protocol = "StarMicronics";
    }

    @Override
    public Transport createTransport() {
        return new NullTransport(id, address);
    }

}

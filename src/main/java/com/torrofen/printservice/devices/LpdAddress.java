/*
 * LPD device address that builds an LpdTransport from its id and address; AddressComparator ranks
 * it 2, just after RAW.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.LpdTransport;
import com.torrofen.printservice.core.transport.Transport;

public class LpdAddress extends DeviceAddress {

    public LpdAddress(String id, String address) {
        super(id, address);
        protocol = "LPD";
    }

    @Override
    public Transport createTransport() {
        return new LpdTransport(id, address);
    }

}

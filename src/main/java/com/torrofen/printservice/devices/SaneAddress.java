/*
 * SANE device address that builds a TransportSANE; like PdfAddress it fills id and address after
 * the no-argument constructor, and AddressComparator ranks it 0.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.TransportSANE;
import com.torrofen.printservice.core.transport.Transport;

public class SaneAddress extends DeviceAddress {

    public SaneAddress(String id, String address) {
        super();
        this.id = id;
        this.address = address;
        protocol = "SANE";
    }

    @Override
    public Transport createTransport() {
        return new TransportSANE(id, address);
    }
}

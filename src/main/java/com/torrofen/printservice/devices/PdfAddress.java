/*
 * Address for output labelled "PDF" that builds a PdfTransport; it sets id and address itself
 * after the no-argument constructor, with the same result as the two-argument one.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.PdfTransport;
import com.torrofen.printservice.core.transport.Transport;

public class PdfAddress extends DeviceAddress {

    public PdfAddress(String id, String address) {
        super();
        this.id = id;
        this.address = address;
        protocol = "PDF";
    }

    @Override
    public Transport createTransport() {
        return new PdfTransport(id, address);
    }

}

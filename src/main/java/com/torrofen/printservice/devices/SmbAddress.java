/*
 * SMB device address that builds an SmbTransport from its id and address; AddressComparator gives
 * it no type rank, so it ties with BJNP.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.SmbTransport;
import com.torrofen.printservice.core.transport.Transport;

public class SmbAddress extends DeviceAddress {

    public SmbAddress(String id, String address) {
        super(id, address);
        protocol = "SMB";
    }

    @Override
    public Transport createTransport() {
        return new SmbTransport(id, address);
    }

}

/*
 * WPRT device address that builds a WprtTransport; AddressComparator ranks it 4, behind BJNP, RAW,
 * LPD and IPP among IPv4 addresses.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WprtTransport;

public class WprtAddress extends DeviceAddress {

    public WprtAddress(String id, String address) {
        super(id, address);
        protocol = "WPRT";
    }

    @Override
    public Transport createTransport() {
        return new WprtTransport(id, address);
    }

}

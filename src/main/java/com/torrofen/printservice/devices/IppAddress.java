/*
 * IPP device address that adds a path to id and address and passes all three to HttpTransport2;
 * the path plays no part in the name or equality.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.HttpTransport2;
import com.torrofen.printservice.core.transport.Transport;

public class IppAddress extends DeviceAddress {

    private String path;

    public IppAddress(String id, String address, String path) {
        super(id, address);
        protocol = "IPP";
        this.path = path;
    }

    @Override
    public Transport createTransport() {
        return new HttpTransport2(id, address, path);
    }

}

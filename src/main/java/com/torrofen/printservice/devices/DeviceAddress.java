/*
 * Abstract base of every device address: it holds an id, an address string and a protocol label
 * that subclass constructors set, and each subclass builds the Transport for its connection.
 * Display names and equality both come from the protocol label and the IPv6 test.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;

public abstract class DeviceAddress implements DiscoveredDevice, ITransportType, Serializable {
    public String id;
    public String address;
    public String protocol;

    public DeviceAddress() {
    }

    public DeviceAddress(String id, String address) {
        this.id = id;
        this.address = address;
    }

    public abstract Transport createTransport();

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The address under the name the setup screens read it by.
     */
    @Override
    public String getConnectionString() {
        return address;
    }

    @Override
    public String getName() {
        // An address containing "://[" with protocol "IPP" gives the name "IPP (IPv6)".
        return protocol + (isIpv6() ? " (IPv6)" : "");
    }

    public boolean isIpv6() {
        return address.contains("://[");
    }

    @Override
    public boolean equals(Object o) {
        // Only names are compared, so two addresses with the same protocol and IPv6 status are
        // equal whatever their id or address.
        if (o instanceof DeviceAddress) {
            DeviceAddress deviceAddress = (DeviceAddress) o;
            return deviceAddress.getName().equals(getName());
        } else {
            return false;
        }
    }

}

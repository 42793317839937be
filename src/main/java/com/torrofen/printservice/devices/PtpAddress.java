/*
 * Address of a device labelled "ptp" that adds a serial number and an XML element and passes them,
 * with id and address, to an HttpTransport3.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.HttpTransport3;
import com.torrofen.printservice.core.transport.Transport;

import org.w3c.dom.Element;

public class PtpAddress extends DeviceAddress {

    /**
     * Transient: serialization drops it and leaves null in a restored copy, while serial is kept.
     */
    private transient Element xmlElement;
    private String serial;

    public PtpAddress(String id, String address, String serial, Element xmlElement) {
        super(id, address);
        this.serial = serial;
        protocol = "ptp";
        this.xmlElement = xmlElement;
    }

    @Override
    public Transport createTransport() {
        return new HttpTransport3(id, address, serial, xmlElement);
    }

}

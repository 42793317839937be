/*
 * Address of a device labelled "business" that carries a contact, a department and an XML element,
 * all passed with id and address to a BusinessTransport.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.BusinessTransport;
import com.torrofen.printservice.core.transport.Transport;

import org.w3c.dom.Element;

public class BusinessAddress extends DeviceAddress {

    /**
     * Transient, so it is not written when the address is serialized and is null in a deserialized
     * copy.
     */
    private transient Element xmlElement;
    private String contact;
    private String department;

    public BusinessAddress(String id, String address, String contact, String department, Element element) {
        super(id, address);
        protocol = "business";
        this.contact = contact;
        this.department = department;
        xmlElement = element;
    }

    @Override
    public Transport createTransport() {
        return new BusinessTransport(id, address, contact, department, xmlElement);
    }

}

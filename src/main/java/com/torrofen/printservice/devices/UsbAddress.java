/*
 * USB device address that keeps an Android Context and passes it with id and address to a
 * UsbTransport; the transient context is null after deserialization.
 */
package com.torrofen.printservice.devices;

import android.content.Context;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.UsbTransport;

public class UsbAddress extends DeviceAddress {

    public transient Context context;

    public UsbAddress(Context context, String id, String address) {
        super(id, address);
        protocol = "USB";
        this.context = context;
    }

    @Override
    public Transport createTransport() {
        return new UsbTransport(id, address, context);
    }

}

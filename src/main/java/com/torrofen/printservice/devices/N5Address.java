package com.torrofen.printservice.devices;

import android.content.Context;

import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.TransportN5;

/**
 * The N5 terminal's receipt printer, reached through the N5 printer service.
 */
public class N5Address extends DeviceAddress {

    /**
     * Transient; it is null after deserialization.
     */
    public transient Context context;

    public N5Address(Context context, String id, String address) {
        super(id, address);
        protocol = "N5";
        this.context = context;
    }

    @Override
    public Transport createTransport() {
        // The context is passed as it stands; after deserialization it is null until it is set
        // again.
        return new TransportN5(id, address, context);
    }

}

/*
 * TPL device address that keeps an Android Context for its HpSocketTransport; the context is
 * transient, so it is null in a deserialized copy. AddressComparator ranks it 5, or 11 for IPv6.
 */
package com.torrofen.printservice.devices;

import android.content.Context;

import com.torrofen.printservice.core.transport.HpSocketTransport;
import com.torrofen.printservice.core.transport.Transport;

public class TplAddress extends DeviceAddress {

    public transient Context context;

    public TplAddress(Context context, String id, String address) {
        super(id, address);
        protocol = "TPL";
        this.context = context;
    }

    @Override
    public Transport createTransport() {
        return new HpSocketTransport(id, address, context);
    }

}

/*
 * Bluetooth device address that sets the label "Bluetooth" and passes its id and address to a
 * BluetoothTransport; its subclasses keep the label but build other transports.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.BluetoothTransport;
import com.torrofen.printservice.core.transport.Transport;

public class BluetoothAddress extends DeviceAddress {

    public BluetoothAddress(String id, String address) {
        super(id, address);
        protocol = "Bluetooth";
    }

    @Override
    public Transport createTransport() {
        return new BluetoothTransport(id, address);
    }

}

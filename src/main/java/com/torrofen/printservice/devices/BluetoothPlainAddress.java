/*
 * Bluetooth address that keeps the inherited "Bluetooth" label and name but opens a
 * StreamTransport instead of a BluetoothTransport.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.StreamTransport;
import com.torrofen.printservice.core.transport.Transport;

public class BluetoothPlainAddress extends BluetoothAddress {

    public BluetoothPlainAddress(String id, String address) {
        super(id, address);
    }

    @Override
    public Transport createTransport() {
        return new StreamTransport(id, address);
    }

}

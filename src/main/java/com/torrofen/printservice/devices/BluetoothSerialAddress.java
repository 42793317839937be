/*
 * Bluetooth address that opens a BluetoothSerialTransport; it has the same "Bluetooth" label, so
 * getName and equals cannot tell it from the other Bluetooth addresses.
 */
package com.torrofen.printservice.devices;

import com.torrofen.printservice.core.transport.BluetoothSerialTransport;
import com.torrofen.printservice.core.transport.Transport;

public class BluetoothSerialAddress extends BluetoothAddress {

    public BluetoothSerialAddress(String id, String address) {
        super(id, address);
        protocol = "Bluetooth";
    }

    @Override
    public Transport createTransport() {
        return new BluetoothSerialTransport(id, address);
    }

}

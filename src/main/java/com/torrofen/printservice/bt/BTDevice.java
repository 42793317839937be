package com.torrofen.printservice.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** A remote Bluetooth device, over android.bluetooth.BluetoothDevice; printers speak the serial port profile. */
@SuppressLint("MissingPermission")
public class BTDevice {

	/** The serial port profile (SPP). */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;

	BTDevice(BluetoothDevice device) {
		this.device = device;
	}

	public String getAddress() {
		return device.getAddress();
	}

	public String getName() {
		return device.getName();
	}

	/** The major and minor device class bits (for example 0x1F00 = uncategorized, 0x0680 = printer). */
	public int getDeviceClass() {
		BluetoothClass bluetoothClass = device.getBluetoothClass();
		// Devices that report no class give 0, which is neither of the example values above.
		return bluetoothClass == null ? 0 : bluetoothClass.getDeviceClass();
	}

	/** True when the device is paired. */
	public boolean getBondState() {
		// A bond still in progress counts as not paired.
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public BTSocket connectRfcommSocket() throws IOException {
		return connect(device.createRfcommSocketToServiceRecord(SPP_UUID));
	}

	public BTSocket connectInsecureRfcommSocket() throws IOException {
		return connect(device.createInsecureRfcommSocketToServiceRecord(SPP_UUID));
	}

	/**
	 * On a failed connect the socket is closed before the error is rethrown, so a caller gets
	 * either a connected BTSocket or the IOException, never an open unconnected socket.
	 */
	private static BTSocket connect(BluetoothSocket socket) throws IOException {
		try {
			socket.connect();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return new BTSocket(socket);
	}
}

package com.torrofen.printservice.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;

/** The phone's Bluetooth adapter, over android.bluetooth.BluetoothAdapter. */
@SuppressLint("MissingPermission")
public class BTAdapter {

	private final BluetoothAdapter adapter;

	private BTAdapter(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	/** The default adapter, or null when the device has no Bluetooth. */
	public static BTAdapter getDefault() {
		// Lint's permission check is switched off for this class; callers must hold the Bluetooth
		// permissions.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : new BTAdapter(adapter);
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	/**
	 * Returns false when discovery could not start; found devices arrive as ACTION_FOUND
	 * broadcasts.
	 */
	public boolean startDiscovery() {
		return adapter.startDiscovery();
	}

	public boolean cancelDiscovery() {
		return adapter.cancelDiscovery();
	}

	public BTDevice getRemoteDevice(String address) {
		// BluetoothAdapter throws IllegalArgumentException for a malformed address.
		return new BTDevice(adapter.getRemoteDevice(address));
	}

	/** The broadcasts that report found devices. */
	public IntentFilter getDiscoveryIntentFilter() {
		// Only found-device broadcasts; the end of discovery is not delivered through this filter.
		return new IntentFilter(BluetoothDevice.ACTION_FOUND);
	}

	/** The device a found-device broadcast names, or null for any other intent. */
	public BTDevice getDeviceFromIntentResult(Intent intent) {
		// Checking the action lets one receiver pass every intent it gets to this method.
		if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
			return null;
		}
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		return device == null ? null : new BTDevice(device);
	}
}

package com.torrofen.printservice.smb;

import com.torrofen.printservice.Device;
import com.torrofen.smbv2client.SmbItem;

/**
 * Adapts an SmbItem to Device; address, name and type all come straight from the wrapped item.
 */
public class SmbDevice implements Device {

	private SmbItem device;
	
	public SmbDevice(SmbItem item) {
		this.device = item;
	}
	
	@Override
	public String getAddress() {
		return device.getUri();
	}

	public SmbItem getDevice() {
		return device;
	}

	@Override
	public String getName() {
		return device.getName();
	}

	@Override
	public String getType() {
		return device.getType();
	}

}

/*
 * Presents an SmbItem as a Device: the address and description are both its URI, the name is
 * passed through, and the item's type string is mapped to jcifs SmbFile type codes.
 */
package com.torrofen.printservice.smb;

import com.torrofen.printservice.Device;
import com.torrofen.smbv2client.SmbItem;

public class SmbDevice implements Device {

	/**
	 * Set once in the constructor; every getter reads through it.
	 */
	private SmbItem device;
	
	public SmbDevice(SmbItem item) {
		this.device = item;
	}
	
	public String getAddress() {
		return device.getUri();
	}

	/** The item's smb:// URI. */
	@Override
	public String getDescription() {
		return device.getUri();
	}

	public SmbItem getDevice() {
		return device;
	}

	@Override
	public String getName() {
		return device.getName();
	}

	/** The item type as the jcifs SmbFile type code (TYPE_WORKGROUP, TYPE_SERVER, TYPE_PRINTER; 0 otherwise). */
	@Override
	public int getType() {
		String type = device.getType();
		if ("workgroup".equals(type)) return jcifs.smb.SmbFile.TYPE_WORKGROUP;
		if ("server".equals(type)) return jcifs.smb.SmbFile.TYPE_SERVER;
		if ("printer".equals(type)) return jcifs.smb.SmbFile.TYPE_PRINTER;
		return 0;
	}

}

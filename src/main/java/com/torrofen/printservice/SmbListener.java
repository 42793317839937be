package com.torrofen.printservice;

import java.util.List;

/**
 * Listener of an SMB browse. authRequired returns the credentials to retry with, or null.
 */
public interface SmbListener extends DiscoverListener {
	String authRequired();

	/**
	 * The items of the level the browse currently shows.
	 */
	void smbItemsFound(List<Device> items);
}

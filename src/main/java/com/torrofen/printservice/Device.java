package com.torrofen.printservice;

/**
 * An item of a network browse (an SMB workgroup, server or share).
 */
public interface Device {
	String getName();

	String getDescription();

	/**
	 * The value tells workgroup, server and share apart.
	 */
	int getType();
}

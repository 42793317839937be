package com.torrofen.printservice;

import java.util.List;

/** A browse through a tree of network items (SMB workgroups, servers, printer shares). */
public interface Discoverer {

	/** The names of the items from the top down to the one being shown. */
	List<String> getPathFilesName();

	/** Goes back to the parent of the item being shown. */
	void moveUp();

	/** Opens an item: lists its children, or reports it when it is a printer. */
	void select(Device device);
}

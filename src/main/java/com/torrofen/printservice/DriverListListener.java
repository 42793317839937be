package com.torrofen.printservice;

import com.torrofen.printservice.util.TreeNode;

import java.util.List;

/**
 * Receives the drivers of a device, grouped by maker.
 */
public interface DriverListListener {
	void start();

	/**
	 * The whole tree arrives in one call; there is no per-driver callback.
	 */
	void finish(List<TreeNode> tree);
}

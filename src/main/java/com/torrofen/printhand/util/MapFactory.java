package com.torrofen.printhand.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map factory for the label and resource tables.
 */
public class MapFactory {

	public static <K, V> Map<K, V> newMap() {
		// Returns a new HashMap each time, which keeps no order among its keys.
		return new HashMap<K, V>();
	}
}

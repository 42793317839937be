package com.torrofen.printhand.util;

import java.util.HashMap;

/**
 * Map factory in the style of Guava's Maps.
 */
public class Maps {

	/**
	 * Lets the key and value types be inferred from the assignment target.
	 */
	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}

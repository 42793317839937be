package com.torrofen.printhand.util;

import java.util.ArrayList;

/**
 * List factory; the element type is taken from the assignment.
 */
public class CollectionHelper {

	/**
	 * Returns a new, empty, modifiable list on every call.
	 */
	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}
}

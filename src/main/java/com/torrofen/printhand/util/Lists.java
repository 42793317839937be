package com.torrofen.printhand.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List factories in the style of Guava's Lists.
 */
public class Lists {

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	@SafeVarargs
	public static <T> ArrayList<T> newArrayList(T... items) {
		// Copied into an ArrayList so it can grow; no items gives an empty list.
		return new ArrayList<T>(Arrays.asList(items));
	}
}

package com.torrofen.printhand.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List factories; the element type is taken from the assignment.
 */
public class ListUtils {

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> newArrayList(T[] items) {
		// A modifiable copy: unlike Arrays.asList alone, it can grow and does not write through to
		// the array.
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> ArrayList<T> toArrayList(T[] items) {
		return newArrayList(items);
	}

	public static <T> List<T> newList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> createList() {
		return new ArrayList<T>();
	}

	/** A fresh list for the printers a screen shows. */
	public static <T> ArrayList<T> getPrinterList() {
		// Always a new empty list, so no two callers share it.
		return new ArrayList<T>();
	}

	public static ArrayList<Long> newLongList() {
		return new ArrayList<Long>();
	}
}

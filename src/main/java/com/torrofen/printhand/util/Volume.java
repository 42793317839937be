package com.torrofen.printhand.util;

import java.io.File;

/**
 * A storage root the file browser offers: its mount path and the name shown for it.
 */
public class Volume extends File {

	public String name;

	/**
	 * equals and hashCode are File's, so two volumes with one path are equal whatever their names.
	 */
	public Volume(String name, String path) {
		super(path);
		this.name = name;
	}
}

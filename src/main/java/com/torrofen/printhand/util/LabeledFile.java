/*
 * A File that carries a display label; two of them match only when both labels are non-null and
 * equal.
 */
package com.torrofen.printhand.util;

import java.io.File;

public class LabeledFile extends File {

	public String label;
	
	public LabeledFile(String label, String path) {
		super(path);
		this.label = label;
	}

    public boolean hasSameLabel(LabeledFile other) {
        return other != null && label != null && label.equals(other.label);
    }
}

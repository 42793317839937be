/*
 * Pairs a device name with a root; two devices match when their non-null roots are equal.
 */
package com.torrofen.printhand;

public class XDevice {
	public String name;
	public String root;
	
	public XDevice(String name, String root) {
		this.name = name;
		this.root = root;
	}
	
	public boolean equals(XDevice o) {
		if (o == null) {
			return false;
		}
		return ((root != null) && root.equals(o.root));
	}
}

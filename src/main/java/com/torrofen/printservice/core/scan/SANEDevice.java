/*
 * Holds one device's name, vendor, model and type as reported by the native search; DiscoverSANE
 * builds scanner entries from the first three.
 */
package com.torrofen.printservice.core.scan;

public class SANEDevice {
	String name;
	String vendor;
	String model;
	String type;
	
	public SANEDevice(String Name, String Vendor, String Model, String Type) {
		name = Name;
		vendor = Vendor;
		model = Model;
		type = Type;
	}
}

package com.torrofen.printservice.ipp;

/** One IPP attribute: value tag (RFC 8010 3.5.2, e.g. 0x44 keyword, 0x45 uri), name and text value. */
public class IppAttribute {

	public byte tag;
	public String name;
	/**
	 * Integers and enums in decimal, booleans as "true" or "false".
	 */
	public String value;

	public IppAttribute(byte tag, String name, String value) {
		this.tag = tag;
		this.name = name;
		this.value = value;
	}
}

/*
 * A Part that carries one MimeHeader, set and read through its accessors.
 */
package com.torrofen.printhand.mail;

public abstract class MimePart implements Part {

	private MimeHeader header;

	public void setHeader(MimeHeader header) {
		this.header = header;
	}
	
	public MimeHeader getHeader() {
		return header;
	}
	
}

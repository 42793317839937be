package com.torrofen.printservice.core.transport;

/** The transport of the PDF printer: the driver writes the file itself, nothing is sent. */
public class PdfTransport extends TransportPDF {

	public PdfTransport(String id, String address) {
		// Adds nothing to TransportPDF; only the class name differs.
		super(id, address);
	}
}

// Stands in for a Star Micronics receipt printer on the network (its raw port, TCP 9100 on the
// device): a raw port on loopback that answers the StarIO firmware query (ESC # * LF NUL) with the
// model it is given, and keeps every job it receives (a connection's bytes other than the query).
package com.torrofen.printservice.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StarPrinterServer extends RawPrinterServer {

	private static final byte[] FIRMWARE_QUERY = { 0x1b, 0x23, 0x2a, 0x0a, 0x00 };

	private volatile String model;

	/** Listens on a free loopback port as a printer of the given model (e.g. "SM-T300"). */
	public StarPrinterServer(String model) throws IOException {
		this.model = model;
	}

	@Override
	protected void answer(ByteArrayOutputStream received, OutputStream reply) throws IOException {
		if (Arrays.equals(received.toByteArray(), FIRMWARE_QUERY)) {
			// "ESC # * , model Ver version LF NUL"
			reply.write(("\u001b#*," + model + " Ver1.0\n\0").getBytes(StandardCharsets.ISO_8859_1));
			received.reset();
		}
	}
}

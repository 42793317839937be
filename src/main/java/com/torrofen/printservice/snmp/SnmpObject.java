package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;

/** A BER-encoded SNMP value: tag, length and contents (X.690, definite lengths only). */
public abstract class SnmpObject {

	public abstract byte getTag();

	protected abstract byte[] encodeContents() throws SNMPBadValueException;

	public byte[] encode() throws SNMPBadValueException {
		byte[] contents = encodeContents();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(getTag());
		int length = contents.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			// The long form is 0x80 plus the count of length bytes, then the length big-endian.
			// For example, 300 is written 0x82 0x01 0x2C.
			int bytes = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				// ByteArrayOutputStream.write keeps only the low eight bits of each shifted value.
				out.write(length >> (8 * i));
			}
		}
		out.write(contents, 0, contents.length);
		return out.toByteArray();
	}
}

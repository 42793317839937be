package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;

/** An OBJECT IDENTIFIER written as dotted decimal text, such as "1.3.6.1.2.1.1.5.0". */
public class ObjectIdentifier extends SnmpObject {

	private final long[] arcs;

	/**
	 * At least two arcs are needed, because the first two share one encoded value. Any part that
	 * isn't a long throws.
	 */
	public ObjectIdentifier(String dotted) throws SNMPBadValueException {
		String[] parts = dotted.split("\\.");
		if (parts.length < 2) {
			throw new SNMPBadValueException("bad object identifier " + dotted);
		}
		arcs = new long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				arcs[i] = Long.parseLong(parts[i]);
			}
		} catch (NumberFormatException e) {
			throw new SNMPBadValueException("bad object identifier " + dotted);
		}
	}

	ObjectIdentifier(byte[] contents) {
		// Each byte ends at most one arc and the first value yields two, so length + 1 slots are
		// always enough.
		long[] decoded = new long[contents.length + 1];
		int count = 0;
		long value = 0;
		for (int i = 0; i < contents.length; i++) {
			// Seven bits per byte, most significant group first. A clear top bit ends the arc.
			value = (value << 7) | (contents[i] & 0x7f);
			if ((contents[i] & 0x80) == 0) {
				if (count == 0) {
					// The first value is 40 * first + second, with the first arc at most 2. So 43
					// decodes to 1.3 and 85 to 2.5.
					decoded[count++] = Math.min(value / 40, 2);
					decoded[count++] = value - 40 * decoded[0];
				} else {
					decoded[count++] = value;
				}
				value = 0;
			}
		}
		arcs = new long[count];
		System.arraycopy(decoded, 0, arcs, 0, count);
	}

	@Override
	public byte getTag() {
		return 0x06;
	}

	@Override
	protected byte[] encodeContents() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, arcs[0] * 40 + arcs[1]);
		for (int i = 2; i < arcs.length; i++) {
			writeArc(out, arcs[i]);
		}
		return out.toByteArray();
	}

	private static void writeArc(ByteArrayOutputStream out, long arc) {
		// Counts the 7-bit groups needed. For example, 840 takes two groups and is written 0x86
		// 0x48.
		int groups = 1;
		while ((arc >> (7 * groups)) != 0) {
			groups++;
		}
		for (int i = groups - 1; i >= 0; i--) {
			out.write((int) ((arc >> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
		}
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < arcs.length; i++) {
			if (i > 0) text.append('.');
			text.append(arcs[i]);
		}
		return text.toString();
	}
}

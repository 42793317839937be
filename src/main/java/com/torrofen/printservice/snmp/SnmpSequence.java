package com.torrofen.printservice.snmp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A SEQUENCE of values (also the base of a PDU, tags 0xA0 to 0xA4). */
public class SnmpSequence extends SnmpObject {

	private final byte tag;
	private final List<SnmpObject> items = new ArrayList<SnmpObject>();

	public SnmpSequence() {
		// 0x30 is the universal SEQUENCE tag.
		this((byte) 0x30);
	}

	SnmpSequence(byte tag) {
		this.tag = tag;
	}

	public void add(SnmpObject item) {
		items.add(item);
	}

	public SnmpObject get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	@Override
	public byte getTag() {
		return tag;
	}

	@Override
	protected byte[] encodeContents() throws SNMPBadValueException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SnmpObject item : items) {
			byte[] bytes = item.encode();
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}
}

/*
 * A typed name/value entry of a settings file, kept as raw bytes. The type byte is written by
 * SettingsFile, and readFrom and writeTo handle only the two length-prefixed fields. The
 * constructors store names as ASCII, integer values as four big-endian bytes, and string values as
 * ASCII or a named encoding.
 */
package com.torrofen.printservice.settings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Record {
	public byte type;
	public byte[] name;
	public byte[] value;
	
	public Record(byte type) {
		super();
		this.type = type;
	}
	
	void readFrom(DataInputStream stream) throws IOException {
		// The length is a signed short, so a zero or negative length leaves the field null and
		// reads no bytes; only arrays of 1 to 32767 bytes come back filled.
		short l = stream.readShort();
		if (l > 0) {
			name = new byte[l];
			stream.readFully(name);
		} else {
			name = null;
		}
		
		l = stream.readShort();
		if (l > 0) {
			value = new byte[l];
			stream.readFully(value);
		} else {
			value = null;
		}
	}
	
	public Record(byte type, String name, int value) throws IOException {
		super();
		this.type = type;
		
		this.name = name.getBytes("ASCII");
		
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(v);
		// writeInt is big-endian, so a value of 1 is stored as the bytes 00 00 00 01.
		os.writeInt(value);
		this.value = v.toByteArray();
	}
	
	public Record(byte type, String name, String value) {
		this(type, name, value, null);
	}
	
	void writeTo(DataOutputStream stream) throws IOException {
		// Both arrays must be non-null here, although readFrom can leave either one null.
		stream.writeShort(name.length);
		stream.write(name);
		
		stream.writeShort(value.length);
		stream.write(value);
	}
	
	public Record(byte type, String name, String value, String enc) {
		super();
		try {
			this.type = type;
			this.name = name.getBytes("ASCII");
			if (enc == null)
				enc = "ASCII";
			this.value = value.getBytes(enc);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name escapes as the checked UnsupportedEncodingException itself,
			// though no throws clause declares it.
			throw Record.<RuntimeException>sneakyThrow(e);
		}
	}
	
	// Rethrows a checked exception without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

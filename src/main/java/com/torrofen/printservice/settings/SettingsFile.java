/*
 * Reads and writes a binary settings stream: a header of version, revision and serial, then
 * section marker bytes 0x01, 0x02, 0x04 and 0x05 that choose one of four record lists, records
 * whose type byte has a bit of its high four bits set, and 0x03 as the end marker. save writes
 * each non-empty list under its marker, in the order 1, 2, 4, 5, then the end marker. load
 * replaces all four lists with what it reads. IOExceptions leave both methods unwrapped and
 * undeclared.
 */
package com.torrofen.printservice.settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SettingsFile {
	public static short formatVersion = 2;
	public static short formatRevision = 11;
	
	public short version;
	public short revision;
	public int serial;
	
	public Vector<Record> firstRecords;
	public Vector<Record> secondRecords;
	public Vector<Record> thirdRecords;
	public Vector<Record> fourthRecords;
	
	private static int instanceCount = 0;
	
	/**
	 * version is always 0x0101 here, and serial comes from a static counter bumped once per
	 * instance made by this constructor, so the first one gets 1.
	 */
	public SettingsFile(short revision) {
		super();
		this.version = 0x0101;
		this.revision = revision;
		this.serial = ++instanceCount;
		
		firstRecords = new Vector<Record>();
		secondRecords = new Vector<Record>();
		thirdRecords = new Vector<Record>();
		fourthRecords = new Vector<Record>();
	}
	
	void load(InputStream stream) {
		try {
			DataInputStream dis = new DataInputStream(stream);
			version = dis.readShort();
			revision = dis.readShort();
			// The header is read in the same order and widths that save writes it.
			serial = dis.readInt();
			
			firstRecords = new Vector<Record>();
			secondRecords = new Vector<Record>();
			thirdRecords = new Vector<Record>();
			fourthRecords = new Vector<Record>();
			
			Vector<Record> current = null;
			
			// Only 0x03 ends the loop; a stream that ends before it throws EOFException, which is
			// rethrown.
			while (true) {
				byte ch = dis.readByte();
				
				// A type byte such as 0x10 or 0xA3 starts a record; records met before any section
				// marker are read and dropped, which keeps the stream in step.
				if ((ch & 0xF0) != 0) {
					Record r = new Record(ch);
					r.readFrom(dis);
					if (current != null)
						current.add(r);
				}
				
				else if (ch == 0x01) {
					current = firstRecords;
				}
				else if (ch == 0x02) {
					current = secondRecords;
				}
				else if (ch == 0x03) {
					break;
				}
				else if (ch == 0x04) {
					current = thirdRecords;
				}
				else if (ch == 0x05) {
					current = fourthRecords;
				}
				else {
					// unknown section marker: following records are skipped
					current = null;
				}
			}
		} catch (IOException e) {
			throw SettingsFile.<RuntimeException>sneakyThrow(e);
		}
	}
	
	void save(OutputStream stream) {
		try {
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeShort(version);
			dos.writeShort(revision);
			dos.writeInt(serial);
			
			
			// Empty lists are not written, so loading the result gives empty lists for them.
			if (firstRecords.size() > 0) {
				dos.writeByte(0x01);
				
				for (int i = 0; i < firstRecords.size(); i++) {
					Record r = firstRecords.get(i);
					
					dos.writeByte(r.type);
					r.writeTo(dos);
				}
			}
			
			if (secondRecords.size() > 0) {
				dos.writeByte(0x02);
				
				for (int i = 0; i < secondRecords.size(); i++) {
					Record r = secondRecords.get(i);
					
					dos.writeByte(r.type);
					r.writeTo(dos);
				}
			}
			
			if (thirdRecords.size() > 0) {
				dos.writeByte(0x04);
				
				for (int i = 0; i < thirdRecords.size(); i++) {
					Record r = thirdRecords.get(i);
					
					dos.writeByte(r.type);
					r.writeTo(dos);
				}
			}
			
			if (fourthRecords.size() > 0) {
				dos.writeByte(0x05);
				
				for (int i = 0; i < fourthRecords.size(); i++) {
					Record r = fourthRecords.get(i);
					
					dos.writeByte(r.type);
					r.writeTo(dos);
				}
			}
			
			
			// load stops only on this byte, so it must come last.
			dos.writeByte(0x03);
		} catch (IOException e) {
			throw SettingsFile.<RuntimeException>sneakyThrow(e);
		}
	}
	
	/**
	 * Leaves the four lists null, so load has to run before save.
	 */
	SettingsFile() {
	}
	
	// Rethrows a checked exception without declaring or wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

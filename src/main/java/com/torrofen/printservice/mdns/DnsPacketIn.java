package com.torrofen.printservice.mdns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A received DNS message; its answer, authority and additional records are all in getAnswers(). */
public class DnsPacketIn {

	private final byte[] data;
	private final int length;
	private final int flags;
	private final List<DnsQuestion> questions = new ArrayList<DnsQuestion>();
	private final List<DnsRecord> answers = new ArrayList<DnsRecord>();
	private int pos;

	public DnsPacketIn(DatagramPacket packet) throws IOException {
		data = packet.getData();
		pos = packet.getOffset();
		// An end index into data, not a count, since the packet may start at an offset.
		length = packet.getOffset() + packet.getLength();
		// The message id is read and ignored.
		readShort();
		flags = readShort();
		int questionCount = readShort();
		// Answer, authority and additional records are read as one run.
		int recordCount = readShort() + readShort() + readShort();
		for (int i = 0; i < questionCount; i++) {
			String name = readName();
			// The top class bit is masked off; in an mDNS question it asks for a unicast reply.
			questions.add(new DnsQuestion(name, readShort(), readShort() & 0x7fff));
		}
		for (int i = 0; i < recordCount; i++) {
			DnsRecord record = readRecord();
			if (record != null) {
				answers.add(record);
			}
		}
	}

	public boolean isResponse() {
		return (flags & 0x8000) != 0;
	}

	public List<DnsQuestion> getQuestions() {
		return questions;
	}

	public List<DnsRecord> getAnswers() {
		return answers;
	}

	/** One record; null for a type this codec does not keep (its data is skipped). */
	private DnsRecord readRecord() throws IOException {
		String name = readName();
		int type = readShort();
		// In a record the masked top bit is the mDNS cache-flush flag.
		int clazz = readShort() & 0x7fff;
		// Two halves joined, e.g. 0x0000 and 0x0E10 give 3600 seconds.
		int ttl = (readShort() << 16) | readShort();
		int dataLength = readShort();
		int end = pos + dataLength;
		// Checked before parsing; setting pos to end afterwards also skips unknown types and
		// unread trailing data.
		if (end > length) {
			throw new IOException("DNS record runs past the packet");
		}
		DnsRecord record;
		switch (type) {
			case DnsRecord.TYPE_PTR:
				record = new DnsRecordPointer(name, type, clazz, ttl, readName());
				break;
			case DnsRecord.TYPE_SRV: {
				int priority = readShort();
				int weight = readShort();
				int port = readShort();
				record = new DnsRecordService(name, type, clazz, ttl, priority, weight, port, readName());
				break;
			}
			case DnsRecord.TYPE_TXT: {
				byte[] text = new byte[dataLength];
				System.arraycopy(data, pos, text, 0, dataLength);
				record = new DnsRecordText(name, type, clazz, ttl, text);
				break;
			}
			case DnsRecord.TYPE_A:
			case DnsRecord.TYPE_AAAA: {
				byte[] address = new byte[dataLength];
				System.arraycopy(data, pos, address, 0, dataLength);
				// Data that is neither 4 nor 16 bytes throws UnknownHostException, an IOException.
				record = new DnsRecordAddress(name, type, clazz, ttl, InetAddress.getByAddress(address));
				break;
			}
			default:
				record = null;
		}
		pos = end;
		return record;
	}

	private int readShort() throws IOException {
		if (pos + 2 > length) {
			throw new IOException("DNS packet too short");
		}
		int value = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
		pos += 2;
		return value;
	}

	/** A name, following compression pointers; written with a trailing dot ("printer.local."). */
	private String readName() throws IOException {
		StringBuilder name = new StringBuilder();
		int at = pos;
		int jumps = 0;
		boolean jumped = false;
		while (true) {
			if (at >= length) {
				throw new IOException("DNS name runs past the packet");
			}
			int len = data[at] & 0xff;
			if (len == 0) {
				at++;
				break;
			}
			if ((len & 0xc0) == 0xc0) {
				// More than 64 jumps means pointers loop; stopping prevents endless reading.
				if (at + 1 >= length || ++jumps > 64) {
					throw new IOException("bad DNS name pointer");
				}
				// A 14-bit offset from the low six bits and the next byte.
				int target = ((len & 0x3f) << 8) | (data[at + 1] & 0xff);
				if (!jumped) {
					// Only the first pointer moves pos, to just past itself; targets of later
					// jumps do not.
					pos = at + 2;
					jumped = true;
				}
				at = target;
				continue;
			}
			if (at + 1 + len > length) {
				throw new IOException("DNS label runs past the packet");
			}
			name.append(new String(data, at + 1, len, StandardCharsets.UTF_8)).append('.');
			at += 1 + len;
		}
		if (!jumped) {
			pos = at;
		}
		return name.toString();
	}
}

package com.torrofen.printservice.mdns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An outgoing DNS message (RFC 1035): questions and answers; createPacket() encodes it into a
 * datagram, whose address and port the caller sets. Names are written uncompressed.
 */
public class DnsPacketOut {

	private final int flags;
	private final boolean multicast;
	private final List<DnsQuestion> questions = new ArrayList<DnsQuestion>();
	private final List<DnsRecord> answers = new ArrayList<DnsRecord>();
	private ByteArrayOutputStream out;

	/** flags: 0 for a query, 0x8400 for an authoritative answer; multicast: whether a multicast reply will do. */
	public DnsPacketOut(int flags, boolean multicast) {
		this.flags = flags;
		this.multicast = multicast;
	}

	public void addQuestion(DnsQuestion question) {
		questions.add(question);
	}

	public void addAnswer(DnsRecord answer) {
		answers.add(answer);
	}

	public boolean isEmpty() {
		return questions.isEmpty() && answers.isEmpty();
	}

	public DatagramPacket createPacket() throws IOException {
		out = new ByteArrayOutputStream();
		// Id 0, as mDNS messages use.
		writeShort(0);
		writeShort(flags);
		writeShort(questions.size());
		writeShort(answers.size());
		// Authority and additional counts are zero; every record goes in the answer section.
		writeShort(0);
		writeShort(0);
		for (DnsQuestion question : questions) {
			writeName(question.name);
			writeShort(question.type);
			// mDNS: unless the answer may go to the multicast group, the top bit of the class asks
			// for a unicast reply.
			writeShort(question.clazz | (multicast ? 0 : 0x8000));
		}
		for (DnsRecord answer : answers) {
			writeName(answer.name);
			writeShort(answer.type);
			writeShort(answer.clazz);
			// The 32-bit TTL is written as two 16-bit halves.
			writeShort(answer.ttl >> 16);
			writeShort(answer.ttl);
			// Record data goes to a separate buffer first so its length can be written before it;
			// out is restored afterwards.
			ByteArrayOutputStream record = out;
			out = new ByteArrayOutputStream();
			answer.write(this);
			byte[] data = out.toByteArray();
			out = record;
			writeShort(data.length);
			writeBytes(data, 0, data.length);
		}
		byte[] bytes = out.toByteArray();
		// Address and port are left unset.
		return new DatagramPacket(bytes, bytes.length);
	}

	public void writeBytes(byte[] bytes, int off, int len) {
		out.write(bytes, off, len);
	}

	void writeShort(int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}

	void writeName(String name) throws IOException {
		// Empty labels are skipped, so "printer.local." and "printer.local" encode the same.
		for (String label : name.split("\\.")) {
			if (label.length() == 0) {
				continue;
			}
			byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
			// Over 63 bytes would set the top bits of the length byte, which mark a compression
			// pointer.
			if (bytes.length > 63) {
				throw new IOException("DNS label too long: " + label);
			}
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		out.write(0);
	}
}

package com.torrofen.printservice.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;

/** mDNS answers decode with compressed names; a query is not taken for an answer. */
public class DnsPacketInTest {

	@Test
	public void compressedPointerAnswerDecodes() throws Exception {
		byte[] answer = {
			0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0,
			// _ipp._tcp.local. at offset 12
			4, '_', 'i', 'p', 'p', 4, '_', 't', 'c', 'p', 5, 'l', 'o', 'c', 'a', 'l', 0,
			0, 12, 0, 1, 0, 0, 0, 120, 0, 9,
			// "Office" + pointer to offset 12
			6, 'O', 'f', 'f', 'i', 'c', 'e', (byte) 0xC0, 12,
		};
		// Decoding happens in the constructor, so a malformed packet throws there.
		DnsPacketIn in = new DnsPacketIn(new DatagramPacket(answer, answer.length));
		List<DnsRecord> records = in.getAnswers();

		assertTrue(in.isResponse());
		assertEquals(1, records.size());
		assertEquals("_ipp._tcp.local.", records.get(0).getName());
		// The alias is the "Office" label joined to the name the pointer reaches at offset 12.
		assertEquals("Office._ipp._tcp.local.", ((DnsRecordPointer) records.get(0)).getAlias());
	}

	@Test
	public void queryAsksForPtrAndIsNoResponse() throws Exception {
		DnsPacketOut out = new DnsPacketOut(0, false);
		// Type 12 is PTR and class 1 is IN in DNS.
		out.addQuestion(new DnsQuestion("_ipp._tcp.local.", 12, 1));
		// Round trip: a packet built by DnsPacketOut must decode as a query, not as an answer.
		DnsPacketIn in = new DnsPacketIn(out.createPacket());

		assertFalse(in.isResponse());
		assertEquals("_ipp._tcp.local.", in.getQuestions().get(0).getName());
		assertEquals(12, in.getQuestions().get(0).getType());
	}

	@Test(expected = IOException.class)
	public void pointerLoopIsRejected() throws Exception {
		// The name at offset 12 is a pointer back to offset 12, so following it would never end;
		// it must end the decode with IOException.
		byte[] answer = {0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0, (byte) 0xC0, 12, 0, 12, 0, 1, 0, 0, 0, 1, 0, 0};
		new DnsPacketIn(new DatagramPacket(answer, answer.length));
	}
}

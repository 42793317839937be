package com.torrofen.printservice.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** SNMPv1 messages encode to the standard BER bytes and decode from a printer's answer. */
public class SnmpMessageTest {

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) text.append(String.format("%02x", b));
		return text.toString();
	}

	private static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		// Expects an even number of hex digits; an odd last digit is dropped.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	@Test
	public void getRequestForSysNameEncodesAsBer() throws Exception {
		SnmpSequence varBinds = new SnmpSequence();
		varBinds.add(new VarBind(new ObjectIdentifier("1.3.6.1.2.1.1.5.0"), new NullValue()));
		// 0xA0 is the SNMP GetRequest tag, version 0 is SNMPv1, and a Get carries a NULL value in
		// each binding.
		byte[] encoded = new SnmpMessage(0, "public", new SnmpPdu((byte) 0xA0, 1, 0, 0, varBinds)).encode();

		assertEquals("302602010004067075626c6963a019020101020100020100300e300c06082b060102010105000500", hex(encoded));
	}

	@Test
	public void getResponseDecodesRequestIdOidAndValue() throws Exception {
		// GetResponse (0xA2), request id 0x0102, sysName = "NPI0D0E0F"
		byte[] answer = bytes("303002010004067075626c6963a223020201020201000201003017301506082b06010201010500"
				+ "04094e5049304430453046");
		// The message is built from the contents of the outer sequence, not from the whole buffer.
		SnmpMessage message = new SnmpMessage(BerDecoder.decode(answer, 0).contents);
		SnmpSequence varBind = (SnmpSequence) message.getPdu().getVarBinds().get(0);

		assertEquals(0x0102, message.getPdu().getRequestId());
		assertEquals("1.3.6.1.2.1.1.5.0", varBind.get(0).toString());
		assertEquals("NPI0D0E0F", varBind.get(1).toString());
	}

	@Test
	public void truncatedAnswerIsRejected() {
		try {
			// The outer sequence announces more content than the ten bytes carry, so the decoder
			// must throw rather than read past the end.
			BerDecoder.decode(bytes("30300201000406707562"), 0);
			fail("a truncated message must not decode");
		} catch (SNMPBadValueException e) {
			assertTrue(e.getMessage().length() > 0);
		}
	}
}

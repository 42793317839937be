package com.torrofen.printservice.core.transporttype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Transport types sort BJNP first and TPL last, every IPv6 address after every IPv4 one. */
public class TransportTypeComparatorTest {

	@Test
	public void ipv6IsToldFromTheConnectionString() {
		assertFalse(new TransportTypeRAW("id", "pdl://192.168.1.5:9100").isIPv6());
		// IPv6 is recognised both bracketed and bare, while a hostname followed by a port is not
		// taken for one.
		assertTrue(new TransportTypeRAW("id", "pdl://[fe80::1]:9100").isIPv6());
		assertTrue(new TransportTypeLPD("id", "lpd://fe80::1/lp").isIPv6());
		assertFalse(new TransportTypeLPD("id", "lpd://printer.local:515/lp").isIPv6());
	}

	@Test
	public void sortsByProtocolThenAddressFamily() {
		List<TransportType> types = new ArrayList<TransportType>();
		TransportType ipp6 = new TransportTypeIPP("id", "ipp://[fe80::1]:631/ipp", "ua");
		TransportType tpl = new TransportTypeTPL("id", "tpl://10.0.0.2:9101");
		TransportType ipp = new TransportTypeIPP("id", "ipp://10.0.0.2:631/ipp", "ua");
		TransportType raw = new TransportTypeRAW("id", "pdl://10.0.0.2:9100");
		TransportType bjnp = new TransportTypeBJNP("id", "bjnp://10.0.0.2:8611");
		// The types are added out of order, so only the comparator can produce the expected order.
		types.add(ipp6);
		types.add(tpl);
		types.add(ipp);
		types.add(raw);
		types.add(bjnp);

		Collections.sort(types, new TransportTypeComparator());

		assertEquals(bjnp, types.get(0));
		assertEquals(raw, types.get(1));
		assertEquals(ipp, types.get(2));
		assertEquals(tpl, types.get(3));
		// The IPv6 IPP address sorts after TPL, so address family outranks protocol; within IPv4
		// the order is BJNP, RAW, IPP, TPL.
		assertEquals(ipp6, types.get(4));
	}
}

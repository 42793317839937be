package com.torrofen.printservice.discover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.standin.IppPrinterServer;
import com.torrofen.printservice.standin.MdnsResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bonjour discovery, pointed at a responder on loopback by the discovery settings, reports the
 * printer with the address its service stands for, and a job sent there arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryThreadTest {

	private final List<Printer> found = Collections.synchronizedList(new ArrayList<Printer>());
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final DiscoveryCallback callback = new DiscoveryCallback() {
		@Override
		public void onDiscoverStarted(String name) {
			events.add("started " + name);
		}

		@Override
		public void onDiscoverFinished(String name) {
			events.add("finished " + name);
		}

		@Override
		public void onPrinterReceived(Printer printer) {
			found.add(printer);
		}
	};

	@Before
	public void setUp() {
		PrintersManager.context = RuntimeEnvironment.getApplication();
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
	}

	@After
	public void tearDown() {
		// Both properties are system-wide, so they are cleared to keep them from leaking into
		// other tests.
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
		System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
	}

	@Test
	public void ippPrinterIsFoundAndTakesAJob() throws Exception {
		try (IppPrinterServer ipp = new IppPrinterServer("Office", "ACME Laser 1");
				MdnsResponder responder = new MdnsResponder("Office", "_ipp._tcp.local.", ipp.getPort(), "rp=ipp/print", "ty=ACME Laser 1")) {
			// The mDNS port is known only once the responder has bound, so it is set inside each
			// test.
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));

			DiscoveryThread discovery = new DiscoveryThread(RuntimeEnvironment.getApplication(), 2000, "PH4Android", callback, null, false);
			discovery.start();
			// The join has a 10 s bound, so a discovery that never finishes fails the assertions
			// rather than hanging the test.
			discovery.join(10000);

			assertEquals("started bonjour", events.get(0));
			assertEquals("finished bonjour", events.get(events.size() - 1));
			assertEquals(1, found.size());
			com.torrofen.printservice.libpack.Printer printer = (com.torrofen.printservice.libpack.Printer) found.get(0);
			assertTrue(printer.ids.contains("Office._ipp._tcp.local."));
			assertEquals("ACME Laser 1", printer.model);
			DiscoveredDevice device = printer.getTransports().get(0);
			assertEquals("ipp://127.0.0.1:" + ipp.getPort() + "/ipp/print", device.getAddress());

			Transport transport = ((DeviceAddress) device).createTransport();
			OutputStream out = transport.open(false);
			out.write("job".getBytes());
			assertEquals(null, transport.getError());
			transport.close();
			IppPrinterServer.Request job = ipp.awaitRequest(0, 5000);
			assertNotNull(job);
			assertArrayEquals("job".getBytes(), job.document);
		}
	}

	@Test
	public void printerNotAmongTheRequestedIdsIsNotReported() throws Exception {
		// Nothing needs to listen on 631, since the printer must be filtered out by id before
		// anything is contacted.
		try (MdnsResponder responder = new MdnsResponder("Office", "_ipp._tcp.local.", 631, "rp=ipp/print")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));

			DiscoveryThread discovery = new DiscoveryThread(RuntimeEnvironment.getApplication(), 1500, "ua", callback,
					Collections.singleton("Other._ipp._tcp.local."), false);
			discovery.start();
			discovery.join(10000);

			assertTrue(found.isEmpty());
			// Discovery still reports that it finished even though no printer matched.
			assertEquals("finished bonjour", events.get(events.size() - 1));
		}
	}
}

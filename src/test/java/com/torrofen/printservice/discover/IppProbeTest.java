package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.standin.IppPrinterServer;
import com.torrofen.printservice.standin.MdnsResponder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live generation's IPP probe: a printer found over Bonjour carries the queue path its TXT
 * record names, and the probe the setup screens run on it (libpack Printer.connectFirstTransport:
 * the IPP transport's Get-Printer-Attributes check) passes on a path the printer answers and fails
 * on one it does not. Discovery itself does not probe other paths.
 */
@RunWith(RobolectricTestRunner.class)
public class IppProbeTest {

	@Before
	public void setUp() {
		PrintersManager.context = RuntimeEnvironment.getApplication();
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
	}

	@After
	public void tearDown() {
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
		System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
	}

	/** The printer Bonjour discovery reports for a responder announcing the IPP queue at rp. */
	private static com.torrofen.printservice.libpack.Printer discover(IppPrinterServer ipp, String rp) throws Exception {
		final List<Printer> found = Collections.synchronizedList(new ArrayList<Printer>());
		// The responder is closed before returning, so the printer's address must already be fixed
		// by discovery.
		try (MdnsResponder responder = new MdnsResponder("Office", "_ipp._tcp.local.", ipp.getPort(), "rp=" + rp, "ty=ACME Laser 1")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			DiscoveryThread discovery = new DiscoveryThread(RuntimeEnvironment.getApplication(), 1500, "PH4Android", new DiscoveryCallback() {
				@Override
				public void onDiscoverStarted(String name) {
				}

				@Override
				public void onDiscoverFinished(String name) {
				}

				@Override
				public void onPrinterReceived(Printer printer) {
					found.add(printer);
				}
			}, null, false);
			discovery.start();
			discovery.join(10000);
		}
		// Exactly one printer must be reported; otherwise the caller would probe a different one.
		assertEquals(1, found.size());
		return (com.torrofen.printservice.libpack.Printer) found.get(0);
	}

	@Test
	public void probeOnTheAnsweredPathAsksForPrinterAttributesThere() throws Exception {
		try (IppPrinterServer ipp = new IppPrinterServer("Office", "ACME Laser 1")) {
			ipp.answerOnly("/ipp/print");
			com.torrofen.printservice.libpack.Printer printer = discover(ipp, "ipp/print");
			String uri = "ipp://127.0.0.1:" + ipp.getPort() + "/ipp/print";
			assertEquals(uri, printer.getTransports().get(0).getAddress());

			printer.connectFirstTransport();

			IppPrinterServer.Request probe = ipp.awaitRequest(0, 5000);
			assertNotNull(probe);
			assertEquals(IppPrinterServer.GET_PRINTER_ATTRIBUTES, probe.operation);
			assertEquals("/ipp/print", probe.path);
			assertEquals(uri, probe.attributes.get("printer-uri"));
		}
	}

	@Test
	public void probeOnAPathThePrinterDoesNotAnswerFails() throws Exception {
		try (IppPrinterServer ipp = new IppPrinterServer("Office", "ACME Laser 1")) {
			ipp.answerOnly("/ipp/print");
			// The "rp" value is given without a leading slash; the probe's request path below
			// shows "/" is prefixed.
			com.torrofen.printservice.libpack.Printer printer = discover(ipp, "printers/office");

			try {
				printer.connectFirstTransport();
				fail("a path the printer does not answer must fail the probe");
			} catch (Exception e) {
				// The server answers only /ipp/print, so the probe on the other path gets a 404
				// and must throw.
				assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP error 404"));
			}
			// The failed probe still sends its request, to the path taken from the TXT record.
			assertEquals("/printers/office", ipp.awaitRequest(0, 5000).path);
		}
	}
}

package com.torrofen.printservice.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.standin.BjnpPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Canon BJNP discovery, with its broadcast pointed at loopback by the discovery setting, reports
 * the printer that answers on port 8611 under its serial and device id.
 */
@RunWith(RobolectricTestRunner.class)
public class NetDiscoverTest {

	private final List<Printer> found = Collections.synchronizedList(new ArrayList<Printer>());
	private final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

	private final DiscoveryCallback callback = new DiscoveryCallback() {
		@Override
		public void onDiscoverStarted(String name) {
		}

		@Override
		public void onDiscoverFinished(String name) {
			finished.add(name);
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
		// Only the target is cleared, because BJNP discovery here never sets the mDNS port.
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
	}

	@Test
	public void canonPrinterIsFoundWithItsBjnpAddress() throws Exception {
		BjnpPrinterServer printer = null;
		try {
			printer = new BjnpPrinterServer(8611, "MFG:Canon;MDL:PIXMA TS5000;CMD:BJL;");
		} catch (IOException e) {
			// A busy fixed port makes the test skip, not fail; assumeNoException throws, so
			// printer is never null in the finally below.
			assumeNoException("port 8611 is taken", e);
		}
		try {
			NetDiscover discovery = new NetDiscover(RuntimeEnvironment.getApplication(), 2000, callback, null);
			discovery.start();
			discovery.join(10000);

			assertEquals(1, finished.size());
			assertEquals(1, found.size());
			com.torrofen.printservice.libpack.Printer canon = (com.torrofen.printservice.libpack.Printer) found.get(0);
			// The id is the serial, "_", then "Canon " and the model from the device id, followed
			// by "._canon-bjnp1._tcp.local.".
			assertTrue(canon.ids.contains("BC123000000_Canon PIXMA TS5000._canon-bjnp1._tcp.local."));
			assertEquals("Canon PIXMA TS5000", canon.model);
			assertEquals("bjnp://127.0.0.1:8611", canon.getTransports().get(0).getAddress());
			// The CMD field of the IEEE 1284 device id ends up as the usb_CMD capability.
			assertEquals("BJL", canon.capabilities.get("usb_CMD"));
		} finally {
			printer.close();
		}
	}
}

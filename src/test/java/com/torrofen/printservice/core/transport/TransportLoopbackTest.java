package com.torrofen.printservice.core.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.devices.IppAddress;
import com.torrofen.printservice.devices.LpdAddress;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.standin.BjnpPrinterServer;
import com.torrofen.printservice.standin.IppPrinterServer;
import com.torrofen.printservice.standin.LpdPrinterServer;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A job sent through the transport a discovered address creates arrives at a printer on
 * loopback, over raw port, LPD, IPP and BJNP; the printer's refusals come back as errors.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportLoopbackTest {

	private static final byte[] JOB = "%!PS-Adobe-3.0\n/Helvetica findfont 12 scalefont setfont\nshowpage\n".getBytes(StandardCharsets.US_ASCII);

	@Before
	public void setUp() {
		// The static context is set before each test, ahead of any transport being created.
		PrintersManager.context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Opens, writes and flushes without closing, so each test can read getError before closing.
	 */
	private static void send(Transport transport) throws Exception {
		OutputStream out = transport.open(false);
		out.write(JOB);
		out.flush();
	}

	@Test
	public void rawJobArrivesAtThePrinterPort() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer()) {
			Transport transport = new RawAddress("Office._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + printer.getPort()).createTransport();
			send(transport);
			// A printer's refusal is read through getError after the data is sent and before
			// close.
			String error = transport.getError();
			transport.close();

			assertNull(error);
			assertArrayEquals(JOB, printer.awaitJob(0, 60000));
		}
	}

	@Test
	public void rawPrinterStatusByteBecomesTheError() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer()) {
			// The printer's status byte 5 must come back as "Error: Result code 5".
			printer.setStatusByte(5);
			Transport transport = new RawAddress("id", "pdl://127.0.0.1:" + printer.getPort()).createTransport();
			send(transport);
			String error = transport.getError();
			transport.close();

			assertEquals("Error: Result code 5", error);
		}
	}

	@Test
	public void lpdJobArrivesInTheQueue() throws Exception {
		try (LpdPrinterServer printer = new LpdPrinterServer("lp")) {
			Transport transport = new LpdAddress("id", "lpd://127.0.0.1:" + printer.getPort() + "/lp").createTransport();
			send(transport);
			String error = transport.getError();
			transport.close();

			LpdPrinterServer.Job job = printer.awaitJob(0, 60000);
			assertNull(error);
			assertNotNull(job);
			assertEquals("lp", job.queue);
			// An LPD control file line: 'l' prints the data file leaving control characters, and
			// dfA001ANDROID is the data file name, job 001 from host ANDROID.
			assertTrue(job.controlFile, job.controlFile.contains("ldfA001ANDROID\n"));
			assertArrayEquals(JOB, job.data);
		}
	}

	@Test
	public void lpdUnknownQueueIsRefused() throws Exception {
		try (LpdPrinterServer printer = new LpdPrinterServer("lp")) {
			Transport transport = new LpdAddress("id", "lpd://127.0.0.1:" + printer.getPort() + "/other").createTransport();
			try {
				// A refused queue fails in open itself, not later through getError, and no job
				// reaches the printer within 200 ms.
				transport.open(false);
				fail("a refused queue must fail");
			} catch (Exception e) {
				assertEquals("Error: LPD error 1", e.getMessage());
			}
			assertNull(printer.awaitJob(0, 200));
		}
	}

	@Test
	public void ippCheckAsksForPrinterAttributesThenPrintJobCarriesTheDocument() throws Exception {
		try (IppPrinterServer printer = new IppPrinterServer("Office", "ACME Laser 1")) {
			String uri = "ipp://127.0.0.1:" + printer.getPort() + "/ipp/print";
			Transport check = new IppAddress("Office._ipp._tcp.local.", uri, "PH4Android").createTransport();
			// Opening and closing without data is only a check. It must reach the printer as
			// request 0, Get-Printer-Attributes, ahead of the job's request 1.
			check.open();
			check.close();

			Transport transport = new IppAddress("Office._ipp._tcp.local.", uri, "PH4Android").createTransport();
			send(transport);
			String error = transport.getError();
			transport.close();

			IppPrinterServer.Request attributes = printer.awaitRequest(0, 5000);
			assertEquals(IppPrinterServer.GET_PRINTER_ATTRIBUTES, attributes.operation);
			assertEquals(uri, attributes.attributes.get("printer-uri"));
			IppPrinterServer.Request job = printer.awaitRequest(1, 5000);
			assertNull(error);
			assertEquals(IppPrinterServer.PRINT_JOB, job.operation);
			assertEquals("/ipp/print", job.path);
			assertEquals("application/ipp", job.headers.get("content-type"));
			assertEquals("PH4Android", job.headers.get("user-agent"));
			assertArrayEquals(JOB, job.document);
		}
	}

	@Test
	public void ippErrorStatusIsReported() throws Exception {
		try (IppPrinterServer printer = new IppPrinterServer("Office", "ACME Laser 1")) {
			// The IPP status 0x0400 comes back in decimal, as 1024, in the error text.
			printer.setIppStatus(0x0400);
			Transport transport = new IppAddress("id", "ipp://127.0.0.1:" + printer.getPort() + "/ipp/print", "ua").createTransport();
			send(transport);
			String error = transport.getError();
			transport.close();

			assertEquals("Error: Can't print. IPP error 1024", error);
		}
	}

	@Test
	public void ippUpgradeRequiredFailsAndSecureSendsToIpps() throws Exception {
		try (IppPrinterServer printer = new IppPrinterServer("Office", "ACME Laser 1")) {
			printer.setHttpStatus(426);
			HttpTransport2 transport = (HttpTransport2) new IppAddress("id", "ipp://127.0.0.1:" + printer.getPort() + "/ipp/print", "ua").createTransport();
			send(transport);
			// HTTP 426 is thrown from getError rather than returned as an error string.
			try {
				transport.getError();
				fail("HTTP 426 must fail");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP error 426"));
			}
			transport.close();

			// Once upgraded, the transport reports the ipps scheme with the same host, port and
			// path.
			transport.setUpgraded(true);
			assertTrue(transport.isSecure());
			assertEquals("ipps://127.0.0.1:" + printer.getPort() + "/ipp/print", transport.getAddress());
		}
	}

	@Test
	public void bjnpJobArrivesInPacketsAndEndsWithClose() throws Exception {
		// Random bytes from a fixed seed keep the job the same on every run. At 10000 bytes it has
		// to be split into several BJNP packets.
		byte[] job = new byte[10000];
		new java.util.Random(1).nextBytes(job);
		try (BjnpPrinterServer printer = new BjnpPrinterServer()) {
			Transport transport = new BjnpAddress("id", "bjnp://127.0.0.1:" + printer.getPort()).createTransport();
			OutputStream out = transport.open(false);
			out.write(job);
			String error = transport.getError();
			transport.close();

			assertNull(error);
			assertArrayEquals(job, printer.awaitJob(0, 60000));
		}
	}
}

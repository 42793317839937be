package com.torrofen.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hub the screens hold: the current and recent printers, and the error listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintersManagerTest {

	/**
	 * Records each message. The two-argument form is joined with "|" so a test can tell which
	 * overload was called.
	 */
	static class Errors implements PrintersManager.ErrorListener {
		final List<String> seen = new ArrayList<String>();

		@Override
		public void onError(Throwable t) {
			seen.add(t.getMessage());
		}

		@Override
		public void onError(Throwable t, String message) {
			seen.add(t.getMessage() + "|" + message);
		}
	}

	static class Completion implements DriverInstallListener {
		/**
		 * Stays null until onComplete runs.
		 */
		OperationStage stage;

		@Override public void start() {}
		@Override public void libraryPackInstallationProcess(int position) {}

		@Override
		public void onComplete(OperationStage operationStage) {
			stage = operationStage;
		}
	}

	private Context context;
	private Errors errors;
	private PrintersManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		errors = new Errors();
		// reportThrowable is static, yet the test below expects it to reach this listener, the one
		// given to the newest manager.
		manager = new PrintersManager(context, errors);
	}

	/** A printer with its TSC label driver attached, as setup leaves it. */
	private com.torrofen.printservice.libpack.Printer printerWithDriver(String title) {
		// The transport writes into a throwaway buffer, so the driver never reaches a device. The
		// "bt:" id built from the title keeps the two test printers apart.
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(IPrinter.TYPE_BLUETOOTH);
		printer.title = title;
		printer.model = title;
		printer.owner = new UserInfo();
		printer.ids.add("bt:" + title);
		TscDriver resolver = new TscDriver(context);
		DiscoveredPrinter entry = resolver.getPrinters().get(0);
		PrinterDriver driver = resolver.createDriver(entry, new Transport("null", "null://") {
			@Override
			public OutputStream getOutputStream(boolean check) {
				return new ByteArrayOutputStream();
			}
		});
		// setDriver reports whether the driver was taken; on false the printer would be left
		// without one.
		assertTrue(printer.setDriver(driver));
		return printer;
	}

	@Test
	public void aSelectedPrinterBecomesCurrentAndThePreviousOneRecent() {
		Printer first = printerWithDriver("Label One");
		Printer second = printerWithDriver("Label Two");
		Completion done = new Completion();

		manager.selectPrinter(first, true, done);
		assertEquals(OperationStage.OK, done.stage);
		assertSame(first, manager.getCurrentPrinter());
		assertSame(first, manager.getActivePrinter());
		// With no earlier selection there is nothing to move into the recent list.
		assertTrue(manager.getRecentPrinters().isEmpty());

		manager.selectPrinter(second, true, new Completion());
		assertSame(second, manager.getCurrentPrinter());
		// The printer that was current moves into the recent list once another is selected.
		assertEquals(Arrays.asList(first), manager.getRecentPrinters());

		// the choice is stored: a new start finds the same current printer
		assertEquals("Label Two", PrinterStorage.loadCurrentPrinter().getName());
		assertEquals(1, PrinterStorage.loadRecentPrinters().size());

		manager.removeRecentPrinter(first);
		assertTrue(manager.getRecentPrinters().isEmpty());
	}

	@Test
	public void theStoredPrinterKeepsItsOwnersLogin() {
		com.torrofen.printservice.libpack.Printer printer = printerWithDriver("Label One");
		// The login is set before selection, so it is what gets stored.
		printer.owner.login = "eltron";
		manager.selectPrinter(printer, true, new Completion());

		assertEquals("eltron", ((com.torrofen.printservice.libpack.Printer) PrinterStorage.loadCurrentPrinter()).owner.login);
	}

	@Test
	public void aPrinterWithoutDriverIsNotActive() {
		com.torrofen.printservice.libpack.Printer bare = new com.torrofen.printservice.libpack.Printer(0);
		assertNull(manager.getActivePrinter());
		manager.selectPrinter(printerWithDriver("Label One"), true, new Completion());
		assertTrue(manager.getActivePrinter() != null);
		assertTrue(!bare.hasDriver());
	}

	@Test
	public void aCloudPrinterWithoutStoredAccountCompletesItsSetup() {
		com.torrofen.printservice.libpack.Printer cloud = new com.torrofen.printservice.libpack.Printer(IPrinter.TYPE_CLOUD);
		cloud.title = "Cloud One";
		Completion done = new Completion();
		manager.selectPrinter(cloud, false, done);
		assertEquals(OperationStage.OK, done.stage);
		// Setup completes OK, yet with no stored account there is no active printer.
		assertNull(manager.getActivePrinter());
	}

	@Test
	public void aCloudPrinterIsListedUnderItsNameWithAccents() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address.
		com.sun.net.httpserver.HttpServer service = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		service.createContext("/cloudprint/search", exchange -> {
			// The body is UTF-8 and the header says so; the accented name must come through
			// decoded the same way.
			byte[] body = "{\"success\":true,\"printers\":[{\"id\":\"office\",\"name\":\"Büro Laser\"}]}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.start();
		// The only context served is /cloudprint/search below this base. The property is cleared
		// in finally so no later test reaches the stopped server.
		System.setProperty("printservice.cloud.url", "http://127.0.0.1:" + service.getAddress().getPort() + "/cloudprint");
		final List<Printer> found = new ArrayList<Printer>();
		final CountDownLatch done = new CountDownLatch(1);
		try {
			manager.discoverCloud(null, "refresh", new CloudListener() {
				@Override public String getAccessToken(String token) { return "access"; }
				@Override public void showAuthorization(android.content.Intent intent) {}
				@Override public void start() {}
				@Override public void printerFound(List<Printer> printers) { found.addAll(printers); }
				@Override public void onComplete(OperationStage stage) { done.countDown(); }
			});
			// Discovery may report from another thread, so the test waits on the latch for up to
			// 30 seconds.
			assertTrue(done.await(30, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("printservice.cloud.url");
			service.stop(0);
		}
		assertEquals(1, found.size());
		assertEquals("Büro Laser", found.get(0).getName());
	}

	@Test
	public void reportedErrorsReachTheErrorListener() {
		PrintersManager.reportThrowable(new IllegalStateException("one"));
		PrintersManager.reportThrowable(new IllegalStateException("two"), "while printing");
		ErrorReporter.handleSilentException(new IllegalStateException("three"));
		// Messages arrive in call order; handleSilentException reaches the one-argument onError.
		assertEquals(Arrays.asList("one", "two|while printing", "three"), errors.seen);
	}

	@Test
	public void theLicenceAndFeedbackServiceIsThisMachineUnlessASettingSaysOtherwise() {
		assertEquals("http://127.0.0.1/php/CheckSls.php", PrintersManager.serviceUrl("/php/CheckSls.php"));
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("service_url", "http://127.0.0.1:8080").commit();
		assertEquals("http://127.0.0.1:8080/php/ScanProblem.php", PrintersManager.serviceUrl("/php/ScanProblem.php"));
	}

	/** A printer's raw port on this machine: keeps the bytes of each connection. */
	static class RawPort extends Thread {
		final ServerSocket server;
		final List<byte[]> jobs = new ArrayList<byte[]>();

		RawPort() throws Exception {
			// Port 0 picks a free port. The backlog of 5 lets later connections queue while one
			// job is read.
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			// A daemon thread does not keep the test run alive while it is blocked in accept.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream job = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					// A job is everything read until the client closes its side.
					while ((n = in.read(buffer)) != -1) {
						job.write(buffer, 0, n);
					}
					socket.close();
					// Jobs are added and signalled under the same lock the test waits on.
					synchronized (jobs) {
						jobs.add(job.toByteArray());
						jobs.notifyAll();
					}
				}
			} catch (Exception e) {
				// closed
			}
		}

		String lastJob() {
			synchronized (jobs) {
				// ISO-8859-1 maps each byte to one char, so raster bytes compare exactly. This
				// throws when no job has arrived yet.
				return new String(jobs.get(jobs.size() - 1), StandardCharsets.ISO_8859_1);
			}
		}
	}

	static class SetupDone implements ISetupPrinterCallback {
		final CountDownLatch done = new CountDownLatch(1);
		Result result;

		@Override public void start() {}
		@Override public void libraryPackInstallationProcess(int percent) {}

		@Override
		public void finish(Result result) {
			// The result is stored before countDown, so a thread returning from await sees it.
			this.result = result;
			done.countDown();
		}
	}

	@Test
	public void aFoundPrinterIsSetUpWithTheChosenDriverAndPrintsToItsAddress() throws Exception {
		RawPort port = new RawPort();
		port.start();
		com.torrofen.printservice.libpack.Printer found = new com.torrofen.printservice.libpack.Printer(IPrinter.TYPE_WIFI);
		found.title = "TSC Alpha-4L";
		found.model = "TSC Alpha-4L";
		found.owner = new UserInfo();
		// The address points at the RawPort above.
		RawAddress address = new RawAddress("raw_tsc", "pdl://127.0.0.1:" + port.server.getLocalPort());
		found.addTransport(address);
		DiscoveredPrinter driver = new TscDriver(context).getPrinters().get(0);

		SetupDone setup = new SetupDone();
		manager.setup(found, driver, address, true, setup);
		// Setup runs off the test thread; the latch waits for finish.
		assertTrue(setup.done.await(60, TimeUnit.SECONDS));

		assertEquals(Result.OK, setup.result);
		assertSame(found, manager.getCurrentPrinter());
		assertEquals("RAW", found.getTransportName());
		assertEquals("internal|||tsc_alpha", found.driverName);

		final CountDownLatch printed = new CountDownLatch(1);
		final OperationStage[] stage = new OperationStage[1];
		Vector<Page> pages = new Vector<Page>();
		// A blank bitmap of whatever size the driver asks for.
		pages.add(new Page() {
			@Override
			public android.graphics.Bitmap getBitmap(android.graphics.Rect rect) {
				return android.graphics.Bitmap.createBitmap(rect.width(), rect.height(), android.graphics.Bitmap.Config.ARGB_8888);
			}
		});
		manager.getCurrentPrinter().print("job", pages, 1, new PrintListener() {
			@Override public void start() {}
			@Override public void startingPrintJob() {}
			@Override public void preparePage(int page) {}
			@Override public void sendingPage(int page, int progress) {}
			@Override public void finishingPrintJob() {}
			@Override public boolean needCancel() { return false; }

			@Override
			public void finish(OperationStage s, int pages, int done) {
				stage[0] = s;
				printed.countDown();
			}
		});
		assertTrue(printed.await(60, TimeUnit.SECONDS));
		assertEquals(OperationStage.OK, stage[0]);
		synchronized (port.jobs) {
			// wait releases the lock so RawPort can add jobs. The loop and the 10 second deadline
			// cover early or spurious wakeups.
			long end = System.currentTimeMillis() + 10000;
			while (port.jobs.size() < 2 && System.currentTimeMillis() < end) {
				port.jobs.wait(500);
			}
		}
		// the first connection only checked that the printer answers; the second is the label
		assertTrue(port.lastJob(), port.lastJob().startsWith("SIZE 4,6\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,99,"));
		assertTrue(port.lastJob().endsWith("PRINT 1,1\r\n"));
		port.server.close();
	}

	@Test
	public void thePdfPrinterBecomesCurrentWithItsFolderAndPaper() {
		// The German locale is set only around addPdfPrinter and restored in finally, so later
		// tests keep the default.
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			manager.addPdfPrinter();
		} finally {
			java.util.Locale.setDefault(locale);
		}
		Printer pdf = manager.getCurrentPrinter();
		assertEquals("PDF Printer", pdf.getName());
		assertEquals(IPrinter.TYPE_PDF, pdf.getType());
		assertSame(pdf, manager.getActivePrinter());
		assertEquals("PDF", pdf.getTransportName());
		List<String> ids = new ArrayList<String>();
		for (Option option : pdf.getOptions()) {
			ids.add(option.getId());
		}
		assertEquals(Arrays.asList("path", "paper"), ids);
		// outside North America the sheet is A4
		assertEquals(595, pdf.getContext().getPaperWidth());
		assertEquals(842, pdf.getContext().getPaperHeight());
	}
}

package com.torrofen.printservice.core.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.torrofen.printservice.libpack.Printer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning over SANE: a saned with Debian's test backend runs on a loopback port; the program
 * finds its scanner and scans through the SANE driver as the scan screens do. What the backend
 * itself gives (through scanimage, SANE's own frontend, with the same configuration) is the
 * reference for each page.
 */
@RunWith(RobolectricTestRunner.class)
public class SaneScanTest {

	private static File configDir;
	private static Process saned;

	@BeforeClass
	public static void startSaned() throws Exception {
		// the scanner stand-in as the README starts it: one test scanner, colour pattern at 50 dpi
		// on an 80 x 100 mm area
		configDir = new File("stubs/saned").getAbsoluteFile();
		File log = File.createTempFile("saned", ".log");
		int port;
		// Binding port 0 gets a free loopback port. The socket is closed at once so saned can bind
		// the same port.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		// Uses the usual install path if it exists, otherwise looks saned up on the PATH.
		String exe = new File("/usr/sbin/saned").exists() ? "/usr/sbin/saned" : "saned";
		ProcessBuilder pb = new ProcessBuilder(exe, "-l", "-b", "127.0.0.1", "-p", String.valueOf(port), "-e");
		// Points saned at the stub configuration. reference() passes the same directory to
		// scanimage so both read the same backend setup.
		pb.environment().put("SANE_CONFIG_DIR", configDir.getPath());
		pb.redirectErrorStream(true);
		// Error output is merged into the log file, which is shown if saned never accepts a
		// connection.
		pb.redirectOutput(log);
		saned = pb.start();
		long end = System.currentTimeMillis() + 15000;
		boolean up = false;
		// Tries to connect every 100 ms for up to 15 seconds, and stops early if saned has exited.
		while (!up && System.currentTimeMillis() < end && saned.isAlive()) {
			try (Socket probe = new Socket()) {
				probe.connect(new InetSocketAddress("127.0.0.1", port), 500);
				up = true;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue("saned did not start: " + new String(Files.readAllBytes(log.toPath())), up);
		// Handed over as system properties before any test runs discovery.
		System.setProperty("printservice.sane.host", "127.0.0.1");
		System.setProperty("printservice.sane.port", String.valueOf(port));
	}

	@AfterClass
	public static void stopSaned() throws Exception {
		if (saned != null) {
			// Child processes are stopped first, then saned itself. It is killed if it has not
			// exited after 5 seconds.
			saned.descendants().forEach(ProcessHandle::destroy);
			saned.destroy();
			if (!saned.waitFor(5, TimeUnit.SECONDS)) {
				saned.destroyForcibly();
			}
			// the program drops its connection to the saned stopped, as at its next call
			SaneNative.getDevices((seq, device) -> 1);
		}
	}

	/** The program's SANE start and device search; returns the scanners found. */
	private static List<Printer> discover() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SaneNative.saneInit(context.getFilesDir().getPath() + "/lib_sane", context);
		// The library must report LS_OK before any device search.
		assertEquals(SaneNative.LS_OK, SaneNative.libStatus());
		final List<Printer> found = new ArrayList<Printer>();
		int result = SaneNative.getDevices(new SaneNative.DeviceDiscoveryCallback() {
			@Override
			public int onDevice(int seq, SANEDevice dev) {
				found.add(SaneNative.printerFromDevice(dev, null));
				return 1;
			}
		});
		// getDevices must return 0 for a search that succeeded.
		assertEquals(0, result);
		return found;
	}

	private static class Result implements ScanListener {
		/**
		 * Volatile so that a write from any thread is seen by the wait loop in await.
		 */
		volatile boolean done;
		String path;
		int error = -1;
		Bitmap image;
		int progress = -1;

		@Override
		public void onProgress(int progress) {
			this.progress = progress;
		}

		@Override
		public void onImage(Bitmap image) {
			this.image = image;
		}

		@Override
		public void onFile(String path, int total) {
			this.path = path;
			// The second argument is kept as the error code. The tests expect 0 for a scan that
			// succeeded and 9 for a scanner saned does not serve.
			this.error = total;
			done = true;
		}

		/** Runs the main looper, where the driver reports, until the scan has ended. */
		Result await() throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (!done && System.currentTimeMillis() < end) {
				// Robolectric's main looper does not run on its own, so idle() delivers the
				// driver's queued reports. The idle after the loop flushes any report posted
				// together with onFile.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("the scan did not end", done);
			return this;
		}
	}

	/** The test backend's own page for these scanimage options, as width, height and RGB pixels. */
	private static int[][] reference(String... options) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("scanimage");
		cmd.add("-d");
		cmd.add("test:0");
		cmd.add("--format=pnm");
		for (String o : options) {
			cmd.add(o);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("SANE_CONFIG_DIR", configDir.getPath());
		// Error output is discarded so that a full stderr pipe cannot stall scanimage.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process p = pb.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		// Stdout is read to the end before waitFor, so scanimage never blocks on a full pipe.
		assertEquals(0, p.waitFor());
		byte[] d = bytes.toByteArray();
		// "P6", comments, width, height, maxval, then one whitespace byte
		String[] header = new String[4];
		int pos = 0;
		for (int t = 0; t < 4; t++) {
			while (Character.isWhitespace(d[pos]) || d[pos] == '#') {
				if (d[pos] == '#') {
					while (d[pos] != '\n') {
						pos++;
					}
				}
				pos++;
			}
			int start = pos;
			while (!Character.isWhitespace(d[pos])) {
				pos++;
			}
			header[t] = new String(d, start, pos - start, StandardCharsets.US_ASCII);
		}
		// Skips the single whitespace byte after maxval. The pixel data follow as three bytes per
		// pixel, which assumes a maxval of at most 255.
		pos++;
		assertEquals("P6", header[0]);
		int w = Integer.parseInt(header[1]);
		int h = Integer.parseInt(header[2]);
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			int o = pos + i * 3;
			// Made opaque ARGB so it compares directly with BufferedImage.getRGB.
			rgb[i] = 0xff000000 | (d[o] & 0xff) << 16 | (d[o + 1] & 0xff) << 8 | (d[o + 2] & 0xff);
		}
		return new int[][] {{w, h}, rgb};
	}

	@Test
	public void discoveryFindsTheTestScannerAndAScanBringsBackItsPage() throws Exception {
		List<Printer> scanners = discover();
		assertEquals(1, scanners.size());
		Printer scanner = scanners.get(0);
		assertTrue(scanner.ids.contains("sane://pixma:127.0.0.1|TITLE:Noname:pixma:127.0.0.1|VENDOR:Noname|MODEL:frontend-tester|.scanner"));
		assertTrue(scanner.hasSaneAddress());
		assertTrue(scanner.isReady());

		File page = new File(Files.createTempDirectory("scan").toFile(), "scan.png");
		Result result = new Result();
		assertTrue(scanner.scanPages(result, new String[] {page.getPath()}, 1000, 1000, false));
		result.await();

		assertEquals(0, result.error);
		assertEquals(page.getPath(), result.path);
		assertEquals(100, result.progress);
		int[][] expected = reference();
		BufferedImage image = ImageIO.read(page);
		assertEquals(expected[0][0], image.getWidth());
		assertEquals(expected[0][1], image.getHeight());
		assertEquals(157, image.getWidth()); // 80 mm at 50 dpi
		assertEquals(196, image.getHeight()); // 100 mm at 50 dpi
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		for (int i = 0; i < pixels.length; i++) {
			assertEquals("pixel " + i, Integer.toHexString(expected[1][i]), Integer.toHexString(pixels[i]));
		}
	}

	@Test
	public void aScannerFoundButNotYetUsedCanBeDisconnected() throws Exception {
		Printer scanner = discover().get(0);
		scanner.disconnect();
		assertTrue(scanner.isReady());
	}

	@Test
	public void aPreviewIsScannedAtTheLowestResolutionAndTheNextScanAtTheChosenOne() throws Exception {
		Printer scanner = discover().get(0);
		assertTrue(scanner.isReady());
		File dir = Files.createTempDirectory("scan").toFile();

		Result preview = new Result();
		File previewFile = new File(dir, "preview.png");
		assertTrue(scanner.scan(preview, new String[] {previewFile.getPath()}, 1000, 1000, true));
		preview.await();
		assertEquals(0, preview.error);
		assertNotNull(preview.image);
		// The preview must have the size of the backend's page at --resolution 1.
		int[][] lowest = reference("--resolution", "1");
		assertEquals(lowest[0][0], preview.image.getWidth());
		assertEquals(lowest[0][1], preview.image.getHeight());
		// The preview image is delivered through onImage, and its file must be gone afterwards.
		assertFalse("a preview file is removed once shown", previewFile.exists());

		Result scan = new Result();
		File page = new File(dir, "page.png");
		assertTrue(scanner.scanPages(scan, new String[] {page.getPath()}, 1000, 1000, true));
		scan.await();
		assertEquals(0, scan.error);
		assertNotNull(scan.image);
		assertEquals(157, scan.image.getWidth());
		assertEquals(196, scan.image.getHeight());
		assertTrue(page.exists());
	}

	@Test
	public void aScannerThatSanedDoesNotServeEndsWithAnIoErrorAndNoPage() throws Exception {
		// Runs saneInit and a device search first, so the library is ready before the unknown
		// device is used.
		discover();
		Printer missing = SaneNative.printerFromPID("sane://test:7|TITLE:Noname:test:7|VENDOR:Noname|MODEL:frontend-tester|.scanner");
		assertFalse(missing.isReady());

		File page = new File(Files.createTempDirectory("scan").toFile(), "scan.png");
		Result result = new Result();
		// The scan is still accepted. The failure only arrives through onFile, with error 9, no
		// path and no file written.
		assertTrue(missing.scanPages(result, new String[] {page.getPath()}, 1000, 1000, false));
		result.await();
		assertEquals(9, result.error);
		assertNull(result.path);
		assertFalse(page.exists());
	}
}

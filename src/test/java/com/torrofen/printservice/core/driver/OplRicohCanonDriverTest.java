package com.torrofen.printservice.core.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.BjnpAddress;
import com.torrofen.printservice.internaldrivers.CanonBjnpRasterDriver;
import com.torrofen.printservice.internaldrivers.KodakOplDriver;
import com.torrofen.printservice.internaldrivers.PostscriptDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.LibraryPackManager;
import com.torrofen.printservice.libpack.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * One page through the drivers of the Kodak OPL, Ricoh and Canon BJ raster resolvers comes out
 * framed as each printer language, and the selected paper changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class OplRicohCanonDriverTest {

	/** Collects what a driver sends; answers with the given error after the job. */
	static class CaptureTransport extends Transport {
		/**
		 * Every write goes to this one buffer, so a job's whole output stays in order and a second
		 * job on the same transport would be appended to the first.
		 */
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		String error;

		CaptureTransport() {
			super("capture", "capture://printer");
		}

		@Override
		public OutputStream getOutputStream(boolean check) {
			return data;
		}

		@Override
		public String checkErrors() {
			return error;
		}

		/**
		 * Does nothing, so the captured bytes stay readable after the driver closes the transport.
		 */
		@Override
		public void close() {
		}
	}

	/** A page whose left half is black. */
	static class HalfBlackPage implements Page {
		@Override
		public Bitmap getBitmap(Rect rect) {
			int width = rect.width();
			int[] pixels = new int[width * rect.height()];
			for (int i = 0; i < pixels.length; i++) {
				// Pixel i lies in column i % width, and only columns below width / 2 are black.
				// With width 5, columns 0 and 1 are black and the middle one is white.
				pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
			}
			return Bitmap.createBitmap(pixels, width, rect.height(), Bitmap.Config.ARGB_8888);
		}
	}

	static class RecordingListener implements PrintListener {
		OperationStage stage;
		/**
		 * Starts at -1 so a finish call that reports 0 printed pages can be told apart from no
		 * finish call.
		 */
		int printed = -1;

		@Override public void start() {}
		@Override public void startingPrintJob() {}
		@Override public void preparePage(int page) {}
		@Override public void sendingPage(int page, int progress) {}
		@Override public void finishingPrintJob() {}
		@Override public boolean needCancel() { return false; }

		@Override
		public void finish(OperationStage stage, int pages, int printed) {
			this.stage = stage;
			this.printed = printed;
		}
	}

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The static context must be set before a test builds any driver.
		PrintersManager.context = context;
	}

	/**
	 * Selects the paper by its id, then runs a one-page, one-copy job through checkLicense.
	 * Returns everything the transport has captured, so each job needs a fresh transport.
	 */
	private static byte[] print(PrinterDriver driver, CaptureTransport transport, String paperId, RecordingListener listener) {
		ListParameter paper = driver.getParameters().getParameter("paper");
		boolean found = false;
		for (Parameter value : paper.getValuesList()) {
			if (value.getId().equals(paperId)) {
				paper.setValue(value, true);
				found = true;
			}
		}
		// Fails the test when the driver's paper list has no value with this id.
		assertTrue("no paper " + paperId, found);
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage());
		driver.checkLicense(pages, 1, listener);
		return transport.data.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		// The bound keeps copyOfRange inside data. An empty part matches at from, and -1 means no
		// match.
		for (int i = from; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
		}
		return -1;
	}

	private static int indexOf(byte[] data, String part, int from) {
		return indexOf(data, part.getBytes(StandardCharsets.US_ASCII), from);
	}

	private static String text(byte[] data) {
		// ISO-8859-1 maps each byte to exactly one char, so string positions equal byte offsets.
		// firstOplBand relies on this when it slices the job bytes at positions found in the
		// string.
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	/** The expected raster line of the half black page: the left half of the dots set. */
	private static byte[] halfBlackLine(int width) {
		// Dots are packed eight to a byte with the leftmost dot in the high bit, rounded up to
		// whole bytes. Width 2405 gives 301 bytes, with dots 0 to 1201 set.
		byte[] line = new byte[(width + 7) / 8];
		for (int x = 0; x < width / 2; x++) line[x >> 3] |= (byte) (0x80 >> (x & 7));
		return line;
	}

	/** The first band of an OPL page: its header values and its data. */
	private static byte[] firstOplBand(byte[] job, int[] header) {
		// Expects the header line "OPL BAND LINES=n BYTES=m". header[0] gets n and header[1] gets
		// m. The band's m data bytes start right after that line's newline.
		String s = text(job);
		int start = s.indexOf("OPL BAND LINES=");
		int end = s.indexOf('\n', start);
		String[] words = s.substring(start, end).split(" ");
		header[0] = Integer.parseInt(words[2].substring("LINES=".length()));
		header[1] = Integer.parseInt(words[3].substring("BYTES=".length()));
		return Arrays.copyOfRange(job, end + 1, end + 1 + header[1]);
	}

	@Test
	public void kodakGziptokDriverSendsGzippedBandsFramedAsAnOplJob() throws Exception {
		KodakOplDriver resolver = new KodakOplDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||generic_opl|||gziptok", "KODAK ESP 5", transport);
		assertTrue(driver instanceof OplDriver);
		RecordingListener listener = new RecordingListener();
		byte[] a4 = print(driver, transport, "a4", listener);
		assertEquals(OperationStage.OK, listener.stage);
		assertEquals(1, listener.printed);

		String s = text(a4);
		assertTrue(s.startsWith("OPL JOB ENCODING=GZIPTOK COPIES=1\n"));
		// A4 at 300 dpi less 9 points on each side: 2479 - 2 * 37 by 3508 - 2 * 37 dots
		assertTrue(s.contains("OPL PAGE PAPER=A4 WIDTH=595 HEIGHT=842 RESOLUTION=300x300 DOTS=2405x3434\n"));
		assertTrue(s.endsWith("OPL PAGE END\nOPL JOB END\n"));

		int[] header = new int[2];
		byte[] band = firstOplBand(a4, header);
		// Each line of 2405 dots takes (2405 + 7) / 8 = 301 bytes.
		byte[] lines = new byte[header[0] * 301];
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(band));
		int read = 0;
		// A GZIP read may return fewer bytes than asked, so it loops until the buffer is full. The
		// -1 check then shows the band holds exactly LINES lines and nothing more.
		for (int n; read < lines.length && (n = in.read(lines, read, lines.length - read)) > 0;) read += n;
		assertEquals(lines.length, read);
		assertEquals(-1, in.read());
		assertArrayEquals(halfBlackLine(2405), Arrays.copyOfRange(lines, 0, 301));
		assertTrue(band.length < lines.length);

		CaptureTransport transport2 = new CaptureTransport();
		// Uses a new transport and driver, because the first capture buffer still holds the A4
		// job.
		PrinterDriver photoDriver = resolver.createDriverByName("internal|||generic_opl|||gziptok", "KODAK ESP 5", transport2);
		byte[] photo = print(photoDriver, transport2, "photo", new RecordingListener());
		// A 4 x 6 inch sheet at 72 points per inch is 288 x 432 points.
		assertTrue(text(photo).contains("OPL PAGE PAPER=4X6 WIDTH=288 HEIGHT=432 RESOLUTION=300x300 DOTS=1126x1726\n"));
		assertTrue(photo.length < a4.length);
	}

	@Test
	public void kodakDriverSendsEachCopyOnceAndAsksForOneCopyPerPage() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new KodakOplDriver(context).createDriverByName("internal|||generic_opl|||gziptok", "KODAK ESP 5", transport);
		RecordingListener listener = new RecordingListener();
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage());
		// Two copies of one page. The job header still says COPIES=1, and the page must appear
		// twice.
		driver.checkLicense(pages, 2, listener);
		assertEquals(OperationStage.OK, listener.stage);
		String s = text(transport.data.toByteArray());
		assertTrue(s.startsWith("OPL JOB ENCODING=GZIPTOK COPIES=1\n"));
		// The -1 limit keeps the trailing empty piece, so the number of pieces minus one equals
		// the number of "OPL PAGE END" lines.
		assertEquals(2, s.split("OPL PAGE END\n", -1).length - 1);
	}

	@Test
	public void kodakJbigModelFromTheListSendsItsBandsUncompressed() {
		KodakOplDriver resolver = new KodakOplDriver(context);
		DiscoveredPrinter hero = null;
		for (DiscoveredPrinter printer : resolver.getPrinters()) {
			// If several entries end in |||JBIG, the last one listed is used.
			if (printer.getDriverId().endsWith("|||JBIG")) hero = printer;
		}
		assertNotNull(hero);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriver(hero, transport);
		RecordingListener listener = new RecordingListener();
		byte[] letter = print(driver, transport, "letter", listener);
		assertEquals(OperationStage.OK, listener.stage);
		assertTrue(text(letter).startsWith("OPL JOB ENCODING=NONE COPIES=1\n"));
		assertTrue(text(letter).contains("OPL PAGE PAPER=LETTER WIDTH=612 HEIGHT=792 RESOLUTION=300x300 DOTS=2476x3226\n"));

		int[] header = new int[2];
		byte[] band = firstOplBand(letter, header);
		// Without compression, BYTES is LINES times 310, since (2476 + 7) / 8 = 310 bytes per
		// line.
		assertEquals(header[0] * 310, header[1]);
		assertArrayEquals(halfBlackLine(2476), Arrays.copyOfRange(band, 0, 310));
	}

	/** A hero model found for a printer gets the gziptok driver its list entry has. */
	@Test
	public void kodakHeroPrinterFoundByItsModelGetsTheDriverOfItsListEntry() {
		KodakOplDriver resolver = new KodakOplDriver(context);
		Printer printer = new Printer(0);
		printer.title = "Office";
		printer.model = "KODAK ESP C310";
		List<DiscoveredPrinter> found = resolver.getPrintersFor(printer);
		assertEquals(1, found.size());
		assertEquals("internal|||generic_opl|||gziptok", found.get(0).getDriverId());
		// Every list entry for the same model must carry the driver id that getPrintersFor
		// returned.
		for (DiscoveredPrinter listed : resolver.getPrinters()) {
			if (listed.getModelName().equals("KODAK ESP C310")) assertEquals(found.get(0).getDriverId(), listed.getDriverId());
		}
	}

	@Test
	public void ricohDriverSendsEachPageAsPjlWithItsImageLength() {
		PostscriptDriver resolver = new PostscriptDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||generic_ricoh_jbig", "Ricoh SP 213w", transport);
		assertTrue(driver instanceof RicohDriver);
		RecordingListener listener = new RecordingListener();
		byte[] a4 = print(driver, transport, "a4", listener);
		assertEquals(OperationStage.OK, listener.stage);
		assertEquals(1, listener.printed);

		String s = text(a4);
		assertTrue(s.startsWith("\u001b%-12345X@PJL\r\n"));
		assertTrue(s.endsWith("@PJL EOJ\r\n\u001b%-12345X"));
		// A4 at 600 dpi: 4958 x 7016 dots, rows of 620 bytes
		String page = "@PJL SET PAGESTATUS=START\r\n@PJL SET COPIES=1\r\n@PJL SET MEDIASOURCE=TRAY1\r\n@PJL SET MEDIATYPE=PLAINRECYCLE\r\n"
				+ "@PJL SET PAPER=A4\r\n@PJL SET PAPERWIDTH=4958\r\n@PJL SET PAPERLENGTH=7016\r\n@PJL SET RESOLUTION=600\r\n"
				+ "@PJL SET IMAGELEN=" + (620 * 7016) + "\r\n";
		int image = indexOf(a4, page, 0) + page.length();
		// Fails both when the page header is missing (image is then page.length() - 1) and when it
		// sits at offset 0, where the UEL prefix must come first.
		assertTrue(image > page.length());
		assertArrayEquals(halfBlackLine(4958), Arrays.copyOfRange(a4, image, image + 620));
		// 2479 black dots per row (half of 4958) times 7016 rows.
		String end = "@PJL SET DOTCOUNT=" + (2479L * 7016) + "\r\n@PJL SET PAGESTATUS=END\r\n";
		// The page trailer must follow immediately after exactly IMAGELEN bytes of image data.
		assertEquals(image + 620 * 7016, indexOf(a4, end, image));

		CaptureTransport transport2 = new CaptureTransport();
		PrinterDriver letterDriver = resolver.createDriverByName("internal|||generic_ricoh_jbig", "Ricoh SP 213w", transport2);
		byte[] letter = print(letterDriver, transport2, "letter", new RecordingListener());
		String l = text(letter);
		// Letter at 600 dpi is 8.5 x 11 inches, giving 5100 x 6600 dots. Rows take (5100 + 7) / 8
		// = 638 bytes.
		assertTrue(l.contains("@PJL SET PAPER=LETTER\r\n@PJL SET PAPERWIDTH=5100\r\n@PJL SET PAPERLENGTH=6600\r\n"));
		assertTrue(l.contains("@PJL SET IMAGELEN=" + (638 * 6600) + "\r\n"));
	}

	/** Undoes PackBits. */
	private static byte[] unpackBits(byte[] data, int from, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = from;
		while (i < from + length) {
			// The count byte is read signed. A value n from 0 to 127 copies the next n + 1 bytes
			// as they are. A negative n repeats the next byte 1 - n times, so -3 gives four
			// copies.
			int n = data[i++];
			if (n >= 0) {
				out.write(data, i, n + 1);
				i += n + 1;
			} else {
				for (int k = 0; k < 1 - n; k++) out.write(data[i]);
				i++;
			}
		}
		return out.toByteArray();
	}

	@Test
	public void canonDriverSendsBjRasterCommandsAndPaperChangesThem() {
		CanonBjnpRasterDriver resolver = new CanonBjnpRasterDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||generic_bjnp_raster_gxxxx", "Canon G2000 series", transport);
		assertTrue(driver instanceof CanonBjnpRasterPrinterDriver);
		RecordingListener listener = new RecordingListener();
		byte[] a4 = print(driver, transport, "a4", listener);
		assertEquals(OperationStage.OK, listener.stage);
		assertEquals(1, listener.printed);

		// reset, page mode, PackBits, 300 x 300 dpi, the sheet 3508 dots long and 2479 wide
		byte[] setup = { 0x1B, '[', 'K', 2, 0, 0x00, 0x1F,
				0x1B, '(', 'a', 1, 0, 1,
				0x1B, '(', 'b', 1, 0, 1,
				0x1B, '(', 'd', 4, 0, 0x01, 0x2C, 0x01, 0x2C,
				0x1B, '(', 'p', 8, 0, 0x0D, (byte) 0xB4, 0, 0, 0x09, (byte) 0xAF, 0, 0,
				// feed the 37 dot top margin, then the first black line
				0x1B, '(', 'e', 2, 0, 0, 37,
				0x1B, '(', 'A' };
		assertArrayEquals(setup, Arrays.copyOf(a4, setup.length));
		// Two-byte little-endian length after ESC ( A. It counts the 'K' byte as well as the
		// packed data, which is why only length - 1 bytes are unpacked.
		int length = (a4[setup.length] & 0xFF) | (a4[setup.length + 1] & 0xFF) << 8;
		assertEquals('K', a4[setup.length + 2]);
		assertArrayEquals(halfBlackLine(2405), unpackBits(a4, setup.length + 3, length - 1));
		// The byte right after the counted block ends the raster line.
		assertEquals(0x0D, a4[setup.length + 2 + length]);
		// every following line of the page is the same: one line feed, then the line again
		assertArrayEquals(new byte[] { 0x1B, '(', 'e', 2, 0, 0, 1, 0x1B, '(', 'A' },
				Arrays.copyOfRange(a4, setup.length + 3 + length, setup.length + 13 + length));
		// The job must end with a form feed followed by ESC @.
		assertArrayEquals(new byte[] { 0x0C, 0x1B, '@' }, Arrays.copyOfRange(a4, a4.length - 3, a4.length));

		CaptureTransport transport2 = new CaptureTransport();
		PrinterDriver photoDriver = resolver.createDriverByName("internal|||generic_bjnp_raster", "Generic Canon Inject (BJRaster3)", transport2);
		byte[] photo = print(photoDriver, transport2, "photo", new RecordingListener());
		// a 4 x 6 inch sheet: 1800 dots long and 1200 wide
		assertArrayEquals(new byte[] { 0x1B, '(', 'p', 8, 0, 0x07, 0x08, 0, 0, 0x04, (byte) 0xB0, 0, 0 },
				Arrays.copyOfRange(photo, 28, 41));
		assertTrue(photo.length < a4.length);
	}

	/** A printer that reports no model (as a saved one may) is matched by its name among the drivers found for it. */
	@Test
	public void canonPrinterWithoutModelIsFoundByItsName() {
		Printer printer = new Printer(0);
		printer.title = "Canon G2010";
		// With an empty capabilities table and no model, only the title can match a driver's
		// display name.
		printer.capabilities = new Hashtable<String, String>();
		LibraryPackManager packs = new LibraryPackManager(context, PreferenceManager.getDefaultSharedPreferences(context));
		boolean canon = false;
		for (DriverInfo driver : packs.findDrivers(new BjnpAddress("bjnp", "bjnp://192.168.0.5:8611"), printer)) {
			if ("Canon G2000 series".equals(driver.getDisplayName())) canon = true;
		}
		assertTrue(canon);
	}

	@Test
	public void printerErrorAfterTheJobEndsItAsATransportError() {
		CaptureTransport transport = new CaptureTransport();
		transport.error = "paper jam";
		PrinterDriver driver = new CanonBjnpRasterDriver(context).createDriverByName("internal|||generic_bjnp_raster", "Canon MG2500 series", transport);
		RecordingListener listener = new RecordingListener();
		byte[] data = print(driver, transport, "photo", listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertEquals(PrintResult.ERROR_TRANSPORT, listener.stage.getResult());
		assertEquals("paper jam", listener.stage.getResult().getMessage());
		// the whole job was sent before the printer answered
		assertArrayEquals(new byte[] { 0x0C, 0x1B, '@' }, Arrays.copyOfRange(data, data.length - 3, data.length));
	}

	@Test
	public void driverWithoutAddressSendsNothingAndEndsUnsupported() {
		CaptureTransport transport = new CaptureTransport();
		// With null where the other tests pass a device name, no byte may be written, and finish
		// must report 0 printed pages.
		PrinterDriver driver = new RicohDriver("internal|||generic_ricoh_jbig", null, transport, context);
		RecordingListener listener = new RecordingListener();
		byte[] data = print(driver, transport, "a4", listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertEquals(PrintResult.ERROR_PRINTER_UNSUPPORTED, listener.stage.getResult());
		assertEquals(0, listener.printed);
		assertEquals(0, data.length);
	}
}

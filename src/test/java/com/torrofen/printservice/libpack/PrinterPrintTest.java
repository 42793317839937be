/*
 * Prints pages through the libpack Printer and checks the bytes its driver writes, plus how
 * options are read, set, saved and refused. Each test builds a Printer with newPrinter, then
 * attach finds a driver by display name in an internal resolver and binds it to a FileTransport.
 * print then blocks on a WaitingListener until finish runs. For TSPL output, tsplHeader and
 * tsplSize locate the raster after the header, so rows and trailing commands can be checked by
 * byte offset. setUp must run first: it hands the Robolectric application context to
 * PrintersManager and PrinterStorage and makes a fresh temp directory.
 */
package com.torrofen.printservice.libpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.internaldrivers.CanonIvecDriver;
import com.torrofen.printservice.internaldrivers.PrinterDriverResolver;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Pages printed through libpack/Printer (the printer the screens hold) with a driver that the
 * internal resolvers make, to a transport that writes a file: the file holds the driver's bytes,
 * and the options chosen through the printer change them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrinterPrintTest {

	/** A transport that appends what the driver sends to a file; error is what the printer answered. */
	static class FileTransport extends Transport {
		final File file;
		/**
		 * Returned by both checkErrors and getError; it stays null unless a test sets it, as the
		 * transport-error test does with "paper out".
		 */
		String error;
		/**
		 * Opened lazily and shared by open and getOutputStream; close resets it so the next open
		 * makes a new stream.
		 */
		private OutputStream out;

		FileTransport(File file) {
			super("file", file.getPath());
			this.file = file;
		}

		@Override
		public OutputStream getOutputStream(boolean check) {
			// Delegates to open, so both calls return the same stream until close.
			return open(check);
		}

		@Override
		public OutputStream open(boolean check) {
			// Opens in append mode only when no stream is held, so repeated opens within a job
			// write to one stream, and a reopen after close appends instead of truncating.
			if (out == null) {
				try {
					out = new FileOutputStream(file, true);
				} catch (IOException e) {
					// This override declares no checked exception, so a failure to open the file
					// is rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
			return out;
		}

		@Override
		public String checkErrors() {
			return error;
		}

		@Override
		public String getError() {
			return error;
		}

		@Override
		public void close() {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				// Cleared so a second close does nothing and a later open starts a new stream.
				out = null;
			}
		}

		byte[] bytes() throws IOException {
			// An empty array when the driver never opened the transport, so assertions fail on the
			// content rather than on a missing file.
			return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
		}
	}

	/** The printer test pattern: the left half of the sheet black, the right half white. */
	static class TestPatternPage implements Page {
		@Override
		public Bitmap getBitmap(Rect rect) {
			int width = rect.width();
			int[] pixels = new int[width * rect.height()];
			for (int i = 0; i < pixels.length; i++) {
				// Column is i % width, and columns below width / 2 are black; with width 9,
				// columns 0 to 3 are black and 4 to 8 white.
				pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
			}
			// createBitmap from an int array gives an immutable bitmap; the copy with true is a
			// mutable one.
			return Bitmap.createBitmap(pixels, width, rect.height(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/** A page showing an image, stretched over the requested strips (nearest pixel). */
	static class ImagePage implements Page {
		/**
		 * Row-major copy of the source pixels taken once in the constructor; getBitmap reads only
		 * this array.
		 */
		private final int[] image;
		private final int imageWidth;
		private final int imageHeight;
		/**
		 * Sheet size in the same pixel units as the rects the printer requests, used to scale them
		 * onto the image.
		 */
		private final int sheetWidth;
		private final int sheetHeight;

		ImagePage(Bitmap bitmap, int sheetWidth, int sheetHeight) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			image = new int[imageWidth * imageHeight];
			bitmap.getPixels(image, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			this.sheetWidth = sheetWidth;
			this.sheetHeight = sheetHeight;
		}

		@Override
		public Bitmap getBitmap(Rect rect) {
			int[] pixels = new int[rect.width() * rect.height()];
			for (int y = 0; y < rect.height(); y++) {
				// Nearest source row, multiplying before dividing to keep precision. With a 16-row
				// image and sheetHeight 1218, sheet row 1217 gives 19472 / 1218 = 15; the min
				// clamps rows past the sheet to the last image row.
				int iy = Math.min(imageHeight - 1, (rect.top + y) * imageHeight / sheetHeight);
				for (int x = 0; x < rect.width(); x++) {
					// Same scaling for columns, clamped to the last image column.
					int ix = Math.min(imageWidth - 1, (rect.left + x) * imageWidth / sheetWidth);
					pixels[y * rect.width() + x] = image[iy * imageWidth + ix];
				}
			}
			return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
		}
	}

	/**
	 * Records what finish reports and releases await. needCancel always answers false, so jobs are
	 * never cancelled, and the other callbacks are ignored.
	 */
	static class WaitingListener implements PrintListener {
		final CountDownLatch done = new CountDownLatch(1);
		OperationStage stage;
		PrintResult result;
		/**
		 * Starts at -1 so a finish that never ran is told apart from one reporting zero.
		 */
		int pages = -1;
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
			this.result = stage.getResult();
			this.pages = pages;
			this.printed = printed;
			// Counted down last, so every field above is set before await returns on the test
			// thread.
			done.countDown();
		}

		void await() throws InterruptedException {
			// Bounds the wait at 60 seconds and fails the test if finish is never called.
			assertTrue("the job did not end", done.await(60, TimeUnit.SECONDS));
		}
	}

	private Context context;
	private File dir;

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Set before any Printer is made, since the saving test reads the stored printer back
		// through PrinterStorage.
		PrintersManager.context = context;
		PrinterStorage.context = context;
		// A new directory per test, so file names reused across tests never collide.
		dir = Files.createTempDirectory("engine").toFile();
	}

	private Printer newPrinter(String title) {
		// Title and model both take the given name, and the owner is an empty UserInfo.
		Printer printer = new Printer(0);
		printer.title = title;
		printer.model = title;
		printer.owner = new UserInfo();
		printer.ids.add(title + "@local.");
		return printer;
	}

	/** Attaches the driver that the resolver makes for the named model, writing to a new file. */
	private FileTransport attach(Printer printer, PrinterDriverResolver resolver, String model, String file) {
		FileTransport transport = new FileTransport(new File(dir, file));
		// Linear search of the resolver's printers by display name; the first match wins.
		for (DiscoveredPrinter entry : resolver.getPrinters()) {
			if (entry.getDisplayName().equals(model)) {
				PrinterDriver driver = resolver.createDriver(entry, transport);
				// setDriver must accept the driver. The transport is returned so the test can read
				// what was written.
				assertTrue(printer.setDriver(driver));
				return transport;
			}
		}
		// Reached only when no entry has that display name.
		throw new AssertionError("no driver for " + model);
	}

	private static WaitingListener print(Printer printer, Page... page) throws InterruptedException {
		// The pages keep their argument order as the job's page order.
		Vector<Page> pages = new Vector<Page>(Arrays.asList(page));
		WaitingListener listener = new WaitingListener();
		printer.print("job", pages, 1, listener);
		// Blocks until finish, so the returned listener always holds the job's outcome.
		listener.await();
		return listener;
	}

	private static Option option(Printer printer, String id) {
		// Search by id among the options for the printer's current content type; getOptions
		// changes after selectOptionType.
		for (Option option : printer.getOptions()) {
			if (option.getId().equals(id)) {
				return option;
			}
		}
		throw new AssertionError("no option " + id);
	}

	private static Parameter value(Printer printer, Option option, String id) {
		// Looks only among the values offered for this option, so an id from another option is not
		// found here.
		for (Parameter value : printer.getOptionValues(option)) {
			if (value.getId().equals(id)) {
				return value;
			}
		}
		throw new AssertionError("no value " + id);
	}

	/** The text before the raster data: "SIZE ..\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,w,h,0,". */
	private static String tsplHeader(byte[] data) {
		// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets; callers use
		// header.length() as the raster's start.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int bitmap = text.indexOf("BITMAP ");
		int end = bitmap;
		// end is advanced after each check, so it stops just past the fifth comma, after x, y,
		// width, height and mode. Without "BITMAP " the scan starts at index -1 and charAt throws.
		for (int commas = 0; commas < 5; end++) {
			if (text.charAt(end) == ',') {
				commas++;
			}
		}
		return text.substring(0, end);
	}

	private static int[] tsplSize(String header) {
		// Fields after "BITMAP " are x, y, width in bytes and height in rows; split drops the
		// empty field after the last comma. Width and height are returned.
		String[] fields = header.substring(header.indexOf("BITMAP ") + 7).split(",");
		return new int[] { Integer.parseInt(fields[2]), Integer.parseInt(fields[3]) };
	}

	@Test
	public void testPagePrintedThroughThePrinterIsWrittenAsTsplLabel() throws Exception {
		Printer printer = newPrinter("TSC Alpha-4L");
		FileTransport transport = attach(printer, new TscDriver(context), "TSC Alpha-4L", "label.prn");

		WaitingListener listener = print(printer, new TestPatternPage());

		assertEquals(OperationStage.OK, listener.stage);
		assertEquals(1, listener.pages);
		assertEquals(1, listener.printed);
		byte[] data = transport.bytes();
		String header = tsplHeader(data);
		// A 4x6 label gives 99 bytes per raster row.
		assertTrue(header, header.startsWith("SIZE 4,6\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,99,"));
		int[] size = tsplSize(header);
		// the raster rows follow the header, then the label is printed
		byte[] end = "\r\nPRINT 1,1\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// Header, then width times height raster bytes, then the PRINT command and nothing else.
		assertEquals(header.length() + size[0] * size[1] + end.length, data.length);
		assertArrayEquals(end, Arrays.copyOfRange(data, data.length - end.length, data.length));
		// first row: black dots go out as 0 bits on the left, white as 1 bits on the right
		int row = header.length();
		// The & 0xff compares the byte unsigned; the row's first byte is all black dots.
		assertEquals(0x00, data[row] & 0xff);
		assertEquals(0xff, data[row + size[0] - 1] & 0xff);
	}

	@Test
	public void imagePagePrintedThroughThePrinterIsWrittenAsDarkRaster() throws Exception {
		Printer printer = newPrinter("TSC Alpha-4L");
		FileTransport transport = attach(printer, new TscDriver(context), "TSC Alpha-4L", "image.prn");
		int[] black = new int[16 * 16];
		Arrays.fill(black, Color.BLACK);
		Bitmap image = Bitmap.createBitmap(black, 16, 16, Bitmap.Config.ARGB_8888);
		// Paper size is in points, 72 per inch, so a 4-inch width at 203 dpi is 288 * 203 / 72 =
		// 812 pixels.
		int sheetWidth = printer.getContext().getPaperWidth() * printer.getContext().getHResolution() / 72;
		int sheetHeight = printer.getContext().getPaperHeight() * printer.getContext().getVResolution() / 72;

		WaitingListener listener = print(printer, new ImagePage(image, sheetWidth, sheetHeight));

		assertEquals(OperationStage.OK, listener.stage);
		byte[] data = transport.bytes();
		String header = tsplHeader(data);
		int[] size = tsplSize(header);
		// the printable width of a 4x6 label at 203 dpi is 780 dots: 97 whole bytes of black dots
		int width = 780;
		// Every 97th row is sampled. Only the 97 whole bytes are checked, because 780 dots leave 4
		// dots in a partial byte.
		for (int y = 0; y < size[1]; y += 97) {
			for (int x = 0; x < width / 8; x++) {
				assertEquals("row " + y + " byte " + x, 0x00, data[header.length() + y * size[0] + x] & 0xff);
			}
		}
	}

	@Test
	public void paperChosenThroughThePrinterChangesTheLabel() throws Exception {
		Printer printer = newPrinter("TSC Alpha-4L");
		FileTransport transport = attach(printer, new TscDriver(context), "TSC Alpha-4L", "small.prn");
		Option paper = option(printer, "paper");

		// setOptionValue answers true for a value offered by that option.
		assertTrue(printer.setOptionValue(paper, value(printer, paper, "2x3in")));
		WaitingListener listener = print(printer, new TestPatternPage());

		assertEquals(OperationStage.OK, listener.stage);
		String header = tsplHeader(transport.bytes());
		assertTrue(header, header.startsWith("SIZE 2,3\r\nGAP 0,0\r\nCLS\r\nBITMAP 0,0,48,"));
		int[] small = tsplSize(header);
		// 48 bytes per row for the 2-inch width.
		assertEquals(48, small[0]);
		// 2x3 inch at 203 dpi less the margins: 609 - 33 - 33 rows
		assertEquals(543, small[1]);
		// the geometry the screens read follows the choice
		assertEquals(144, printer.getContext().getPaperWidth());
		// Paper geometry is in points: 2 inches is 144 and 3 inches is 216.
		assertEquals(216, printer.getContext().getPaperHeight());
	}

	@Test
	public void duplexChosenThroughThePrinterChangesTheIvecJob() throws Exception {
		String model = "Canon PIXMA MG5300 Series";
		// Two printers with separate files, so the one-sided and two-sided jobs can be compared.
		Printer simplex = newPrinter(model);
		FileTransport oneSided = attach(simplex, new CanonIvecDriver(context), model, "simplex.ivec");
		Printer duplex = newPrinter(model);
		FileTransport twoSided = attach(duplex, new CanonIvecDriver(context), model, "duplex.ivec");
		Option duplexMode = option(duplex, "duplexmode");
		// A new printer starts with duplex off.
		assertEquals("None", duplex.getOptionValue(duplexMode).getId());

		assertTrue(duplex.setOptionValue(duplexMode, value(duplex, duplexMode, "DuplexNoTumble")));
		assertEquals(OperationStage.OK, print(simplex, new TestPatternPage(), new TestPatternPage()).stage);
		assertEquals(OperationStage.OK, print(duplex, new TestPatternPage(), new TestPatternPage()).stage);

		String one = new String(oneSided.bytes(), StandardCharsets.ISO_8859_1);
		String two = new String(twoSided.bytes(), StandardCharsets.ISO_8859_1);
		assertTrue(one.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd"));
		assertTrue(one.contains("<ivec:operation>StartJob</ivec:operation>"));
		assertFalse(one.contains("<ivec:duplexprint>ON</ivec:duplexprint>"));
		assertTrue(two.contains("<ivec:duplexprint>ON</ivec:duplexprint>"));
	}

	@Test
	public void optionsAreReadAndSetThroughThePrinterPerContentType() {
		Printer printer = newPrinter("TSC Alpha-4L");
		attach(printer, new TscDriver(context), "TSC Alpha-4L", "unused.prn");

		List<String> ids = new ArrayList<String>();
		for (Option option : printer.getOptions()) {
			ids.add(option.getId());
		}
		// The TSPL driver offers exactly these two options, in this order.
		assertEquals(Arrays.asList("paper", "printoutmode"), ids);
		Option paper = option(printer, "paper");
		assertEquals("4x6in", printer.getOptionValue(paper).getId());
		// Five paper sizes are offered, with 4x6in chosen by default.
		assertEquals(5, printer.getOptionValues(paper).size());

		// images have their own options: a choice there leaves documents as they were
		printer.selectOptionType(ContextType.IMAGES);
		Option imagePaper = option(printer, "paper");
		// Each content type has its own Option objects, so setting the image one leaves the
		// document one untouched.
		assertNotSame(paper, imagePaper);
		assertTrue(printer.setOptionValue(imagePaper, value(printer, imagePaper, "3x4in")));
		assertEquals("3x4in", printer.getOptionValue(imagePaper).getId());
		printer.selectOptionType(ContextType.DEFAULT);
		// Switching back to DEFAULT reads the document options again, still at their default.
		assertEquals("4x6in", printer.getOptionValue(option(printer, "paper")).getId());
	}

	@Test
	public void aValueFromAnotherOptionIsRefused() {
		Printer printer = newPrinter("TSC Alpha-4L");
		attach(printer, new TscDriver(context), "TSC Alpha-4L", "unused.prn");
		Option paper = option(printer, "paper");
		Option mode = option(printer, "printoutmode");

		// A value belonging to printoutmode is refused for paper, and paper keeps its value.
		assertFalse(printer.setOptionValue(paper, printer.getOptionValue(mode)));
		assertEquals("4x6in", printer.getOptionValue(paper).getId());
	}

	@Test
	public void chosenOptionsAreSavedAndGivenBackToTheNextDriver() {
		Printer printer = newPrinter("TSC Alpha-4L");
		attach(printer, new TscDriver(context), "TSC Alpha-4L", "unused.prn");
		Option paper = option(printer, "paper");
		assertTrue(printer.setOptionValue(paper, value(printer, paper, "3x12in")));

		// setOptionValue stored the printer; loaded back it carries the choice to a new driver
		Printer loaded = (Printer) PrinterStorage.loadCurrentPrinter();
		// The loaded printer carries its name and choices but no driver until one is attached.
		assertNotNull(loaded);
		assertEquals("TSC Alpha-4L", loaded.getName());
		assertFalse(loaded.hasDriver());
		attach(loaded, new TscDriver(context), "TSC Alpha-4L", "unused2.prn");
		assertEquals("3x12in", loaded.getOptionValue(option(loaded, "paper")).getId());
		// 12 inches at 72 points per inch is 864.
		assertEquals(864, loaded.getContext().getPaperHeight());
	}

	@Test
	public void anErrorTheTransportReportsEndsTheJobAsPrintingError() throws Exception {
		Printer printer = newPrinter("TSC Alpha-4L");
		FileTransport transport = attach(printer, new TscDriver(context), "TSC Alpha-4L", "error.prn");
		// Set before printing, so the transport reports it when the driver checks for errors.
		transport.error = "paper out";

		WaitingListener listener = print(printer, new TestPatternPage());

		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertEquals(PrintResult.ERROR_TRANSPORT, listener.result);
		// The transport's text is carried through as the result's message.
		assertEquals("paper out", listener.result.getMessage());
	}

	@Test
	public void aPrinterWithoutDriverOffersNoOptions() {
		Printer printer = newPrinter("Unknown");
		assertFalse(printer.hasDriver());
		assertTrue(printer.getOptions().isEmpty());
		// A null driver is refused, and the printer stays without one.
		assertFalse(printer.setDriver(null));
	}

	@Test
	public void aPrinterFromTheServerKeepsItsOwnersId() {
		String xml = "<printer online=\"true\"><public-id>p1</public-id><owner id=\"42\"><login>ann</login></owner></printer>";
		Printer printer = new Printer(8);
		// Parsed from the XML text, with null as the first argument to loadFromXml.
		printer.loadFromXml(null, app.common.XmlParser.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		// The owner element's id attribute becomes referenceId.
		assertEquals("42", printer.owner.referenceId);
	}
}

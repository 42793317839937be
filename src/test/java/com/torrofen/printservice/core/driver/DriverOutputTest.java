/*
 * Prints one page, whose left half is black, through drivers that the resolvers build from a
 * device id and a printer name, or that are constructed directly. CaptureTransport keeps every
 * byte sent, and RecordingListener keeps what finish reports, so each test can check command
 * prefixes, lengths and the final stage. Paper is changed with selectPaper before printing, and
 * the page is always sent through checkLicense. Failures are produced by BrokenPipeTransport,
 * whose writes always throw, or by a getError that throws; those tests check that the job ends as
 * PRINTING_ERROR and that the driver closed the link. The last few tests cover printer lookup, a
 * raster row header and the CUPS page header on their own.
 */
package com.torrofen.printservice.core.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.Parameter;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.printerparameters.ListParameter;
import com.torrofen.printservice.core.printerparameters.PaperSizeParameter;
import com.torrofen.printservice.core.transport.StreamTransport2;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.internaldrivers.DriverLibrary;
import com.torrofen.printservice.internaldrivers.InternalEltronDriver;
import com.torrofen.printservice.internaldrivers.InternalZebraDriver;
import com.torrofen.printservice.internaldrivers.PclDriver;
import com.torrofen.printservice.internaldrivers.PrtMptDriver;
import com.torrofen.printservice.internaldrivers.SamsungDriver;
import com.torrofen.printservice.internaldrivers.StarMicronicsDriver;
import com.torrofen.printservice.internaldrivers.TicketDriver;
import com.torrofen.printservice.internaldrivers.UrfDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

/**
 * A page printed through the driver families that the resolvers create comes out as each
 * family's bytes, and the selected paper changes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverOutputTest {

	/** Collects what a driver sends to the printer. */
	static class CaptureTransport extends Transport {
		/**
		 * Both getOutputStream and open return this one buffer, so whichever one a driver uses,
		 * the bytes end up here; close does nothing, so the buffer can still be read after the
		 * job.
		 */
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		/**
		 * Passes a name and an address to Transport; nothing here connects to a printer.
		 */
		CaptureTransport() {
			super("capture", "capture://printer");
		}

		@Override
		public OutputStream getOutputStream(boolean check) {
			return data;
		}

		@Override
		public OutputStream open(boolean check) {
			return data;
		}

		@Override
		public String checkErrors() {
			// A null result means no error; the unauthorized tests override getError to throw
			// instead of returning.
			return null;
		}

		@Override
		public String getError() {
			return null;
		}

		@Override
		public void close() {
		}
	}

	/** A printer link that breaks at the first byte written; it notes whether it was closed. */
	static class BrokenPipeTransport extends CaptureTransport {
		/**
		 * Set only by close, so a true value after a failed job shows the driver closed the link
		 * itself.
		 */
		boolean closed;

		@Override
		public OutputStream getOutputStream(boolean check) {
			// Every write(int) throws, and OutputStream's default array writes loop over
			// write(int), so bulk writes also fail at their first byte.
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("Broken pipe");
				}
			};
		}

		@Override
		public OutputStream open(boolean check) {
			// Routes open to the same failing stream, so a driver cannot get past the failure by
			// calling open.
			return getOutputStream(check);
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	/** A page whose left half is black: every strip the driver asks for is drawn from it. */
	static class HalfBlackPage implements Page {
		/**
		 * strips counts the getBitmap calls and released records release; both are filled in while
		 * the driver prints.
		 */
		int strips;
		boolean released;

		@Override
		public Bitmap getBitmap(Rect rect) {
			strips++;
			int width = rect.width();
			int[] pixels = new int[width * rect.height()];
			for (int i = 0; i < pixels.length; i++) {
				// i % width is the column within the strip; for a width of 576, columns 0 to 287
				// are black, and for an odd width of 5, width / 2 is 2, so only columns 0 and 1
				// are black.
				pixels[i] = i % width < width / 2 ? Color.BLACK : Color.WHITE;
			}
			// createBitmap from a pixel array gives an immutable bitmap, so it is copied as
			// mutable; the blank-band test relies on this when it calls eraseColor on the result.
			return Bitmap.createBitmap(pixels, width, rect.height(), Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
		}

		@Override
		public void release() {
			released = true;
		}
	}

	static class RecordingListener implements PrintListener {
		OperationStage stage;
		/**
		 * -1, like the null stage, means finish was never called, so a job that ends without
		 * reporting fails the assertions on these fields.
		 */
		int pages = -1;
		int printed = -1;

		@Override public void start() {}
		@Override public void startingPrintJob() {}
		@Override public void preparePage(int page) {}
		@Override public void sendingPage(int page, int progress) {}
		@Override public void finishingPrintJob() {}
		/**
		 * Never asking to cancel lets every job run until it completes or fails.
		 */
		@Override public boolean needCancel() { return false; }

		@Override
		public void finish(OperationStage stage, int pages, int printed) {
			this.stage = stage;
			this.pages = pages;
			this.printed = printed;
		}
	}

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// PrintersManager.context is static, so it is set again for each test's fresh application.
		PrintersManager.context = context;
	}

	/**
	 * Sends a one-page vector through checkLicense and returns whatever the transport captured,
	 * including nothing at all when the job failed before writing.
	 */
	private static byte[] print(PrinterDriver driver, CaptureTransport transport, RecordingListener listener) {
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage());
		driver.checkLicense(pages, 1, listener);
		return transport.data.toByteArray();
	}

	private static void selectPaper(PrinterDriver driver, String id) {
		// Looks up the list parameter with the id "paper"; an id that is not in its values fails
		// with AssertionError, so a misspelled paper name cannot pass unnoticed.
		ListParameter paper = driver.getParameters().getParameter("paper");
		for (Parameter value : paper.getValuesList()) {
			if (value.getId().equals(id)) {
				paper.setValue(value, true);
				return;
			}
		}
		throw new AssertionError("no paper " + id);
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		// The length check comes first because Arrays.copyOf pads short data with zeros, which
		// could otherwise match a prefix that ends in 0.
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	@Test
	public void regoRollPaperDriverSendsItsBandCommandsAndPaperChangesThem() {
		PclDriver resolver = new PclDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||rego", "Rego RG-MLP80A", transport);
		// The resolver is expected to return this driver family for this device id.
		assertTrue(driver instanceof RollPaperDriver);

		RecordingListener listener = new RecordingListener();
		byte[] wide = print(driver, transport, listener);
		assertEquals(OperationStage.OK, listener.stage);
		assertEquals(1, listener.printed);
		// band start (GS D 1, NAK 1), and the page closes with GS D 0
		assertTrue(startsWith(wide, new byte[] { 0x1D, 0x44, 0x01, 0x15, 0x01 }));
		assertArrayEquals(new byte[] { 0x1D, 0x44, 0x00 }, Arrays.copyOfRange(wide, wide.length - 3, wide.length));

		// A new driver and transport for the second paper keep the first job's bytes and chosen
		// paper out of the comparison.
		CaptureTransport transport2 = new CaptureTransport();
		PrinterDriver narrow = resolver.createDriverByName("internal|||rego", "Rego RG-MLP80A", transport2);
		selectPaper(narrow, "2x3in");
		byte[] small = print(narrow, transport2, new RecordingListener());
		assertTrue(startsWith(small, new byte[] { 0x1D, 0x44, 0x01, 0x15, 0x01 }));
		// a 3x6 inch label has twice the rows and more dots a row than a 2x3 inch one
		assertTrue(wide.length > small.length);
	}

	@Test
	public void escpDotMatrixDriverSendsBitImageAndPaperChangesIt() {
		SamsungDriver resolver = new SamsungDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||generic_oki9pin", "OKI ML 320", transport);
		// The resolver is expected to return the ESC/P raster driver for this device id.
		assertTrue(driver instanceof EscpRasterDriver.EscPRasterDriver);
		selectPaper(driver, "a4");

		RecordingListener listener = new RecordingListener();
		byte[] a4 = print(driver, transport, listener);
		assertEquals(OperationStage.OK, listener.stage);
		// reset (ESC @ CAN), unidirectional off (ESC U 0), then ESC L (76) bit-image rows; form feed at the end
		assertTrue(startsWith(a4, new byte[] { 0x1b, 0x40, 0x18, 0x1b, 0x55, 0 }));
		// These two bytes follow the six-byte prefix and open the first bit-image row.
		assertEquals(0x1b, a4[6]);
		assertEquals(76, a4[7]);
		assertEquals(12, a4[a4.length - 1]);

		CaptureTransport transport2 = new CaptureTransport();
		PrinterDriver photoDriver = resolver.createDriverByName("internal|||generic_oki9pin", "OKI ML 320", transport2);
		selectPaper(photoDriver, "photo");
		byte[] photo = print(photoDriver, transport2, new RecordingListener());
		assertTrue(startsWith(photo, new byte[] { 0x1b, 0x40, 0x18 }));
		// The photo paper gives less output than A4.
		assertTrue(a4.length > photo.length);
	}

	@Test
	public void urfDriverEndsTheJobAsUnauthorizedWhenThePrinterAnswers401() {
		// getError throws instead of returning a message; the driver has to turn the 401 text into
		// the ERROR_UNAUTHORIZED result rather than a plain failure.
		CaptureTransport transport = new CaptureTransport() {
			@Override
			public String getError() {
				throw new IllegalStateException("IPP: HTTP error 401 Unauthorized");
			}
		};
		// This device id has a third field after the second separator, which the URF resolver
		// still accepts.
		PrinterDriver driver = new UrfDriver(context).createDriverByName("internal|||generic_urf|||W8,SRGB24", "ipp://printer", transport);
		RecordingListener listener = new RecordingListener();
		print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertEquals(PrintResult.ERROR_UNAUTHORIZED, listener.stage.getResult());
	}

	@Test
	public void urfDriverClosesTheTransportWhenAWriteFails() {
		BrokenPipeTransport transport = new BrokenPipeTransport();
		PrinterDriver driver = new UrfDriver(context).createDriverByName("internal|||generic_urf|||W8,SRGB24", "ipp://printer", transport);
		RecordingListener listener = new RecordingListener();
		print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		// Even after a failed write, the driver must close the transport so the link is not left
		// open.
		assertTrue(transport.closed);
	}

	@Test
	public void zebraLabelDriverClosesTheTransportWhenAWriteFails() {
		BrokenPipeTransport transport = new BrokenPipeTransport();
		PrinterDriver driver = new InternalZebraDriver(context).createDriverByName("internal|||generic_zebra", "Zebra iMZ320", transport);
		assertTrue(driver instanceof LabelDriver);
		RecordingListener listener = new RecordingListener();
		print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertTrue(transport.closed);
	}

	@Test
	public void escpDotMatrixDriverClosesTheTransportWhenAWriteFails() {
		BrokenPipeTransport transport = new BrokenPipeTransport();
		PrinterDriver driver = new SamsungDriver(context).createDriverByName("internal|||generic_oki9pin", "OKI ML 320", transport);
		RecordingListener listener = new RecordingListener();
		print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertTrue(transport.closed);
	}

	@Test
	public void jpegDriverClosesTheTransportWhenThePrinterAnswersAnUnexpectedStatus() {
		// Adds StreamTransport2 so the driver can read a reply; the reply is three zero bytes, and
		// every write still fails, so on either path the job must end as an error with the link
		// closed.
		class AnsweringTransport extends BrokenPipeTransport implements StreamTransport2 {
			@Override
			public InputStream getInputStream(boolean check) {
				return new ByteArrayInputStream(new byte[] { 0x00, 0x00, 0x00 });
			}
		}
		AnsweringTransport transport = new AnsweringTransport();
		RecordingListener listener = new RecordingListener();
		print(new JpegRasterDriver("jpeg", "Photo printer", transport, context), transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertTrue(transport.closed);
	}

	@Test
	public void threeInchRollDriverClosesTheTransportWhenAWriteFails() {
		BrokenPipeTransport transport = new BrokenPipeTransport();
		RecordingListener listener = new RecordingListener();
		// Built directly rather than through a resolver, so only the driver's own failure handling
		// is tested.
		print(new RasterPrinterDriver4("roll", "Roll printer", transport, context), transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		assertTrue(transport.closed);
	}

	@Test
	public void escpDotMatrixDriverWithoutAddressEndsUnsupported() {
		CaptureTransport transport = new CaptureTransport();
		// the second argument is the printer's address
		PrinterDriver driver = new EscpRasterDriver.EscPRasterDriver("internal|||generic_oki9pin", null, transport, context);
		RecordingListener listener = new RecordingListener();
		byte[] data = print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		// No page counted and no byte written shows the driver stopped before sending anything.
		assertEquals(0, listener.printed);
		assertEquals(0, data.length);
	}

	@Test
	public void escPosTicketDriverSendsRasterImageSizedByPaper() {
		TicketDriver resolver = new TicketDriver(context);
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = resolver.createDriverByName("internal|||generic_gwp80", "Generic GWP-80 Mini Printer", transport);
		assertTrue(driver instanceof GwpDriver);
		selectPaper(driver, "3x4in");
		RecordingListener listener = new RecordingListener();
		byte[] short_ = print(driver, transport, listener);
		assertEquals(OperationStage.OK, listener.stage);
		// ESC @, then GS v 0 with 72 bytes a row and 283 points at 203 dpi = 797 rows
		assertTrue(startsWith(short_, new byte[] { 0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0, (byte) (797 & 0xff), (byte) (797 >> 8) }));

		CaptureTransport transport2 = new CaptureTransport();
		PrinterDriver longer = resolver.createDriverByName("internal|||generic_gwp80", "Generic GWP-80 Mini Printer", transport2);
		selectPaper(longer, "3x6in");
		byte[] long_ = print(longer, transport2, new RecordingListener());
		// 425 points at 203 dpi = 1198 rows
		assertTrue(startsWith(long_, new byte[] { 0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00, 72, 0, (byte) (1198 & 0xff), (byte) (1198 >> 8) }));
		assertTrue(long_.length > short_.length);
	}

	@Test
	public void rollStatusSetsTheCustomRollLengthFromTheReportedRatio() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new PclDriver(context).createDriverByName("internal|||rego", "Rego RG-MLP80A", transport);
		selectPaper(driver, "custom_roll_3_inch");
		byte[] before = print(driver, transport, new RecordingListener());

		// 576 x 1152 dots at 203 dpi: the roll is twice as long as wide, so the 216 point wide
		// custom roll becomes 216 * 204 / 408 = 108 points long, its image area ending 9 above
		driver.onStatus(576, 1152, 203);
		// onStatus changes the selected paper value itself, so the parameter read back afterwards
		// is the one the next job prints with.
		PaperSizeParameter roll = (PaperSizeParameter) driver.getParameters().getParameter("paper").getValue();
		assertEquals(108, roll.height);
		assertEquals(99, roll.imageArea.bottom);

		CaptureTransport transport2 = new CaptureTransport();
		// The same driver, now holding the shortened roll, writes to a fresh buffer, so the two
		// outputs can be compared by length.
		driver.setTransport(transport2);
		byte[] after = print(driver, transport2, new RecordingListener());
		assertTrue(after.length < before.length);
	}

	@Test
	public void regoRollPaperDriverFeedsTheBlankRowsOfABand() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new PclDriver(context).createDriverByName("internal|||rego", "Rego RG-MLP80A", transport);
		final int[] rows = new int[1];
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				// Adds up the height of every strip the driver asks for; eraseColor works only
				// because HalfBlackPage returns a mutable copy.
				rows[0] += rect.height();
				Bitmap white = super.getBitmap(rect);
				white.eraseColor(Color.WHITE);
				return white;
			}
		});
		driver.checkLicense(pages, 1, new RecordingListener());
		// a blank label sends no rows, only GS D 1/GS D 0 and NAK n feeds, which must cover its length
		byte[] data = transport.data.toByteArray();
		int fed = 0;
		// Walks the stream as fixed-size commands, assuming a blank page yields only these: NAK
		// 0x15 takes 2 bytes with its count, and GS D takes 3. For example, 1D 44 01 15 18 1D 44
		// 00 steps 3, then reads a feed of 0x18 = 24 and steps 2, then steps 3, giving fed = 24.
		for (int i = 0; i < data.length; i += data[i] == 0x15 ? 2 : 3) {
			if (data[i] == 0x15) {
				fed += data[i + 1] & 0xff;
			}
		}
		// If the feeds summed fewer rows than the page strips held, the blank label would come out
		// short.
		assertTrue(fed >= rows[0]);
	}

	@Test
	public void starDriverRendersTheWholeWidthOfAThreeInchRoll() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new StarMicronicsDriver(context).createDriverByName(
				"internal|||starmicronics.portName:TCP:127.0.0.1:1.portSettings:portable", "SM-T300", transport);
		assertTrue(driver instanceof StarDriver);
		final int[] width = new int[1];
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				// Keeps only the width of the last strip asked for, which is enough when every
				// strip has the full row width.
				width[0] = rect.width();
				return super.getBitmap(rect);
			}
		});
		driver.checkLicense(pages, 1, new RecordingListener());
		// the three-inch rolls print 576 dots a row
		assertEquals(576, width[0]);
	}

	@Test
	public void eltronImageDriverSendsTheAnnouncedBytesForEachRow() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new InternalEltronDriver(context).createDriverByName("internal|||generic_eltron_epl", "Eltron", transport);
		assertTrue(driver instanceof ZplImageDriver);
		RecordingListener listener = new RecordingListener();
		byte[] data = print(driver, transport, listener);
		assertEquals(OperationStage.OK, listener.stage);
		// GW x,y,bytes a row,rows, then exactly bytes a row * rows of raster before the closing line break
		String text = new String(data, StandardCharsets.ISO_8859_1);
		// indexOf + 6 skips the six characters of "GW0,0,"; with a limit of 3, split keeps
		// everything after the second comma as one piece. For "GW0,0,72,100,…", fields are "72"
		// and "100", and start = at + 2 + 3 + 2 points at the first raster byte.
		int at = text.indexOf("GW0,0,") + 6;
		String[] fields = text.substring(at).split(",", 3);
		int start = at + fields[0].length() + fields[1].length() + 2;
		// Using lastIndexOf means a line-break-P1 sequence that happens to occur inside the raster
		// bytes cannot end the count early; here the raster must be 72 × 100 = 7200 bytes.
		assertEquals(Integer.parseInt(fields[0]) * Integer.parseInt(fields[1]), text.lastIndexOf("\r\nP1\r\n") - start);
	}

	@Test
	public void ablePrinterDriverSendsABitImageBandForEvery24Rows() {
		CaptureTransport transport = new CaptureTransport();
		PrinterDriver driver = new DriverLibrary(context).createDriverByName("internal|||able_systems", "Able AP1300", transport);
		assertTrue(driver instanceof RollPaperDriver2);
		selectPaper(driver, "roll1");
		final int[] rows = new int[1];
		Vector<Page> pages = new Vector<Page>();
		pages.add(new HalfBlackPage() {
			@Override
			public Bitmap getBitmap(Rect rect) {
				rows[0] += rect.height();
				return super.getBitmap(rect);
			}
		});
		RecordingListener listener = new RecordingListener();
		driver.checkLicense(pages, 1, listener);
		assertEquals(OperationStage.OK, listener.stage);
		// each band is ESC * 32 (24-dot double density) for 384 columns: 27 42 32 128 1 and 1152 bytes
		byte[] data = transport.data.toByteArray();
		int bands = 0;
		// Scans every offset for a band header; 1152 data bytes are 384 columns × 3 bytes for 24
		// dots.
		for (int i = 0; i + 5 <= data.length; i++) {
			if (startsWith(Arrays.copyOfRange(data, i, i + 5), new byte[] { 27, 42, 32, (byte) 128, 1 })) {
				bands++;
				// Adding 5 + 1152 − 1, with the loop's own i++, moves to the byte just after the
				// band, so image data is never scanned for a header.
				i += 5 + 1152 - 1;
			}
		}
		// (rows + 23) / 24 rounds up, so a last partial band still counts; 50 rows give 73 / 24 =
		// 3 bands.
		assertEquals((rows[0] + 23) / 24, bands);
	}

	@Test
	public void prtDriverReportsAnUnauthorizedPrinterToTheListener() {
		CaptureTransport transport = new CaptureTransport() {
			@Override
			public String getError() {
				// A RuntimeException here, unlike the URF test's IllegalStateException, still has
				// to end the job as an error.
				throw new RuntimeException("Printer: HTTP error 401 Unauthorized");
			}
		};
		PrinterDriver driver = new PrtMptDriver(context).createDriverByName("internal|||prt_mpt", "PRT MPT-II", transport);
		assertTrue(driver instanceof RollPaperDriver3);
		RecordingListener listener = new RecordingListener();
		print(driver, transport, listener);
		assertEquals(OperationStage.PRINTING_ERROR, listener.stage);
		// The page is counted as printed even though the error surfaced afterwards.
		assertEquals(1, listener.printed);
	}

	@Test
	public void regoPrinterIsFoundByItsDescription() {
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(0);
		// The model names no known printer, so the match has to come from the title.
		printer.model = "Receipt";
		printer.title = "Rego RG-MLP80A";
		printer.capabilities = new java.util.Hashtable<String, String>();
		assertEquals(1, new PclDriver(context).getPrintersFor(printer).size());
	}

	@Test
	public void brotherHbpPrinterOutsideTheModelTablesGetsTheGenericName() {
		com.torrofen.printservice.libpack.Printer printer = new com.torrofen.printservice.libpack.Printer(0);
		printer.model = "Brother MFC-J9999DW";
		printer.title = "Office";
		printer.capabilities = new java.util.Hashtable<String, String>();
		printer.capabilities.put("pdl", "application/vnd.brother-hbp");
		com.torrofen.printservice.libpack.DiscoveredPrinter found = new com.torrofen.printservice.internaldrivers.DriverRegistry(context).getPrintersFor(printer).get(0);
		assertEquals("Generic Brother Inkjet", found.getDisplayName());
		// The device id of a generic match must not end with a missing model name turned into
		// text.
		assertFalse(found.getDeviceId().endsWith("null"));
	}

	@Test
	public void starStandardRasterRowHeaderCountsTheBytesSent() {
		// a 64 dot row with only its first 8 dots black
		Bitmap bitmap = Bitmap.createBitmap(64, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int x = 0; x < 8; x++) bitmap.setPixel(x, 0, Color.BLACK);
		byte[] data = new com.torrofen.printservice.util.RasterImage(bitmap, false, 64).toStandardRasterData(false);
		assertEquals('b', data[0]);
		// After the 'b' marker, two bytes give, low byte first, how many bytes follow the 3-byte
		// header.
		assertEquals(data.length - 3, data[1] + 256 * data[2]);
	}

	@Test
	public void resolverBuildsNoDriverForAnotherDeviceId() {
		PclDriver resolver = new PclDriver(context);
		// A device id whose second field is another name yields no driver, while one with an extra
		// third field after the matching name still yields one.
		assertEquals(null, resolver.createDriverByName("internal|||other", "Rego RG-MLP80A", new CaptureTransport()));
		assertNotNull(resolver.createDriverByName("internal|||rego|||x", "Rego RG-MLP80A", new CaptureTransport()));
	}

	/** The CUPS raster page header the filters read: Duplex at 272, then HWResolution. */
	@Test
	public void cupsRasterPageHeaderHoldsDuplexThenBothResolutions() throws IOException {
		// The option string sets a resolution of 600 by 300 and a duplex mode; the width and
		// height passed to writePageHeader do not affect the fields checked below.
		RasterFile raster = new RasterFile(null, "Resolution=600x300dpi Duplex=DuplexNoTumble");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		raster.writePageHeader(out, 4800, 3300);
		// ByteBuffer reads big-endian by default, so these getInt calls read the header as it was
		// written here.
		ByteBuffer header = ByteBuffer.wrap(out.toByteArray());
		assertEquals(1, header.getInt(272));
		assertEquals(600, header.getInt(276));
		assertEquals(300, header.getInt(280));
	}
}

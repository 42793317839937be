package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.standin.RawPrinterServer;
import com.torrofen.printservice.util.PrinterStorage;
import com.torrofen.printservice.util.UserInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A document handed to RenderingFiles opens through K2Render (a PDF through PDFBox, a text file
 * laid out in lines) and becomes pages of the paper's size, which print through the engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingFilesTest {

	/** What the renderer asked the app through the service callback. */
	static class ServiceCallback extends IServiceCallback.Stub {
		/**
		 * Returned to every password request; openFine passes null.
		 */
		final String password;
		/**
		 * Set from the renderer's side of the callback and read by the test once open returns.
		 */
		volatile boolean passwordAsked;
		/**
		 * Null until the renderer checks for its library; FALSE then shows it asked and found
		 * none.
		 */
		volatile Boolean libraryFound;

		ServiceCallback(String password) {
			this.password = password;
		}

		@Override public void onFileOpen(int page, int completed) {}
		@Override public void onLibraryDownload(int percent) {}

		@Override
		public String onPasswordRequired() {
			passwordAsked = true;
			return password;
		}

		@Override
		public boolean onRenderLibraryCheck(boolean hasRenderLibrary, boolean hasFonts) {
			libraryFound = hasRenderLibrary;
			// the app declines the download: no outside host is called
			return false;
		}
	}

	/** The end of setData: ready, or the error with its type and message as they were then. */
	static class Opened implements RenderingFiles.ISetDataCallback {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Result error;
		volatile ResultType errorType;
		volatile String message;

		@Override
		public void ready() {
			// Leaves error null, which is how openFine tells success.
			done.countDown();
		}

		@Override
		public void error(Result result) {
			error = result;
			// Taken now, before the latch opens, so the asserts see this error's type and message.
			errorType = result.getType();
			message = errorType.getMessage();
			done.countDown();
		}
	}

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Every test starts with the pack installed; the no-pack test removes the preference
		// afterwards.
		installRenderPack(context);
	}

	/**
	 * The lib_k2render pack as the app installs it: its version in the preferences and the library
	 * file in place. K2Render is the Java stand-in here, so no native library is loaded.
	 */
	public static void installRenderPack(Context context) throws Exception {
		// commit() writes synchronously, so the version is stored before the test goes on.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(RenderingFiles.render_pkg, RenderingFiles.render_ver).commit();
		File lib = new File(PrintHand.getFilesDirInt(RenderingFiles.render_pkg), RenderingFiles.render_exe);
		lib.getParentFile().mkdirs();
		// exists() comes first because createNewFile() returns false for a file already there,
		// which would fail every later test.
		assertTrue(lib.exists() || lib.createNewFile());
		PrintHand.getFilesDirExt(RenderingFiles.render_pkg).mkdirs();
		ReflectionHelpers.setStaticField(RenderingFiles.class, "renderLibraryLoaded", true);
	}

	private Opened open(RenderingFiles rendering, File file, ServiceCallback callback) throws Exception {
		// The callback is set on Rendering, not on this instance, so it is set again before each
		// setData.
		Rendering.setServiceCallback(callback);
		Opened opened = new Opened();
		rendering.setData(Uri.fromFile(file), null, opened);
		// Bounded so an open that never ends fails the test instead of hanging it.
		assertTrue("the document did not open", opened.done.await(60, TimeUnit.SECONDS));
		return opened;
	}

	private RenderingFiles openFine(File file) throws Exception {
		RenderingFiles rendering = new RenderingFiles("", context);
		Opened opened = open(rendering, file, new ServiceCallback(null));
		assertEquals(null, opened.error);
		return rendering;
	}

	/** A two-page Letter PDF: a black 2-inch square an inch from the top left, then one near the bottom right. */
	private File writePdf(String userPassword) throws Exception {
		File file = File.createTempFile("report", ".pdf", context.getCacheDir());
		try (PDDocument document = new PDDocument()) {
			// The PDF origin is bottom left, so y = 792 − top − 144. The first square spans
			// 72..216 points from the top left; the second spans 396..540 across and 576..720
			// down.
			float[][] squares = { { 72, 792 - 72 - 144 }, { 396, 792 - 576 - 144 } };
			for (float[] square : squares) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.setNonStrokingColor(0f, 0f, 0f);
					content.addRect(square[0], square[1], 144, 144);
					content.fill();
				}
			}
			if (userPassword != null) {
				// The renderer can only open the file with the user password, which it must get
				// from the callback.
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				document.protect(policy);
			}
			document.save(file);
		}
		return file;
	}

	private File writeFile(String name, String text) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static Bitmap play(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		// Pixels the picture never touches stay all zero, which dark() counts as dark, so every
		// white check also proves the page paints its background.
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}

	private static boolean dark(int pixel) {
		// Each channel must be under 96, so grey anti-aliased edges of text still count.
		return Color.red(pixel) < 96 && Color.green(pixel) < 96 && Color.blue(pixel) < 96;
	}

	/**
	 * Half-open box: left and top are included, right and bottom are not.
	 */
	private static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (dark(bitmap.getPixel(x, y))) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void aPdfBecomesItsPagesWithTheSquaresWhereTheyAre() throws Exception {
		RenderingFiles rendering = openFine(writePdf(null));

		assertEquals(2, rendering.numItems);
		Bitmap first = play(rendering.createPage(0, 612, 792, 72, 72).getPicture());
		Bitmap second = play(rendering.createPage(1, 612, 792, 72, 72).getPicture());

		// Letter paper at 72 dpi: the page maps point for point
		assertEquals(612, first.getWidth());
		assertEquals(792, first.getHeight());
		// (144, 144) is the first square's centre and (80, 208) is inside its lower-left corner;
		// (60, 60) and (230, 144) lie just outside it.
		assertTrue(dark(first.getPixel(144, 144)));
		assertTrue(dark(first.getPixel(80, 208)));
		assertFalse(dark(first.getPixel(60, 60)));
		assertFalse(dark(first.getPixel(230, 144)));
		// (468, 648) is the centre of the second page's square and must be white on the first
		// page.
		assertFalse(dark(first.getPixel(468, 648)));
		assertTrue(dark(second.getPixel(468, 648)));
		assertFalse(dark(second.getPixel(144, 144)));
		assertFalse(dark(second.getPixel(380, 648)));
		rendering.destroy();
	}

	@Test
	public void aTextFileIsLaidOutOnPagesOfSixtyLines() throws Exception {
		StringBuilder text = new StringBuilder();
		// 100 lines at sixty a page: 60 on the first page, 40 on the second.
		for (int i = 1; i <= 100; i++) {
			text.append("Line ").append(i).append(": the quick brown fox jumps over the lazy dog\n");
		}
		RenderingFiles rendering = openFine(writeFile("notes.txt", text.toString()));

		assertEquals(2, rendering.numItems);
		Bitmap first = play(rendering.createPage(0, 612, 792, 72, 72).getPicture());
		Bitmap second = play(rendering.createPage(1, 612, 792, 72, 72).getPicture());

		assertEquals(612, first.getWidth());
		// lines from the half-inch margin down to the bottom one on the first page
		assertTrue(darkPixels(first, 36, 36, 300, 50) > 20);
		// (792 − 72) / 60 = 12 points a line, so the sixtieth line ends at 756.
		assertTrue(darkPixels(first, 36, 730, 300, 756) > 20);
		assertEquals(0, darkPixels(first, 0, 0, 612, 30));
		// the last 40 lines fill two thirds of the second page
		assertTrue(darkPixels(second, 36, 500, 300, 516) > 20);
		// 40 × 12 = 480, so the last line ends at 516 and everything from 540 down stays white.
		assertEquals(0, darkPixels(second, 0, 540, 612, 792));
		rendering.destroy();
	}

	@Test
	public void anEncryptedPdfOpensWithThePasswordTheAppGives() throws Exception {
		RenderingFiles rendering = new RenderingFiles("", context);
		ServiceCallback callback = new ServiceCallback("secret");

		Opened opened = open(rendering, writePdf("secret"), callback);

		// setData got no password, so this one came through the callback.
		assertTrue(callback.passwordAsked);
		assertEquals(null, opened.error);
		assertEquals(2, rendering.numItems);
		assertTrue(dark(play(rendering.createPage(0, 612, 792, 72, 72).getPicture()).getPixel(144, 144)));
		rendering.destroy();
	}

	@Test
	public void aWrongPasswordEndsWithAPasswordError() throws Exception {
		RenderingFiles rendering = new RenderingFiles("", context);

		Opened opened = open(rendering, writePdf("secret"), new ServiceCallback("guess"));

		assertEquals(Result.RENDERING_ERROR, opened.error);
		assertEquals(ResultType.ERROR_PASSWORD, opened.errorType);
		assertEquals("wrong password", opened.message);
		rendering.destroy();
	}

	@Test
	public void aFormatTheRendererCannotReadEndsWithItsCode() throws Exception {
		RenderingFiles rendering = new RenderingFiles("", context);

		// The name says .doc and the bytes are not a PDF.
		Opened opened = open(rendering, writeFile("letter.doc", "\u00d0\u00cf\u0011\u00e0 not a PDF"), new ServiceCallback(null));

		assertEquals(Result.RENDERING_ERROR, opened.error);
		assertEquals(ResultType.ERROR_INTERNAL, opened.errorType);
		// For this error the message is the renderer's code written as a number.
		assertEquals("512", opened.message);
	}

	@Test
	public void withoutTheRenderPackAndNoDownloadTheDocumentIsRefused() throws Exception {
		// Only the version preference goes. The library file from setUp stays, so the preference
		// alone makes the pack count as missing.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(RenderingFiles.render_pkg).commit();
		RenderingFiles rendering = new RenderingFiles("", context);
		ServiceCallback callback = new ServiceCallback(null);

		Opened opened = open(rendering, writePdf(null), callback);

		// FALSE, not null: the renderer asked the app, and the app declined the download.
		assertEquals(Boolean.FALSE, callback.libraryFound);
		assertEquals(Result.RENDERING_ERROR, opened.error);
		assertEquals(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED, opened.errorType);
	}

	/** Waits for the end of a print job. */
	static class WaitingListener implements PrintListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile OperationStage stage;
		/**
		 * Stays -1 until finish runs.
		 */
		volatile int printed = -1;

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
			done.countDown();
		}
	}

	/** A TSC label printer whose raw port is the stand-in printer on loopback. */
	private Printer labelPrinter(RawPrinterServer server) {
		// These static contexts are set before the printer and driver are built.
		PrintersManager.context = context;
		PrinterStorage.context = context;
		Printer printer = new Printer(0);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		printer.ids.add("TSC Alpha-4L@local.");
		TscDriver resolver = new TscDriver(context);
		// The raw port is the loopback server's, so the whole job lands in this process.
		Transport transport = new RawAddress("TSC._pdl-datastream._tcp.local.", "pdl://127.0.0.1:" + server.getPort()).createTransport();
		for (DiscoveredPrinter entry : resolver.getPrinters()) {
			if (entry.getDisplayName().equals("TSC Alpha-4L")) {
				PrinterDriver driver = resolver.createDriver(entry, transport);
				assertTrue(printer.setDriver(driver));
				return printer;
			}
		}
		// Reached only when the TSC driver lists no such model.
		throw new AssertionError("no TSC driver");
	}

	/** The raster of each label in a TSPL job: rows of bytes, 0 bits for black dots. */
	private static byte[][] labels(String job, int[] rowBytes) {
		Vector<byte[]> labels = new Vector<byte[]>();
		int at = 0;
		// Each label is "BITMAP x,y,width,height,mode," followed by width × height raw bytes.
		while ((at = job.indexOf("BITMAP ", at)) >= 0) {
			int end = at;
			// The loop ends one past the fifth comma, where the raster starts, so commas inside
			// the raster are never scanned.
			for (int commas = 0; commas < 5; end++) {
				if (job.charAt(end) == ',') {
					commas++;
				}
			}
			String[] fields = job.substring(at + 7, end).split(",");
			// Width counts bytes per row; height counts rows.
			int width = Integer.parseInt(fields[2]);
			int height = Integer.parseInt(fields[3]);
			// All labels are taken to share one row width; the last label's value is kept.
			rowBytes[0] = width;
			labels.add(job.substring(end, end + width * height).getBytes(StandardCharsets.ISO_8859_1));
			// The search resumes after the raster, so "BITMAP " bytes inside it are never read as
			// a header.
			at = end + width * height;
		}
		return labels.toArray(new byte[0][]);
	}

	private static boolean blackRun(byte[] label, int width, int row, int fromByte, int toByte) {
		// The range is inclusive. A 0 byte is eight black dots, so bytes 18..30 cover dots
		// 144..247.
		for (int x = fromByte; x <= toByte; x++) {
			if (label[row * width + x] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Prints the document's pages, made as Rendering.print makes them (at the printer's paper and
	 * resolution), to a TSC label printer on the stand-in raw port; gives each label's raster and,
	 * in rowBytes[0], the bytes of a raster row.
	 */
	private byte[][] printLabels(RenderingFiles rendering, int[] rowBytes) throws Exception {
		try (RawPrinterServer server = new RawPrinterServer()) {
			Printer printer = labelPrinter(server);
			int width = printer.getContext().getPaperWidth();
			int height = printer.getContext().getPaperHeight();
			int hRes = printer.getContext().getHResolution();
			int vRes = printer.getContext().getVResolution();
			Vector<Page> pages = new Vector<Page>();
			for (int i = 0; i < rendering.numItems; i++) {
				pages.add(Rendering.toPage(rendering.createPage(i, width, height, hRes, vRes)));
			}
			WaitingListener listener = new WaitingListener();

			printer.print("PH intent API page", pages, 1, listener);

			assertTrue("the job did not end", listener.done.await(120, TimeUnit.SECONDS));
			assertEquals(OperationStage.OK, listener.stage);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			byte[] job;
			// The first job may take up to 10 s to arrive; after that, 1 s with nothing means the
			// print is over. Jobs are joined in order.
			for (int n = 0; (job = server.awaitJob(n, n == 0 ? 10000 : 1000)) != null; n++) {
				sent.write(job);
			}
			// ISO-8859-1 maps each byte to one char, so the raster survives and string offsets
			// equal byte offsets.
			String data = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
			byte[][] labels = labels(data, rowBytes);
			// Limit -1 keeps a trailing empty piece, so the pieces minus one give the number of
			// PRINT commands: one for each label.
			assertEquals(labels.length, data.split("PRINT 1,1", -1).length - 1);
			return labels;
		}
	}

	@Test
	public void thePagesOfAPdfPrintAsLabelsToThePrinter() throws Exception {
		RenderingFiles rendering = openFine(writePdf(null));
		int[] rowBytes = new int[1];

		byte[][] labels = printLabels(rendering, rowBytes);

		assertEquals(2, labels.length);
		// the Letter page is fitted to the 4-inch label (about 98 dots an inch): the first
		// square lies near dots 98..294 across and down, the second near 539..735 across and 784..980 down
		int w = rowBytes[0];
		// Row 196 is 2 inches down, the middle of the first square; bytes 18..30 (dots 144..247)
		// lie inside 98..294.
		assertTrue(blackRun(labels[0], w, 196, 18, 30));
		// Bytes 73..85 (dots 584..687) are where only the second page's square lies.
		assertFalse(blackRun(labels[0], w, 196, 73, 85));
		// Row 882 is the middle of 784..980.
		assertTrue(blackRun(labels[1], w, 882, 73, 85));
		assertFalse(blackRun(labels[1], w, 882, 18, 30));
		// the top of the page is white: 780 printable dots, 97 whole bytes of 1 bits
		for (int x = 0; x < 97; x++) {
			assertEquals("first row byte " + x, (byte) 0xff, labels[0][x]);
		}
		rendering.destroy();
	}

	@Test
	public void aTextFilePrintsItsLinesOnALabel() throws Exception {
		RenderingFiles rendering = openFine(writeFile("short.txt", "PRINTHAND\nsecond line\n"));
		int[] rowBytes = new int[1];

		byte[][] labels = printLabels(rendering, rowBytes);

		assertEquals(1, labels.length);
		// two lines at the top of the fitted page (rows 49..82 at about 98 dots an inch), white below
		int w = rowBytes[0];
		int darkBytes = 0;
		int darkBelow = 0;
		for (int row = 0; row < labels[0].length / w; row++) {
			// Only whole bytes are checked, as in the PDF test.
			for (int x = 0; x < 97; x++) {
				if (labels[0][row * w + x] != (byte) 0xff) {
					// The half-inch margin is 49 dots, and row 120 is well below the second line's
					// end at 82.
					if (row < 120) {
						darkBytes++;
					} else {
						darkBelow++;
					}
				}
			}
		}
		assertTrue("dark bytes " + darkBytes, darkBytes > 20);
		assertEquals(0, darkBelow);
		rendering.destroy();
	}
}

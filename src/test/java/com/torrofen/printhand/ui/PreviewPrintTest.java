package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.net.LoopbackServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.rendering.RenderingFiles;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.dialog.PrintTestUpgradeDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Page;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.internaldrivers.TscDriver;
import com.torrofen.printservice.libpack.DiscoveredPrinter;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.standin.RawPrinterServer;
import com.torrofen.printservice.util.UserInfo;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A picture or a document that another app views or shares reaches its preview as the manifest
 * routes it; its pages render, and Print sends them through the engine to a label printer
 * standing in on loopback. Printing a picture or a document needs the purchase.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewPrintTest {

	private Context context;
	private RawPrinterServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// the lib_k2render pack as the app installs it (see RenderingFilesTest)
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(RenderingFiles.render_pkg, RenderingFiles.render_ver).commit();
		File lib = new File(PrintHand.getFilesDirInt(RenderingFiles.render_pkg), RenderingFiles.render_exe);
		lib.getParentFile().mkdirs();
		assertTrue(lib.exists() || lib.createNewFile());
		PrintHand.getFilesDirExt(RenderingFiles.render_pkg).mkdirs();
		ReflectionHelpers.setStaticField(RenderingFiles.class, "renderLibraryLoaded", true);
		server = new RawPrinterServer();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** What billing writes once a purchase is confirmed (PrintersManager's license answer 100). */
	private void recordPurchase() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
	}

	/** The stand-in TSC label printer on loopback, set up as the current printer. */
	private void setUpPrinter() throws Exception {
		Printer printer = new Printer(IPrinter.TYPE_WIFI);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		RawAddress address = new RawAddress("raw_tsc", "pdl://127.0.0.1:" + server.getPort());
		printer.addTransport(address);
		DiscoveredPrinter driver = new TscDriver(context).getPrinters().get(0);
		final CountDownLatch done = new CountDownLatch(1);
		final com.torrofen.printservice.Result[] result = new com.torrofen.printservice.Result[1];
		PrintHand.printerManager.setup(printer, driver, address, true, new com.torrofen.printservice.ISetupPrinterCallback() {
			@Override public void start() {}
			@Override public void libraryPackInstallationProcess(int percent) {}

			@Override
			public void finish(com.torrofen.printservice.Result r) {
				result[0] = r;
				done.countDown();
			}
		});
		waitFor("the printer setup", 30000, () -> done.getCount() == 0);
		assertEquals(com.torrofen.printservice.Result.OK, result[0]);
		assertSame(printer, PrintHand.printerManager.getCurrentPrinter());
	}

	/** The activity the manifest routes the intent to, started with it. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent intent, Class<T> expected) throws Exception {
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity of the manifest takes " + intent, info);
		assertEquals(expected.getName(), info.activityInfo.name);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		T activity = (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private File writePng(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A two-page Letter PDF, each page with a black 2-inch square an inch from the top left. */
	private File writePdf() throws Exception {
		File file = new File(context.getCacheDir(), "report.pdf");
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.setNonStrokingColor(0f, 0f, 0f);
					content.addRect(72, 792 - 72 - 144, 144, 144);
					content.fill();
				}
			}
			document.save(file);
		}
		return file;
	}

	private static Bitmap play(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}

	/** The preview group that is on screen (the portrait or the landscape one). */
	private static ViewGroup shownGroup(Activity activity) {
		View h = activity.findViewById(R.id.preview_dashboard_h);
		return (ViewGroup) (h.isShown() ? h : activity.findViewById(R.id.preview_dashboard_v));
	}

	private static String name(Activity activity) {
		return ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_name)).getText().toString();
	}

	/** Presses Print and, in the range dialog that opens, OK (all pages, one copy). */
	private void pressPrint(Activity activity) throws Exception {
		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("the print range dialog did not open", dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * All the bytes the stand-in printer received for the job (the setup's first connection, which
	 * only checks that the printer answers, is empty).
	 */
	private String awaitJob() throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		byte[] job;
		for (int n = 0; (job = server.awaitJob(n, 30000)) != null; n++) {
			sent.write(job);
			if (new String(sent.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("PRINT 1,1\r\n")) {
				break;
			}
		}
		return new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void aSharedPictureIsPreviewedAndPrintsToThePrinter() throws Exception {
		setUpPrinter();
		recordPurchase();
		Uri photo = Uri.fromFile(writePng(Color.BLACK));
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);

		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		assertEquals(1, activity.maxPages);
		assertEquals("1 images", ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_description)).getText().toString());
		// the thumbnail: the black picture fills the page
		Bitmap thumbnail = play(activity.getPage(0, false).getPicture());
		assertEquals(Color.BLACK, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));

		pressPrint(activity);
		String job = awaitJob();
		assertTrue(job, job.startsWith("SIZE "));
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
		// a black picture gives a raster of mostly 0 bytes (0 bits are black dots)
		String raster = job.substring(job.indexOf("BITMAP "));
		assertTrue(count(raster, "\0") > raster.length() / 2);
	}

	@Test
	public void picturesSharedTogetherBecomeOnePageEach() throws Exception {
		java.util.ArrayList<Uri> photos = new java.util.ArrayList<Uri>();
		photos.add(Uri.fromFile(writePng(Color.BLACK)));
		File second = new File(context.getCacheDir(), "second.png");
		Files.copy(new File(photos.get(0).getPath()).toPath(), second.toPath());
		photos.add(Uri.fromFile(second));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);

		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		assertEquals(2, activity.maxPages);
		assertEquals("2 images", ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_description)).getText().toString());
		Bitmap page = play(activity.getPage(1, false).getPicture());
		assertEquals(Color.BLACK, page.getPixel(page.getWidth() / 4, page.getHeight() / 4));
	}

	@Test
	public void aViewedPdfIsPreviewedPageByPageAndPrintsEachPage() throws Exception {
		setUpPrinter();
		recordPurchase();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePdf()), "application/pdf");

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 30000, () -> name(activity).length() > 0);
		assertEquals("report.pdf", name(activity));
		assertEquals(2, activity.maxPages);
		Bitmap first = play(activity.getPage(0, false).getPicture());
		// the square an inch from the top left is black, the middle of the page white
		assertEquals(Color.BLACK, first.getPixel(first.getWidth() * 2 / 8, first.getHeight() * 2 / 11));
		assertEquals(Color.WHITE, first.getPixel(first.getWidth() / 2, first.getHeight() * 3 / 4));

		pressPrint(activity);
		String job = awaitJob();
		while (count(job, "PRINT 1,1") < 2) {
			byte[] more = server.awaitJob(count(job, "PRINT 1,1"), 30000);
			assertNotNull("the second page did not arrive", more);
			job += new String(more, StandardCharsets.ISO_8859_1);
		}
		assertEquals(2, count(job, "BITMAP "));
	}

	@Test
	public void aViewedTextFileIsPreviewedAndPrints() throws Exception {
		setUpPrinter();
		recordPurchase();
		File text = new File(context.getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "PRINTHAND\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain");

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 30000, () -> name(activity).length() > 0);
		assertEquals("notes.txt", name(activity));
		assertEquals(1, activity.maxPages);
		pressPrint(activity);
		String job = awaitJob();
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
	}

	@Test
	public void aSharedPdfReachesTheDocumentPreviewThroughItsStream() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePdf()));

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 30000, () -> name(activity).length() > 0);
		assertEquals("report.pdf", name(activity));
		assertEquals(2, activity.maxPages);
	}

	@Test
	public void withoutThePurchasePrintOffersTheUpgradeAndSendsNothing() throws Exception {
		setUpPrinter();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePng(Color.BLACK)), "image/png");
		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();

		Fragment upgrade = activity.getSupportFragmentManager().findFragmentByTag(PrintTestUpgradeDialog.TAG_NAME);
		assertNotNull("no upgrade offer", upgrade);
		byte[] job;
		for (int n = 0; (job = server.awaitJob(n, 2000)) != null; n++) {
			assertEquals("a job reached the printer", 0, job.length);
		}
	}

	@Test
	public void withoutAPrinterPrintAsksToSetOneUp() throws Exception {
		recordPurchase();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePng(Color.BLACK)), "image/jpeg");
		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.label_setup_printer_first), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aWebLinkOpensTheWebPagesPane() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/index.html"));

		ActivityDetails activity = start(intent, ActivityDetails.class);

		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(String.valueOf(pane), pane instanceof WebPageFragment);
		assertEquals("http://127.0.0.1/index.html", shadowOf(((WebPageFragment) pane).getWebView()).getLastLoadedUrl());
	}

	@Test
	public void sharedTextOpensTheWebPagesPaneWithTheText() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://127.0.0.1/page");

		ActivityDetails activity = start(intent, ActivityDetails.class);

		WebPageFragment pane = (WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertEquals("https://127.0.0.1/page", shadowOf(pane.getWebView()).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	/** The launcher's dashboard button with the label pressed: the pane it opens. */
	private ActivityDetails openPane(int label) throws Exception {
		ActivityMain launcher = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		LinearLayout dashboard = launcher.findViewById(R.id.dashboard);
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			if (launcher.getString(label).equals(((Button) dashboard.getChildAt(i)).getText().toString())) {
				dashboard.getChildAt(i).performClick();
			}
		}
		return started(launcher, ActivityDetails.class);
	}

	/** The screen of the class that the activity started, as the host starts it. */
	private static <T extends Activity> T started(Activity activity, Class<T> screen) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(screen.getSimpleName(), 60000, () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent[0]).setup().get();
	}

	/** Print on the page preview, and the text of the page at the printer. */
	private void printsText(ActivityPreviewWebPages preview) throws Exception {
		assertEquals(1, preview.maxPages);
		Bitmap page = play(preview.getPage(0, false).getPicture());
		int dark = 0;
		for (int x = 0; x < page.getWidth(); x++) {
			for (int y = 0; y < page.getHeight() / 4; y++) {
				dark += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		assertTrue("no text on the page", dark > 0);
		pressPrint(preview);
		String job = awaitJob();
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
		// the raster after "BITMAP 0,0,width,height,0," has black dots (0 bits) of the text
		int data = job.indexOf("BITMAP ");
		for (int i = 0; i < 5; i++) {
			data = job.indexOf(',', data) + 1;
		}
		assertTrue(job.substring(data, job.lastIndexOf("PRINT 1,1")).chars().anyMatch(c -> c != 0xFF && c != '\r' && c != '\n'));
	}

	@Test
	public void aWebPageFromTheLauncherIsPreviewedAndPrints() throws Exception {
		setUpPrinter();
		recordPurchase();
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		try (LoopbackServer site = new LoopbackServer((request, exchange) -> LoopbackServer.reply(exchange, 200,
				"<html><head><title>Notes</title></head><body><h1>PRINTHAND</h1><p>Served on loopback.</p></body></html>"))) {
			ActivityDetails details = openPane(R.string.btn_web_pages);
			WebPageFragment pane = (WebPageFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
			TextView caption = details.findViewById(R.id.text_web_caption);
			// the phone's portrait layout shows the second Print button
			View print = details.findViewById(R.id.button_print_2);

			// nothing listens there: no page, and Print tells so
			pane.getUrlField().setText("127.0.0.1:" + closed);
			pane.getGoButton().performClick();
			waitFor("the address to fail", 60000, () -> caption.getText().toString().startsWith("http://"));
			print.performClick();
			shadowOf(getMainLooper()).idle();
			assertEquals(details.getString(R.string.error_cant_load_webpage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

			pane.getUrlField().setText(site.base() + "/notes.html");
			pane.getGoButton().performClick();
			waitFor("the page", 60000, () -> "Notes".equals(caption.getText().toString()));
			assertEquals("/notes.html", site.requests.get(0).uri);
			print.performClick();
			printsText(started(details, ActivityPreviewWebPages.class));
		}
	}

	@Test
	public void aMailMessageFromTheEmailPanePrintsItsText() throws Exception {
		setUpPrinter();
		recordPurchase();
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		mail.start();
		try {
			mail.setUser("ann@example.org", "ann", "secret").deliver(GreenMailUtil.createTextEmail("ann@example.org",
					"bob@example.org", "Lunch", "See you at noon.", mail.getImap().getServerSetup()));
			ActivityDetails details = openPane(R.string.btn_emails);
			MailFolderFragment pane = (MailFolderFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_content);

			// Accounts, Add account, manual setup of the IMAP server
			details.findViewById(R.id.button_account).performClick();
			shadowOf(getMainLooper()).idle();
			AlertDialog accounts = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(accounts).clickOnItem(accounts.getListView().getCount() - 1);
			shadowOf(getMainLooper()).idle();
			AlertDialog setup = (AlertDialog) ((DialogFragmentMailAuth) details.getSupportFragmentManager().findFragmentByTag("DialogFragmentMailAuth")).getDialog();
			((EditText) setup.findViewById(R.id.account_email)).setText("ann@example.org");
			((EditText) setup.findViewById(R.id.account_password)).setText("secret");
			setup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			((EditText) setup.findViewById(R.id.account_username)).setText("ann");
			((EditText) setup.findViewById(R.id.account_server)).setText("127.0.0.1");
			((EditText) setup.findViewById(R.id.account_port)).setText(String.valueOf(mail.getImap().getPort()));
			setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// the message listed, then opened
			waitFor("the message list", 60000, () -> pane.listView.getAdapter().getCount() > 1);
			pane.listView.performItemClick(pane.listView.getAdapter().getView(0, null, pane.listView), 0, 0);
			ActivityEmailConversation message = started(details, ActivityEmailConversation.class);
			waitFor("the message", 60000, () -> shadowOf((android.webkit.WebView) message.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("See you at noon."));
			shadowOf(getMainLooper()).idle();
			message.findViewById(R.id.button_print).performClick();
			printsText(started(message, ActivityPreviewWebPages.class));
		} finally {
			mail.stop();
		}
	}
}

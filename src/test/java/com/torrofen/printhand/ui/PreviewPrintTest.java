package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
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
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.net.LoopbackServer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.dialog.PrintTestUpgradeDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.rendering.RenderingFilesTest;
import com.torrofen.printservice.DriverConfig;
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
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.io.OutputStream;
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

	/**
	 * Each test starts with no app restrictions, Wi-Fi on, the render pack installed and a new
	 * printer server on its own loopback port.
	 */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// the lib_k2render pack as the app installs it (see RenderingFilesTest)
		RenderingFilesTest.installRenderPack(context);
		server = new RawPrinterServer();
	}

	@After
	public void tearDown() throws Exception {
		// Closing the server frees its port and ends any connection left open by a test.
		server.close();
	}

	/** What billing writes once a purchase is confirmed (PrintersManager's license answer 100). */
	private void recordPurchase() {
		// commit() writes synchronously, so the purchase is already recorded when Print is
		// pressed.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), true).commit();
	}

	private void setUpPrinter() throws Exception {
		setUpPrinter(server);
	}

	/** The stand-in TSC label printer on loopback, set up as the current printer. */
	public static void setUpPrinter(RawPrinterServer server) throws Exception {
		// This method is static and takes the server as an argument, so another test class can set
		// up the same printer against its own server.
		Context context = RuntimeEnvironment.getApplication();
		Printer printer = new Printer(IPrinter.TYPE_WIFI);
		printer.title = "TSC Alpha-4L";
		printer.model = "TSC Alpha-4L";
		printer.owner = new UserInfo();
		// The raw transport sends the driver's output to the server's loopback port.
		RawAddress address = new RawAddress("raw_tsc", "pdl://127.0.0.1:" + server.getPort());
		printer.addTransport(address);
		// The label driver's first printer is used as the model.
		DiscoveredPrinter driver = new TscDriver(context).getPrinters().get(0);
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array is used because the callback can only capture final variables; it
		// carries the result out of the callback.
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
		// Setup finishes on the callback, so the test waits up to 60 seconds for the latch instead
		// of returning at once.
		waitFor("the printer setup", 60000, () -> done.getCount() == 0);
		assertEquals(com.torrofen.printservice.Result.OK, result[0]);
		// The setup must make this exact instance the current printer, because every Print in this
		// class sends its job there.
		assertSame(printer, PrintHand.printerManager.getCurrentPrinter());
	}

	/** The activity the manifest routes the intent to, started with it. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent intent, Class<T> expected) throws Exception {
		// Resolving through the package manager checks the manifest's intent filters, not just the
		// activity class.
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity of the manifest takes " + intent, info);
		assertEquals(expected.getName(), info.activityInfo.name);
		// The class name is set only after resolving, so the activity gets the same intent it
		// would get on a device, now with its component set.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		T activity = (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/**
	 * Every call writes to the same photo.png, so a caller copies the file before calling again.
	 */
	private File writePng(int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(context.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A two-page Letter PDF, each page with a black 2-inch square an inch from the top left; encrypted with a password. */
	private File writePdf(String password) throws Exception {
		// A Letter page is 612 by 792 points. PDF coordinates start at the bottom left, so y = 792
		// - 72 - 144 = 576 puts the square's top edge 72 points (one inch) below the top. 144
		// points make 2 inches.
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
			// A null password leaves the file unencrypted. "owner" is the owner password and the
			// argument is the password a reader types.
			if (password != null) {
				document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
			}
			document.save(file);
		}
		return file;
	}

	/**
	 * The bitmap has the picture's own size, so pixel positions match the page as shown.
	 */
	private static Bitmap play(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}

	/** The preview group that is on screen (the portrait or the landscape one). */
	private static ViewGroup shownGroup(Activity activity) {
		// When the portrait group is not shown, the landscape group is returned without checking
		// it.
		View h = activity.findViewById(R.id.preview_dashboard_h);
		return (ViewGroup) (h.isShown() ? h : activity.findViewById(R.id.preview_dashboard_v));
	}

	private static String name(Activity activity) {
		return ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_name)).getText().toString();
	}

	/** Presses Print and, in the range dialog that opens, OK (all pages, one copy). */
	private void pressPrint(Activity activity) throws Exception {
		pressPrint(activity, 1);
	}

	/** Presses Print and, in the range dialog that opens, + up to the copies asked, then OK (all pages). */
	private void pressPrint(Activity activity, int copies) throws Exception {
		// The dialog starts at one copy, so copies - 1 presses of + give the count asked.
		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("the print range dialog did not open", dialog);
		for (int i = 1; i < copies; i++) {
			dialog.findViewById(R.id.print_copies_plus).performClick();
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * All the bytes the stand-in printer received for the job's pages (the setup's first connection,
	 * which only checks that the printer answers, is empty).
	 */
	private String awaitJob(int pages) throws Exception {
		// Jobs are read from connection 0 upward and appended until the text holds one PRINT per
		// page. Each wait lasts up to 60 seconds, and a timeout stops the loop.
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		byte[] job;
		for (int n = 0; (job = server.awaitJob(n, 60000)) != null; n++) {
			sent.write(job);
			// ISO-8859-1 maps every byte to exactly one char, so raster bytes survive and string
			// offsets equal byte offsets.
			if (count(new String(sent.toByteArray(), StandardCharsets.ISO_8859_1), "PRINT 1,1\r\n") >= pages) {
				break;
			}
		}
		return new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static int count(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so a part at the very end still counts. For
		// example, "aXbX" split on X gives 3 pieces, which counts 2; without the limit it gives 2
		// pieces, which counts 1. quote() makes the commas and dots in a command match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The n-th label of the job: its BITMAP command's numbers and raster, without the PRINT. */
	private static String label(String job, int n) {
		// Piece 0 is everything before the first BITMAP, so label n is piece n + 1. The text is
		// cut at its last PRINT.
		String label = job.split("BITMAP ")[n + 1];
		return label.substring(0, label.lastIndexOf("\r\nPRINT 1,1"));
	}

	/**
	 * The label's ink starts where the page shown puts it: its raster is the sheet's printable area
	 * (from that area's corner), and no ink touches the raster's top or left edge (nothing cut).
	 */
	private static void assertPrintedAsShown(Bitmap shown, String label) {
		// The BITMAP fields are x, y, width in bytes, height, mode and raster. The limit of 6
		// keeps commas that occur inside the raster bytes as part of the raster.
		DriverConfig config = PrintHand.printerManager.getCurrentPrinter().getDriverConfig();
		String[] bitmap = label.split(",", 6);
		int width = Integer.parseInt(bitmap[2]);
		int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, shownTop = Integer.MAX_VALUE, shownLeft = Integer.MAX_VALUE;
		for (int i = 0; i < bitmap[5].length() * 8; i++) {
			// A 0 bit is a black dot, and bits are read from the high bit down. A dot's row is i /
			// 8 / width and its column is i % (width * 8).
			if ((bitmap[5].charAt(i / 8) & (0x80 >> i % 8)) == 0) {
				top = Math.min(top, i / 8 / width);
				left = Math.min(left, i % (width * 8));
			}
		}
		for (int i = 0; i < shown.getWidth() * shown.getHeight(); i++) {
			// Pixels whose red channel is below 128 count as ink on the page shown.
			if (Color.red(shown.getPixel(i % shown.getWidth(), i / shown.getWidth())) < 128) {
				shownTop = Math.min(shownTop, i / shown.getWidth());
				shownLeft = Math.min(shownLeft, i % shown.getWidth());
			}
		}
		// dots of the sheet to a pixel of the page shown
		float dots = config.getPaperWidth() * config.getHResolution() / 72f / shown.getWidth();
		// Ink on row 0 or column 0 of the raster would mean the image was cut at the printable
		// area's edge.
		assertTrue("ink cut at the label's edge: " + left + "," + top, top > 0 && left > 0);
		// The image area is in points, so dividing by 72 and multiplying by the resolution turns
		// it into dots. For example, 288 points of paper at 200 dpi over a 400-pixel page give 288
		// * 200 / 72 / 400 = 2 dots a pixel. The tolerance is 2 pixels' worth of dots.
		assertEquals(shownLeft * dots, left + config.getImageArea().left * config.getHResolution() / 72, 2 * dots);
		assertEquals(shownTop * dots, top + config.getImageArea().top * config.getVResolution() / 72, 2 * dots);
	}

	@Test
	public void aSharedPictureIsPreviewedAndPrintsToThePrinter() throws Exception {
		setUpPrinter();
		recordPurchase();
		Uri photo = Uri.fromFile(writePng(Color.BLACK));
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);

		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		// A single shared picture makes a one-page preview.
		assertEquals(1, activity.maxPages);
		assertEquals("1 images", ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_description)).getText().toString());
		// the thumbnail: the black picture fills the page
		Bitmap thumbnail = play(activity.getPage(0, false).getPicture());
		assertEquals(Color.BLACK, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));

		pressPrint(activity);
		String job = awaitJob(1);
		// the driver's default paper
		assertTrue(job, job.startsWith("SIZE 4,6\r\n"));
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
		// a black picture gives a raster of mostly 0 bytes (0 bits are black dots)
		String raster = job.substring(job.indexOf("BITMAP "));
		// A black page makes more than half of the raster's bytes zero.
		assertTrue(count(raster, "\0") > raster.length() / 2);
	}

	/** A framed picture inside quarter-inch margins, in two copies: two equal labels, the frame where the preview shows it. */
	@Test
	public void aFramedPictureInTwoCopiesPrintsTwoLabelsAsThePreviewShowsIt() throws Exception {
		setUpPrinter();
		recordPurchase();
		// The clip leaves a 4-pixel black frame around a white inside on the 300 by 400 picture.
		Bitmap framed = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		framed.eraseColor(Color.BLACK);
		Canvas inside = new Canvas(framed);
		inside.clipRect(4, 4, 296, 396);
		inside.drawColor(Color.WHITE);
		File file = new File(context.getCacheDir(), "framed.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			framed.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// This intent has the same path and "files" type that the files pane sends to the preview.
		Intent intent = new Intent(context, ActivityPreviewImages.class).putExtra("path", file.getPath()).putExtra("type", "files");
		ActivityController<ActivityPreviewImages> controller = Robolectric.buildActivity(ActivityPreviewImages.class, intent).setup();
		ActivityPreviewImages preview = controller.get();
		shownGroup(preview).findViewById(R.id.button_options).performClick();
		ActivityOptions screen = follow(preview, ActivityOptions.class).get();
		ViewGroup pictureOptions = screen.findViewById(R.id.document_options);
		// Child 2 of the document options is the margin, and child 3 is the scaling.
		choose(pictureOptions.getChildAt(2), "1/4\"");
		choose(pictureOptions.getChildAt(3), screen.getString(R.string.label_page_scale_inside));
		screen.finish();
		// The preview picks up the new options when it resumes, so pause and resume stand in for
		// returning from the options screen.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();

		pressPrint(preview, 2);
		String job = awaitJob(2);
		// Both copies are compared in full, so the second copy must come out byte for byte the
		// same as the first.
		assertTrue("the second label differs from the first", label(job, 0).equals(label(job, 1)));
		assertPrintedAsShown(play(preview.getPage(0, true).getPicture()), label(job, 0));
	}

	@Test
	public void picturesSharedTogetherBecomeOnePageEach() throws Exception {
		java.util.ArrayList<Uri> photos = new java.util.ArrayList<Uri>();
		photos.add(Uri.fromFile(writePng(Color.BLACK)));
		File second = new File(context.getCacheDir(), "second.png");
		// The second picture is a byte copy of the first, so both pages should render black.
		Files.copy(new File(photos.get(0).getPath()).toPath(), second.toPath());
		photos.add(Uri.fromFile(second));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);

		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		assertEquals(2, activity.maxPages);
		assertEquals("2 images", ((android.widget.TextView) shownGroup(activity).findViewById(R.id.preview_description)).getText().toString());
		Bitmap page = play(activity.getPage(1, false).getPicture());
		assertEquals(Color.BLACK, page.getPixel(page.getWidth() / 4, page.getHeight() / 4));
	}

	/** The screen of the class that the activity started last, started as the app starts it. */
	private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
		// Intents for other screens are drained until one for the asked class appears. Running out
		// of intents fails the assertion.
		Intent started;
		do {
			started = shadowOf(from).getNextStartedActivity();
			assertNotNull("no " + screen.getSimpleName() + " started", started);
		} while (!screen.getName().equals(started.getComponent().getClassName()));
		ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/** The dashboard source of the launcher, as its button opens it. */
	private static ActivityDetails openSource(int label) {
		// Every button whose text equals the label is pressed. Each dashboard child is cast to
		// Button.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ViewGroup dashboard = main.findViewById(R.id.dashboard);
		for (int i = 0; i < dashboard.getChildCount(); i++) {
			if (((Button) dashboard.getChildAt(i)).getText().toString().equals(main.getString(label))) {
				dashboard.getChildAt(i).performClick();
			}
		}
		return follow(main, ActivityDetails.class).get();
	}

	/** Picks the row of a choice dialog that the view opens. */
	private static void choose(View row, String value) {
		// The row is clicked to open the dialog. Each choice is then rebuilt through the adapter
		// to read its name, and the match is clicked by position.
		row.performClick();
		shadowOf(getMainLooper()).idle();
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			View choice = choices.getAdapter().getView(i, null, choices);
			if (value.equals(((TextView) choice.findViewById(R.id.item_name)).getText().toString())) {
				choices.performItemClick(choice, i, i);
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void photosMarkedInAnAlbumOfTheImagesPanePrintAPageEach() throws Exception {
		setUpPrinter();
		recordPurchase();
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		for (String name : new String[] { "beach.png", "dunes.png", "camera.png" }) {
			// two photos in the Pictures folder and one in DCIM, as the media store keeps them
			boolean camera = name.equals("camera.png");
			// The three photos fall into two albums: DCIM with camera.png, and Pictures with
			// beach.png and dunes.png.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, camera ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES);
			// a device's store derives the folder's id, Robolectric's takes it
			values.put(MediaStore.Images.Media.BUCKET_ID, camera ? 8 : 7);
			Uri photo = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = context.getContentResolver().openOutputStream(photo)) {
				// The PNG is copied into the store's stream before the next writePng overwrites
				// the file.
				Files.copy(writePng(Color.BLACK).toPath(), out);
			}
		}

		ActivityDetails images = openSource(R.string.btn_gallery);
		ViewGroup albums = images.findViewById(R.id.buckets_holder);
		// There is one tile per bucket id: 8 for DCIM and 7 for Pictures.
		assertEquals(2, albums.getChildCount());
		// each album's tile and name are shown whole within the window
		View window = images.getWindow().getDecorView();
		// The albums are expected in this order: DCIM, then Pictures.
		String[] names = { "DCIM", "Pictures" };
		for (int i = 0; i < 2; i++) {
			DashboardButton tile = (DashboardButton) albums.getChildAt(i);
			TextView name = tile.findViewById(R.id.item_text);
			assertEquals(names[i], name.getText().toString());
			ImageView icon = tile.findViewById(R.id.item_icon);
			// Thumbnails load in the background, so the test waits before measuring the tile.
			waitFor(names[i] + "'s thumbnail", 60000, () -> icon.getDrawable() != null);
			for (View shown : new View[] { tile, name }) {
				int[] at = new int[2];
				shown.getLocationInWindow(at);
				assertTrue(names[i] + " at " + at[0] + "," + at[1] + ", " + shown.getWidth() + "x" + shown.getHeight(),
						shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
						&& at[0] + shown.getWidth() <= window.getWidth() && at[1] + shown.getHeight() <= window.getHeight());
			}
		}
		// Tile 1 is Pictures, whose two photos give the two pages below.
		albums.getChildAt(1).performClick();
		final Activity album = follow(images, ActivityGalleryDetails.class).get();
		final GridView grid = album.findViewById(R.id.images);
		waitFor("the album's photos", 60000, () -> grid.getCount() == 2);
		// Both photos are marked before Print, so the preview should show exactly two pages.
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
		album.findViewById(R.id.button_print_h).performClick();
		// The preview starts in the background, so the test waits until an intent is queued.
		waitFor("the preview", 60000, () -> shadowOf(album).peekNextStartedActivity() != null);
		ActivityPreviewImages preview = follow(album, ActivityPreviewImages.class).get();

		assertEquals(2, preview.maxPages);
		pressPrint(preview);
		String job = awaitJob(2);
		assertEquals(2, count(job, "PRINT 1,1"));
		String second = job.substring(job.lastIndexOf("BITMAP "));
		// The last label alone must still be mostly black, so the second photo printed too.
		assertTrue(count(second, "\0") > second.length() / 2);
	}

	/**
	 * The options screen that the preview opens changes the printer's paper and the picture's
	 * orientation and size; the preview and the job follow them.
	 */
	@Test
	public void theOptionsScreenSetsThePaperAndThePicture() throws Exception {
		setUpPrinter();
		recordPurchase();
		Intent intent = new Intent(context, ActivityPreviewImages.class).putExtra("path", writePng(Color.BLACK).getPath()).putExtra("type", "files");
		ActivityController<ActivityPreviewImages> controller = Robolectric.buildActivity(ActivityPreviewImages.class, intent).setup();
		ActivityPreviewImages preview = controller.get();
		shadowOf(getMainLooper()).idle();

		shownGroup(preview).findViewById(R.id.button_options).performClick();
		ActivityOptions screen = follow(preview, ActivityOptions.class).get();
		ViewGroup printerOptions = screen.findViewById(R.id.printer_options);
		ViewGroup pictureOptions = screen.findViewById(R.id.document_options);
		// The hidden "no options" text means the printer and document option lists are filled.
		assertEquals(View.GONE, screen.findViewById(R.id.text_no_options).getVisibility());
		// the printer's name, then its paper
		choose(printerOptions.getChildAt(1), screen.getString(R.string.paper_3x4));
		choose(pictureOptions.getChildAt(0), screen.getString(R.string.label_picture_size_fit));
		choose(pictureOptions.getChildAt(1), screen.getString(R.string.label_page_orientation_landscape));
		screen.finish();
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();

		Picture page = preview.getPage(0, false).getPicture();
		// A landscape page is wider than it is tall.
		assertTrue(page.getWidth() > page.getHeight());
		Bitmap shown = play(page);
		assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		pressPrint(preview);
		String job = awaitJob(1);
		// The 3x4 paper replaces the driver's default 4x6.
		assertTrue(job, job.startsWith("SIZE 3,4\r\n"));
	}

	@Test
	public void aPdfFromTheFilesPaneIsPreviewedPageByPageAndPrintsEachPage() throws Exception {
		setUpPrinter();
		recordPurchase();
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// the device's storage, as the platform lists it, holds the PDF
		File storage = Environment.getExternalStorageDirectory();
		// The volume below is created at the same directory as external storage, so the files pane
		// lists the PDF there.
		Files.copy(writePdf(null).toPath(), new File(storage, "report.pdf").toPath());
		shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("primary", storage, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		ActivityDetails files = openSource(R.string.btn_files);
		// The list lives in a child fragment of the details pane, not in the activity's own
		// fragment manager.
		BaseFileFragment list = (BaseFileFragment) files.getSupportFragmentManager().findFragmentById(R.id.details_content)
				.getChildFragmentManager().findFragmentById(R.id.files_list);
		// The listing loads in the background, so the test waits for rows before searching them by
		// name.
		waitFor("the file list", 60000, () -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (((FileEntry) list.getListAdapter().getItem(i)).name.equals("report.pdf")) {
				list.onListItemClick(list.getListView(), null, i, i);
			}
		}

		final ActivityPreviewFiles activity = follow(files, ActivityPreviewFiles.class).get();

		waitFor("the document to open", 60000, () -> name(activity).length() > 0);
		assertEquals("report.pdf", name(activity));
		assertEquals(2, activity.maxPages);
		Bitmap first = play(activity.getPage(0, false).getPicture());
		// the square an inch from the top left is black, the middle of the page white
		assertEquals(Color.BLACK, first.getPixel(first.getWidth() * 2 / 8, first.getHeight() * 2 / 11));
		// Letter is 8.5 by 11 inches. The point at width * 2 / 8 and height * 2 / 11 lies about
		// 2.1 inches across and 2 inches down, inside the square that covers 1 to 3 inches. Half
		// the width and 3/4 of the height is about 4.25 by 8.25 inches, outside the square.
		assertEquals(Color.WHITE, first.getPixel(first.getWidth() / 2, first.getHeight() * 3 / 4));

		pressPrint(activity);
		String job = awaitJob(2);
		assertEquals(2, count(job, "BITMAP "));
	}

	@Test
	public void aViewedTextFileIsPreviewedAndPrints() throws Exception {
		setUpPrinter();
		recordPurchase();
		File text = new File(context.getCacheDir(), "notes.txt");
		// Two text lines should print as two separate runs of rows.
		Files.write(text.toPath(), "PRINTHAND\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain");

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 60000, () -> name(activity).length() > 0);
		assertEquals("notes.txt", name(activity));
		assertEquals(1, activity.maxPages);
		pressPrint(activity);
		String job = awaitJob(1);
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
		// both lines: two runs of rows with black dots (0 bits; the row's last bytes pass the printable width)
		String[] bitmap = job.substring(job.indexOf("BITMAP ") + 7).split(",", 6);
		// Adding 7 skips "BITMAP " so that field 2 is the width in bytes and field 3 the row
		// count.
		int width = Integer.parseInt(bitmap[2]);
		int lines = 0;
		boolean dark = false;
		for (int row = 0; row < Integer.parseInt(bitmap[3]); row++) {
			// A byte of 0xFF is eight white dots. A row counts as black when any of its first
			// width - 2 bytes is not 0xFF.
			boolean black = !bitmap[5].substring(row * width, row * width + width - 2).matches("\u00ff*");
			// Only a white-to-black change adds to the count, so a text line many rows tall counts
			// once.
			lines += black && !dark ? 1 : 0;
			dark = black;
		}
		assertEquals(2, lines);
	}

	/** An encrypted PDF asks for its password: a wrong one is refused in the renderer's words, the right one opens it. */
	@Test
	public void anEncryptedPdfAsksForItsPassword() throws Exception {
		// Each pass starts a new activity from a copy of the intent. start() sets a class name on
		// the intent it gets, and the copy keeps the original for the next pass to resolve again.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePdf("secret")), "application/pdf");
		for (String typed : new String[] { "guess", "secret" }) {
			final ActivityPreviewFiles activity = start(new Intent(intent), ActivityPreviewFiles.class);
			// The password dialog opens only after the renderer has tried the file, so the test
			// waits for the field to exist.
			waitFor("the password asked", 60000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.password_edit) != null);
			AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) asked.findViewById(R.id.password_edit)).setText(typed);
			asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			if (typed.equals("guess")) {
				// A new dialog replacing the password dialog is the refusal.
				waitFor("the refusal", 60000, () -> ShadowDialog.getLatestDialog() != asked);
				assertEquals("wrong password", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
			} else {
				waitFor("the document to open", 60000, () -> name(activity).length() > 0);
				assertEquals(2, activity.maxPages);
			}
		}
	}

	@Test
	public void aSharedPdfReachesTheDocumentPreviewThroughItsStream() throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePdf(null)));

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 60000, () -> name(activity).length() > 0);
		assertEquals("report.pdf", name(activity));
		assertEquals(2, activity.maxPages);
	}

	@Test
	public void aPdfSharedByContentUriIsReadFromItsProvider() throws Exception {
		// The shadow resolver serves this URI's stream. The name shown is the last segment of the
		// URI.
		Uri shared = Uri.parse("content://com.example.docs/document/shared.pdf");
		shadowOf(context.getContentResolver()).registerInputStream(shared, new java.io.FileInputStream(writePdf(null)));
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared);

		final ActivityPreviewFiles activity = start(intent, ActivityPreviewFiles.class);

		waitFor("the document to open", 60000, () -> name(activity).length() > 0);
		assertEquals("shared.pdf", name(activity));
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
			// The only connection allowed is the empty one from the printer setup's check, so any
			// job with bytes fails the test.
			assertEquals("a job reached the printer", 0, job.length);
		}
	}

	@Test
	public void withoutAPrinterPrintAsksToSetOneUp() throws Exception {
		recordPurchase();
		// No printer is set up in this test, so Print must ask for one and not print.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePng(Color.BLACK)), "image/jpeg");
		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);

		shownGroup(activity).findViewById(R.id.button_print).performClick();
		shadowOf(getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.label_setup_printer_first), shadowOf(dialog).getMessage().toString());
	}

	/** A thumbnail tapped while an earlier page picture is still held opens nothing and leaves no progress up. */
	@Test
	public void aThumbnailTappedWhileAPagePictureIsHeldLeavesNoProgressShowing() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(writePng(Color.BLACK)), "image/jpeg");
		ActivityPreviewImages activity = start(intent, ActivityPreviewImages.class);
		// previewPicture is static. The finally block clears it so later tests do not start with a
		// picture held.
		PreviewActivityBase.previewPicture = new Picture();
		try {
			com.torrofen.printhand.ui.widget.HorizontalListView thumbnails = activity.findViewById(R.id.h_list_view);
			thumbnails.getOnItemClickListener().onItemClick(thumbnails, null, 0, 0);
			shadowOf(getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			PreviewActivityBase.previewPicture = null;
		}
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
		// Unlike follow, this method waits up to 60 seconds for a start and requires the first
		// intent to be for the asked screen.
		Intent[] intent = new Intent[1];
		waitFor(screen.getSimpleName(), 60000, () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent[0]).setup().get();
	}

	/** Print on the page preview, and the text of the page at the printer where the preview shows it. */
	private void printsText(ActivityPreviewWebPages preview) throws Exception {
		assertEquals(1, preview.maxPages);
		pressPrint(preview);
		String job = awaitJob(1);
		assertEquals(1, count(job, "BITMAP "));
		assertTrue(job.endsWith("PRINT 1,1\r\n"));
		assertPrintedAsShown(play(preview.getPage(0, true).getPicture()), label(job, 0));
	}

	@Test
	public void aWebPageFromTheLauncherIsPreviewedAndPrints() throws Exception {
		setUpPrinter();
		recordPurchase();
		int closed;
		// The port is closed again at once, so nothing listens on it when the pane loads it.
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
			// The served path shows that the typed address reached the server unchanged.
			assertEquals("/notes.html", site.requests.get(0).uri);
			print.performClick();
			printsText(started(details, ActivityPreviewWebPages.class));
		}
	}

	@Test
	public void aMailMessageFromTheEmailPanePrintsItsText() throws Exception {
		setUpPrinter();
		recordPurchase();
		// The dynamic port picks a free one, so runs do not clash over a fixed IMAP port.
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
			// The last item of the accounts list adds an account.
			shadowOf(accounts).clickOnItem(accounts.getListView().getCount() - 1);
			shadowOf(getMainLooper()).idle();
			AlertDialog setup = (AlertDialog) ((DialogFragmentMailAuth) details.getSupportFragmentManager().findFragmentByTag("DialogFragmentMailAuth")).getDialog();
			((EditText) setup.findViewById(R.id.account_email)).setText("ann@example.org");
			((EditText) setup.findViewById(R.id.account_password)).setText("secret");
			// The neutral button opens the manual fields, so it is pressed before the user name,
			// server and port are filled.
			setup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			((EditText) setup.findViewById(R.id.account_username)).setText("ann");
			((EditText) setup.findViewById(R.id.account_server)).setText("127.0.0.1");
			((EditText) setup.findViewById(R.id.account_port)).setText(String.valueOf(mail.getImap().getPort()));
			setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// the message listed, then opened
			waitFor("the message list", 60000, () -> pane.listView.getAdapter().getCount() > 1);
			pane.listView.performItemClick(pane.listView.getAdapter().getView(0, null, pane.listView), 0, 0);
			ActivityEmailConversation message = started(details, ActivityEmailConversation.class);
			// The body is loaded into the web view in the background. The test waits for the
			// delivered text before printing.
			waitFor("the message", 60000, () -> shadowOf((android.webkit.WebView) message.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("See you at noon."));
			shadowOf(getMainLooper()).idle();
			message.findViewById(R.id.button_print).performClick();
			printsText(started(message, ActivityPreviewWebPages.class));
		} finally {
			// Stopping in finally frees the mail server's port even when an assertion fails.
			mail.stop();
		}
	}
}

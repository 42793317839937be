package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewScan;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.libpack.LibraryPackManager;
import com.torrofen.printservice.standin.IppPrinterServer;
import com.torrofen.printservice.standin.MdnsResponder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan's dialogs as the program opens them: the folder picker that the scan options open for
 * the scan path, and the driver dialog of the scanner pane with the install it starts; then the walk
 * from the scanner pane to pages scanned from the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDialogsTest {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	private static void setOutputFolder(String path) {
		// commit() writes at once, so the options screen built next reads this folder. apply()
		// might not be done in time.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("output_folder", path).commit();
	}

	/** The scan options screen as the scan preview opens it. */
	private static ActivityController<ActivityOptionsScan> openScanOptions() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOptionsScan.class)
				.putExtra("type", "files")
				.putExtra("context_type", ContextType.FILES)
				.putExtra("is_preview", true);
		ActivityController<ActivityOptionsScan> controller = Robolectric.buildActivity(ActivityOptionsScan.class, intent).setup();
		shadowOf(getMainLooper()).idle();
		return controller;
	}

	/** The scan path row: the last option of the scanner's driver section. */
	private static ViewGroup scanPathRow(ActivityOptionsScan options) {
		ViewGroup driverOptions = (ViewGroup) options.findViewById(R.id.driver_options);
		// This depends on the scan path being the last driver option. An option added after it
		// would make this return the wrong row.
		return (ViewGroup) driverOptions.getChildAt(driverOptions.getChildCount() - 1);
	}

	/** Taps the scan path row and starts the folder picker it asks for. */
	private static FileDialogActivity openFolderPicker(ActivityOptionsScan options) throws Exception {
		scanPathRow(options).performClick();
		Intent started = shadowOf(options).getNextStartedActivity();
		assertEquals(FileDialogActivity.class.getName(), started.getComponent().getClassName());
		FileDialogActivity picker = Robolectric.buildActivity(FileDialogActivity.class, started).setup().get();
		shadowOf(getMainLooper()).idle();
		return picker;
	}

	@Test
	public void folderChosenInThePickerBecomesTheScanPathOfTheOptions() throws Exception {
		File home = Files.createTempDirectory("scans").toFile();
		File office = new File(home, "Office");
		assertTrue(office.mkdir());
		setOutputFolder(home.getPath());
		ActivityController<ActivityOptionsScan> controller = openScanOptions();
		TextView shownPath = (TextView) scanPathRow(controller.get()).findViewById(R.id.item_value);
		// The options create a "Scans" folder under the output folder and show that folder as the
		// scan path.
		assertEquals(new File(home, "Scans").getPath(), shownPath.getText().toString());

		final FileDialogActivity picker = openFolderPicker(controller.get());
		assertEquals(getString(R.string.button_ok), ((TextView) picker.findViewById(R.id.button_ok)).getText().toString());
		final ListView folders = picker.fileBrowser.getListView();
		// Three rows: "..", Office, and the Scans folder the options created.
		waitFor("the folder list", 60000, () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
		// "..", then the folders by name: Office, and Scans that the options made
		assertEquals("..", ((FileEntry) folders.getAdapter().getItem(0)).name);
		assertEquals("Office", ((FileEntry) folders.getAdapter().getItem(1)).name);
		folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
		// Office is empty, so only ".." is listed once the browser has moved into it.
		waitFor("the Office folder", 60000, () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);

		picker.findViewById(R.id.button_ok).performClick();
		assertTrue(picker.isFinishing());
		// OK saves the browsed folder itself, not a Scans folder under it.
		assertEquals(office.getPath(), PrintHand.getDefaultDirectory());

		// back on the options screen, the row shows the chosen folder
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		shownPath = (TextView) scanPathRow(controller.get()).findViewById(R.id.item_value);
		// The shown path is again the chosen folder with "Scans" added to it.
		assertEquals(new File(office, "Scans").getPath(), shownPath.getText().toString());
	}

	@Test
	public void folderThatCannotBeWrittenIsNotKeptAndThePickerStaysOpen() throws Exception {
		File gone = new File(Files.createTempDirectory("scans").toFile(), "card");
		setOutputFolder(gone.getPath());
		ActivityController<ActivityOptionsScan> controller = openScanOptions();
		// the options made the folder for their scan path; the card is then taken out
		Files.delete(new File(gone, "Scans").toPath());
		Files.delete(gone.toPath());

		FileDialogActivity picker = openFolderPicker(controller.get());
		picker.findViewById(R.id.button_ok).performClick();
		assertFalse(picker.isFinishing());
		assertEquals(picker.getString(R.string.label_cannot_write_folder, picker.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
		// The folder that failed is not saved, and the old path stays the default.
		assertEquals(gone.getPath(), PrintHand.getDefaultDirectory());
	}

	@Test
	public void thePickerRebuiltAfterARotationHoldsOneFolderBrowser() throws Exception {
		setOutputFolder(Files.createTempDirectory("scans").toFile().getPath());
		ActivityController<ActivityOptionsScan> controller = openScanOptions();
		scanPathRow(controller.get()).performClick();
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		ActivityController<FileDialogActivity> picker = Robolectric.buildActivity(FileDialogActivity.class, started).setup();
		shadowOf(getMainLooper()).idle();

		picker.recreate();
		shadowOf(getMainLooper()).idle();

		// A second browser added on recreation would make this 2.
		assertEquals(1, picker.get().getSupportFragmentManager().getFragments().size());
		assertTrue(picker.get().getSupportFragmentManager().getFragments().contains(picker.get().fileBrowser));
	}

	@Test
	public void thePickerRebuiltAfterARotationStaysInTheBrowsedFolder() throws Exception {
		File home = Files.createTempDirectory("scans").toFile();
		File office = new File(home, "Office");
		assertTrue(office.mkdir());
		setOutputFolder(home.getPath());
		ActivityController<ActivityOptionsScan> controller = openScanOptions();
		scanPathRow(controller.get()).performClick();
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		ActivityController<FileDialogActivity> picker = Robolectric.buildActivity(FileDialogActivity.class, started).setup();
		shadowOf(getMainLooper()).idle();
		final ListView folders = picker.get().fileBrowser.getListView();
		waitFor("the folder list", 60000, () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
		// Row 1 is Office. The recreation below must keep this folder.
		folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);

		picker.recreate();
		shadowOf(getMainLooper()).idle();

		assertEquals(office.getPath(), picker.get().fileBrowser.getCurrentPath());
	}

	/** The last progress dialog shown. */
	private static ProgressDialog latestProgress() {
		ProgressDialog latest = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) {
				latest = (ProgressDialog) shown;
			}
		}
		// Dialogs are listed in the order they were shown, so the last match is the newest
		// progress dialog.
		assertNotNull("no progress dialog", latest);
		return latest;
	}

	/** The scanner pane of the printer chooser, as its list opens it. */
	private static ActivityPrinterDetails openScannerPane() {
		// The Intent names no component; buildActivity fills in the class.
		Intent intent = new Intent().putExtra("type", "scanwifi");
		ActivityPrinterDetails activity = Robolectric.buildActivity(ActivityPrinterDetails.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	/** The driver dialog that the scanner pane opens while the scan library is not installed. */
	private static AlertDialog driverDialog(ActivityPrinterDetails activity) {
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("scanDriverDialog");
		assertTrue(dialog instanceof ScanDriversDialogFragment);
		return (AlertDialog) ((ScanDriversDialogFragment) dialog).getDialog();
	}

	private static CheckBox driverRow(AlertDialog dialog, int position) {
		ListView drivers = (ListView) dialog.findViewById(android.R.id.list);
		View row = drivers.getAdapter().getView(position, null, drivers);
		return (CheckBox) row.findViewById(R.id.checkBox_backend_name);
	}

	@Test
	public void scannerPaneWithoutTheScanLibraryOffersTheDriversWithTheSizeToInstall() {
		ActivityPrinterDetails activity = openScannerPane();
		assertFalse(activity.findViewById(R.id.button_scan).isEnabled());
		AlertDialog dialog = driverDialog(activity);
		assertTrue(dialog.isShowing());
		TextView message = (TextView) dialog.findViewById(R.id.textMessage);
		ListView drivers = (ListView) dialog.findViewById(android.R.id.list);
		// Three packs are offered: the basic one and two vendor packs.
		assertEquals(3, drivers.getAdapter().getCount());

		// the basic pack is always installed: checked and locked; its size is the starting total
		CheckBox basic = driverRow(dialog, 0);
		assertEquals("SANE", basic.getText().toString());
		assertTrue(basic.isChecked());
		assertFalse(basic.isEnabled());
		assertEquals("Choose the scan drivers to install (1.80 MB)", message.getText().toString());

		// checking a vendor pack adds its size, unchecking it takes it off again
		CheckBox canon = driverRow(dialog, 1);
		assertEquals("Canon MP Series", canon.getText().toString());
		assertFalse(canon.isChecked());
		canon.performClick();
		// Checking Canon adds 1.21 MB: 3.01 − 1.80.
		assertEquals("Choose the scan drivers to install (3.01 MB)", message.getText().toString());
		canon.performClick();
		assertEquals("Choose the scan drivers to install (1.80 MB)", message.getText().toString());
	}

	@Test
	public void driversThatCannotBeFetchedEndTheInstallWithAnErrorAndNoScan() throws Exception {
		int closedPort;
		// The port is released straight away, so nothing listens there. The download then fails
		// with a refused connection instead of timing out.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = free.getLocalPort();
		}
		System.setProperty("printservice.libpack.mirrors", "http://127.0.0.1:" + closedPort + "/");
		try {
			ActivityPrinterDetails activity = openScannerPane();
			AlertDialog dialog = driverDialog(activity);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			assertFalse(dialog.isShowing());

			// the install runs behind a progress dialog
			ProgressDialog progress = latestProgress();
			assertTrue(progress.isShowing());
			assertEquals(activity.getString(R.string.label_processing), shadowOf(progress).getMessage().toString());

			// The driver dialog was the latest alert, so a different latest alert means the
			// install error has been shown.
			waitFor("the install error", 60000, () -> !progress.isShowing() && ShadowAlertDialog.getLatestAlertDialog() != dialog);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			assertEquals(activity.getString(R.string.error_library_pack_installation), shadowOf(error).getMessage().toString());
			assertFalse(activity.findViewById(R.id.button_scan).isEnabled());
		} finally {
			// Cleared in finally so that tests running later do not pick up the unreachable
			// mirror.
			System.clearProperty("printservice.libpack.mirrors");
		}
	}

	/**
	 * Starts Debian's saned on a free loopback port with the scanner stand-in of stubs/saned, as the
	 * README does.
	 */
	private static Process startSaned() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		// If saned is not at that path, the name is looked up on the PATH.
		String exe = new File("/usr/sbin/saned").exists() ? "/usr/sbin/saned" : "saned";
		ProcessBuilder pb = new ProcessBuilder(exe, "-l", "-b", "127.0.0.1", "-p", String.valueOf(port), "-e");
		pb.environment().put("SANE_CONFIG_DIR", new File("stubs/saned").getAbsolutePath());
		pb.redirectErrorStream(true);
		// Output goes to a file, so a full pipe that nobody reads cannot block saned.
		pb.redirectOutput(File.createTempFile("saned", ".log"));
		Process saned = pb.start();
		final int p = port;
		// Waits until saned accepts connections. Only then are the host and port made visible to
		// the program.
		waitFor("saned", 60000, () -> {
			try (Socket probe = new Socket()) {
				probe.connect(new InetSocketAddress("127.0.0.1", p), 500);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		System.setProperty("printservice.sane.host", "127.0.0.1");
		System.setProperty("printservice.sane.port", String.valueOf(port));
		return saned;
	}

	private static void stopSaned(Process saned) throws Exception {
		// Child processes are stopped first, because they can no longer be reached through saned
		// after it has ended.
		saned.descendants().forEach(ProcessHandle::destroy);
		saned.destroy();
		// Waits up to 5 seconds for a normal stop, then kills the process.
		if (!saned.waitFor(5, TimeUnit.SECONDS)) {
			saned.destroyForcibly();
		}
		// the program drops its connection to the saned stopped, as at its next call
		SaneNative.getDevices((seq, device) -> 1);
	}

	/** A mirror on this machine's disk that holds the basic SANE pack and the Canon MP pack for this device. */
	private static File mirrorWithThePacks() throws Exception {
		File mirror = Files.createTempDirectory("libpacks").toFile();
		String platform = LibraryPackManager.getPlatformName(RuntimeEnvironment.getApplication(), false, true);
		// The file names must match the names the pack manager builds for this platform.
		writePack(new File(mirror, "lib_sane_0_6_" + platform + ".zip"), "phone/lib/", "phone/lib/libsanejni.so");
		writePack(new File(mirror, "lib_sane_pixma_0_6_" + platform + ".zip"), "phone/lib/", "phone/lib/libsane-pixma.so",
				"phone/sane/etc/sane.d/", "phone/sane/etc/sane.d/pixma.conf");
		return mirror;
	}

	/** A pack as the packs are made: stored entries, whose sizes stand in the entry headers; folders end in "/". */
	private static void writePack(File pack, String... entries) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			// STORED entries need their size and CRC set before putNextEntry, otherwise
			// java.util.zip refuses the entry.
			zip.setMethod(ZipOutputStream.STORED);
			for (String name : entries) {
				// Folder entries hold 0 bytes. File entries hold 64 × 1024 = 65536 bytes.
				byte[] data = new byte[name.endsWith("/") ? 0 : 64 * 1024];
				// The fixed seed gives every file the same bytes on every run.
				new Random(1).nextBytes(data);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry entry = new ZipEntry(name);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
	}

	/** Taps Scan in the scan preview and waits until the scan has ended. */
	private static void scan(ActivityPreviewScan preview) throws Exception {
		// Counting first means a progress dialog left over from an earlier scan cannot end the
		// wait early.
		int shown = ShadowDialog.getShownDialogs().size();
		preview.findViewById(R.id.preview_dashboard_h).findViewById(R.id.button_scanimage).performClick();
		waitFor("the scan", 60000, () -> ShadowDialog.getShownDialogs().size() > shown && !latestProgress().isShowing());
	}

	/**
	 * The walk of a new user with the stand-in multi-function printer on loopback and saned: the
	 * scanner pane installs the drivers and lists the printer as a scanner; once it is set up the
	 * dashboard offers Scan, whose preview scans pages into the scan folder; with saned stopped a
	 * scan ends in an error, and once saned is up again scanning works.
	 */
	@Test
	public void scannerFoundOnTheScannerPaneScansPagesFromTheDashboard() throws Exception {
		Process saned = startSaned();
		File home = Files.createTempDirectory("scans").toFile();
		setOutputFolder(home.getPath());
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("premium" + context.getPackageName(), true).commit();
		System.setProperty("printservice.libpack.mirrors", mirrorWithThePacks().toURI().toString());
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
		// The static is reset so that the wait below sees the search this test starts, not one
		// left over from an earlier test.
		ActivityPrinter.wifiScan = null;
		// Try-with-resources closes the responder first, then the server it advertises.
		try (IppPrinterServer mfp = new IppPrinterServer("Office", "Canon MX920 series");
				MdnsResponder responder = new MdnsResponder("Office", "_ipp._tcp.local.", mfp.getPort(), "rp=ipp/print", "ty=Canon MX920 series")) {
			// Must be set before the pane opens and starts its search.
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			ActivityPrinterDetails pane = openScannerPane();
			AlertDialog dialog = driverDialog(pane);
			// Row 1 is Canon MP Series, the vendor pack the mirror holds.
			driverRow(dialog, 1).performClick();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			final ProgressDialog progress = latestProgress();
			final View scanButton = pane.findViewById(R.id.button_scan);
			waitFor("the end of the install", 60000, () -> !progress.isShowing());

			// the install showed its progress; the pane then searches and lists the printer as a scanner
			String shown = shadowOf(progress).getMessage().toString();
			boolean percentShown = false;
			// The last percent shown depends on timing, so any value from 1 to 100 is accepted.
			for (int percent = 1; percent <= 100; percent++) {
				percentShown |= shown.equals(pane.getString(R.string.label_processing_progress, percent));
			}
			assertTrue(shown, percentShown);
			waitFor("the scanner search", 60000, () -> ActivityPrinter.wifiScan != null);
			waitFor("the end of the search", 60000, () -> ActivityPrinter.wifiScan.state == 2 && scanButton.isEnabled());
			final ListView printers = (ListView) pane.findViewById(android.R.id.list);
			assertEquals(1, printers.getAdapter().getCount());
			assertEquals("Office", ((com.torrofen.printservice.Printer) printers.getAdapter().getItem(0)).getName());

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			waitFor("the printer set up", 60000, () -> PrintHand.printerManager.getCurrentPrinter() != null);

			// the dashboard offers Scan, which opens the scan preview
			ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			LinearLayout dashboard = main.findViewById(R.id.dashboard);
			// Scan is the last button on the dashboard.
			Button scanSource = (Button) dashboard.getChildAt(dashboard.getChildCount() - 1);
			assertEquals(main.getString(R.string.btn_scan), scanSource.getText().toString());
			scanSource.performClick();
			ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, shadowOf(main).getNextStartedActivity()).setup().get();
			// The details screen only forwards to the scan preview and finishes at once.
			assertTrue(details.isFinishing());
			ActivityPreviewScan preview = Robolectric.buildActivity(ActivityPreviewScan.class, shadowOf(details).getNextStartedActivity()).setup().get();

			HorizontalListView thumbnails = preview.findViewById(R.id.h_list_view);
			// two pages are scanned and shown, and kept in the scan folder: 80 x 100 mm at 50 dpi
			scan(preview);
			scan(preview);
			assertEquals(2, thumbnails.getAdapter().getCount());
			File[] pages = new File(PrintHand.getScanPath()).listFiles();
			assertEquals(2, pages.length);
			for (File page : pages) {
				BufferedImage image = ImageIO.read(page);
				// 80 mm / 25.4 × 50 = 157.5 and 100 mm / 25.4 × 50 = 196.9. Both are cut down to
				// whole pixels.
				assertEquals(157, image.getWidth());
				assertEquals(196, image.getHeight());
			}

			// with saned stopped the scan ends in an error; once saned is up again it scans
			stopSaned(saned);
			scan(preview);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			assertEquals(preview.getString(R.string.error_scanning), shadowOf(error).getMessage().toString());
			// A failed scan adds no thumbnail.
			assertEquals(2, thumbnails.getAdapter().getCount());
			// The new saned gets a new port, and startSaned sets it again in the properties.
			saned = startSaned();
			scan(preview);
			assertEquals(3, thumbnails.getAdapter().getCount());
			assertEquals(3, new File(PrintHand.getScanPath()).listFiles().length);
		} finally {
			System.clearProperty(DiscoverThread.TARGET_PROPERTY);
			System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
			System.clearProperty("printservice.libpack.mirrors");
			// saned was reassigned on restart, so this stops the process that is running now.
			stopSaned(saned);
		}
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

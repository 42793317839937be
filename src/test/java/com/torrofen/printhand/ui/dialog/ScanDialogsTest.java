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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.libpack.LibraryPackManager;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan's dialogs as the program opens them: the folder picker that the scan options open for
 * the scan path, and the driver dialog of the scanner pane with the install it starts.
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
		assertEquals(new File(home, "Scans").getPath(), shownPath.getText().toString());

		final FileDialogActivity picker = openFolderPicker(controller.get());
		assertEquals(getString(R.string.button_ok), ((TextView) picker.findViewById(R.id.button_ok)).getText().toString());
		final ListView folders = picker.fileBrowser.getListView();
		waitFor("the folder list", 5000, () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
		// "..", then the folders by name: Office, and Scans that the options made
		assertEquals("..", ((FileEntry) folders.getAdapter().getItem(0)).name);
		assertEquals("Office", ((FileEntry) folders.getAdapter().getItem(1)).name);
		folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 1);
		waitFor("the Office folder", 5000, () -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);

		picker.findViewById(R.id.button_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(office.getPath(), PrintHand.getDefaultDirectory());

		// back on the options screen, the row shows the chosen folder
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		shownPath = (TextView) scanPathRow(controller.get()).findViewById(R.id.item_value);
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
		assertEquals(gone.getPath(), PrintHand.getDefaultDirectory());
	}

	/** The last progress dialog shown. */
	private static ProgressDialog latestProgress() {
		ProgressDialog latest = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog) {
				latest = (ProgressDialog) shown;
			}
		}
		assertNotNull("no progress dialog", latest);
		return latest;
	}

	/** The scanner pane of the printer chooser, as its list opens it. */
	private static ActivityPrinterDetails openScannerPane() {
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
		assertEquals("Choose the scan drivers to install (3.01 MB)", message.getText().toString());
		canon.performClick();
		assertEquals("Choose the scan drivers to install (1.80 MB)", message.getText().toString());
	}

	@Test
	public void driversThatCannotBeFetchedEndTheInstallWithAnErrorAndNoScan() throws Exception {
		int closedPort;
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

			waitFor("the install error", 30000, () -> !progress.isShowing() && ShadowAlertDialog.getLatestAlertDialog() != dialog);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(error.isShowing());
			assertEquals(activity.getString(R.string.error_library_pack_installation), shadowOf(error).getMessage().toString());
			assertFalse(activity.findViewById(R.id.button_scan).isEnabled());
		} finally {
			System.clearProperty("printservice.libpack.mirrors");
		}
	}

	/** Starts a saned with SANE's test backend on a loopback port, as SaneScanTest does. */
	private static Process startSaned(File configDir) throws Exception {
		Files.write(new File(configDir, "saned.conf").toPath(), "127.0.0.1\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(configDir, "dll.conf").toPath(), "test\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(configDir, "test.conf").toPath(), "number_of_devices 1\n".getBytes(StandardCharsets.US_ASCII));
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		String exe = new File("/usr/sbin/saned").exists() ? "/usr/sbin/saned" : "saned";
		ProcessBuilder pb = new ProcessBuilder(exe, "-l", "-b", "127.0.0.1", "-p", String.valueOf(port), "-e");
		pb.environment().put("SANE_CONFIG_DIR", configDir.getPath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(configDir, "saned.log"));
		Process saned = pb.start();
		final int p = port;
		waitFor("saned", 15000, () -> {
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
		saned.descendants().forEach(ProcessHandle::destroy);
		saned.destroy();
		if (!saned.waitFor(5, TimeUnit.SECONDS)) {
			saned.destroyForcibly();
		}
	}

	/** A mirror on this machine's disk that holds the basic SANE pack for this device. */
	private static File mirrorWithTheBasicPack() throws Exception {
		File mirror = Files.createTempDirectory("libpacks").toFile();
		String platform = LibraryPackManager.getPlatformName(RuntimeEnvironment.getApplication(), false, true);
		File pack = new File(mirror, "lib_sane_0_6_" + platform + ".zip");
		// as the packs are made: stored entries, whose sizes stand in the entry headers
		byte[] library = new byte[64 * 1024];
		new Random(1).nextBytes(library);
		CRC32 crc = new CRC32();
		crc.update(library);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			zip.setMethod(ZipOutputStream.STORED);
			ZipEntry dir = new ZipEntry("phone/lib/");
			dir.setSize(0);
			dir.setCrc(0);
			zip.putNextEntry(dir);
			zip.closeEntry();
			ZipEntry entry = new ZipEntry("phone/lib/libsanejni.so");
			entry.setSize(library.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(library);
			zip.closeEntry();
		}
		return mirror;
	}

	@Test
	public void installedDriversStartTheScannerSearchAndAnEmptySearchSaysSo() throws Exception {
		Process saned = startSaned(Files.createTempDirectory("saned").toFile());
		System.setProperty("printservice.libpack.mirrors", mirrorWithTheBasicPack().toURI().toString());
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
		ActivityPrinter.wifiScan = null;
		try {
			ActivityPrinterDetails activity = openScannerPane();
			AlertDialog dialog = driverDialog(activity);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			final ProgressDialog progress = latestProgress();
			final View scanButton = activity.findViewById(R.id.button_scan);
			waitFor("the end of the install", 30000, () -> !progress.isShowing());

			// the install showed its progress; the pane then searches for scanners
			String shown = shadowOf(progress).getMessage().toString();
			boolean percentShown = false;
			for (int percent = 1; percent <= 100; percent++) {
				percentShown |= shown.equals(activity.getString(R.string.label_processing_progress, percent));
			}
			assertTrue(shown, percentShown);
			waitFor("the scanner search", 10000, () -> ActivityPrinter.wifiScan != null);

			// nothing answers on loopback: the search ends and says no scanner was found
			waitFor("the end of the search", 60000, () -> ActivityPrinter.wifiScan.state == 2 && scanButton.isEnabled());
			AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(none.isShowing());
			assertEquals(activity.getString(R.string.label_no_printers_found) + "\n\n" + activity.getString(R.string.dialog_no_wifi_printers_text, activity.getString(R.string.app_name)),
					shadowOf(none).getMessage().toString());
		} finally {
			System.clearProperty(DiscoverThread.TARGET_PROPERTY);
			System.clearProperty("printservice.libpack.mirrors");
			stopSaned(saned);
		}
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

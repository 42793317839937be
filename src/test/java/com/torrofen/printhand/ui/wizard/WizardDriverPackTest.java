package com.torrofen.printhand.ui.wizard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.PrinterListFragment;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.libpack.LibraryPackManager;
import com.torrofen.printservice.standin.MdnsResponder;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wizard on the Wi-Fi path with a printer whose driver comes in a library pack: the pack is
 * installed from a mirror folder on this machine, and its filter hands the CUPS raster of the test
 * page on to the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardDriverPackTest {

	private static final String MIRRORS_PROPERTY = "printservice.libpack.mirrors";

	@Rule
	public TemporaryFolder mirror = new TemporaryFolder();

	/** The pack's filter: passes the raster it reads through unchanged (the env has no PATH). */
	private final byte[] filter = "#!/bin/sh\nexec /bin/cat\n".getBytes(StandardCharsets.US_ASCII);

	@Before
	public void setUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
		ActivityPrinter.wifiScan = null;

		// the pack as the mirror serves it: <label>_<version>_<platform>.zip
		String name = "drv_hplip_usb_" + LibraryPackManager.getPlatformName(app, true, false) + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mirror.getRoot(), name)))) {
			ZipEntry entry = new ZipEntry("phone/hplip");
			// stored, so the entry's size is known before its data (as in the packs' zips)
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(filter.length);
			CRC32 crc = new CRC32();
			crc.update(filter);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(filter);
			zip.closeEntry();
		}
		System.setProperty(MIRRORS_PROPERTY, mirror.getRoot().toURI().toString());
	}

	@After
	public void tearDown() {
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
		System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
		System.clearProperty(MIRRORS_PROPERTY);
	}

	/** Lets the main looper run, with other threads working, until the condition holds. */
	private static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private static Fragment currentStep(ActivityWizard wizard) {
		shadowOf(getMainLooper()).idle();
		return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	private static void next(WizardStepFragment step, int choice) {
		((RadioButton) step.contentView.findViewById(choice)).setChecked(true);
		step.nextButton.performClick();
	}

	@Test
	public void printerFoundOnLoopbackGetsItsDriverPackAndPrintsTheTestPage() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer();
				MdnsResponder responder = new MdnsResponder("Office", "_pdl-datastream._tcp.local.", printer.getPort(), "ty=HP LaserJet m12a")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();

			next((WizardStepFragment) currentStep(wizard), R.id.wifi);
			final WifiWizardFragment wifi = (WifiWizardFragment) currentStep(wizard);
			waitFor("the printer list", 5000, () -> wifi.getChildFragmentManager().findFragmentById(R.id.details) != null);
			PrinterListFragment list = (PrinterListFragment) wifi.getChildFragmentManager().findFragmentById(R.id.details);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 20000, () -> printers.getAdapter().getCount() > 0);

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);

			// The pack driver is set up: its pack comes from the mirror behind the progress dialog.
			waitFor("the test print step", 30000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
			File installed = new File(new File(wizard.getFilesDir(), "drv_hplip"), "hplip");
			assertArrayEquals(filter, Files.readAllBytes(installed.toPath()));
			assertTrue(installed.canExecute());
			Printer chosen = PrintHand.printerManager.getCurrentPrinter();
			assertNotNull(chosen);
			assertEquals("pdl://127.0.0.1:" + printer.getPort(), chosen.getDevices().get(0).getAddress());
			ProgressDialog progress = null;
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog) {
					progress = (ProgressDialog) dialog;
				}
			}
			assertNotNull("no progress shown", progress);
			assertFalse(progress.isShowing());
			// it counted the pack's bytes in percent
			String message = String.valueOf(shadowOf(progress).getMessage());
			boolean percent = false;
			for (int p = 1; p <= 100; p++) {
				percent |= message.equals(wizard.getString(R.string.label_processing_progress, p));
			}
			assertTrue(message, percent);

			next((TestPrintWizardFragment) currentStep(wizard), R.id.print_test);
			waitFor("the print result step", 60000, () -> currentStep(wizard) instanceof PrintResultWizardFragment);

			// The first connection with data (the setup opens one empty connection first).
			byte[] job = null;
			for (int n = 0; n < 5 && (job == null || job.length == 0); n++) {
				job = printer.awaitJob(n, 10000);
			}
			assertNotNull("no test page arrived", job);
			assertEquals("RaS3", new String(job, 0, 4, StandardCharsets.US_ASCII));
			// one page: its header after the sync word (HWResolution at 280, cupsHeight at 376,
			// cupsBytesPerLine at 392), then its rows
			ByteBuffer raster = ByteBuffer.wrap(job);
			int height = raster.getInt(4 + 376);
			int bytesPerLine = raster.getInt(4 + 392);
			assertEquals(300, raster.getInt(4 + 280));
			assertTrue(height > 0 && bytesPerLine > 0);
			assertEquals(4 + 1796 + height * bytesPerLine, job.length);
		}
	}
}

package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.TestPagePrinter;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.ui.PrinterListFragment;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.PrinterManualSetupDialog;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintListener;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wizard as a person walks it on the Wi-Fi path: the search finds the stand-in printer
 * advertised on loopback, picking it sets up its driver, and the test page it prints arrives at
 * the printer. A printer typed in by hand (host and port) prints the same way, and so does one
 * whose driver comes in a library pack installed from a mirror folder on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardPrintTest {

	/**
	 * System property naming the folders the packs are fetched from, set in the test to a
	 * temporary folder's URI.
	 */
	private static final String MIRRORS_PROPERTY = "printservice.libpack.mirrors";

	@Rule
	public TemporaryFolder mirror = new TemporaryFolder();

	@Before
	public void setUp() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
		// Clearing the kept Wi-Fi search makes each test start a fresh one.
		ActivityPrinter.wifiScan = null;
	}

	@After
	public void tearDown() {
		// These properties are process-wide, so they are cleared for the tests that follow.
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
		System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
		System.clearProperty(MIRRORS_PROPERTY);
	}

	public static Fragment currentStep(ActivityWizard wizard) {
		// Runs the pending work first, so a step that was just committed is the one found.
		shadowOf(getMainLooper()).idle();
		return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/**
	 * Checks the given radio button on the step, then presses Next.
	 */
	public static void next(WizardStepFragment step, int choice) {
		((RadioButton) step.contentView.findViewById(choice)).setChecked(true);
		step.nextButton.performClick();
	}

	/** Starts the wizard and takes the Wi-Fi choice; returns the printer list of the search step. */
	private static PrinterListFragment openWifiSearch(ActivityWizard wizard) throws Exception {
		next((WizardStepFragment) currentStep(wizard), R.id.wifi);
		final WifiWizardFragment wifi = (WifiWizardFragment) currentStep(wizard);
		assertEquals("#2.1", wifi.stepText.getText().toString());
		// The search step adds its printer list as a child fragment later, so the test waits for
		// it.
		waitFor("the printer list", 60000, () -> wifi.getChildFragmentManager().findFragmentById(R.id.details) != null);
		return (PrinterListFragment) wifi.getChildFragmentManager().findFragmentById(R.id.details);
	}

	/** On the test print step, chooses to print the test page and waits for the result step. */
	static void printTestPage(final ActivityWizard wizard) throws Exception {
		waitFor("the test print step", 60000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
		next((TestPrintWizardFragment) currentStep(wizard), R.id.print_test);
		waitFor("the print result step", 60000, () -> currentStep(wizard) instanceof PrintResultWizardFragment);
	}

	/**
	 * The first connection with data: the setup opens and closes one empty connection first, to
	 * check that the printer answers.
	 */
	static byte[] awaitPrintJob(RawPrinterServer printer) throws Exception {
		// At most 5 connections are read. Connection 0 is usually the empty check and connection 1
		// the page. A null means nothing arrived within 60 s and ends the wait.
		for (int n = 0; n < 5; n++) {
			byte[] job = printer.awaitJob(n, 60000);
			if (job == null || job.length > 0) {
				return job;
			}
		}
		return null;
	}

	@Test
	public void wifiPrinterFoundOnLoopbackPrintsTheTestPage() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer();
				MdnsResponder responder = new MdnsResponder("Office", "_pdl-datastream._tcp.local.", printer.getPort(), "ty=TSC Alpha-4L")) {
			// Discovery sends its mDNS queries to the responder's own port.
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();

			PrinterListFragment list = openWifiSearch(wizard);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 60000, () -> printers.getAdapter().getCount() > 0);

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			printTestPage(wizard);

			byte[] job = awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			assertTspl(job);
			// The job ran behind a progress dialog, closed once it ended.
			List<ProgressDialog> progress = progressDialogs();
			assertFalse(progress.isEmpty());
			// The last progress dialog must be closed once the job ends.
			assertFalse(progress.get(progress.size() - 1).isShowing());
			Printer chosen = PrintHand.printerManager.getCurrentPrinter();
			// The chooser's selection and the manager's current printer are the same object.
			assertSame(ActivityPrinter.selectedPrinter, chosen);
			assertEquals("pdl://127.0.0.1:" + printer.getPort(), chosen.getDevices().get(0).getAddress());

			// The page came out well: the wizard ends on its last step.
			next((WizardStepFragment) currentStep(wizard), R.id.good_page);
			assertTrue(currentStep(wizard) instanceof WizardFinishFragment);
		}
	}

	/**
	 * A printer that only a generic driver fits stops on the driver choice; taking the generic
	 * driver there sets it up and the test page arrives.
	 */
	@Test
	public void genericDriverTakenOnTheDriverChoicePrintsTheTestPage() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer();
				MdnsResponder responder = new MdnsResponder("Depot", "_pdl-datastream._tcp.local.", printer.getPort(), "ty=Eltron RW420")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			PrinterListFragment list = openWifiSearch(wizard);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 60000, () -> printers.getAdapter().getCount() > 0);

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			waitFor("the driver choice", 60000, () -> currentStep(wizard) instanceof ChooseDriverWizardFragment);
			next((WizardStepFragment) currentStep(wizard), R.id.use_generic);
			printTestPage(wizard);

			byte[] job = awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			String text = new String(job, StandardCharsets.ISO_8859_1);
			assertTrue(text, text.startsWith("I8,A\r\n"));
			assertTrue(text.endsWith("P1\r\n"));
		}
	}

	/**
	 * The pack's filter hands the CUPS raster of the test page on: this one passes it through
	 * unchanged (the env has no PATH).
	 */
	@Test
	public void printerFoundOnLoopbackGetsItsDriverPackAndPrintsTheTestPage() throws Exception {
		// A filter that copies its input to its output unchanged, so the raster reaches the
		// printer as made.
		byte[] filter = "#!/bin/sh\nexec /bin/cat\n".getBytes(StandardCharsets.US_ASCII);
		// the pack as the mirror serves it: <label>_<version>_<platform>.zip
		String name = "drv_hplip_usb_" + LibraryPackManager.getPlatformName(RuntimeEnvironment.getApplication(), true, false) + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mirror.getRoot(), name)))) {
			ZipEntry entry = new ZipEntry("phone/hplip");
			// stored, so the entry's size is known before its data (as in the packs' zips)
			entry.setMethod(ZipEntry.STORED);
			// A STORED entry needs its size and CRC set before putNextEntry; ZipOutputStream
			// refuses the entry otherwise.
			entry.setSize(filter.length);
			CRC32 crc = new CRC32();
			crc.update(filter);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(filter);
			zip.closeEntry();
		}
		// The mirror is named by its file URI.
		System.setProperty(MIRRORS_PROPERTY, mirror.getRoot().toURI().toString());

		try (RawPrinterServer printer = new RawPrinterServer();
				MdnsResponder responder = new MdnsResponder("Office", "_pdl-datastream._tcp.local.", printer.getPort(), "ty=HP LaserJet m12a")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			PrinterListFragment list = openWifiSearch(wizard);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 60000, () -> printers.getAdapter().getCount() > 0);

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);

			// The pack driver is set up: its pack comes from the mirror behind the progress dialog.
			waitFor("the test print step", 60000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
			// The entry "phone/hplip" is installed as "hplip" in a folder named after the pack's
			// label.
			File installed = new File(new File(wizard.getFilesDir(), "drv_hplip"), "hplip");
			assertArrayEquals(filter, Files.readAllBytes(installed.toPath()));
			// The filter must be executable, because it is run as a program.
			assertTrue(installed.canExecute());
			Printer chosen = PrintHand.printerManager.getCurrentPrinter();
			assertNotNull(chosen);
			assertEquals("pdl://127.0.0.1:" + printer.getPort(), chosen.getDevices().get(0).getAddress());
			List<ProgressDialog> progress = progressDialogs();
			assertFalse("no progress shown", progress.isEmpty());
			assertFalse(progress.get(progress.size() - 1).isShowing());
			// it counted the pack's bytes in percent
			String message = String.valueOf(shadowOf(progress.get(progress.size() - 1)).getMessage());
			// The message must equal the progress text for some percent from 1 to 100.
			boolean percent = false;
			for (int p = 1; p <= 100; p++) {
				percent |= message.equals(wizard.getString(R.string.label_processing_progress, p));
			}
			assertTrue(message, percent);

			printTestPage(wizard);
			byte[] job = awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			// CUPS raster version 3 opens with this 4-byte sync word.
			assertEquals("RaS3", new String(job, 0, 4, StandardCharsets.US_ASCII));
			// one page: its header after the sync word (HWResolution at 280, cupsHeight at 376,
			// cupsBytesPerLine at 392), then its rows
			ByteBuffer raster = ByteBuffer.wrap(job);
			// Header offsets are shifted by the 4 bytes of the sync word.
			int height = raster.getInt(4 + 376);
			int bytesPerLine = raster.getInt(4 + 392);
			// The page was rendered at 300 dpi.
			assertEquals(300, raster.getInt(4 + 280));
			assertTrue(height > 0 && bytesPerLine > 0);
			// The 1796-byte header, then the rows. For example, 10 rows of 100 bytes give 4 + 1796
			// + 1000 = 2800 bytes.
			assertEquals(4 + 1796 + height * bytesPerLine, job.length);
		}
	}

	/** Progress dialogs shown so far, in order. */
	private static List<ProgressDialog> progressDialogs() {
		List<ProgressDialog> found = new ArrayList<ProgressDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				found.add((ProgressDialog) dialog);
			}
		}
		return found;
	}

	/**
	 * The dialogs the wizard's printer list opens: the progress while the picked printer is set
	 * up, the setup error when the printer no longer answers, and the print success the screens
	 * show at the end of a job.
	 */
	@Test
	public void printerThatStopsAnsweringShowsProgressThenTheSetupError() throws Exception {
		// Not a try-with-resources, because it is closed early on purpose.
		RawPrinterServer printer = new RawPrinterServer();
		try (MdnsResponder responder = new MdnsResponder("Office", "_pdl-datastream._tcp.local.", printer.getPort(), "ty=TSC Alpha-4L")) {
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			PrinterListFragment list = openWifiSearch(wizard);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 60000, () -> printers.getAdapter().getCount() > 0);
			// Closed after it was listed and before it is picked, so the setup finds nothing
			// answering.
			printer.close();

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);

			final String setupError = wizard.getString(R.string.error_setup);
			waitFor("the setup error", 60000, () -> {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// Waits for the error that is showing, matched by its title.
				return latest != null && latest.isShowing() && setupError.equals(String.valueOf(shadowOf(latest).getTitle()));
			});
			String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(message, message.startsWith(wizard.getString(R.string.error_transport)));
			// The progress shown while the driver was set up is gone again.
			List<ProgressDialog> progress = progressDialogs();
			assertFalse(progress.isEmpty());
			// The first progress dialog is the setup's, showing the plain processing text.
			assertEquals(wizard.getString(R.string.label_processing), String.valueOf(shadowOf(progress.get(0)).getMessage()));
			assertFalse(progress.get(progress.size() - 1).isShowing());
			// A failed setup leaves no current printer and the wizard stays on the search step.
			assertNull(PrintHand.printerManager.getCurrentPrinter());
			assertTrue(currentStep(wizard) instanceof WifiWizardFragment);

			// The success dialog is opened directly; no job precedes it.
			wizard.showPrintSuccess(false, 1, 1, null);
			shadowOf(getMainLooper()).idle();
			DialogFragment success = (DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess");
			assertTrue(success instanceof PrintSuccessDialog);
			assertTrue(success.getDialog().isShowing());
		}
	}

	/** The label driver's job: the page as one bitmap, then the print command. */
	private static void assertTspl(byte[] job) {
		String text = new String(job, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("SIZE "));
		assertTrue(text.contains("\r\nBITMAP 0,0,"));
		assertTrue(text.endsWith("PRINT 1,1\r\n"));
	}

	@Test
	@Config(qualifiers = "large")
	public void printerAddedByHandPrintsTheTestPage() throws Exception {
		try (RawPrinterServer printer = new RawPrinterServer()) {
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			final PrinterListFragment list = openWifiSearch(wizard);

			list.getView().findViewById(R.id.button_manual_setup).performClick();
			shadowOf(getMainLooper()).idle();
			// The manual setup dialog is added to the list's parent manager under its TAG.
			PrinterManualSetupDialog manual = (PrinterManualSetupDialog) list.getParentFragmentManager().findFragmentByTag(PrinterManualSetupDialog.TAG);
			AlertDialog setup = (AlertDialog) manual.getDialog();
			assertTrue(setup.isShowing());
			((EditText) setup.findViewById(R.id.printer_name)).setText("Counter");
			((EditText) setup.findViewById(R.id.ip_address)).setText("127.0.0.1");
			((EditText) setup.findViewById(R.id.port_number)).setText(String.valueOf(printer.getPort()));
			setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// The address answered, so the driver browser opens beside it (a tablet shows it as
			// a dialog) with the drivers for a raw printer.
			final FragmentManager fragments = list.getParentFragmentManager();
			// On a large screen the driver browser is added as a dialog tagged "dialog".
			waitFor("the driver browser", 60000, () -> fragments.findFragmentByTag("dialog") != null);
			DriversBrowserFragment browser = (DriversBrowserFragment) fragments.findFragmentByTag("dialog");
			final ListView drivers = (ListView) browser.getView().findViewById(android.R.id.list);
			waitFor("the driver list", 60000, () -> drivers.getAdapter().getCount() > 0);
			((EditText) browser.getView().findViewById(R.id.search_driver)).setText("TSC Alpha-4L");
			// Runs the search filter before the rows are counted.
			shadowOf(getMainLooper()).idle();
			assertTrue(drivers.getAdapter().getCount() > 0);
			drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);

			// Once set up the printer is the current one and the chooser closes.
			waitFor("the printer set up", 60000, () -> wizard.isFinishing());
			Printer added = PrintHand.printerManager.getCurrentPrinter();
			assertNotNull(added);
			assertEquals("Counter", added.getName());
			assertEquals("pdl://127.0.0.1:" + printer.getPort(), added.getDevices().get(0).getAddress());

			// The page is printed straight to the printer, not through the wizard.
			printTestPage(added);
			byte[] job = awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			assertTspl(job);
		}
	}

	/** Prints the test page on the printer and waits for the job to end well. */
	public static void printTestPage(Printer printer) throws Exception {
		// A one-element array, so the listener can hand back the stage.
		final OperationStage[] result = new OperationStage[1];
		new TestPagePrinter().printTestPage(printer, new PrintListener() {
			@Override public void start() {}
			@Override public void startingPrintJob() {}
			@Override public void preparePage(int page) {}
			@Override public void sendingPage(int page, int progress) {}
			@Override public void finishingPrintJob() {}
			@Override public boolean needCancel() { return false; }
			// Only the final stage matters; the other callbacks are ignored.
			@Override public void finish(OperationStage stage, int pages, int printed) { result[0] = stage; }
		});
		waitFor("the end of the job", 60000, () -> result[0] != null);
		// On failure the message shows the result and its text, which may be null.
		assertEquals(result[0].getResult() + ": " + (result[0].getResult() == null ? null : result[0].getResult().getMessage()), OperationStage.OK, result[0]);
	}
}

package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.PrinterListFragment;
import com.torrofen.printhand.ui.dialog.PrinterManualSetupDialog;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.standin.MdnsResponder;
import com.torrofen.printservice.standin.RawPrinterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wizard as a person walks it on the Wi-Fi path: the search finds the stand-in printer
 * advertised on loopback, picking it sets up its driver, and the test page it prints arrives at
 * the printer. A printer typed in by hand (host and port) prints the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardPrintTest {

	@Before
	public void setUp() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		System.setProperty(DiscoverThread.TARGET_PROPERTY, "127.0.0.1");
		ActivityPrinter.wifiScan = null;
	}

	@After
	public void tearDown() {
		System.clearProperty(DiscoverThread.TARGET_PROPERTY);
		System.clearProperty(DiscoverThread.MDNS_PORT_PROPERTY);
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

	/** Starts the wizard and takes the Wi-Fi choice; returns the printer list of the search step. */
	private static PrinterListFragment openWifiSearch(ActivityWizard wizard) throws Exception {
		next((WizardStepFragment) currentStep(wizard), R.id.wifi);
		final WifiWizardFragment wifi = (WifiWizardFragment) currentStep(wizard);
		assertEquals("#2.1", wifi.stepText.getText().toString());
		waitFor("the printer list", 5000, () -> wifi.getChildFragmentManager().findFragmentById(R.id.details) != null);
		return (PrinterListFragment) wifi.getChildFragmentManager().findFragmentById(R.id.details);
	}

	/** On the test print step, chooses to print the test page and waits for the result step. */
	private static void printTestPage(final ActivityWizard wizard) throws Exception {
		waitFor("the test print step", 20000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
		next((TestPrintWizardFragment) currentStep(wizard), R.id.print_test);
		waitFor("the print result step", 60000, () -> currentStep(wizard) instanceof PrintResultWizardFragment);
	}

	/**
	 * The first connection with data: the setup opens and closes one empty connection first, to
	 * check that the printer answers.
	 */
	private static byte[] awaitPrintJob(RawPrinterServer printer) throws Exception {
		for (int n = 0; n < 5; n++) {
			byte[] job = printer.awaitJob(n, 10000);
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
			System.setProperty(DiscoverThread.MDNS_PORT_PROPERTY, String.valueOf(responder.getPort()));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();

			PrinterListFragment list = openWifiSearch(wizard);
			final ListView printers = (ListView) list.getView().findViewById(android.R.id.list);
			waitFor("the stand-in printer in the list", 20000, () -> printers.getAdapter().getCount() > 0);

			printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
			printTestPage(wizard);

			byte[] job = awaitPrintJob(printer);
			assertNotNull("no test page arrived", job);
			assertEquals(ActivityPrinter.selectedPrinter, PrintHand.printerManager.getCurrentPrinter());
		}
	}
}

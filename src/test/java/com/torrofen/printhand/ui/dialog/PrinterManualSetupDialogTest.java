package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.standin.StarPrinterServer;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static com.torrofen.printhand.LooperWait.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Manual printer setup from the printer lists: the connection to the typed address is tried
 * before any printer is made, so an empty host ends in the transport error and selects nothing.
 * A Star printer is asked for its model, set up with the Star driver, and prints.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterManualSetupDialogTest {

	/** A device without managed restrictions answers an empty bundle. */
	@Before
	public void noAppRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	@Test
	public void emptyHostIsRefused() throws Exception {
		ActivityWizard host = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		// selectedPrinter is static and outlives earlier tests; clearing it lets the final
		// assertNull prove that this run selected nothing.
		ActivityPrinter.selectedPrinter = null;

		PrinterManualSetupDialog dialog = new PrinterManualSetupDialog();
		dialog.show(host.getSupportFragmentManager(), "DialogFragmentPrinterManualSetup");
		shadowOf(getMainLooper()).idle();

		AlertDialog setup = (AlertDialog) dialog.getDialog();
		// RAW is the first protocol.
		assertEquals(0, ((Spinner) setup.findViewById(R.id.protocol)).getSelectedItemPosition());
		// The hints are compared as literal English text, so these checks follow the default
		// locale's strings.
		assertEquals("IP address", ((EditText) setup.findViewById(R.id.ip_address)).getHint().toString());
		assertEquals("Printer name", ((EditText) setup.findViewById(R.id.printer_name)).getHint().toString());
		assertEquals("Queue (optional)", ((TextView) setup.findViewById(R.id.queue_text)).getText().toString());
		((EditText) setup.findViewById(R.id.printer_name)).setText("Office");
		((EditText) setup.findViewById(R.id.port_number)).setText("9100");
		((EditText) setup.findViewById(R.id.ip_address)).setText("");

		setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The connection check runs on its own thread and reports back through the main looper.
		AlertDialog error = null;
		// Up to 100 polls of 100 ms, about 10 s; each pass idles the main looper so results posted
		// from the check thread get run.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The setup dialog is itself an AlertDialog, so only a different dialog titled with
			// the transport error counts.
			if (latest != null && latest != setup
					&& host.getString(R.string.error_transport).equals(String.valueOf(shadowOf(latest).getTitle()))) {
				error = latest;
				break;
			}
		}
		assertTrue("no transport error was shown", error != null);
		assertNotSame(setup, error);
		assertNull(ActivityPrinter.selectedPrinter);
		// The setup dialog stays open so the address can be corrected.
		assertTrue(setup.isShowing());
	}

	/**
	 * From the chooser's Wi-Fi pane: a Star printer typed in at a dead port shows the setup error
	 * and the dialog stays; at the stand-in's address it sets up, and the test page reaches it.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void starPrinterSetUpByHandPrintsTheTestPage() throws Exception {
		// Binding port 0 and closing the socket leaves a port number with nothing listening, so
		// the connection is refused.
		int dead;
		try (ServerSocket closed = new ServerSocket(0)) {
			dead = closed.getLocalPort();
		}
		try (StarPrinterServer star = new StarPrinterServer("SM-T300")) {
			final ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
			// The manual setup button sits on the Wi-Fi pane, so that pane is opened first.
			chooser.openType("wifi");
			shadowOf(getMainLooper()).idle();
			chooser.findViewById(R.id.button_manual_setup).performClick();
			shadowOf(getMainLooper()).idle();
			// The chooser creates the dialog itself, so it is found by its tag.
			final AlertDialog setup = (AlertDialog) ((PrinterManualSetupDialog) chooser.getSupportFragmentManager()
					.findFragmentByTag(PrinterManualSetupDialog.TAG)).getDialog();
			((Spinner) setup.findViewById(R.id.protocol)).setSelection(5);
			((EditText) setup.findViewById(R.id.printer_name)).setText("Till");
			((EditText) setup.findViewById(R.id.ip_address)).setText("127.0.0.1:" + dead);
			setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			final String setupError = chooser.getString(R.string.error_setup);
			// The dead port must end in the setup error, not the transport error, and the dialog
			// must stay open for a second try.
			waitFor("the setup error", 60000, () -> ShadowAlertDialog.getLatestAlertDialog() != setup
					&& setupError.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			assertTrue(setup.isShowing());

			((EditText) setup.findViewById(R.id.ip_address)).setText("127.0.0.1:" + star.getPort());
			setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The chooser finishing is the sign that the printer was set up and chosen.
			waitFor("the printer set up", 60000, () -> chooser.isFinishing());
			Printer till = PrintHand.printerManager.getCurrentPrinter();
			assertEquals("Till", till.getName());

			WizardPrintTest.printTestPage(till);
			// the page follows the connections that only asked for the firmware
			byte[] page = null;
			// Jobs from the firmware queries arrive empty, so jobs are read in order until one
			// holds data; a null job fails the test instead of looping on.
			for (int n = 0; page == null || page.length == 0; n++) {
				page = star.awaitJob(n, 60000);
				assertNotNull("no page reached the printer", page);
			}
			// graphic raster rows, then ESC d 2 to feed the paper
			assertEquals(0x1b, page[page.length - 3]);
			assertEquals(0x64, page[page.length - 2]);
		}
	}
}

package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.wizard.PrintResultWizardFragment;
import com.torrofen.printhand.ui.wizard.TestPrintWizardFragment;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printhand.ui.wizard.WizardStepFragment;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.standin.BusinessServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static com.torrofen.printhand.LooperWait.waitFor;
import static com.torrofen.printhand.ui.CloudPanesTest.assertOnScreen;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.currentStep;
import static com.torrofen.printhand.ui.wizard.WizardPrintTest.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The printer chooser's business pane against the business print server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BusinessPaneTest {

	@Before
	public void setUp() {
		// The host hands every app its restrictions; Robolectric's host has none set.
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());
	}

	/** Opens the printer chooser's business pane. */
	private static Activity openPane() {
		ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		((ListView) chooser.findViewById(R.id.printer_types)).performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("business"), 0);
		// Robolectric only records the started intent, so the pane screen is built from it here.
		return Robolectric.buildActivity(ActivityPrinterDetails.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
	}

	@Test
	public void signsInListsTheServersPrintersSetsOneUpAndPrints() throws Exception {
		// Closing the server at the end of the block stops it even when an assert fails. Only ann
		// with password secret can sign in.
		try (BusinessServer server = new BusinessServer("ann", "secret")) {
			server.printers.add(new BusinessServer.ServedPrinter("lobby-1", "Lobby Laser", "Lobby", "LaserJet 400"));
			Activity pane = openPane();

			// Sign in through the pane's dialog, typing the server's address.
			Button signIn = pane.findViewById(R.id.button_accounts);
			assertOnScreen(signIn);
			// Opens the sign-in dialog that signIn fills in.
			signIn.performClick();
			// The pane lists the server's printer on the screen; tapping it sets it up.
			ListView list = signIn(server, pane.findViewById(android.R.id.list));
			assertEquals("Lobby Laser", ((Printer) list.getAdapter().getItem(0)).getName());
			assertOnScreen(list.getChildAt(0));
			list.performItemClick(list.getChildAt(0), 0, 0);
			// The pane screen finishes once the printer is set up.
			waitFor("the printer set up", 60000, pane::isFinishing);

			WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
			assertEquals(1, server.jobs.size());
			BusinessServer.Job job = server.jobs.get(0);
			// The job names the printer by its server id, not by its display name.
			assertEquals("lobby-1", job.fields.get("printer"));
			assertEquals("1", job.status);
			assertEquals(1, job.pages.size());
			// The page is a JPEG of the whole letter sheet at the driver's 200 dpi.
			Bitmap page = BitmapFactory.decodeByteArray(job.pages.get(0), 0, job.pages.get(0).length);
			// 8.5 x 200 = 1700 and 11 x 200 = 2200.
			assertEquals(1700, page.getWidth());
			assertEquals(2200, page.getHeight());
		}
	}

	/** A new user signs up in the pane's dialog, in a group that the server offers, and is then signed in. */
	@Test
	public void signsUpThroughTheDialogThenSignsInAndListsThePrinters() throws Exception {
		try (BusinessServer server = new BusinessServer("ann", "secret")) {
			// Without this, the server refuses sign-ups.
			server.allowRegistration = true;
			server.groups.put("g1", "Sales");
			server.groups.put("g2", "Support");
			server.printers.add(new BusinessServer.ServedPrinter("lobby-1", "Lobby Laser", "Lobby", "LaserJet 400"));
			Activity pane = openPane();

			Button signUp = pane.findViewById(R.id.button_refresh);
			assertEquals(pane.getString(R.string.label_sign_up), signUp.getText().toString());
			signUp.performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// The server typed in gives its groups to choose from.
			((EditText) dialog.findViewById(R.id.auth_server)).setText(server.base());
			final Spinner groups = dialog.findViewById(R.id.auth_groups);
			// The groups load only after the server address is typed, so wait until both are
			// listed.
			waitFor("the server's groups", 60000, () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
			// Position 1 is the second group, so the account is expected in g2.
			groups.setSelection(1);
			((EditText) dialog.findViewById(R.id.auth_name)).setText("Bob Stone");
			((EditText) dialog.findViewById(R.id.auth_password)).setText("hunter2");
			((EditText) dialog.findViewById(R.id.auth_email)).setText("bob@example.com");
			((EditText) dialog.findViewById(R.id.auth_nick)).setText("bob");
			((EditText) dialog.findViewById(R.id.auth_city)).setText("Leeds");
			// Confirming signs the new user up and then signs them in.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			final ListView list = pane.findViewById(android.R.id.list);
			waitFor("the server's printer", 60000, () -> list.getChildCount() > 0);
			assertEquals("Lobby Laser", ((Printer) list.getAdapter().getItem(0)).getName());
			Map<String, String> account = server.registered.get("bob@example.com");
			assertEquals("Bob Stone", account.get("name"));
			assertEquals("bob", account.get("nick"));
			assertEquals("Leeds", account.get("city"));
			assertEquals("g2", account.get("group"));
		}
	}

	/** The wizard's remote route to the business printers: signed in there, a printer prints the test page. */
	@Test
	public void wizardsBusinessRouteEndsInTheTestPage() throws Exception {
		try (BusinessServer server = new BusinessServer("ann", "secret")) {
			server.printers.add(new BusinessServer.ServedPrinter("lobby-1", "Lobby Laser", "Lobby", "LaserJet 400"));
			final ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
			// Wizard route: the "somewhere else" step, then the business printers.
			next((WizardStepFragment) currentStep(wizard), R.id.somewhere_else);
			next((WizardStepFragment) currentStep(wizard), R.id.business);
			final Fragment business = currentStep(wizard);
			// The business pane is added as a child fragment after the step appears, so wait for
			// it.
			waitFor("the business pane", 60000, () -> business.getChildFragmentManager().findFragmentById(R.id.details) != null);
			View pane = business.getChildFragmentManager().findFragmentById(R.id.details).getView();

			// The wizard's pane asks for the sign-in at once.
			ListView list = signIn(server, pane.findViewById(android.R.id.list));
			assertOnScreen(list.getChildAt(0));
			// Tapping a printer sets it up and moves the wizard on to the test print step.
			list.performItemClick(list.getChildAt(0), 0, 0);

			waitFor("the test print step", 60000, () -> currentStep(wizard) instanceof TestPrintWizardFragment);
			next((WizardStepFragment) currentStep(wizard), R.id.print_test);
			waitFor("the print result step", 60000, () -> currentStep(wizard) instanceof PrintResultWizardFragment);
			assertEquals(1, server.jobs.size());
			assertEquals("1", server.jobs.get(0).status);
		}
	}

	/** Signs in as ann through the sign-in dialog that is up, at the server; returns the pane's list once it holds the server's printers. */
	private static ListView signIn(BusinessServer server, final ListView list) throws Exception {
		// Fills in whichever dialog was shown last, so it must be called while the sign-in dialog
		// is up.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.auth_login)).setText("ann");
		((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
		((EditText) dialog.findViewById(R.id.auth_server)).setText(server.base());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Signing in and listing run after the click returns, so poll the list, for up to 60000
		// ms.
		waitFor("the server's printer", 60000, () -> list.getChildCount() > 0);
		return list;
	}
}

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

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.WizardPrintTest;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.standin.BusinessServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRestrictionsManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.torrofen.printhand.LooperWait.waitFor;
import static com.torrofen.printhand.ui.CloudPanesTest.assertOnScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The printer chooser's business pane against the business print server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BusinessPaneTest {

	@Test
	public void signsInListsTheServersPrintersSetsOneUpAndPrints() throws Exception {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		((ShadowRestrictionsManager) Shadow.extract(restrictions)).setApplicationRestrictions(new Bundle());
		try (BusinessServer server = new BusinessServer("ann", "secret")) {
			server.printers.add(new BusinessServer.ServedPrinter("lobby-1", "Lobby Laser", "Lobby", "LaserJet 400"));
			ActivityPrinter chooser = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
			((ListView) chooser.findViewById(R.id.printer_types)).performItemClick(null, ActivityPrinter.getPrinterTypes().indexOf("business"), 0);
			Activity pane = Robolectric.buildActivity(ActivityPrinterDetails.class, shadowOf(chooser).getNextStartedActivity()).setup().get();

			// Sign in through the pane's dialog, typing the server's address.
			Button signIn = pane.findViewById(R.id.button_accounts);
			assertOnScreen(signIn);
			signIn.performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.auth_login)).setText("ann");
			((EditText) dialog.findViewById(R.id.auth_password)).setText("secret");
			((EditText) dialog.findViewById(R.id.auth_server)).setText(server.base());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			// The pane lists the server's printer on the screen; tapping it sets it up.
			final ListView list = pane.findViewById(android.R.id.list);
			waitFor("the server's printer", 60000, () -> list.getChildCount() > 0);
			assertEquals("Lobby Laser", ((Printer) list.getAdapter().getItem(0)).getName());
			assertOnScreen(list.getChildAt(0));
			list.performItemClick(list.getChildAt(0), 0, 0);
			waitFor("the printer set up", 60000, pane::isFinishing);

			WizardPrintTest.printTestPage(PrintHand.printerManager.getCurrentPrinter());
			assertEquals(1, server.jobs.size());
			BusinessServer.Job job = server.jobs.get(0);
			assertEquals("lobby-1", job.fields.get("printer"));
			assertEquals("1", job.status);
			assertEquals(1, job.pages.size());
			// The page is a JPEG of the whole letter sheet at the driver's 200 dpi.
			Bitmap page = BitmapFactory.decodeByteArray(job.pages.get(0), 0, job.pages.get(0).length);
			assertEquals(1700, page.getWidth());
			assertEquals(2200, page.getHeight());
		}
	}
}

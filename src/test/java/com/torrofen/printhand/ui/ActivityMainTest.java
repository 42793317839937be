package com.torrofen.printhand.ui;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import android.os.Bundle;
import android.content.RestrictionsManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's dashboard of sources, and its restoring of the saved printer after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	@Test
	public void dashboardShowsTheSourcesAndOpensTheirPanes() {
		// Started the way the launcher starts it.
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		LinearLayout dashboard = activity.findViewById(R.id.dashboard);
		assertTrue(dashboard.getChildCount() > 5);
		Button first = (Button) dashboard.getChildAt(0);
		assertEquals(activity.getString(R.string.btn_gallery), first.getText().toString());
		Button files = (Button) dashboard.getChildAt(1);
		assertEquals(activity.getString(R.string.btn_files), files.getText().toString());

		files.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		// A click may start other activities first. Skip them until the one for the details
		// screen.
		while (started != null && !ActivityDetails.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("files", started.getStringExtra("type"));
	}

	@Test
	public void theLauncherSetsUpTheSavedPrinterAgainAfterARestart() throws Exception {
		// Sets up the PDF printer, so that it is the saved one.
		PrintHand.printersManager.addPdfPrinter();
		// a new process: the application makes its printer manager anew, with nothing current
		((PrintHand) RuntimeEnvironment.getApplication()).onCreate();
		assertNull(PrintHand.printersManager.getCurrentPrinter());

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Setting the printer up again happens after setup() returns, so poll for it, for up to
		// 60000 ms.
		waitFor("the saved printer set up", 60000, () -> PrintHand.printersManager.getActivePrinter() != null);
		assertEquals("PDF Printer", PrintHand.printersManager.getCurrentPrinter().getName());
		TextView printerButton = activity.findViewById(R.id.actionbar_compat).findViewById(R.id.item_text);
		assertEquals("PDF Printer", printerButton.getText().toString());
	}
}

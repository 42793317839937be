package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialog after a print job: a cancelled job tells how many pages got out, or that none did.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintSuccessDialogTest {

	/**
	 * Some screens read the app restrictions. An empty bundle gives them a defined value with no
	 * restriction set.
	 */
	@Before
	public void noAppRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	private static String messageOf(PrintSuccessDialog dialog) {
		// Each call builds its own host activity, so every dialog is shown in a fresh fragment
		// manager.
		ActivityWizard host = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		dialog.show(host.getSupportFragmentManager(), "DialogFragmentPrintSuccess");
		// Runs the pending show transaction so that getDialog() returns a dialog that has been
		// built.
		shadowOf(getMainLooper()).idle();
		return shownMessage(dialog);
	}

	private static String shownMessage(PrintSuccessDialog dialog) {
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		return ((TextView) shown.findViewById(R.id.printsuccess_message)).getText().toString();
	}

	@Test
	public void cancelledJobTellsThePagesPrinted() {
		Context context = RuntimeEnvironment.getApplication();
		// The counts 5 and 2 come out in the text in the other order: 2 pages printed of 5.
		String message = messageOf(PrintSuccessDialog.newInstance(false, true, 5, 2));
		assertEquals(context.getString(R.string.label_printing_canceled) + " "
				+ context.getString(R.string.label_printing_canceled_count, 2, 5), message);
	}

	@Test
	public void cancelledJobWithNothingPrinted() {
		Context context = RuntimeEnvironment.getApplication();
		// With zero pages printed, the "nothing" text replaces the count text.
		String message = messageOf(PrintSuccessDialog.newInstance(false, true, 5, 0));
		assertEquals(context.getString(R.string.label_printing_canceled) + " "
				+ context.getString(R.string.label_printing_canceled_nothing), message);
	}

	@Test
	public void cancelledScanKeepsTheScanTextsAfterARotation() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<ActivityWizard> controller = Robolectric.buildActivity(ActivityWizard.class).setup();
		// The extra last argument true switches the dialog to the scanning texts.
		PrintSuccessDialog.newInstance(false, true, 5, 0, true).show(controller.get().getSupportFragmentManager(), "DialogFragmentPrintSuccess");
		shadowOf(getMainLooper()).idle();
		controller.recreate();
		shadowOf(getMainLooper()).idle();
		// Recreation puts a new fragment instance in place. It is found again by its tag, and its
		// texts must come from what was restored.
		PrintSuccessDialog dialog = (PrintSuccessDialog) controller.get().getSupportFragmentManager().findFragmentByTag("DialogFragmentPrintSuccess");
		assertEquals(context.getString(R.string.label_scanning_canceled) + " "
				+ context.getString(R.string.label_scanning_canceled_nothing), shownMessage(dialog));
	}
}

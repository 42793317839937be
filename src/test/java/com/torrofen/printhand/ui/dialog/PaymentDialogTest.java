package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upgrading with a promo code: the code is checked with the licence server, which refuses it
 * here, so the upgrade ends with the restore error and the app stays unpaid. An empty code is
 * refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentDialogTest {

	private ActivityWizard host;

	@Before
	public void setUp() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
		host = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		PrintHand.setPremium(false);
	}

	/** Opens the payment choices, picks the promo code and returns the code dialog. */
	private AlertDialog openPromoDialog() {
		PaymentDialog payment = new PaymentDialog(host);
		payment.show(host.getSupportFragmentManager(), "DialogFragmentPayment");
		shadowOf(getMainLooper()).idle();
		AlertDialog choices = (AlertDialog) payment.getDialog();
		((RadioButton) choices.findViewById(R.id.upgrade_restore_promo)).setChecked(true);
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.label_upgrade_restore_promo), String.valueOf(shadowOf(promo).getTitle()));
		return promo;
	}

	@Test
	public void emptyPromoCodeIsRefused() {
		AlertDialog promo = openPromoDialog();
		((EditText) promo.findViewById(R.id.password_edit)).setText("");
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.error_code_field_empty), String.valueOf(shadowOf(error).getMessage()));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void refusedPromoCodeLeavesTheAppUnpaid() throws Exception {
		AlertDialog promo = openPromoDialog();
		((EditText) promo.findViewById(R.id.password_edit)).setText("PROMO-1234");
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String failed = host.getString(R.string.error_restore_failed);
		boolean reported = false;
		for (int i = 0; i < 150 && !reported; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			reported = latest != null && String.valueOf(shadowOf(latest).getMessage()).contains(failed);
		}
		assertTrue("the refused code was not reported", reported);
		assertFalse(PrintHand.isPremium());
	}
}

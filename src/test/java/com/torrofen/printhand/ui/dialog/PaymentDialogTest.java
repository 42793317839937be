package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.common.net.LoopbackServer;
import app.common.net.ServiceHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment choices and the dialogs they open. Upgrading with a promo code: the code is checked
 * with the licence server, which refuses it here, so the upgrade ends with the restore error and
 * the app stays unpaid. An empty code is refused before anything is sent. A new upgrade offers the
 * web payment, whose page the payments server refuses; a restore asks for the web payment's
 * transaction, which the licence server refuses. Google Play is not on this machine, so neither
 * dialog offers it.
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

	@After
	public void clearServer() {
		System.clearProperty(ServiceHost.PROPERTY);
	}

	/** Opens the payment choices and goes on with the given one. */
	private void choose(int option) {
		PaymentDialog payment = new PaymentDialog(host);
		payment.show(host.getSupportFragmentManager(), "DialogFragmentPayment");
		shadowOf(getMainLooper()).idle();
		AlertDialog choices = (AlertDialog) payment.getDialog();
		((RadioButton) choices.findViewById(option)).setChecked(true);
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the dialog the choice opens once billing has answered is shown. */
	private AlertDialog awaitDialog(String tag) throws InterruptedException {
		DialogFragment opened = null;
		for (int i = 0; i < 150 && opened == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			opened = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
		}
		assertNotNull(tag + " was not shown", opened);
		AlertDialog dialog = (AlertDialog) opened.getDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.getString(R.string.upgrade_premium), String.valueOf(shadowOf(dialog).getTitle()));
		return dialog;
	}

	/** Waits for the error dialog with the given message. */
	private void awaitError(String message) throws InterruptedException {
		boolean reported = false;
		for (int i = 0; i < 150 && !reported; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			reported = latest != null && String.valueOf(shadowOf(latest).getMessage()).contains(message);
		}
		assertTrue("not reported: " + message, reported);
	}

	/** Opens the payment choices, picks the promo code and returns the code dialog. */
	private AlertDialog openPromoDialog() {
		choose(R.id.upgrade_restore_promo);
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

		awaitError(host.getString(R.string.error_restore_failed));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void upgradeByWebPaymentEndsUnpaidWhenThePageIsRefused() throws Exception {
		TelephonyManager telephony = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("de");
		try (LoopbackServer payments = new LoopbackServer((request, exchange) -> LoopbackServer.reply(exchange, 500, ""))) {
			System.setProperty(ServiceHost.PROPERTY, payments.base());
			choose(R.id.new_upgrade);
			AlertDialog upgrade = awaitDialog("DialogFragmentPaymentUpgrade");
			assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_google_play).getVisibility());
			RadioButton web = (RadioButton) upgrade.findViewById(R.id.upgrade_paypal);
			assertEquals(View.VISIBLE, web.getVisibility());
			assertTrue(web.isChecked());

			upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			awaitError(host.getString(R.string.error_upgrade_failed));
			boolean asked = false;
			for (LoopbackServer.Request request : payments.requests) {
				asked |= request.uri.equals("/php/webpayment.php");
			}
			assertTrue("the payment page was not asked for", asked);
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host).contains("web_payment_started"));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void restoreOfAWebPaymentIsRefusedByTheLicenceServer() throws Exception {
		try (LoopbackServer licences = new LoopbackServer((request, exchange) -> LoopbackServer.reply(exchange, 200, "{\"code\":3}"))) {
			System.setProperty(ServiceHost.PROPERTY, licences.base());
			choose(R.id.restore_upgrade);
			AlertDialog restore = awaitDialog("DialogFragmentPaymentRestore");
			assertEquals(View.GONE, restore.findViewById(R.id.restore_google_play).getVisibility());
			assertTrue(((RadioButton) restore.findViewById(R.id.restore_paypal)).isChecked());

			restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(getMainLooper()).idle();
			AlertDialog transaction = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(host.getString(R.string.label_restore_paypal_transaction), String.valueOf(shadowOf(transaction).getTitle()));
			assertEquals(host.getString(R.string.label_restore_paypal_transaction_id),
					((TextView) transaction.findViewById(R.id.password_label)).getText().toString());
			((EditText) transaction.findViewById(R.id.password_edit)).setText("tx-42");
			transaction.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			awaitError(String.format(host.getString(R.string.error_restore_failed_code),
					host.getString(R.string.error_paypal_transaction), host.getString(R.string.email)));
			LoopbackServer.Request sent = null;
			for (LoopbackServer.Request request : licences.requests) {
				if (request.uri.equals("/php/LicensingApi.php?type=ph")) {
					sent = request;
				}
			}
			assertNotNull("the transaction was not checked", sent);
			assertEquals("TX-42", new JSONObject(sent.bodyText()).getString("id"));
		}
		assertFalse(PrintHand.isPremium());
	}
}

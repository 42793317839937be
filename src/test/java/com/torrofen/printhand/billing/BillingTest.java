package com.torrofen.printhand.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying premium through the store ends unpaid: the store serves no billing, so the payment
 * screens hear "not supported" and "restore failed", and nothing marks the app premium.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Collects the what of every message the billing code posts to this handler, in arrival order.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	private void settle() {
		// Robolectric holds posted messages on the main looper until it is idled, so assertions
		// made before this see none of them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean markedPremium() {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// The premium mark is stored under "premium" followed by the package name; false when it
		// was never written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("premium" + packageName, false);
	}

	@Test
	public void aPurchaseEndsUnpaid() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Billing billing = new Billing(handler, activity);
		// Settles the constructor's startup answer before the purchase, so both "not supported"
		// answers are delivered.
		settle();

		billing.purchase();
		settle();
		billing.close();

		// 3: billing not supported, from the start and from the purchase; never 6 (purchased).
		assertTrue(messages.contains(3));
		assertFalse(messages.contains(6));
		assertFalse(PrintHand.isPremium());
		assertFalse(markedPremium());
	}

	@Test
	public void aRestoreFindsNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Billing billing = new Billing(handler, activity);
		settle();
		// Drops the answers from construction, so only the restore's own message is counted.
		messages.clear();

		billing.restoreTransaction();
		settle();
		billing.close();

		// 5: restore failed; 4 would be restored.
		assertEquals(1, messages.size());
		assertEquals(Integer.valueOf(5), messages.get(0));
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void aClosedBillingHearsNoMoreAnswers() {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Billing billing = new Billing(handler, activity);
		billing.close();
		settle();
		messages.clear();

		// Answers from a separate BillingService must not reach the handler of a Billing that is
		// already closed.
		new BillingService().restoreTransactions();
		settle();

		assertTrue(messages.isEmpty());
	}

	@Test
	public void thePaymentDialogsManagerCannotStartAPurchase() {
		BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());

		assertFalse(manager.startPurchase());
		// Completing after a refused start must still leave the app unpaid.
		manager.complete();
		assertFalse(PrintHand.isPremium());
	}
}

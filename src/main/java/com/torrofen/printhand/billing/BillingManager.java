package com.torrofen.printhand.billing;

import android.content.Context;

/**
 * Runs one premium purchase from the payment dialog through the store's billing service; the
 * answers reach the observers registered with ResponseHandler.
 */
public class BillingManager {

	private static final String PRODUCT_ID = "printhand.premium";

	private final BillingService billingService = new BillingService();

	public BillingManager(Context context) {
		billingService.setContext(context);
	}

	/** False when the store cannot take the request (it answers billing unavailable). */
	public boolean startPurchase() {
		// This always returns false. Observers get RESULT_BILLING_UNAVAILABLE later, on the main
		// thread.
		return billingService.requestPurchase(PRODUCT_ID, Consts.ITEM_TYPE_INAPP, null);
	}

	/** Ends the purchase flow and lets the service go. */
	public void complete() {
		// Only the context is dropped; the manager can still be called afterwards.
		billingService.unbind();
	}
}
